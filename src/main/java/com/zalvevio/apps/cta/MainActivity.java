/*
 * Hosts the React Native app, showing a splash screen while the activity is created.
 */
package com.zalvevio.apps.cta;

import android.os.Bundle;

import com.facebook.react.ReactActivity;

import org.devio.rn.splashscreen.SplashScreen;

public class MainActivity extends ReactActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    //set this line before super.onCreate
    SplashScreen.show(this);
    super.onCreate(savedInstanceState);

  }

  @Override
  protected String getMainComponentName() {
    // The JavaScript side must register its root component under this name.
    return "CTA";
  }
}
