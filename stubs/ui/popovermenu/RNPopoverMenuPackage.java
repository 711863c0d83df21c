// Stand-in for the react-native-popover-menu plug-in, whose native code cannot run here: a plain React
// package with no native modules and no view managers.
package ui.popovermenu;

import com.facebook.react.ReactPackage;

public class RNPopoverMenuPackage implements ReactPackage {
}
