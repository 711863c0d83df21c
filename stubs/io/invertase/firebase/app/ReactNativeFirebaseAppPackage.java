// Stand-in for the @react-native-firebase/app plug-in, whose native code cannot run here: a plain React
// package with no native modules and no view managers.
package io.invertase.firebase.app;

import com.facebook.react.ReactPackage;

public class ReactNativeFirebaseAppPackage implements ReactPackage {
}
