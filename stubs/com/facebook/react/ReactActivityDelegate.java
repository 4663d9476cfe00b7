// Stand-in for React Native (react-android), which loads native libraries and cannot run under Robolectric here.
package com.facebook.react;

import android.app.Activity;

/** Creates the activity's root view and tells the host which activity is in front. */
public class ReactActivityDelegate {
  private final Activity activity;

  /** The main component would be started in the root view by JavaScript, which does not run here. */
  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    this.activity = activity;
  }

  protected ReactRootView createRootView() {
    return new ReactRootView(activity);
  }

  void onCreate() {
    activity.setContentView(createRootView());
  }

  void onResume() {
    ((ReactApplication) activity.getApplication()).getReactNativeHost().getReactInstanceManager().onHostResume(activity);
  }
}
