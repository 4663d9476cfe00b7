// Stand-in for React Native (react-android), which loads native libraries and cannot run under Robolectric here.
package com.facebook.react;

/** An application that holds the React Native host. */
public interface ReactApplication {
  ReactNativeHost getReactNativeHost();
}
