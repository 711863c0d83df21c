// Stand-in for react-native-navigation's NavigationApplication: an application that owns a
// React host.
package com.reactnativenavigation;

import android.app.Application;

import com.facebook.react.ReactApplication;

public abstract class NavigationApplication extends Application implements ReactApplication {
}
