// Stand-in for the react-native-splash-screen plug-in, whose native code cannot run here: a plain React
// package with no native modules and no view managers.
package org.devio.rn.splashscreen;

import com.facebook.react.ReactPackage;

public class SplashScreenReactPackage implements ReactPackage {
}
