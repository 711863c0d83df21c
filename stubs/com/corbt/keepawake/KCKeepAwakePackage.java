// Stand-in for the react-native-keep-awake plug-in, whose native code cannot run here: a plain React
// package with no native modules and no view managers.
package com.corbt.keepawake;

import com.facebook.react.ReactPackage;

public class KCKeepAwakePackage implements ReactPackage {
}
