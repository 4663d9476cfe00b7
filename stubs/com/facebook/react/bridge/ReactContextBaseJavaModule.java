// Stand-in for React Native (react-android), which loads native libraries and cannot run under Robolectric here.
package com.facebook.react.bridge;

/** Base of the app's modules, which keep the context they are given themselves. */
public abstract class ReactContextBaseJavaModule implements NativeModule {
  public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
  }
}
