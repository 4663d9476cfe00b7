/*
 * Hosts the React Native UI in one activity and locks the screen down while an assessment runs.
 * onCreate marks the window secure and untitled before the superclass builds the view, registers
 * the notification channel on Android O and newer, then shows the splash screen. A static flag,
 * set through OverlayModule, makes a loss of window focus close system dialogs only during an
 * assessment. Destroying the activity clears that flag and the related services through
 * OverlayModule.endAllServices.
 */
package com.quavora.assessment;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatDelegate;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactRootView;
import com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView;

import expo.modules.splashscreen.SplashScreenImageResizeMode;
import expo.modules.splashscreen.singletons.SplashScreen;

public class MainActivity extends ReactActivity {

  /**
   * Static so OverlayModule can change it without an activity reference; it starts false, so focus
   * loss is ignored until an assessment begins.
   */
  private static boolean assessmentActive;

  /**
   * Uses NotificationChannel APIs that exist only from API 26, which is why onCreate guards the
   * call with an SDK check.
   */
  public static void createNotificationChannel(Context context) {

    // Create the NotificationChannel
    int importance = NotificationManager.IMPORTANCE_DEFAULT;
    // KeepAppInForegroundService posts to "notifications" (the channel SplashScreen creates too);
    // creating a channel whose id already exists keeps the user's settings for it.
    NotificationChannel channel = new NotificationChannel("notifications", "channel", importance);
    channel.setDescription("channel description");

    // Register the channel group and the channel with the system
    NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
    // When no NotificationManager is returned, neither the group nor the channel is registered and
    // the method returns quietly.
    if (notificationManager != null) {

      String channelGroupId = "group";
      String channelGroupName = "group name";
      NotificationChannelGroup notificationChannelGroup = new NotificationChannelGroup(channelGroupId, channelGroupName);
      notificationManager.createNotificationChannelGroup(notificationChannelGroup);
      // setGroup is never called on the channel, so it is registered outside the group created
      // just above.
      notificationManager.createNotificationChannel(channel);

    }
  }

  public static void setAssessmentActive(boolean value) {
    assessmentActive = value;
  }

  /**
   * Returns the name of the main component registered from JavaScript.
   */
  @Override
  protected String getMainComponentName() {
    return "main";
  }

  /**
   * Returns the instance of the {@link ReactActivityDelegate}, which encapsulates
   * the creation of the {@link ReactRootView}.
   */
  @Override
  protected ReactActivityDelegate createReactActivityDelegate() {
    // Only root view creation is overridden, swapping in the gesture handler's root view;
    // everything else is left to ReactActivityDelegate.
    return new ReactActivityDelegate(this, getMainComponentName()) {
      @Override
      protected ReactRootView createRootView() {
        return new RNGestureHandlerEnabledRootView(MainActivity.this);
      }
    };
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Every configuration change is rebroadcast under the action "onConfigurationChanged",
    // carrying the new Configuration as the "newConfig" extra, for any receiver registered for
    // that action.
    Intent intent = new Intent("onConfigurationChanged");
    intent.putExtra("newConfig", newConfig);
    sendBroadcast(intent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    Window window = getWindow();

    // requestWindowFeature has to run before any content is set, so both window changes come
    // before super.onCreate.
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    // FLAG_SECURE blocks screenshots and keeps the window out of screen recordings and the
    // recent-apps thumbnail.
    window.setFlags(WindowManager.LayoutParams.FLAG_SECURE,
        WindowManager.LayoutParams.FLAG_SECURE);
    super.onCreate(savedInstanceState);

    // Create the notification channels.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      MainActivity.createNotificationChannel(this);
    }

    // CONTAIN scales the splash image to fit inside the screen without cropping.
    SplashScreen.show(this, SplashScreenImageResizeMode.CONTAIN, ReactRootView.class, false);
    // Forces the light theme whatever the system night-mode setting is.
    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Runs after the superclass teardown and resets the assessment state even when JavaScript
    // never asked to end it.
    OverlayModule.endAllServices();
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    // When the window loses focus during an assessment, ACTION_CLOSE_SYSTEM_DIALOGS asks the
    // system to dismiss whatever overlay took focus, such as the notification shade.
    if (!hasFocus && assessmentActive) {
      Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
      sendBroadcast(closeDialog);
    }
    super.onWindowFocusChanged(hasFocus);
  }
}
