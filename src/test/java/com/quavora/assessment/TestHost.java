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
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.quavora.assessment.activation.ActivationHelper;
import com.quavora.assessment.activation.AppConfig;
import com.quavora.assessment.activation.AppConstants;
import com.quavora.assessment.activation.AppUrls;
import com.quavora.assessment.data.AppPreferenceKey;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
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

    // Candidate download job (issue 7)

    /** The view under root whose text is text (a button without an id), or null. */
    public static View withText(View root, CharSequence text) {
        if (root instanceof TextView && text.toString().equals(((TextView) root).getText().toString())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = withText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Presses the launcher's "Manage candidates" and enters the PIN; returns the PIN dialog. */
    public static Dialog enterManagePin(LauncherActivity launcher, String pin) {
        withText(launcher.getWindow().getDecorView(), launcher.getString(R.string.action_manage_candidates)).performClick();
        Dialog dialog = shownDialog();
        ((TextView) dialog.findViewById(R.id.password)).setText(pin);
        dialog.findViewById(R.id.ok_button).performClick();
        return dialog;
    }

    /** Opens candidate management with the semi-trusted PIN (stmp) that activation stored. */
    public static ManageCandidatesActivity openCandidateManagement(LauncherActivity launcher) {
        String stmp = launcher.getSharedPreferences("state", 0).getString(AppPreferenceKey.SemiTrustedModePin.getKeyString(), "");
        enterManagePin(launcher, stmp);
        ManageCandidatesActivity manage = (ManageCandidatesActivity) start(waitForNextActivity(launcher, 5000)).get();
        waitFor(() -> manage.findViewById(R.id.processing_progress).getVisibility() == View.GONE, 20000);
        return manage;
    }

    /** The list of a tab of candidate management: 0 Download, 1 Upload, 2 Pending. */
    public static ListView tabList(ManageCandidatesActivity manage, int tab) {
        ViewPager pager = manage.findViewById(R.id.container);
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(tab).getView().findViewById(R.id.candidates_list);
    }

    /** Fills the Download tab's open form and presses Download; returns the activity it starts, or null. */
    public static Intent submitDownloadForm(ManageCandidatesActivity manage, String email, String password, String passkey) {
        ((TextView) manage.findViewById(R.id.email_edittext)).setText(email);
        ((TextView) manage.findViewById(R.id.password_edittext)).setText(password);
        ((TextView) manage.findViewById(R.id.passkey_edittext)).setText(passkey);
        manage.findViewById(R.id.get_button).performClick();
        return waitForNextActivity(manage, 1000);
    }

    /**
     * Runs the DownloadCandidateActivity of the intent, doing each assessment page's part as
     * scripts/download_candidate.js does, with what the stand-in's page carries, then hands its
     * result back to candidate management.
     */
    public static DownloadCandidateActivity runDownload(ManageCandidatesActivity manage, Intent intent) throws Exception {
        DownloadCandidateActivity download = (DownloadCandidateActivity) start(intent).get();
        WebView webView = download.findViewById(R.id.webview);
        String[] page = {null};
        while (waitFor(() -> download.isFinishing() || !Objects.equals(Shadows.shadowOf(webView).getLastLoadedUrl(), page[0]), 20000)
                && !download.isFinishing()) {
            page[0] = Shadows.shadowOf(webView).getLastLoadedUrl();
            String html = new String(new URL(page[0]).openStream().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject data = new JSONObject(html.replaceAll("(?s).*id=\"assessment-data\">(.*?)</script>.*", "$1"));
            DownloadCandidateActivity app = (DownloadCandidateActivity) Shadows.shadowOf(webView).getJavascriptInterface("app");
            app.setLoginDetails(data.getInt("passkey"), data.getString("email"));
            JSONObject details = new JSONObject(app.getCandidateDetails(true));
            app.setCandidateDetails(details.getString("name"), details.getString("email"), details.getString("mobile"));
            JSONArray questions = data.getJSONArray("customQuestions");
            for (int i = 0; i < questions.length(); i++) {
                app.setCustomAnswer(i + 1, app.getCustomAnswer(true, i + 1, false), true, questions.getString(i));
            }
            app.isModeAuto(data.getInt("testId"), data.getInt("userId"));
            app.setAssessmentContent(data.getJSONArray("questions").toString(), data.getInt("time"), data.getString("instructions"),
                    data.getJSONObject("config").toString(), data.getInt("testId"), data.getInt("userId"));
            String[] images = new String[1];
            waitFor(() -> !(images[0] = app.areImagesLoaded()).contains("\"r\":-1"), 20000);
            app.assessmentOver(new JSONObject(images[0]).getInt("r") == 1);
        }
        handBack(manage, intent, download);
        return download;
    }

    /** Hands the result of the finished activity that the intent started back to its caller, as the system would. */
    public static void handBack(Activity caller, Intent intent, Activity finished) {
        Shadows.shadowOf(caller).receiveResult(intent, Shadows.shadowOf(finished).getResultCode(), Shadows.shadowOf(finished).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    /** Downloads count candidates with the stand-in's default account; returns candidate management, back on its list. */
    public static ManageCandidatesActivity downloadCandidates(LauncherActivity launcher, int count) throws Exception {
        ManageCandidatesActivity manage = openCandidateManagement(launcher);
        manage.findViewById(R.id.download_candidates_fab).performClick();
        ((Spinner) manage.findViewById(R.id.download_count_spinner)).setSelection(count - 1);
        runDownload(manage, submitDownloadForm(manage, "proctor@example.com", "secret1", "654321"));
        return manage;
    }
}
