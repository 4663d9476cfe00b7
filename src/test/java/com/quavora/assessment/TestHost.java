package com.quavora.assessment;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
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
import com.quavora.assessment.activation.CameraManager;
import com.quavora.assessment.data.AppPreferenceKey;
import com.quavora.assessment.data.CandidateDataKey;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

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
        webView.versionName = "120.0.6099.230";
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

    // Offline test job (issue 8)

    /**
     * The device's camera for the test's camera step: Robolectric's camera, which here also ends
     * an autofocus it is asked for and takes a JPEG picture, as a camera does (Robolectric's own
     * leaves both to the test and hands over an empty picture). A test class that runs the offline
     * test names it, with PageWebView, in @Config(shadows = ...).
     */
    @Implements(Camera.class)
    public static class DeviceCamera extends ShadowCamera {
        @RealObject
        private Camera camera;

        @Implementation
        protected void autoFocus(Camera.AutoFocusCallback callback) {
            super.autoFocus(callback);
            new Handler(Looper.getMainLooper()).post(() -> {
                if (hasRequestedAutoFocus()) {
                    invokeAutoFocusCallback(true, camera);
                }
            });
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            picture.eraseColor(Color.GRAY);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
            jpeg.onPictureTaken(out.toByteArray(), camera);
        }
    }

    /** The WebView as the page meets it: every script the app runs in it, in order (Robolectric's keeps the last). */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        public final List<String> scripts = new CopyOnWriteArrayList<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /** A new device (newDevice), with a front camera or none; the camera and screen lock of an earlier run are gone, as with a new process. */
    public static Application newDevice(boolean frontCamera) {
        Application app = newDevice();
        if (frontCamera) {
            Camera.CameraInfo front = new Camera.CameraInfo();
            front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
            front.orientation = 270;
            ShadowCamera.addCameraInfo(0, front);
        }
        ReflectionHelpers.setStaticField(CameraManager.class, "instance", null);
        ReflectionHelpers.setStaticField(ScreenLock.class, "wakeLock", null);
        return app;
    }

    /** Lets the device's time run (the main looper's clock, 100 ms a step) with the app's background work, until the condition holds; false after timeoutMs. */
    public static boolean passTime(BooleanSupplier condition, long timeoutMs) {
        return waitFor(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        }, timeoutMs);
    }

    /** Starts LauncherActivity again, as going back to it does, so that it counts the candidates there are. */
    public static LauncherActivity restartLauncher() {
        LauncherActivity launcher = (LauncherActivity) start(new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class)).get();
        waitFor(() -> launcher.findViewById(R.id.processing_progress).getVisibility() == View.GONE, 20000);
        return launcher;
    }

    /** Presses the launcher's "Start assessment" and enters the PIN; returns the PIN dialog. */
    public static Dialog enterCandidatePin(LauncherActivity launcher, String pin) {
        launcher.findViewById(R.id.candidate_btn).performClick();
        Dialog dialog = shownDialog();
        ((TextView) dialog.findViewById(R.id.password)).setText(pin);
        dialog.findViewById(R.id.ok_button).performClick();
        return dialog;
    }

    /** A device ready for a test: no Wi-Fi and no mobile data. */
    public static void radiosOff() {
        Application app = RuntimeEnvironment.getApplication();
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        Shadows.shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** On a device with its radios off, the candidate PIN (cmp) that activation stored opens the candidate list. */
    public static AssessmentCandidateListActivity openCandidateList(LauncherActivity launcher) {
        radiosOff();
        String cmp = launcher.getSharedPreferences("state", 0).getString(AppPreferenceKey.CandidateModePin.getKeyString(), "");
        enterCandidatePin(launcher, cmp);
        return (AssessmentCandidateListActivity) start(waitForNextActivity(launcher, 5000)).get();
    }

    /** Chooses the candidate at position in the list and enters the passkey; returns the passkey dialog, or null if none opened. */
    public static Dialog choose(AssessmentCandidateListActivity list, int position, String passkey) {
        ListView candidates = list.findViewById(R.id.candidatesListView);
        candidates.getAdapter().getView(position, null, candidates).performClick();
        Dialog dialog = shownDialog();
        if (dialog != null) {
            ((TextView) dialog.findViewById(R.id.password)).setText(passkey);
            dialog.findViewById(R.id.ok_button).performClick();
        }
        return dialog;
    }

    /** Fills the details screen and presses Submit; returns its message, empty when it accepted them. */
    public static String submitDetails(CandidateDetailsActivity details, String name, String mobile, String email, String answer) {
        ((TextView) details.findViewById(R.id.candidate_name_edittext)).setText(name);
        ((TextView) details.findViewById(R.id.candidate_mobile_edittext)).setText(mobile);
        ((TextView) details.findViewById(R.id.candidate_email_edittext)).setText(email);
        ((TextView) details.findViewById(R.id.candidate_custom_answer1_edittext)).setText(answer);
        withText(details.getWindow().getDecorView(), details.getString(R.string.action_submit)).performClick();
        TextView message = details.findViewById(R.id.invalid_details_message);
        return message.getVisibility() == View.VISIBLE ? message.getText().toString() : "";
    }

    /**
     * Chooses the candidate at position with the default passkey and, where the details screen
     * asks, gives them; returns the offline test that starts, or null if none did.
     */
    public static ActivityController<OfflineTestActivity> startOfflineTest(AssessmentCandidateListActivity list, int position) {
        choose(list, position, "654321");
        Intent next = waitForNextActivity(list, 2000);
        if (next != null && next.getComponent().getClassName().equals(CandidateDetailsActivity.class.getName())) {
            CandidateDetailsActivity details = (CandidateDetailsActivity) start(next).get();
            submitDetails(details, "Asha Rao", "9876543210", "asha@example.com", "R-17");
            handBack(list, next, details);
            next = waitForNextActivity(list, 2000);
        }
        return next == null ? null : start(next);
    }

    /** The scripts the app has run in the test's page. */
    public static List<String> pageScripts(OfflineTestActivity test) {
        return ((PageWebView) Shadow.extract(test.findViewById(R.id.test_webview))).scripts;
    }

    /** The page's "app" bridge: the test activity once it has loaded the page, else null. */
    public static OfflineTestActivity page(OfflineTestActivity test) {
        return (OfflineTestActivity) Shadows.shadowOf((WebView) test.findViewById(R.id.test_webview)).getJavascriptInterface("app");
    }

    /**
     * Does offline_assessment.html's part as it loads and the candidate presses Start: reads the
     * init data, sets the configuration, finishes loading, and asks for the paper with the device's
     * position;
     * returns the app's answer (loadPaperResponse's argument), or null if none came.
     */
    public static JSONObject loadPaper(OfflineTestActivity test) throws Exception {
        waitFor(() -> page(test) != null, 20000);
        OfflineTestActivity app = page(test);
        app.SetConfiguration(new JSONObject(app.getInitData()).getString("configData"));
        WebView webView = test.findViewById(R.id.test_webview);
        Shadows.shadowOf(webView).getWebViewClient().onPageFinished(webView, Shadows.shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl);
        app.loadmypaper(1, "", "{\"lat\":12.97,\"lon\":77.59,\"acc\":5}", -1, "", -1, -1, false, -1);
        String[] answer = {null};
        passTime(() -> (answer[0] = pageScripts(test).stream().filter(s -> s.contains("loadPaperResponse(1,")).findFirst().orElse(null)) != null, 20000);
        return answer[0] == null ? null : new JSONObject(answer[0].replaceAll("(?s).*loadPaperResponse\\(1,(.*)\\);$", "$1"));
    }

    /**
     * Takes the offline test of the candidate at position of the list that the candidate PIN opens,
     * as a candidate would: answers question 1 with option 1 and submits; returns the candidate's
     * key, once the finished test is gone. The device's radios stay off (radiosOff). The test class
     * needs DeviceCamera and PageWebView.
     */
    public static String takeOfflineTest(LauncherActivity launcher, int position) throws Exception {
        ActivityController<OfflineTestActivity> controller = startOfflineTest(openCandidateList(launcher), position);
        OfflineTestActivity test = controller.get();
        loadPaper(test);
        page(test).recordServiceCall(2, "upload/save-answer", "{\"qid\":1,\"ans\":1}", 1, "1", 1, -1, false, -1);
        passTime(() -> pageScripts(test).stream().anyMatch(s -> s.contains("sendAppResponse(2,")), 10000);
        page(test).savemyresponse(3, "upload/submit-test", "{\"answers\":{\"1\":1}}", -1, "", -1, -1, false, -1);
        passTime(test::isFinishing, 10000);
        controller.pause().stop().destroy();
        return test.getIntent().getStringExtra(CandidateDataKey.CandidateKey.getKeyString());
    }

    // Upload job (issue 9)

    /** Wi-Fi back on and connected, as the proctor turns it on for the upload. */
    public static void radiosOn() {
        Application app = RuntimeEnvironment.getApplication();
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        Shadows.shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Does upload_candidate.html's part in the UploadCandidateActivity, once it has loaded the
     * page: for each candidate the bridge gives, posts the validation record, the
     * candidate's details where the bridge asks, then each log record, as the page's form to the
     * record's api, and hands the stand-in's answer back to the bridge. At the end the proctor
     * presses the page's Close, or Cancel after an error. Each posted record is added to sent.
     * Returns the page's error message, or null when every candidate was uploaded or the screen
     * finished without loading the page.
     */
    public static String runUpload(UploadCandidateActivity upload, List<JSONObject> sent) throws Exception {
        WebView webView = upload.findViewById(R.id.upload_webview);
        waitFor(() -> upload.isFinishing() || Shadows.shadowOf(webView).getLastLoadDataWithBaseURL() != null, 20000);
        if (upload.isFinishing()) {
            return null;
        }
        UploadCandidateActivity app = (UploadCandidateActivity) Shadows.shadowOf(webView).getJavascriptInterface("app");
        String error = uploadCandidates(app, sent);
        if (error == null) {
            app.notifyAssessmentUploadCompleted(false);
            app.notifyAssessmentUploadCompleted(true);
        } else {
            app.notifyCancelUpload();
        }
        waitFor(upload::isFinishing, 5000);
        return error;
    }

    private static String uploadCandidates(UploadCandidateActivity app, List<JSONObject> sent) throws Exception {
        JSONArray queue = new JSONObject(app.getCandidates()).getJSONArray("candidateindexarr");
        for (int i = 0; i < queue.length(); i++) {
            JSONObject details = new JSONObject(app.getCandidateUploadDetails(queue.getInt(i)));
            if (!details.getBoolean("rval")) {
                return details.optString("errmessage", "The upload failed.");
            }
            int total = details.getInt("totallogs");
            int done = details.getInt("uploadedlogs");
            JSONObject record = new JSONObject(app.getValidateLog());
            String error = post(record, app::processValidateResponse, sent);
            if (error == null && (record.optBoolean("isl") || done >= total)) {
                done++;
            }
            if (error == null && app.hasCandidateProvidedDetails()) {
                error = post(new JSONObject(app.getCandidateProvidedDetails()), app::processCandidateDetailsResponse, sent);
            }
            for (; error == null && done < total; done++) {
                error = post(new JSONObject(app.getNextLog()), app::processLogResponse, sent);
            }
            if (error != null) {
                return error;
            }
        }
        return null;
    }

    /** Posts the record as the page does (its fields but api and rval, url-encoded) and hands the answer to process; the error, or null. */
    private static String post(JSONObject record, UnaryOperator<String> process, List<JSONObject> sent) throws Exception {
        if (!record.getBoolean("rval")) {
            return record.optString("errmessage", "The upload failed.");
        }
        StringBuilder form = new StringBuilder();
        for (Iterator<String> keys = record.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.equals("api") && !key.equals("rval")) {
                form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(key, "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(record.get(key)), "UTF-8"));
            }
        }
        sent.add(record);
        HttpURLConnection connection = (HttpURLConnection) new URL(record.getString("api")).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
        JSONObject result = new JSONObject(process.apply(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8)));
        return result.getBoolean("rval") ? null : result.optString("errmessage", "The upload failed.");
    }
}
