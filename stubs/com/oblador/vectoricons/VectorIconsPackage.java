// Stand-in for the react-native-vector-icons plug-in, whose native code cannot run here: a plain React
// package with no native modules and no view managers.
package com.oblador.vectoricons;

import com.facebook.react.ReactPackage;

public class VectorIconsPackage implements ReactPackage {
}
