// Stand-in for React Native (react-android), which loads native libraries and cannot run under Robolectric here.
package com.facebook.react;

import java.util.ArrayList;
import java.util.List;

/**
 * The autolinked packages. Autolinking lists the packages of the native libraries built into the app;
 * none is built here, so the list starts empty and the app appends its own.
 */
public class PackageList {
  public PackageList(ReactNativeHost host) {
  }

  public List<ReactPackage> getPackages() {
    return new ArrayList<>();
  }
}
