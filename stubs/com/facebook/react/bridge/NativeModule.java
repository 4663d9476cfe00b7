// Stand-in for React Native (react-android), which loads native libraries and cannot run under Robolectric here.
package com.facebook.react.bridge;

/** A Java module that JavaScript reaches by its name. */
public interface NativeModule {
  String getName();
}
