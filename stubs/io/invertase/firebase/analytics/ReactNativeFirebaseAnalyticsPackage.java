// Stand-in for the @react-native-firebase/analytics plug-in, whose native code cannot run here: a plain React
// package with no native modules and no view managers.
package io.invertase.firebase.analytics;

import com.facebook.react.ReactPackage;

public class ReactNativeFirebaseAnalyticsPackage implements ReactPackage {
}
