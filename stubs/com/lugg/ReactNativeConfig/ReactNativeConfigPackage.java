// Stand-in for the react-native-config plug-in, whose native code cannot run here: a plain React
// package with no native modules and no view managers.
package com.lugg.ReactNativeConfig;

import com.facebook.react.ReactPackage;

public class ReactNativeConfigPackage implements ReactPackage {
}
