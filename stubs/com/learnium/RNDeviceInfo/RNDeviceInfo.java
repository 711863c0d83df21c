// Stand-in for the react-native-device-info plug-in, whose native code cannot run here: a plain React
// package with no native modules and no view managers.
package com.learnium.RNDeviceInfo;

import com.facebook.react.ReactPackage;

public class RNDeviceInfo implements ReactPackage {
}
