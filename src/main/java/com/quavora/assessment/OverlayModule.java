/*
 * Exposes assessment start and end to JavaScript as the "Overlay" native module, driving three
 * pieces of static state: the foreground service, MainActivity's assessment flag and notification
 * cancellation. Starting tracks MainActivity, starts the service, then sets both flags; ending
 * stops the service and clears them. endAllServices repeats the ending steps for
 * MainActivity.onDestroy, which holds no React context.
 */
package com.quavora.assessment;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class OverlayModule extends ReactContextBaseJavaModule {

  public static final String REACT_CLASS = "Overlay";
  /**
   * Static so the static endAllServices can reach the current activity; it holds the context of
   * the most recently constructed module.
   */
  private static ReactApplicationContext reactContext;

  public OverlayModule(ReactApplicationContext context) {
    super(context);
    reactContext = context;
  }

  @Override
  public String getName() {
    return REACT_CLASS;
  }

  public static void endAllServices() {
    // With no module ever constructed only the service stop is skipped; both flags are still
    // cleared.
    if (reactContext != null) {
      KeepAppInForegroundService.toggleService(reactContext.getCurrentActivity(), "stop", -1);
    }
    MainActivity.setAssessmentActive(false);
    NotificationCancellationService.disableCancellation();
  }

  @ReactMethod
  public void inBackGround(final boolean inBackground) {
    // Passes the background state on together with MainActivity.class.
    KeepAppInForegroundService.updateRestartState(inBackground, MainActivity.class);
  }

  @ReactMethod
  public void onAssessmentEndedService() {
    KeepAppInForegroundService.toggleService(reactContext.getCurrentActivity(), "stop", -1);
    MainActivity.setAssessmentActive(false);
    NotificationCancellationService.disableCancellation();
  }

  @ReactMethod
  public void onAssessmentStartedService() {
    KeepAppInForegroundService.startTracking(MainActivity.class);
    KeepAppInForegroundService.toggleService(reactContext.getCurrentActivity(), "start", -1);
    MainActivity.setAssessmentActive(true);
    NotificationCancellationService.enableCancellation();
  }
}
