// Stand-in for the react-native-linear-gradient plug-in, whose native code cannot run here: a plain React
// package with no native modules and no view managers.
package com.BV.LinearGradient;

import com.facebook.react.ReactPackage;

public class LinearGradientPackage implements ReactPackage {
}
