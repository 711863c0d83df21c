// Stand-in for the rn-fetch-blob plug-in, whose native code cannot run here: a plain React
// package with no native modules and no view managers.
package com.RNFetchBlob;

import com.facebook.react.ReactPackage;

public class RNFetchBlobPackage implements ReactPackage {
}
