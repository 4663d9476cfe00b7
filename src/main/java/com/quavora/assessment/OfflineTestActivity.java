/*
 * Runs a timed offline assessment in a WebView. A background task opens the candidate's log
 * writers and reads the page, questions, config and instructions from local files, and the UI
 * handler then loads the page and exposes this activity to its script as "app". The page calls the
 * bridge methods, which queue work on BackgroundRunner under the int keys; execute() saves answers
 * and writes signed log rows off the UI thread, then posts a Message that handleMessage turns into
 * a script call back to the page. Sensor, permission and developer-option callbacks hide the page
 * behind a text panel while a condition holds, and report state changes through the same record
 * path. responseLocked stops further recording once submission starts, and assessmentFinishing
 * makes the finish steps run once.
 */
package com.quavora.assessment;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.quavora.assessment.activation.AppConstants;
import com.quavora.assessment.activation.AppUrls;
import com.quavora.assessment.activation.AssessmentFunctions;
import com.quavora.assessment.activation.CameraDevice;
import com.quavora.assessment.activation.CandidateHelperFunctions;
import com.quavora.assessment.activation.CommonFunctions;
import com.quavora.assessment.activation.LoggingFunctions;
import com.quavora.assessment.activation.SensorUtility;
import com.quavora.assessment.activation.UtilityFunctions;
import com.quavora.assessment.background.BackgroundRunner;
import com.quavora.assessment.background.BundleCallback;
import com.quavora.assessment.background.IntCallback;
import com.quavora.assessment.data.AssessmentField;
import com.quavora.assessment.data.AssessmentStatus;
import com.quavora.assessment.data.CandidateDataKey;
import com.quavora.assessment.data.SecurityViolationType;
import com.quavora.assessment.data.TrustZone;
import com.quavora.utility.PanelEvent;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the Handler callback, the sensor monitor listener, both BackgroundRunner result
 * callbacks (IntCallback for LoadTestKey, BundleCallback for keyed Bundles) and the OfflineTimer
 * callback, so most of the flow starts and ends in this class.
 */
@SuppressWarnings("unused")
public class OfflineTestActivity extends OnlineTestBaseActivity implements Handler.Callback,
        SensorsBroadcastMonitor.SensorStateListener, IntCallback, BundleCallback, OfflineTimer.TimerCallback {

    /**
     * These keys are shared by BackgroundRunner tasks and Handler messages: execute() and
     * handleMessage() switch on the same values, so a task's result reaches the matching UI step.
     * FailInitMessage is only ever sent to the handler.
     */
    private final int FailInitMessage = 1;
    private final int LoadTestKey = 2;
    private final int RecordServiceCallKey = 3;
    private final int SubmitServiceCallKey = 4;
    private final int AssessmentInitiateKey = 5;

    /**
     * Opened together in append mode by LoadTestKey. assessmentWriter takes plain text entries;
     * the other two take the same signed records, one under the candidate folder and one under the
     * external sequence path.
     */
    private Writer assessmentWriter, assessmentLogWriter, backupLogWriter;
    private boolean inBackground, resumed;
    /**
     * Stays Integer.MIN_VALUE until LoadTestKey finds a camera; it is then 1 or 0 and is handed to
     * the OfflineTimer that loadmypaper creates.
     */
    private int cameraFacing = Integer.MIN_VALUE;
    private String candidateName, candidateKey, questionsJson, configDataJson, instructionsHtml;
    private String[] timeUnits;
    private long timeRemainingMs;
    private Handler messageHandler;
    private OfflineTimer offlineTimer;

    /**
     * Last states sent to the log endpoint; each callback XORs the new value against these and
     * reports only a difference. Location and time zone start true and camera permission starts
     * false, so a first report of no location, a wrong time zone or a granted camera permission is
     * sent right away.
     */
    private boolean lastWifi, lastDataNetwork, lastBluetooth, lastMockLocation, lastDevOps;
    private boolean lastTimeZone = true, lastLocation = true, lastLocationPermission = true,
            lastCameraPermission = false;
    private final boolean debugMode = false;

    /**
     * Volatile because the JS bridge thread, the background runner and the UI thread all read and
     * write these flags.
     */
    private volatile boolean responseLocked, assessmentFinishing = false;

    /**
     * Stays -1 until applyDefaultConfig reads it from the candidate's preferences; every log call
     * before that uses -1.
     */
    private int userId = -1;

    // Already saved responses (if any)
    // The page's bridge thread records answers while the background thread saves them.
    private Map<Integer, Pair<Integer, Boolean>> mcqAnswers = new ConcurrentHashMap<>();
    /**
     * Both maps are keyed by the page's ansStatus argument. The MCQ value pairs the parsed answer
     * index with the fc flag, and the subjective value pairs the answer text with resp.
     * AssessmentInitiateKey replaces both with copies read from storage.
     */
    private Map<Integer, Pair<String, Integer>> subjectiveAnswers = new ConcurrentHashMap<>();

    /**
     * Routing through the handler moves the close-button changes onto the main thread, whichever
     * thread (bridge, background or UI) calls this.
     */
    private void sendFailInitMessage() {
        messageHandler.sendEmptyMessage(FailInitMessage);
    }

    /** The sensor monitor logs its events under the candidate's user id. */
    private void setLogCodeFromUserId() {
        SensorsBroadcastMonitor.setLogCode(userId);
    }

    /** The test does not load: the start is logged and the screen closes without its checks. */
    private void handleSecurityFailure() {
        LoggingFunctions.logActivity(this, "Test started outside the candidate zone or without permissions",
                "onCreate", OfflineTestActivity.class.getSimpleName(), userId);
        allowActivationSkip();
        finish();
    }

    /**
     * FLAG_SECURE keeps the window out of screenshots and screen recordings; the only call here
     * clears it on the failed-start path.
     */
    private void setSecureMode(boolean secure) {
        if (secure) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * Cancels the timer's capture before the countdown, then tears down the WebView, the writers,
     * the sensor listener and the screen lock. logout and onDestroy both call this, and nulling
     * offlineTimer lets the second call skip the timer.
     */
    private void releaseResources() {
        if (offlineTimer != null) {
            offlineTimer.cancelCapture();
            offlineTimer.cancel();
            offlineTimer = null;
        }

        WebView webView = findViewById(R.id.test_webview);
        if (webView != null) {
            webView.clearHistory();
            webView.clearCache(true);
            webView.stopLoading();
            webView.destroy();
        }
        closeDebugWriters();
        SensorsBroadcastMonitor.setListener(null);
        setLogCodeFromUserId();
        ScreenLock.release();
    }

    /**
     * The null check is on assessmentWriter alone. After a successful close all three fields are
     * null, so a later call from finishAssessment or releaseResources does nothing. If a close
     * throws, the error is logged and the fields keep their values.
     */
    private void closeDebugWriters() {
        if (assessmentWriter != null) {
            try {
                assessmentWriter.close();
                assessmentLogWriter.close();
                backupLogWriter.close();
                assessmentLogWriter = null;
                backupLogWriter = null;
                assessmentWriter = null;
            } catch (Exception ex) {
                LoggingFunctions.logError(this, "Exception while closing debug file writer . . ." +
                        ex.getMessage(), "closeAssessmentLog", OfflineTestActivity.class.getSimpleName(), userId);
            }
        }
    }

    /**
     * Runs on the background thread from SubmitServiceCallKey. The flag is set first, so
     * logDebugEntry and onWindowFocusChanged go quiet at once and a second submit returns here. It
     * stores the end time, marks the candidate Completed and stops the foreground service. The
     * last log entry is written before the writers close, and they close before
     * moveAssessmentFiles runs, so the buffered text reaches the files being moved.
     */
    private void finishAssessment() {
        if (assessmentFinishing)
            return;
        assessmentFinishing = true;
        long ts = (new Date()).getTime();
        SharedPreferences prefs = CandidateHelperFunctions.getCandidatePrefs(this, candidateKey);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(AssessmentField.EndTimeMS.getKeyString(), ts);
        editor.apply();
        CandidateHelperFunctions.setCandidateStatus(this, candidateKey, AssessmentStatus.Completed);
        KeepAppInForegroundService.toggleService(this, "stop", userId);
        UtilityFunctions.writeLogEntry(this, assessmentWriter, candidateKey, "Assessment over", userId);
        closeDebugWriters();
        UtilityFunctions.moveAssessmentFiles(this, candidateKey, userId);
        // Removing the Timer key means a later launch for this candidate no longer counts as a
        // resume in applyDefaultConfig.
        CandidateHelperFunctions.getCandidatePrefs(this, candidateKey).edit()
                .remove(AssessmentField.Timer.getKeyString()).apply();
    }

    /**
     * Returns "" for null or empty input. Base64.DEFAULT wraps long output with line breaks, which
     * JSONObject escapes when the image is put into the payload.
     */
    private String encodeBase64(byte[] bytes) {
        String encoded = "";
        if (bytes != null && bytes.length != 0) {
            encoded = Base64.encodeToString(bytes, Base64.DEFAULT);
        }
        return encoded;
    }

    /**
     * Builds the sendAppResponse payload: r is the success flag, resp and qid are echoed from the
     * Bundle, and ans is either the subjective text (with sub set to true) or the MCQ index. tl is
     * sent only when recordServiceCall found drift, and lut is the seconds value below. If a put
     * throws, the error is logged and the partly filled object is still sent.
     */
    private void callJsCallback(int requestId, boolean success, Bundle data) {
        JSONObject response = new JSONObject();
        try {
            Date ts = new Date();
            response.put("r", success);
            response.put("resp", data.getInt("resp"));
            if (data.containsKey("qid")) {
                response.put("qid", data.getInt("qid"));
            }
            // anstime is added only when an answer is echoed. A negative MCQ index is left out and
            // adds no time.
            boolean saveLocalTime = false;
            if (data.containsKey("subans")) {
                response.put("ans", data.getString("subans"));
                response.put("sub", true);
                saveLocalTime = true;
            } else if (data.containsKey("ans")) {
                int ansStatus = data.getInt("ans");
                if (ansStatus >= 0) {
                    response.put("ans", ansStatus);
                    saveLocalTime = true;
                }
            }
            if (saveLocalTime) {
                response.put("anstime", "saved at " + CommonFunctions.formatTime(ts));
            }
            if (data.containsKey("tl")) {
                response.put("tl", data.getInt("tl"));
            }
            long dotNetEpochSec = 62135616600L; // Seconds from Jan 1, 0001 to Jan 1, 1970, plus a 5:30 hour offset
            // The Java epoch seconds are shifted by the constant; for example, a clock of 1,000 ms
            // gives 1 + 62135616600 = 62135616601.
            response.put("lut", ts.getTime() / 1000 + dotNetEpochSec);
        } catch (Exception ex) {
            LoggingFunctions.logError(this, ex.getMessage(), "callJsCallback",
                    OfflineTestActivity.class.getSimpleName(), userId);
        }
        // A null Locale keeps %d free of locale digits and grouping. The guard makes the call a
        // no-op until the page script defines sendAppResponse. evaluateJavascript must run on the
        // UI thread, and callers here are the background runner or the handler, hence
        // runOnUiThread.
        final String script = String.format((Locale) null, "if (QuavoRa.client && typeof(QuavoRa.client.sendAppResponse) == " +
                "\"function\") QuavoRa.client.sendAppResponse(%d,%s);", requestId, response.toString());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WebView webView = findViewById(R.id.test_webview);
                webView.evaluateJavascript(script, null);
            }
        });
    }

    /**
     * Sends loadPaperResponse. qj holds the questions, ft is true on a fresh start, and tl is the
     * remaining whole seconds (90,500 ms gives 90). cbans and sub carry the answer strings built
     * in AssessmentInitiateKey, and only when the matching map has entries. On failure only the
     * request id and an empty object "{}" go to the page. The script's return value is discarded.
     */
    private void callInitJsCallback(final Bundle data, boolean success) {
        final int requestId = data.getInt("requestId");
        final JSONObject response = new JSONObject();
        if (success) {
            try {
                response.put("qj", questionsJson);
                response.put("ft", !resumed);
                response.put("tl", timeRemainingMs / 1000);
                if (!mcqAnswers.isEmpty()) {
                    response.put("cbans", data.get("cbans"));
                }
                if (!subjectiveAnswers.isEmpty()) {
                    response.put("sub", data.get("sub"));
                }
            } catch (Exception ex) {
                LoggingFunctions.logError(this, ex.getMessage(), "callInitJsCallback",
                        OfflineTestActivity.class.getSimpleName(), userId);
            }
        }
        final String script = String.format((Locale) null,
                "if (QuavoRa.client && typeof(QuavoRa.client.loadPaperResponse) == \"function\") QuavoRa.client.loadPaperResponse(%d,%s);",
                requestId, response.toString());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WebView webView = findViewById(R.id.test_webview);
                webView.evaluateJavascript(script, new ValueCallback() {
                    @Override
                    public void onReceiveValue(Object value) {
                        ignoreResult((String) value);
                    }

                    private void ignoreResult(String s) {
                    }
                });
            }
        });
    }

    /**
     * Goes through recordServiceCall with -1 for requestId, qno, resp, ansStatus and tl. With resp
     * and qno negative no MCQ answer is stored, and a negative tl skips the time check, so only a
     * log row is written. Nothing is sent once responseLocked is set.
     */
    private void sendSensorState(SecurityViolationType sensorId, boolean newState) {
        if (responseLocked) {
            return;
        }
        try {
            JSONObject data = new JSONObject();
            data.put("state", newState);
            data.put("sid", sensorId.getValue());
            recordServiceCall(-1, AppUrls.getLogSensorStateUrl(), data.toString(), -1, "", -1, -1, false, -1);
        } catch (JSONException ex) {
            sendFailInitMessage();
        }
    }

    /**
     * Returns true without writing once the assessment is finishing, so late record calls still
     * report success. TreeMap keeps the keys in sorted order (api, data, did, ts) for the signed
     * record, and rows for the login URL leave out data. Any exception gives false, which callers
     * pass to the page as a failed request.
     */
    private boolean logDebugEntry(String url, String data) {
        if (assessmentFinishing) {
            return true;
        }
        TreeMap<String, Object> row = new TreeMap<>();
        try {
            if (!AppUrls.getLoginCandidateUrl().equals(url)) {
                row.put("data", data);
            }
            row.put("ts", CommonFunctions.formatFullDate(new Date()));
            row.put("api", url);
            row.put("did", AppConstants.selectedIndex);
            AssessmentFunctions.writeSignedRecord(row, assessmentLogWriter, backupLogWriter);
            return true;
        } catch (Exception ex) {
            LoggingFunctions.logError(this, ex.getMessage(), "debug",
                    OfflineTestActivity.class.getSimpleName(), userId);
            return false;
        }
    }

    /**
     * Delegates to the inherited jsInterface, then fires ConfigurationSet whatever status comes
     * back.
     */
    @JavascriptInterface
    public boolean SetConfiguration(String json) {
        boolean status = jsInterface.SetConfiguration(json);
        invokeJsFunction(PanelEvent.ConfigurationSet);
        return status;
    }

    /**
     * Runs on the background thread with results from the Bundle tasks queued by the bridge
     * methods and onCaptureResult. Each case fills a Message and posts it to the UI handler; arg1
     * 1 or 0 carries whether the log write succeeded.
     */
    @Override
    public void execute(Context context, int messageType, Bundle data) {
        if (data != null) {
            switch (messageType) {
                case RecordServiceCallKey: {
                    Message msg = Message.obtain();
                    msg.what = messageType;

                    String url = data.getString("api");
                    String dataString = data.getString("data");

                    // Both maps are written out in full before the log row, so stored answers are
                    // updated even when the log write fails. An empty map is not written.
                    if (!mcqAnswers.isEmpty()) {
                        CandidateHelperFunctions.saveMcqAnswers(this, candidateKey,
                                mcqAnswers);
                    }
                    if (!subjectiveAnswers.isEmpty()) {
                        CandidateHelperFunctions.saveSubjectiveAnswers(this, candidateKey,
                                subjectiveAnswers);
                    }

                    if (logDebugEntry(url, dataString)) {
                        String logMessage = String.format((Locale) null, "debug created : data : %s, url : %s", dataString, url);
                        UtilityFunctions.writeLogEntry(this, assessmentWriter, candidateKey, logMessage, userId);
                        LoggingFunctions.logActivity(this, "JS CALLBACK", "b-RecordServiceCallKey",
                                OfflineTestActivity.class.getSimpleName(), userId);
                        msg.arg1 = 1;
                    } else {
                        msg.arg1 = 0;
                    }
                    msg.obj = data;
                    messageHandler.sendMessage(msg);
                    break;
                }
                case AssessmentInitiateKey: {
                    Message msg = Message.obtain();
                    msg.what = messageType;

                    // Once the first successful load has made the timer interactive, later
                    // loadmypaper calls still reach here through onCaptureResult(true, ...). They
                    // skip the reload, the status change and the login log row, and the handler
                    // answers with the maps already held.
                    if (data.getBoolean("success") && !offlineTimer.isInteractive()) {
                        StringBuilder sb = new StringBuilder();
                        // Stored answers replace the in-memory maps, and the StringBuilder
                        // receives the text that goes to the page as cbans; the same holds for sub
                        // below.
                        mcqAnswers = new ConcurrentHashMap<>(CandidateHelperFunctions.readMcqAnswers(this, candidateKey, userId, sb));
                        data.putString("cbans", sb.toString());
                        sb = new StringBuilder();
                        subjectiveAnswers = new ConcurrentHashMap<>(CandidateHelperFunctions.readSubjectiveAnswers(this, candidateKey, userId, sb));
                        data.putString("sub", sb.toString());
                        // A resumed test keeps its earlier status; only a fresh start is marked
                        // Started and passed to startCandidate.
                        if (!resumed) {
                            CandidateHelperFunctions.setCandidateStatus(this, candidateKey, AssessmentStatus.Started);
                            CandidateHelperFunctions.startCandidate(this, candidateKey);
                        }
                        CandidateHelperFunctions.logCandidateDetails(context, candidateKey);
                        logDebugEntry(AppUrls.getLoginCandidateUrl(), "");
                        UtilityFunctions.writeLogEntry(this, assessmentWriter, candidateKey,
                                "Assessment & instructions loaded", userId);
                    }
                    msg.setData(data);
                    messageHandler.sendMessage(msg);
                    break;
                }
                case SubmitServiceCallKey: {
                    Message msg = Message.obtain();
                    msg.what = SubmitServiceCallKey;
                    msg.obj = data;

                    if (logDebugEntry(data.getString("api"), data.getString("data"))) {
                        finishAssessment();
                        CandidateHelperFunctions.logCandidateDetails(context, candidateKey);
                        LoggingFunctions.logActivity(this, "JS CALLBACK", "submit",
                                OfflineTestActivity.class.getSimpleName(), userId);
                        msg.arg1 = 1;
                    } else {
                        msg.arg1 = 0;
                        // A failed write unlocks responses so the page can keep recording. After a
                        // success the lock stays, because finishAssessment has already run.
                        responseLocked = false;
                    }
                    // The page is answered from this background thread, before the handler runs;
                    // callJsCallback posts its script to the UI thread itself.
                    callJsCallback(data.getInt("requestId"),
                            msg.arg1 == 1, data);
                    messageHandler.sendMessage(msg);
                    break;
                }
            }
        }
    }

    /**
     * Runs LoadTestKey on the background thread with the handler that applyDefaultConfig passes
     * in. Writers open in append mode, so a resumed test adds to the earlier logs. If any writer
     * fails, arg1 becomes 0, no files are read and the handler shows the error toast.
     */
    @Override
    public void execute(Context context, Handler messageHandler, int commandKey) {
        switch (commandKey) {
            case LoadTestKey: {
                Message msg = Message.obtain();
                msg.what = LoadTestKey;
                msg.arg1 = 1;
                String candidateFolder = UtilityFunctions.getCandidatePath(this, candidateKey);
                String assessmentFolder = UtilityFunctions.getAssessmentContentPath(this);
                CommonFunctions.ensureDirectoryExists(candidateFolder, this, userId);
                String targetPath = candidateFolder + "/assessment.txt";
                try {
                    assessmentWriter = new BufferedWriter(new FileWriter(targetPath, true));
                    assessmentLogWriter = new BufferedWriter(new FileWriter(candidateFolder + "/assessmentlog.txt", true));
                    String sequencePath = UtilityFunctions.getExternalSequencePath(candidateKey);
                    CommonFunctions.ensureDirectoryExists(sequencePath, this, userId);
                    backupLogWriter = new BufferedWriter(new FileWriter(sequencePath + "/assessmentlog.txt", true));
                } catch (Exception ex) {
                    LoggingFunctions.logError(this, "Exception while opening debug file writer . . ." + ex.getMessage(), "onCreate",
                            OfflineTestActivity.class.getSimpleName(), userId);
                    sendFailInitMessage();
                    msg.arg1 = 0;
                }
                if (msg.arg1 == 1) {
                    // msg.obj holds the page HTML. handleMessage loads it only if it is a String,
                    // so a null read also ends in the error toast.
                    msg.obj = UtilityFunctions.readFromFile(this,
                            assessmentFolder + "/offline_assessment.html", userId);
                    configDataJson = UtilityFunctions.readFromFile(this,
                            candidateFolder + "/configData.json", userId);
                    questionsJson = UtilityFunctions.readFromFile(this,
                            candidateFolder + "/questions.json", userId);
                    instructionsHtml = UtilityFunctions.readFromFile(this,
                            candidateFolder + "/instructions.html", userId);
                }
                messageHandler.sendMessage(msg);
                break;
            }
        }
    }

    /**
     * Called by OfflineTimer and directly by loadmypaper once a timer exists. A timer that is not
     * yet interactive is paused while stored answers load, and AssessmentInitiateKey in
     * handleMessage resumes it.
     */
    @Override
    public void onCaptureResult(boolean success, int requestId) {
        if (!offlineTimer.isInteractive()) {
            offlineTimer.pause();
        }
        Bundle data = new Bundle();
        data.putInt("requestId", requestId);
        data.putBoolean("success", success);
        BackgroundRunner.execute(this, this, AssessmentInitiateKey, data);
    }

    /**
     * Runs on the main thread. Returning false lets the Handler's own handleMessage run after this
     * callback.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public boolean handleMessage(Message message) {
        if (message != null) {
            switch (message.what) {
                case LoadTestKey: {
                    if (message.arg1 == 1 && message.obj instanceof String) {
                        SensorsBroadcastMonitor.setListener(this);
                        ScreenLock.acquire(this);
                        // Picks a camera for the timer. The loop stops once both facings are
                        // found, and facing 1 is preferred. For example, a back camera at index 0
                        // and a front one at index 1 give frontCamera 1 and backCamera 0, so
                        // cameraFacing becomes 1. With no cameras it stays Integer.MIN_VALUE.
                        CameraDevice.CameraInfo cameraInfo = new CameraDevice.CameraInfo();
                        int numberOfCameras = CameraDevice.getNumberOfCameras();
                        int frontCamera = Integer.MIN_VALUE, backCamera = Integer.MIN_VALUE;
                        for (int i = 0; i < numberOfCameras; i++) {
                            CameraDevice.getCameraInfo(i, cameraInfo);
                            if (cameraInfo.facing == 1) {
                                frontCamera = i;
                            }
                            if (cameraInfo.facing == 0) {
                                backCamera = i;
                            }
                            if (frontCamera >= 0 && backCamera >= 0) {
                                break;
                            }
                        }
                        if (frontCamera >= 0) {
                            cameraFacing = 1;
                        } else if (backCamera >= 0) {
                            cameraFacing = 0;
                        }
                        WebView webView = findViewById(R.id.test_webview);
                        // A fresh start wipes cookies, web storage, cache, form data and history
                        // so nothing carries over from an earlier page; a resumed test keeps them.
                        // From API 21 removeAllCookies runs without a callback and flush persists
                        // the change.
                        if (!resumed) {
                            CookieManager cookieManager = CookieManager.getInstance();
                            if (Build.VERSION.SDK_INT >= 21) {
                                cookieManager.removeAllCookies(null);
                                cookieManager.flush();
                            } else {
                                cookieManager.removeAllCookie();
                            }
                            WebStorage.getInstance().deleteAllData();
                            webView.clearCache(true);
                            webView.clearFormData();
                            webView.clearHistory();
                        }
                        // Methods marked @JavascriptInterface become callable from the page as
                        // app.*. They run on the WebView's bridge thread, which is why they post
                        // UI work with runOnUiThread.
                        webView.addJavascriptInterface(this, "app");
                        webView.setWebViewClient(new WebViewClient() {
                            @Override
                            public void onPageFinished(WebView view, String url) {
                                // The foreground-keeping service starts only once the page has
                                // finished loading.
                                KeepAppInForegroundService.startTracking(OfflineTestActivity.class);
                                KeepAppInForegroundService.toggleService(OfflineTestActivity.this, "start", userId);
                            }
                        });
                        webView.setWebChromeClient(new WebChromeClient() {
                            @Override
                            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                                // ignore console messages
                                return true;
                            }

                            // Location prompts from the page are granted and remembered without
                            // asking; the position later reaches loadmypaper inside its data JSON.
                            @Override
                            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                                final boolean remember = true;
                                final boolean allow = true;
                                callback.invoke(origin, allow, remember);
                            }
                        });
                        WebSettings webSettings = webView.getSettings();
                        webSettings.setJavaScriptEnabled(true);
                        webSettings.setDomStorageEnabled(true);
                        webSettings.setGeolocationEnabled(true);
                        // The base URL points at the assessment content folder with a trailing
                        // slash, so relative script and image paths in the HTML resolve against
                        // that folder.
                        webView.loadDataWithBaseURL("file://" + UtilityFunctions.getAssessmentContentPath(this) + "/", (String) message.obj, "text/html", "UTF-8", null);
                        TextView textView = findViewById(R.id.candidateName);
                        textView.setText(candidateName);
                        // Word forms for 0 to 59, used by the timer. They are set here, in the
                        // same handler step that loads the page, before any page call to
                        // loadmypaper can build the timer with them.
                        timeUnits = UtilityFunctions.getNumberWordsUpTo(this, 59);
                        UtilityFunctions.writeLogEntry(this, assessmentWriter, candidateKey,
                                "Assessment " + (resumed ? " resumed" : "started") + ", for candidate: " + candidateName + ", time remaining: " + timeRemainingMs + " ms", userId);
                        LoggingFunctions.logActivity(this, "IsExistingAssessment? " + resumed + " TL(ms): " + timeRemainingMs, "onCreate",
                                OfflineTestActivity.class.getSimpleName(), userId);
                    } else {
                        Toast.makeText(this, "Some error occurred, Cannot start test", Toast.LENGTH_LONG).show();
                        finish();
                    }
                    break;
                }
                case RecordServiceCallKey: {
                    // The page gets its reply first; a failed log write also shows the close
                    // button.
                    Bundle data = (Bundle) message.obj;
                    callJsCallback(data.getInt("requestId"), message.arg1 == 1, data);
                    if (message.arg1 != 1) {
                        sendFailInitMessage();
                    }
                    break;
                }
                // Failure needs no step here because execute already answered the page; success
                // thanks the candidate and returns to the launcher.
                case SubmitServiceCallKey: {
                    if (message.arg1 == 1) {
                        Toast.makeText(this, R.string.message_thank_you, Toast.LENGTH_LONG).show();
                        logout(null);
                    }
                    break;
                }
                // Shows the close button and drops the end alignment of the candidate picture
                // frame.
                case FailInitMessage: {
                    findViewById(R.id.close_test_button).setVisibility(View.VISIBLE);
                    FrameLayout frameLayout = findViewById(R.id.candidatepicture_framelayout);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) frameLayout.getLayoutParams();
                    params.removeRule(RelativeLayout.ALIGN_PARENT_END);
                    break;
                }
                // On success the timer moves from the 200 ms interval it was built with in
                // loadmypaper to 1,000 ms, is marked interactive and resumes; the pause from
                // onCaptureResult is lifted here. A failure shows the close button.
                case AssessmentInitiateKey: {
                    Bundle data = message.getData();
                    boolean success = data.getBoolean("success");
                    callInitJsCallback(data, success);
                    if (success) {
                        if (!offlineTimer.isInteractive()) {
                            offlineTimer.setCountdownInterval(1000L);
                            offlineTimer.setInteractive(true);
                            offlineTimer.resume();
                        }
                    } else {
                        sendFailInitMessage();
                    }
                    break;
                }
            }
        }
        return false;
    }

    @Override
    public boolean isInBackground() {
        return inBackground;
    }

    /**
     * Builds one line for each condition that blocks the test. For example, Bluetooth on and GPS
     * off give "Bluetooth enabled." and "Location tracking disabled." on two lines, and the
     * WebView is hidden. With no conditions the page shows again and the panel hides. State
     * changes are reported even when the views are missing.
     */
    @Override
    public void onSensorsChanged(boolean gps, boolean bluetooth, boolean wifi, boolean dataNetwork, boolean timeZone) {
        final TextView sensorPanel = findViewById(R.id.sensorPanel);
        final WebView webView = findViewById(R.id.test_webview);
        if (sensorPanel != null && webView != null) {
            List<String> disabledSensors = new ArrayList<>();
            if (bluetooth) {
                disabledSensors.add("Bluetooth enabled.");
            }
            if (wifi) {
                disabledSensors.add("WiFi enabled.");
            }
            if (dataNetwork) {
                disabledSensors.add("Data network enabled.");
            }
            if (!gps) {
                disabledSensors.add("Location tracking disabled.");
            }
            if (!timeZone) {
                disabledSensors.add("Incorrect time zone / time has been set.");
            }
            StringBuilder sb = new StringBuilder();
            long length = disabledSensors.size();
            if (length > 0) {
                webView.setVisibility(View.GONE);
                sb.append(disabledSensors.get(0));
                for (int i = 1; i < length; i++) {
                    sb.append("\n");
                    sb.append(disabledSensors.get(i));
                }
                sensorPanel.setText(sb.toString());
                sensorPanel.setVisibility(View.VISIBLE);
                String logMessage = "Candidate shown sensor alert: " + sb.toString();
                UtilityFunctions.writeLogEntry(this, assessmentWriter, candidateKey, logMessage, userId);
                LoggingFunctions.logActivity(this, logMessage, "act", OfflineTestActivity.class.getSimpleName(), userId);
            } else {
                webView.setVisibility(View.VISIBLE);
                sensorPanel.setVisibility(View.GONE);
            }
        }
        // XOR is true only when the new value differs from the last one reported, so a repeated
        // broadcast sends nothing.
        if (lastBluetooth ^ bluetooth) {
            sendSensorState(SecurityViolationType.Bluetooth, bluetooth);
            lastBluetooth = bluetooth;
        }
        if (lastWifi ^ wifi) {
            sendSensorState(SecurityViolationType.Wifi, wifi);
            lastWifi = wifi;
        }
        if (lastLocation ^ gps) {
            sendSensorState(SecurityViolationType.Gps, gps);
            lastLocation = gps;
        }
        if (lastDataNetwork ^ dataNetwork) {
            sendSensorState(SecurityViolationType.DataNetwork, dataNetwork);
            lastDataNetwork = dataNetwork;
        }
        if (lastTimeZone ^ timeZone) {
            sendSensorState(SecurityViolationType.TimeAndTimeZone, timeZone);
            lastTimeZone = timeZone;
        }
    }

    /**
     * Key codes in AppConstants.supportedCodes are consumed here and never reach super; every
     * other key is dispatched as usual.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        return AppConstants.supportedCodes.contains(keyCode) || super.dispatchKeyEvent(event);
    }

    /**
     * Called from the page on the bridge thread. The optional navigation script is injected on the
     * UI thread, and the config and instructions are returned as string fields of one JSON object.
     * A JSON error gives "".
     */
    @JavascriptInterface
    public String getInitData() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WebView webView = findViewById(R.id.test_webview);
                if (questionNumbersEnabled) {
                    UtilityFunctions.injectScriptFile(webView, "scripts/question_navigation_panel.js", "");
                }
            }
        });
        String data = "";
        try {
            JSONObject allData = new JSONObject();
            allData.put("configData", configDataJson);
            allData.put("instructions", instructionsHtml);
            data = allData.toString();
        } catch (Exception ex) {
            LoggingFunctions.logError(this, ex.getMessage(), "getInitData",
                    OfflineTestActivity.class.getSimpleName(), userId);
        }
        return data;
    }

    @JavascriptInterface
    public String getQuestionsJson() {
        // Null until LoadTestKey has read questions.json.
        return questionsJson;
    }

    /**
     * The alert shows only when the panel is hidden, so it never replaces another alert already on
     * screen. On disable the panel clears only if its text mentions "Developer"; the state change
     * is reported either way.
     */
    @Override
    public void setDevOps(boolean newState) {
        TextView sensorPanel = findViewById(R.id.sensorPanel);
        WebView webView = findViewById(R.id.test_webview);
        if (newState) {
            // got enabled
            if (sensorPanel.getVisibility() == View.GONE) {
                webView.setVisibility(View.GONE);
                sensorPanel.setText("Developer options enabled.");
                sensorPanel.setVisibility(View.VISIBLE);
                String logMessage = "Candidate shown sensor alert: " + "Developer options enabled.";
                UtilityFunctions.writeLogEntry(this, assessmentWriter, candidateKey, logMessage, userId);
                LoggingFunctions.logActivity(this, logMessage, "actOnDeveloperOptionsState",
                        OfflineTestActivity.class.getSimpleName(), userId);
            }
        } else {
            // got disabled
            if (sensorPanel.getText().toString().contains("Developer")) {
                // clear it
                webView.setVisibility(View.VISIBLE);
                sensorPanel.setVisibility(View.GONE);
            }
        }
        if (lastDevOps ^ newState) {
            // record the new state
            sendSensorState(SecurityViolationType.DevOps, newState);
            lastDevOps = newState;
        }
    }

    /**
     * Same pattern as setDevOps, with a denied permission as the alert. The panel clears only
     * while it still shows the location-permission message.
     */
    @Override
    public void setLocationPermission(boolean newState) {
        TextView sensorPanel = findViewById(R.id.sensorPanel);
        WebView webView = findViewById(R.id.test_webview);
        if (!newState) {
            // permission denied
            if (sensorPanel.getVisibility() == View.GONE) {
                webView.setVisibility(View.GONE);
                sensorPanel.setText("Location Permission Denied");
                sensorPanel.setVisibility(View.VISIBLE);
                String logMessage = "Candidate shown sensor alert: " + "Location Permission Denied";
                UtilityFunctions.writeLogEntry(this, assessmentWriter, candidateKey, logMessage, userId);
                LoggingFunctions.logActivity(this, logMessage, "actOnLocationPermissionChanged",
                        OfflineTestActivity.class.getSimpleName(), userId);
            }
        } else {
            // permission granted
            if (sensorPanel.getText().toString().contains("Location Permission")) {
                // clear it
                webView.setVisibility(View.VISIBLE);
                sensorPanel.setVisibility(View.GONE);
            }
        }
        if (lastLocationPermission ^ newState) {
            // record the new state
            sendSensorState(SecurityViolationType.LocationPermission, newState);
            lastLocationPermission = newState;
        }
    }

    /**
     * An enabled mock location hides the page unless another alert is up; disabling it clears only
     * the mock-location message.
     */
    @Override
    public void setMockLocation(boolean newState) {
        TextView sensorPanel = findViewById(R.id.sensorPanel);
        WebView webView = findViewById(R.id.test_webview);
        if (newState) {
            // got enabled
            if (sensorPanel.getVisibility() == View.GONE) {
                webView.setVisibility(View.GONE);
                sensorPanel.setText("Mock location enabled.");
                sensorPanel.setVisibility(View.VISIBLE);
                String logMessage = "Candidate shown sensor alert: " + "Mock location enabled.";
                UtilityFunctions.writeLogEntry(this, assessmentWriter, candidateKey, logMessage, userId);
                LoggingFunctions.logActivity(this, logMessage, "actOnMockLocationState",
                        OfflineTestActivity.class.getSimpleName(), userId);
            }
        } else {
            // got disabled
            if (sensorPanel.getText().toString().contains("Mock")) {
                // clear it
                webView.setVisibility(View.VISIBLE);
                sensorPanel.setVisibility(View.GONE);
            }
        }
        if (lastMockLocation ^ newState) {
            // record the new state
            sendSensorState(SecurityViolationType.MockLocation, newState);
            lastMockLocation = newState;
        }
    }

    /**
     * A revoked camera permission hides the page unless another alert is up. lastCameraPermission
     * starts false, so a first call that grants it is still reported.
     */
    @Override
    public void setCameraPermission(boolean newState) {
        TextView sensorPanel = findViewById(R.id.sensorPanel);
        WebView webView = findViewById(R.id.test_webview);
        if (!newState) {
            // camera permission revoked
            if (sensorPanel.getVisibility() == View.GONE) {
                webView.setVisibility(View.GONE);
                sensorPanel.setText("Camera Permission Denied");
                sensorPanel.setVisibility(View.VISIBLE);
                String logMessage = "Candidate shown sensor alert: " + "Camera Permission Denied";
                UtilityFunctions.writeLogEntry(this, assessmentWriter, candidateKey, logMessage, userId);
                LoggingFunctions.logActivity(this, logMessage, "actOnCameraPermissionChanged",
                        OfflineTestActivity.class.getSimpleName(), userId);
            }
        } else {
            // camera permission granted
            if (sensorPanel.getText().toString().contains("Camera Permission")) {
                // clear it
                webView.setVisibility(View.VISIBLE);
                sensorPanel.setVisibility(View.GONE);
            }
        }
        if (lastCameraPermission ^ newState) {
            // record the new state
            sendSensorState(SecurityViolationType.CameraPermission, newState);
            lastCameraPermission = newState;
        }
    }

    /**
     * Location is optional: lat needs lon, and acc defaults to -1. A data string that is not JSON,
     * or lat without lon, throws JSONException, which skips the location step but not the rest.
     * The first call builds the timer with a 200 ms interval, not yet interactive, and later calls
     * go straight to onCaptureResult. The page's reply comes later through loadPaperResponse, so
     * Pending (255) is returned now.
     */
    @JavascriptInterface
    public int loadmypaper(int requestId, String url, String data, int qno, String subAns, int ansStatus, int resp, boolean fc, int tl) {
        try {
            JSONObject arg = new JSONObject(data);
            if (arg.has("lat")) {
                double lat = arg.getDouble("lat");
                double lng = arg.getDouble("lon");
                float acc = (float) arg.optDouble("acc", -1);
                CandidateHelperFunctions.updateLocation(this, candidateKey, lat, lng, acc);
                String logMessage = "Lat: " + lat + ", long: " + lng + ", acc: " + acc;
                UtilityFunctions.writeLogEntry(this, assessmentWriter, candidateKey, logMessage, userId);
                LoggingFunctions.logActivity(this, logMessage, "actOnDeveloperOptionsState",
                        OfflineTestActivity.class.getSimpleName(), userId);
            }
        } catch (JSONException je) {
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (offlineTimer == null) {
                    offlineTimer = new OfflineTimer(timeRemainingMs, 200L,
                            userId, candidateKey, 0, locationTracker, timeUnits,
                            (TextView) findViewById(R.id.hr_text_view),
                            (TextView) findViewById(R.id.min_text_view),
                            (TextView) findViewById(R.id.sc_text_view),
                            (TextView) findViewById(R.id.colon1),
                            (TextView) findViewById(R.id.colon2),
                            (ImageView) findViewById(R.id.candidate_imageview),
                            OfflineTestActivity.this, cameraFacing, false, requestId);
                    offlineTimer.resume();
                } else {
                    onCaptureResult(true, requestId);
                }
            }
        });
        return ResultCode.Pending.value;
    }

    /**
     * Sends only with a captured image: no timer or no JPEG bytes returns Failure and sends
     * nothing. The Base64 image is added to the page's payload, and the call goes through
     * recordServiceCall, so its lock and answer handling apply.
     */
    @JavascriptInterface
    public int iamalive(int requestId, String url, String data, int qno, String subAns, int ansStatus, int resp, boolean fc, int tl) {
        if (responseLocked) {
            return ResultCode.Failure.value;
        }
        int status = ResultCode.Failure.value;
        byte[] jpegData = new byte[0];
        if (offlineTimer != null) {
            jpegData = offlineTimer.getJpegData();
        }
        if (jpegData != null && jpegData.length > 0) {
            try {
                JSONObject payload = new JSONObject(data);
                payload.put("image", encodeBase64(jpegData));
                status = recordServiceCall(requestId, url, payload.toString(), qno, subAns, ansStatus, resp, fc, tl);
            } catch (JSONException je) {
                sendFailInitMessage();
            }
        }
        return status;
    }

    /**
     * Records an answer, queues the log write and returns Pending, or Failure once submission has
     * locked responses. The resp echoed to the page is 128 whatever the argument. A negative resp
     * marks an MCQ call: with resp -1, qno 5, ansStatus 3, subAns "2" and fc true, mcqAnswers gets
     * 3 → (2, true) and the reply echoes ans 2. A resp of 0 or more stores subAns as a subjective
     * answer under ansStatus.
     */
    @JavascriptInterface
    public int recordServiceCall(int requestId, String url, String data, int qno, String subAns, int ansStatus, int resp, boolean fc, int tl) {
        ResultCode status;
        if (responseLocked) {
            status = ResultCode.Failure;
        } else {
            Bundle arg = new Bundle();
            arg.putInt("requestId", requestId);
            arg.putString("api", url);
            arg.putString("data", data);
            arg.putInt("qid", qno);
            arg.putInt("resp", 128);
            if (resp < 0) {
                int ansIndex = UtilityFunctions.parseInt(subAns);
                if (qno > 0 && ansStatus >= 0 && ansIndex >= 0) {
                    mcqAnswers.put(ansStatus, new Pair<>(ansIndex, fc));
                    arg.putInt("ans", ansIndex);
                }
            } else {
                subjectiveAnswers.put(ansStatus, new Pair<>(subAns, resp));
                arg.putString("subans", subAns);
            }
            // When the page's tl is 30 s or more off the timer's remaining seconds, the timer's
            // value is sent back to the page. For example, tl 100 and remaining 135 differ by 35, so
            // 135 is returned. A negative tl skips the check.
            if (tl >= 0 && offlineTimer != null) {
                int remaining = offlineTimer.getRemainingSeconds();
                if (Math.abs(tl - remaining) >= 30) {
                    arg.putInt("tl", remaining);
                }
            }
            BackgroundRunner.execute(this, this, RecordServiceCallKey, arg);
            status = ResultCode.Pending;
        }
        return status.value;
    }

    /**
     * Locks first, so any record call made from here on fails while the submit is written. The
     * reply echoes resp 4 and carries no answer fields.
     */
    @JavascriptInterface
    public int savemyresponse(int requestId, String url, String data, int qno, String subAns, int ansStatus, int resp, boolean fc, int tl) {
        responseLocked = true;
        Bundle arg = new Bundle();
        arg.putInt("requestId", requestId);
        arg.putString("api", url);
        arg.putString("data", data);
        arg.putInt("resp", 4);
        arg.putInt("qid", qno);
        BackgroundRunner.execute(this, this, SubmitServiceCallKey, arg);
        return ResultCode.Pending.value;
    }

    /**
     * A launch flagged as started by the service closes at once. The receivers are registered
     * before the candidate data is read.
     */
    @Override
    public void applyDefaultConfig() {
        super.applyDefaultConfig();
        resumed = false;
        Intent intent = getIntent();
        if (intent.getBooleanExtra(CandidateDataKey.IsActivityServiceInitiated.getKeyString(), false)) {
            finish();
            return;
        }
        candidateKey = intent.getStringExtra(CandidateDataKey.CandidateKey.getKeyString());

        List<String> actions = new ArrayList<>();
        actions.add(LocationManager.PROVIDERS_CHANGED_ACTION);
        actions.add(WifiManager.WIFI_STATE_CHANGED_ACTION);
        actions.add(BluetoothAdapter.ACTION_STATE_CHANGED);
        actions.add(ConnectivityManager.CONNECTIVITY_ACTION);
        actions.add("com.quavora.assessment.action_connectivity_change");
        actions.add(Intent.ACTION_TIMEZONE_CHANGED);
        actions.add(Intent.ACTION_TIME_CHANGED);
        super.registerConnectivityReceiver(actions);

        candidateName = intent.getStringExtra(CandidateDataKey.CandidateName.getKeyString());
        timeRemainingMs = intent.getLongExtra(CandidateDataKey.TotalTimeInMillis.getKeyString(),
                CandidateDataKey.TotalTimeInMillis.getDefaultValue());

        SharedPreferences preferences = CandidateHelperFunctions.getCandidatePrefs(this, candidateKey);
        userId = preferences.getInt(AssessmentField.UserId.getKeyString(), AssessmentField.UserId.getDefaultValue());
        setLogCodeFromUserId();
        // A stored Timer value replaces the intent's total time and marks the test as resumed;
        // finishAssessment removes the key.
        if (preferences.contains(AssessmentField.Timer.getKeyString())) {
            timeRemainingMs = preferences.getLong(
                    AssessmentField.Timer.getKeyString(), timeRemainingMs);
            resumed = true;
        }

        // A missing key or name, or no time left, closes the screen before any file is opened.
        // Otherwise LoadTestKey starts the background load.
        if ((candidateKey == null || candidateKey.isEmpty()) || (candidateName == null || candidateName.length() <= 0) || timeRemainingMs <= 0) {
            LoggingFunctions.logActivity(this, "Either candidateKey or candidateName received is incorrect: " +
                    candidateKey + ", " + candidateName + ", " + timeRemainingMs, "onCreate",
                    OfflineTestActivity.class.getSimpleName(), userId);
            finish();
            return;
        }

        BackgroundRunner.execute(this, this, messageHandler, LoadTestKey);
    }

    @Override
    protected int getWebViewId() {
        return R.id.test_webview;
    }

    /**
     * The View parameter fits a layout click handler; the handler passes null. The service is
     * stopped with user id -1 before resources are released, and the flags clear the stack above
     * LauncherActivity.
     */
    public void logout(View view) {
        KeepAppInForegroundService.toggleService(this, "stop", -1);
        releaseResources();
        Intent intent = new Intent(this, LauncherActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * super is not called, so Back never leaves the test; it only shows a message and logs the
     * press.
     */
    @Override
    public void onBackPressed() {
        Toast.makeText(this, R.string.message_finish_test_to_exit, Toast.LENGTH_LONG).show();
        UtilityFunctions.writeLogEntry(this, assessmentWriter, candidateKey, "Back button pressed by candidate", userId);
    }

    /**
     * requestWindowFeature must come before setContentView. The handler is created here on the
     * main thread, so its messages run there. On the failure path super.onCreate is still called,
     * as Activity requires, after handleSecurityFailure has already called finish.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_offline_test);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        messageHandler = new Handler(this);
        setSecurityCheckEnabled(false);
        Intent intent = getIntent();
        short trustZone = intent.getShortExtra(CandidateDataKey.TrustZone.getKeyString(),
                (short) CandidateDataKey.TrustZone.getDefaultValue());
        if (trustZone != TrustZone.CandidateTrustedZone.getValue() ||
                !SensorUtility.hasCameraPermission(this) ||
                !SensorUtility.hasLocationPermission(this) ||
                !SensorUtility.hasStoragePermission(this)) {
            handleSecurityFailure();
            super.onCreate(savedInstanceState);
            setSecureMode(false);
            return;
        }
        super.onCreate(savedInstanceState);
    }

    /**
     * The service stops before super.onDestroy, and the WebView, timer and writers are released
     * after it.
     */
    @Override
    protected void onDestroy() {
        KeepAppInForegroundService.toggleService(this, "stop", userId);
        super.onDestroy();
        releaseResources();
        LoggingFunctions.logActivity(this, "onDestroy called on OfflineTestActivity", "onDestroy",
                OfflineTestActivity.class.getSimpleName(), userId);
    }

    /**
     * The home button opens the question panel; every item is reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            setQuestionPanelVisible(true);
        }
        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // After finishing, focus changes are ignored entirely, super included.
        if (assessmentFinishing) {
            return;
        }
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus) {
            // Losing focus broadcasts ACTION_CLOSE_SYSTEM_DIALOGS, which asks the system to close
            // dialogs such as the notification shade.
            sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        }
        UtilityFunctions.writeLogEntry(this, assessmentWriter, candidateKey, "Window focus: " +
                (hasFocus ? "Gained" : "Lost") + ", isAssessmentFinishing? " + assessmentFinishing, userId);
    }

    @Override
    protected int getToolbarId() {
        return R.id.toolbar;
    }

    @Override
    protected int getNavigationPanelId() {
        return R.id.navigation_panel_view;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // isInBackground and the service's restart state both read this flag, which onStop sets
        // back to true.
        inBackground = false;
        KeepAppInForegroundService.updateRestartState(inBackground, getClass());
        LoggingFunctions.logActivity(this, "onResume called on OfflineTestActivity", "onResume",
                OfflineTestActivity.class.getSimpleName(), userId);
    }

    @Override
    protected void onStop() {
        super.onStop();
        inBackground = true;
        if (offlineTimer != null) {
            // The camera is released whenever the screen stops; the timer keeps its other state.
            offlineTimer.releaseCamera();
        }
        KeepAppInForegroundService.updateRestartState(inBackground, getClass());
        LoggingFunctions.logActivity(this, "onStop called on OfflineTestActivity", "onStop",
                OfflineTestActivity.class.getSimpleName(), userId);
    }

    /**
     * Codes returned to the page from bridge methods: Success 1, Failure 0 and Pending 255 (0xff),
     * each held as a short.
     */
    private enum ResultCode {
        Success(1), Failure(0), Pending(0xff);

        final short value;

        ResultCode(int value) {
            this.value = (short) value;
        }
    }
}
