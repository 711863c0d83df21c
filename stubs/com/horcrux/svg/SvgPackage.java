// Stand-in for the react-native-svg plug-in, whose native code cannot run here: a plain React
// package with no native modules and no view managers.
package com.horcrux.svg;

import com.facebook.react.ReactPackage;

public class SvgPackage implements ReactPackage {
}
