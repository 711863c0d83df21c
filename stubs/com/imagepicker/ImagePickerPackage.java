// Stand-in for the react-native-image-picker plug-in, whose native code cannot run here: a plain React
// package with no native modules and no view managers.
package com.imagepicker;

import com.facebook.react.ReactPackage;

public class ImagePickerPackage implements ReactPackage {
}
