/*
 * Goes through the Settings and Overlay native modules in a single Robolectric run and prints each
 * result instead of asserting it. The Overlay calls only queue service intents on the application.
 * The example hands the start intent to a KeepAppInForegroundService it builds, then passes the
 * stop intent to that same instance. The printed lines show the extra each call sends and what the
 * service does in response.
 */
package com.quavora.assessment;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The JavaScript side's part of the React Native shell: MainActivity shows, the modules are taken from
 * the host that MainApplication builds from its packages, and their methods are called.
 * Run: mvn -B -q test-compile exec:exec -Drun=com.quavora.assessment.ReactShellExample
 */
@RunWith(RobolectricTestRunner.class)
public class ReactShellExample {

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        // The activity is taken through its set-up first, so the modules are read after the screen
        // has come up.
        Robolectric.buildActivity(MainActivity.class).setup();
        // The application is cast to ReactApplication to reach the host; the modules are then
        // looked up by their JavaScript names.
        ReactInstanceManager host = ((ReactApplication) app).getReactNativeHost().getReactInstanceManager();

        SettingsModule settings = (SettingsModule) host.getNativeModule("Settings");
        System.out.println("Settings.isAnyDeskInstalled() = " + settings.isAnyDeskInstalled());
        System.out.println("Settings.isDeveloperOptionEnabled() = " + settings.isDeveloperOptionEnabled());
        System.out.println("Settings.isNotificationListenerServiceEnable() = " + settings.isNotificationListenerServiceEnable());
        System.out.println("Settings.isOnlineModeSupported() = " + settings.isOnlineModeSupported());

        OverlayModule overlay = (OverlayModule) host.getNativeModule("Overlay");
        overlay.onAssessmentStartedService();
        // Robolectric records the started service instead of running it, so the intent is read
        // back from the application.
        Intent start = shadowOf(app).getNextStartedService();
        System.out.println("Overlay.onAssessmentStartedService() asks " + start.getComponent().getShortClassName()
                + " to " + start.getStringExtra("extra"));
        KeepAppInForegroundService service =
                Robolectric.buildService(KeepAppInForegroundService.class, start).create().startCommand(0, 1).get();
        System.out.println("  the service runs in the foreground: \""
                + shadowOf(service).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT)
                + "\" on channel " + shadowOf(service).getLastForegroundNotification().getChannelId());

        overlay.onAssessmentEndedService();
        Intent stop = shadowOf(app).getNextStartedService();
        System.out.println("Overlay.onAssessmentEndedService() asks " + stop.getComponent().getShortClassName()
                + " to " + stop.getStringExtra("extra"));
        // The stop intent goes to the same instance directly, with the next start id, so it
        // reaches the service that is already in the foreground.
        service.onStartCommand(stop, 0, 2);
        // True only if the service called stopSelf on itself while handling the stop intent.
        System.out.println("  the service stopped itself: " + shadowOf(service).isStoppedBySelf());
    }
}
