// Stand-in for react-native-navigation's NavigationActivity: the activity that shows the React
// screens; it tells the application's React host when it resumes and when it is destroyed.
package com.reactnativenavigation;

import android.app.Activity;

import com.facebook.react.ReactApplication;

public class NavigationActivity extends Activity {
  @Override
  protected void onResume() {
    super.onResume();
    ((ReactApplication) getApplication()).getReactNativeHost().getReactInstanceManager()
        .onHostResume(this);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    ((ReactApplication) getApplication()).getReactNativeHost().getReactInstanceManager()
        .onHostDestroy();
  }
}
