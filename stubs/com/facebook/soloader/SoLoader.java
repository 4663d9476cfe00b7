// Stand-in for SoLoader, which loads React Native's native libraries and cannot run under Robolectric here.
package com.facebook.soloader;

import android.content.Context;

/** No native library is loaded here, so there is nothing to set up. */
public class SoLoader {
  public static void init(Context context, boolean nativeExopackage) {
  }
}
