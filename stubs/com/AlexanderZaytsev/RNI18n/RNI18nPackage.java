// Stand-in for the react-native-i18n plug-in, whose native code cannot run here: a plain React
// package with no native modules and no view managers.
package com.AlexanderZaytsev.RNI18n;

import com.facebook.react.ReactPackage;

public class RNI18nPackage implements ReactPackage {
}
