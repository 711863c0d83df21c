// Stand-in for the react-native-camera plug-in, whose native code cannot run here: a plain React
// package with no native modules and no view managers.
package org.reactnative.camera;

import com.facebook.react.ReactPackage;

public class RNCameraPackage implements ReactPackage {
}
