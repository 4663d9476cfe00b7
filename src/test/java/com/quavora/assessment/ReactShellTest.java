/*
 * Robolectric tests of MainActivity and the native modules that the React host exposes, together
 * with the foreground service and notification listener they drive. Modules are fetched by name
 * from the host. Service intents queued by OverlayModule are handed by deliverToService to one
 * service instance kept in a field, so start and stop reach the same object. assessmentFlagsSet
 * checks the two effects an assessment turns on, and it fails if they disagree. The @After method
 * ends all services through OverlayModule and destroys the kept service, so no test starts with
 * another test's state.
 */
package com.quavora.assessment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;

import com.facebook.react.ReactApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNotificationListenerService;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ReactShellTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built on the first delivery and reused by later ones, as one running service would receive
     * every command.
     */
    private KeepAppInForegroundService service;

    @After
    public void stopService() {
        // Called before the service is destroyed, so whatever the module still holds is ended as
        // well.
        OverlayModule.endAllServices();
        if (service != null) {
            service.onDestroy();
        }
    }

    /** The module that JavaScript calls under this name, from the packages that MainApplication gives the host. */
    private Object module(String name) {
        return ((ReactApplication) app).getReactNativeHost().getReactInstanceManager().getNativeModule(name);
    }

    /** Delivers the next intent the app started for KeepAppInForegroundService, as the system would. */
    private Intent deliverToService() {
        Intent intent = shadowOf(app).getNextStartedService();
        // Fails the test if the queued intent is for any other component.
        assertEquals(KeepAppInForegroundService.class.getName(), intent.getComponent().getClassName());
        if (service == null) {
            // Only created here; every delivery, the first one included, goes through the
            // onStartCommand call below.
            service = Robolectric.buildService(KeepAppInForegroundService.class, intent).create().get();
        }
        service.onStartCommand(intent, 0, 1);
        return intent;
    }

    /** The two flags an assessment sets: losing focus closes system dialogs, and posted notifications are cancelled. */
    private boolean assessmentFlagsSet(MainActivity activity) {
        // Cleared so that only broadcasts sent by this loss of focus are counted.
        shadowOf(app).clearBroadcastIntents();
        activity.onWindowFocusChanged(false);
        // Any broadcast at all is taken as the close-system-dialogs signal.
        boolean closesDialogs = !shadowOf(app).getBroadcastIntents().isEmpty();

        NotificationCancellationService listener = Robolectric.setupService(NotificationCancellationService.class);
        ShadowNotificationListenerService shadowListener = Shadow.extract(listener);
        // A notification from another package, which the listener should cancel only while an
        // assessment is running.
        shadowListener.addActiveNotification("com.example.chat", 1, new Notification());
        listener.onNotificationPosted(listener.getActiveNotifications()[0]);
        boolean cancels = listener.getActiveNotifications().length == 0;

        // A mismatch fails the test, so the returned value means both effects are on or both are
        // off.
        assertEquals(closesDialogs, cancels);
        return closesDialogs;
    }

    @Test
    public void mainActivityOpensWithSecureWindowAndTheServiceChannel() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The secure flag is one bit in the window's flags mask, so it is tested with AND against
        // the flag.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        // The channel with this id must exist after set-up alone, before any assessment has
        // started.
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("notifications"));
    }

    @Test
    public void assessmentStartedAndEndedStartAndStopTheService() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        OverlayModule overlay = (OverlayModule) module("Overlay");

        overlay.onAssessmentStartedService();
        assertEquals("start", deliverToService().getStringExtra("extra"));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // Starting in the foreground requires the notification's channel to be registered already.
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(notification.getChannelId()));
        assertTrue(assessmentFlagsSet(activity));

        overlay.onAssessmentEndedService();
        assertEquals("stop", deliverToService().getStringExtra("extra"));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(assessmentFlagsSet(activity));
    }

    @Test
    public void destroyingMainActivityStopsTheServiceAndClearsTheFlags() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ((OverlayModule) module("Overlay")).onAssessmentStartedService();
        deliverToService();

        // Only the activity is destroyed, with no ended call, yet a stop intent must still be
        // queued for the service.
        controller.destroy();

        assertEquals("stop", deliverToService().getStringExtra("extra"));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(assessmentFlagsSet(controller.get()));
    }

    @Test
    public void inBackGroundLetsTheServiceBringMainActivityBack() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        OverlayModule overlay = (OverlayModule) module("Overlay");
        overlay.onAssessmentStartedService();
        deliverToService();
        ActivityManager.RunningTaskInfo otherApp = new ActivityManager.RunningTaskInfo();
        otherApp.topActivity = new ComponentName("com.example.chat", "com.example.chat.Main");
        // The top task is faked as another app's activity, so the module sees MainActivity as
        // being in the background.
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(otherApp));

        overlay.inBackGround(true);

        View tap = null;
        // Up to 50 rounds of 100 ms, about 5 seconds in total; each round idles the main looper so
        // posted work runs, then looks for the overlay's view.
        for (int i = 0; i < 50 && tap == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            // The overlay is found as a window of its own, not inside the activity, so every
            // window view is searched.
            for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
                if (view.findViewById(R.id.overlaytv) != null) {
                    tap = view.findViewById(R.id.overlaytv);
                }
            }
        }
        assertNotNull(tap);
        tap.performClick();
        // Tapping the overlay is what starts MainActivity again.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void checksReadTheDeviceState() {
        SettingsModule settings = (SettingsModule) module("Settings");
        ContentResolver resolver = app.getContentResolver();

        // On a fresh Robolectric device none of the three checks hold, while online mode is
        // reported as supported.
        assertFalse(settings.isAnyDeskInstalled());
        assertFalse(settings.isDeveloperOptionEnabled());
        assertFalse(settings.isNotificationListenerServiceEnable());
        assertTrue(settings.isOnlineModeSupported());

        PackageInfo anyDesk = new PackageInfo();
        anyDesk.packageName = "com.anydesk.anydeskandroid";
        // Installing this package name is enough to make the first check true.
        shadowOf(app.getPackageManager()).installPackage(anyDesk);
        // Android keeps this key in Settings.Global and redirects Secure reads and writes of it there;
        // Robolectric does not redirect, so it is written under the Secure name that the module reads.
        Settings.Secure.putInt(resolver, Settings.Secure.DEVELOPMENT_SETTINGS_ENABLED, 1);
        // The listener list holds flattened component names, so the app's own listener is written
        // in that form.
        Settings.Secure.putString(resolver, "enabled_notification_listeners",
                new ComponentName(app, NotificationCancellationService.class).flattenToString());

        assertTrue(settings.isAnyDeskInstalled());
        assertTrue(settings.isDeveloperOptionEnabled());
        assertTrue(settings.isNotificationListenerServiceEnable());
    }
}
