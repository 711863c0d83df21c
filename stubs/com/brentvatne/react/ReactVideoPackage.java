// Stand-in for the react-native-video plug-in, whose native code cannot run here: a plain React
// package with no native modules and no view managers.
package com.brentvatne.react;

import com.facebook.react.ReactPackage;

public class ReactVideoPackage implements ReactPackage {
}
