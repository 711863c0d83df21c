// Stand-in for the react-native-orientation plug-in, whose native code cannot run here: a plain React
// package with no native modules and no view managers.
package com.github.yamill.orientation;

import com.facebook.react.ReactPackage;

public class OrientationPackage implements ReactPackage {
}
