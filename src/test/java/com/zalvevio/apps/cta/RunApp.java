/*
 * Starts the app's launcher activity the way the system would and reports what it shows. launch
 * prepares a native library folder, resolves the launcher activity through the package manager and
 * drives it through setup. content takes the first view under the content frame, and moduleName
 * reads that view's module name by reflection. MainActivityTest reuses these helpers.
 */
package com.zalvevio.apps.cta;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.ReactRootView;

import java.io.File;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app under Robolectric from its launcher intent, as Android does, and prints what it
 * shows: mvn -q test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        Activity activity = launch();
        Dialog splash = ShadowDialog.getLatestDialog();
        System.out.println("Launched " + activity.getClass().getName());
        System.out.println("Splash screen dialog showing: " + (splash != null && splash.isShowing()));
        View content = content(activity);
        System.out.println("Content: " + content.getClass().getName() + " started for \"" + moduleName(content) + "\"");
    }

    public static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The device's part: every installed app has a native library folder, which SoLoader
        // reads; Robolectric gives none.
        File libs = new File(app.getFilesDir().getParentFile(), "lib");
        // The result of mkdirs is not checked, since the folder may already exist from an earlier
        // launch.
        libs.mkdirs();
        app.getApplicationInfo().nativeLibraryDir = libs.getPath();

        // The manifest must declare a launcher activity; without one the intent is null and the
        // next line throws.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> start = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(start, launcher).setup().get();
    }

    public static View content(Activity activity) {
        // The content frame's first child is the view passed to setContentView; if none was set,
        // this is null.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The main component a ReactRootView was started for (the getter is package-private). */
    public static String moduleName(View view) throws Exception {
        if (!(view instanceof ReactRootView)) {
            return null;
        }
        // getDeclaredMethod finds only methods declared on ReactRootView itself, and setAccessible
        // lets the package-private getter be invoked from here.
        Method getter = ReactRootView.class.getDeclaredMethod("getJSModuleName");
        getter.setAccessible(true);
        return (String) getter.invoke(view);
    }
}
