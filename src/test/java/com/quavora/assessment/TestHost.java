package com.quavora.assessment;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavora.assessment.activation.ActivationHelper;
import com.quavora.assessment.activation.AppConfig;
import com.quavora.assessment.activation.AppConstants;
import com.quavora.assessment.activation.AppUrls;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import standin.server.AssessmentServer;

/**
 * The host's part for runs and tests under Robolectric: the stand-in server, the system's answers
 * (granted permissions, the overlay right, the device's id, an installed WebView) and a wait that
 * lets the app's background work and main looper run.
 */
public final class TestHost {

    private TestHost() {
    }

    /** Starts the stand-in on a free port and points the app's config address at it. */
    public static AssessmentServer startServer(String... accounts) throws Exception {
        AssessmentServer server = AssessmentServer.start(0, accounts);
        System.setProperty("assessment.config.url", server.getConfigUrl());
        return server;
    }

    /** A new device: the app's process state is cleared and the system grants what it is asked. */
    public static Application newDevice() {
        AppConstants.currentAuthToken = "";
        AppConstants.currentSalt = "";
        AppConstants.selectedIndex = -1;
        AppConfig.configLoaded = false;
        AppUrls.reset();
        ReflectionHelpers.setStaticField(ActivationHelper.class, "remainingTrials", 3);
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.MODIFY_AUDIO_SETTINGS,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
        ShadowSettings.setCanDrawOverlays(true);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.applicationInfo = new ApplicationInfo();
        webView.applicationInfo.packageName = webView.packageName;
        webView.versionCode = 400000000;
        Shadows.shadowOf(app.getPackageManager()).installPackage(webView);
        return app;
    }

    /** Starts the activity that the manifest names as the launcher. */
    public static ActivityController<Activity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(intent);
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> start(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Starts the app on a new device and activates it as a proctor would: the online launcher's
     * proctored-mode link, then email and activation PIN. Returns the DeviceActivationActivity,
     * whose next started activity is the launcher once activation succeeds.
     */
    public static DeviceActivationActivity openActivation() {
        Activity splash = launch().get();
        Activity online = start(waitForNextActivity(splash, 30000)).get();
        ((OnlineModeLauncherActivity) online).proctoredMode(null);
        DeviceActivationActivity activation = (DeviceActivationActivity) start(waitForNextActivity(online, 5000)).get();
        waitFor(() -> activation.findViewById(R.id.button_activation).getVisibility() == View.VISIBLE, 20000);
        return activation;
    }

    /** Activates a new device with the stand-in's default account and opens LauncherActivity. */
    public static LauncherActivity activateDevice() {
        DeviceActivationActivity activation = openActivation();
        ((TextView) activation.findViewById(R.id.email_edittext)).setText("proctor@example.com");
        ((TextView) activation.findViewById(R.id.activation_pin_edittext)).setText("123456");
        activation.findViewById(R.id.button_activation).performClick();
        LauncherActivity launcher = (LauncherActivity) start(waitForNextActivity(activation, 30000)).get();
        waitFor(() -> launcher.findViewById(R.id.processing_progress).getVisibility() == View.GONE, 20000);
        return launcher;
    }

    /** Runs the main looper until the condition holds; false after the timeout. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        ShadowLooper.idleMainLooper();
        return condition.getAsBoolean();
    }

    /** Waits for the activity to start another one and returns that intent, or null. */
    public static Intent waitForNextActivity(Activity activity, long timeoutMs) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = Shadows.shadowOf(activity).getNextStartedActivity()) != null, timeoutMs);
        return next[0];
    }

    /** The dialog on screen now, or null. */
    public static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The visible texts of a view tree, one per line. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  [").append(((TextView) view).getText()).append("]\n");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
