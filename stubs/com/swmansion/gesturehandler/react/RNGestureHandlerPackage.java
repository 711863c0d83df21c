// Stand-in for the react-native-gesture-handler plug-in, whose native code cannot run here: a plain React
// package with no native modules and no view managers.
package com.swmansion.gesturehandler.react;

import com.facebook.react.ReactPackage;

public class RNGestureHandlerPackage implements ReactPackage {
}
