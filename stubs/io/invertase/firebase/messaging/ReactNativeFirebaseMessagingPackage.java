// Stand-in for the @react-native-firebase/messaging plug-in, whose native code cannot run here: a plain React
// package with no native modules and no view managers.
package io.invertase.firebase.messaging;

import com.facebook.react.ReactPackage;

public class ReactNativeFirebaseMessagingPackage implements ReactPackage {
}
