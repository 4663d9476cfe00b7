// Stand-in for React Native (react-android), which loads native libraries and cannot run under Robolectric here.
package com.facebook.react;

import android.content.Context;
import android.widget.FrameLayout;

/** The view that React Native renders the app's components into. */
public class ReactRootView extends FrameLayout {
  public ReactRootView(Context context) {
    super(context);
  }
}
