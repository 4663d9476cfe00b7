// Stand-in for React Native (react-android), which loads native libraries and cannot run under Robolectric here.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

/** The context that modules get: it wraps the application and knows the activity that shows React Native. */
public class ReactContext extends ContextWrapper {
  private Activity currentActivity;

  public ReactContext(Context base) {
    super(base);
  }

  public Activity getCurrentActivity() {
    return currentActivity;
  }

  /** Called by the host when a ReactActivity comes to the front. */
  public void onHostResume(Activity activity) {
    currentActivity = activity;
  }
}
