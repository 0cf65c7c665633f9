/*
 * Launches the app as Android would, then checks that a splash dialog is showing and that the
 * content view is a React root view started for the "CTA" module.
 */
package com.zalvevio.apps.cta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchShowsSplashAndStartsReactNativeForCTA() throws Exception {
        Activity activity = RunApp.launch();

        Dialog splash = ShadowDialog.getLatestDialog();
        assertTrue(splash != null && splash.isShowing());
        // moduleName returns null for any other view, so that case fails the equality check.
        assertEquals("CTA", RunApp.moduleName(RunApp.content(activity)));
    }
}
