// Stand-in for the @react-native-community/cookies plug-in, whose native code cannot run here: a plain React
// package with no native modules and no view managers.
package com.reactnativecommunity.cookies;

import com.facebook.react.ReactPackage;

public class CookieManagerPackage implements ReactPackage {
}
