// Stand-in for the react-native-webview plug-in, whose native code cannot run here: a plain React
// package with no native modules and no view managers.
package com.reactnativecommunity.webview;

import com.facebook.react.ReactPackage;

public class RNCWebViewPackage implements ReactPackage {
}
