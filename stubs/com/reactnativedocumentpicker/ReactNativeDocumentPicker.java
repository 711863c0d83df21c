// Stand-in for the react-native-document-picker plug-in, whose native code cannot run here: a plain React
// package with no native modules and no view managers.
package com.reactnativedocumentpicker;

import com.facebook.react.ReactPackage;

public class ReactNativeDocumentPicker implements ReactPackage {
}
