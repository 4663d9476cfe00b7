// Stand-in for react-native-gesture-handler, which needs React Native's native libraries and cannot run
// under Robolectric here.
package com.swmansion.gesturehandler.react;

import android.content.Context;

import com.facebook.react.ReactRootView;

/** A root view whose touches the gesture handler sees first. */
public class RNGestureHandlerEnabledRootView extends ReactRootView {
  public RNGestureHandlerEnabledRootView(Context context) {
    super(context);
  }
}
