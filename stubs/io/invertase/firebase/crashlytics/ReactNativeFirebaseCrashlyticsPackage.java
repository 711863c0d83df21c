// Stand-in for the @react-native-firebase/crashlytics plug-in, whose native code cannot run here: a plain React
// package with no native modules and no view managers.
package io.invertase.firebase.crashlytics;

import com.facebook.react.ReactPackage;

public class ReactNativeFirebaseCrashlyticsPackage implements ReactPackage {
}
