// Stand-in for SoLoader: the served library's init fails under Robolectric, and no native
// library is loaded here, so there is nothing to register.
package com.facebook.soloader;

import android.content.Context;

public class SoLoader {
  public static void init(Context context, boolean nativeExopackage) {
  }
}
