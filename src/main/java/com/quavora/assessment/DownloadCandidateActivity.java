/*
 * Runs a download loop over the candidates a proctor selected. Each candidate code from the
 * launching intent is either scheduled on the server and completed in a WebView page, or reloaded
 * from disk without showing the page when a Dirty record with saved questions already exists. Work
 * steps go through BackgroundRunner into execute and report back as Handler messages whose what
 * field is the step number. handleMessage then picks the next step on the handler's thread, while
 * the page's JavaScript calls the @JavascriptInterface methods, named app, to exchange login
 * details, candidate details and assessment content. currentCandidate, autoMode and imagesStatus
 * are reset before each candidate, while candidateIndex only grows. The activity ends with
 * RESULT_OK and the processed count, or with code 500 and, when a message is given, the remaining
 * count.
 */
package com.quavora.assessment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quavora.assessment.activation.AppConstants;
import com.quavora.assessment.activation.AppUrls;
import com.quavora.assessment.activation.AssessmentFunctions;
import com.quavora.assessment.activation.CandidateHelperFunctions;
import com.quavora.assessment.activation.CandidateRecord;
import com.quavora.assessment.activation.CommonFunctions;
import com.quavora.assessment.activation.FileDownloader;
import com.quavora.assessment.activation.LoggingFunctions;
import com.quavora.assessment.activation.SensorUtility;
import com.quavora.assessment.activation.ServerRequest;
import com.quavora.assessment.activation.UtilityFunctions;
import com.quavora.assessment.background.BackgroundRunner;
import com.quavora.assessment.background.BundleCallback;
import com.quavora.assessment.background.IntStringCallback;
import com.quavora.assessment.data.AssessmentStatus;
import com.quavora.assessment.data.CandidateDataKey;
import com.quavora.assessment.data.ProctorCredentialKey;
import com.quavora.assessment.data.TrustZone;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Plays three roles: Handler.Callback for step results, IntStringCallback for the work steps, and
 * BundleCallback for logging errors to the server.
 */
@SuppressWarnings({"FieldCanBeLocal", "unused"})
public class DownloadCandidateActivity extends ActivationGuardActivity implements
        Handler.Callback, IntStringCallback, BundleCallback {
    // Proctor credentials from the launching intent; when the activity finishes with an error
    // message, they are returned to the caller with the remaining-candidate count added.
    private Bundle proctorDetails;
    private Handler handler;
    // Candidate codes to process in order; an empty code makes loadCurrentCandidate start a blank
    // CandidateRecord instead of looking one up.
    private List<String> candidateList;
    // The record being worked on; JavaScript calls and background steps all read or replace it,
    // and handleMessage sets it to null between candidates.
    private CandidateRecord currentCandidate;
    // Content for the current candidate, filled either by setAssessmentContent or by reading saved
    // files; downloadAssets rewrites image URLs in questionsJson and instructionsHtml to local
    // paths. imeiNumber is the device identifier read in onCreate.
    private String configJson, questionsJson, instructionsHtml, imeiNumber;
    // Set once the page reports positive test and user ids; while it is set and the network is up,
    // back presses are refused.
    private boolean autoMode;
    // Tri-state value reported to the page by areImagesLoaded: -1 while pending (set in
    // applyDefaultConfig), 0 after a failed save or download, and 1 after success.
    private byte imagesStatus;

    // Step numbers double as Message.what values, so a step started through BackgroundRunner is
    // answered by the case with the same number in handleMessage. stepImageProgress is only sent
    // as a progress message, and stepLogError only goes through the Bundle execute overload.
    private final int stepSaveAndLoadImages = 1, stepImageProgress = 2, stepNextCandidate = 3, stepSchedule = 4,
            stepLoadSavedContent = 5, stepLogError = 6;
    // Number of download attempts per missing asset before the whole batch counts as failed.
    private final int maxRetries = 3;
    private final boolean debugMode = false;
    // Script text last returned by injectScriptFile, passed back to it on every page load.
    private String webScript = "";
    // Position in candidateList; only assessmentOver advances it, so it also counts the candidates
    // finished so far.
    private int candidateIndex = 0;


    // Packs the keys that execute(Context, int, Bundle) reads back for logToServer; userId and
    // testId are -1 when no candidate is loaded.
    private Bundle buildErrorBundle(String errorMsg, String funcName) {
        Bundle messageData = new Bundle();
        messageData.putString("classname", "DownloadCandidateActivity");
        messageData.putString("functionname", funcName);
        messageData.putString("message", errorMsg);
        messageData.putInt("userId", currentCandidate != null ? currentCandidate.getUserId() : -1);
        messageData.putInt("testId", currentCandidate != null ? currentCandidate.getTestId() : -1);
        return messageData;
    }

    // Compares canonical paths so that '..' segments and links are resolved before the prefix
    // test. A separator is appended so that a sibling such as base-old does not count as inside
    // base. An IOException counts as outside.
    private static boolean isInsideFolder(String basePath, File file) {
        try {
            String base = new File(basePath).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return file.getCanonicalPath().startsWith(prefix);
        } catch (IOException ex) {
            return false;
        }
    }

    // Downloads every asset URL that contains '.com' into controllerPath, mirroring the URL's
    // path, and rewrites each URL in content to its relative local path. It returns the rewritten
    // content, or an empty string as soon as one asset fails. URLs without '.com' are skipped,
    // left unchanged and not counted, so the progress count can stop below totalAssets.
    private String downloadAssets(Handler actionHandler, String controllerPath, List<String> urls, String content,
                                   String countMessage, int userId) {
        int totalAssets = urls.size();
        int downloadedAssets = 0;
        String folderPath;
        String fileName;
        String sourceUrl;
        boolean downloaded = true;
        for (String assetUrl : urls) {
            if(assetUrl.contains(".com")) {
                fileName = assetUrl.substring(assetUrl.lastIndexOf("/") + 1);
                // The folder is the text between '.com/' and the last slash: for a URL ending in
                // '.com/img/q1/a.png', folderPath is 'img/q1', fileName is 'a.png', and the file
                // goes to controllerPath/img/q1/a.png.
                folderPath = assetUrl.substring(assetUrl.indexOf(".com") + 5, assetUrl.lastIndexOf("/"));
                File file = new File(controllerPath + "/" + folderPath + "/" + fileName);
                // Both the file and its folder must resolve inside controllerPath; a path that
                // escapes it stops the whole batch with failure before anything is created.
                if (!isInsideFolder(controllerPath, file)
                        || !isInsideFolder(controllerPath, new File(controllerPath + "/" + folderPath + "/"))) {
                    downloaded = false;
                    break;
                }
                // For a file already on disk, the folder-creation result alone decides success;
                // for a missing file it is overwritten by the download result below.
                downloaded = UtilityFunctions.existsOrCreateFilePath(controllerPath + "/" + folderPath, this, userId);
                if (!file.exists()) {
                    downloaded = false;
                    sourceUrl = assetUrl;
                    // Protocol-relative URLs that start with '//' get an http: scheme, so the
                    // downloader receives an absolute URL.
                    if(!sourceUrl.startsWith("https:") && !sourceUrl.startsWith("http:")) {
                        sourceUrl = "http:" + sourceUrl;
                    }
                    FileDownloader downloader = new FileDownloader(userId, sourceUrl, file.getAbsolutePath());
                    // Makes up to maxRetries (3) attempts and stops at the first successful
                    // download.
                    for(int attempt = 0; attempt < maxRetries && !downloaded; attempt++)
                        downloaded = downloader.downloadAndSave(this);
                }
                if(!downloaded)
                    break;
                downloadedAssets++;
                // Every occurrence of the URL in content is replaced, so a URL listed twice is
                // rewritten on its first pass and finds its file already present on the second.
                content = content.replace(assetUrl, folderPath + "/" + fileName);
                // Each finished asset posts stepImageProgress, with arg1 the number done, arg2 the
                // total and obj the label; handleMessage formats these into the progress text.
                Message message = new Message();
                message.what = stepImageProgress;
                message.arg1 = downloadedAssets;
                message.arg2 = totalAssets;
                message.obj = countMessage;
                actionHandler.sendMessage(message);
            }
        }
        return downloaded ? content : "";
    }

    // Builds the {r, msg} object returned to the page; msg is left out when the message is empty,
    // so a success reply carries only r.
    private JSONObject buildResponse(int resultCode, String message) {
        JSONObject resultObject = new JSONObject();
        try {
            resultObject.put("r", resultCode);
            if(!message.isEmpty())
                resultObject.put("msg", message);
        } catch (Exception ex) {
            BackgroundRunner.execute(this, this, stepLogError,
                    buildErrorBundle(ex.getMessage(), "getTriStateRJson"));
            LoggingFunctions.logError(this, ex.getMessage(), "getTriStateRJson",
                    "DownloadCandidateActivity", currentCandidate.getUserId());
        }
        return resultObject;
    }

    // Switches from the progress views to the WebView and opens the scheduled URL. History, cache,
    // web storage, form data and cookies are cleared first, so nothing from an earlier candidate's
    // page remains when the new URL loads.
    @SuppressLint("SetJavaScriptEnabled")
    private void showWebView(String scheduledUrl) {
        findViewById(R.id.progress_message).setVisibility(View.GONE);
        findViewById(R.id.processing_progress).setVisibility(View.GONE);

        final WebView webView = findViewById(R.id.webview);
        webView.setVisibility(View.VISIBLE);

        final SwipeRefreshLayout layout = findViewById(R.id.refresh_webview);
        // Pull-to-refresh reloads the page, and onPageFinished turns the spinner off again.
        layout.setOnRefreshListener(() -> webView.reload());

        WebSettings settings = webView.getSettings();
        webView.clearHistory();
        webView.clearCache(true);
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setSaveFormData(false);
        //noinspection deprecation
        WebStorage.getInstance().deleteAllData();

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                layout.setRefreshing(false);
                // download_candidate.js is injected only when the URL contains 'http'. If
                // injection returns null, a toast is shown and the activity finishes with code 500
                // and no message.
                if (url.contains("http")) {
                    String script = UtilityFunctions.injectScriptFile(view,
                            "scripts/download_candidate.js", webScript);
                    if (script == null) {
                        Toast.makeText(DownloadCandidateActivity.this,
                                R.string.message_try_again_on_error, Toast.LENGTH_LONG).show();
                        finishLater("");
                    } else {
                        webScript = script;
                    }
                }
            }
        });
        // On API 21 and later, third-party cookies are accepted for this WebView, and
        // removeAllCookies(null) clears cookies without waiting for a callback.
        CookieManager cookieManager = CookieManager.getInstance();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(webView, true);
            cookieManager.removeAllCookies(null);
        } else {
            //noinspection deprecation
            cookieManager.removeAllCookie();
        }
        webView.clearFormData();
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage message) {
                return super.onConsoleMessage(message);
            }
        });
        // Exposes this activity's @JavascriptInterface methods to the page as window.app. Android
        // calls them on a WebView thread rather than the UI thread, which is why they end the
        // activity through finishLater.
        webView.addJavascriptInterface(this, "app");
        webView.loadUrl(scheduledUrl);
    }

    // Asks the schedule service for a sign-on URL for one candidate, using the proctor's
    // credentials. On success the link is appended to assessmentUrl; otherwise a user-facing
    // message goes into errorMessage. Returns the server's rval, or false when the response is not
    // code 1 or cannot be parsed.
    private boolean scheduleAssessment(StringBuilder errorMessage, String candidateEMail,
                                          StringBuilder assessmentUrl) {
        boolean scheduled = false;
        String curDateStr = CommonFunctions.formatFullDate(new Date());
        String proctorEmail = proctorDetails.getString(ProctorCredentialKey.ProctorEmail.getKeyString());
        String proctorPassword = proctorDetails.getString(ProctorCredentialKey.ProctorPassword.getKeyString());
        int passKey = proctorDetails.getInt(ProctorCredentialKey.Passkey.getKeyString(),
                ProctorCredentialKey.Passkey.getDefaultValue());
        Map<String, String> requestParameters = new HashMap<>();
        requestParameters.put("pemail", proctorEmail);
        requestParameters.put("pwd", proctorPassword);
        requestParameters.put("pk", String.valueOf(passKey));
        requestParameters.put("email", candidateEMail);
        requestParameters.put("did", String.valueOf(AppConstants.selectedIndex));
        requestParameters.put("ts", curDateStr);
        requestParameters.put("getsignonurl", "1");
        requestParameters.put("dl", "0");
        requestParameters.put("servicename", "sebypk");
        // The request carries an expiry five minutes ahead, in the tick units of
        // getTicksAfterMinutes.
        requestParameters.put("expires", String.valueOf(UtilityFunctions
                .getTicksAfterMinutes(5)));
        requestParameters.put("v", "4");

        JSONObject requestData = new JSONObject();
        try {
            // hk is computed over the parameter values ordered by key, with the current salt, and
            // is sent alongside the plain parameters.
            List<String> hashValues = AssessmentFunctions
                    .valuesSortedByKey(requestParameters);
            String hashKey = AssessmentFunctions.computeListHash(hashValues,
                    String.valueOf(AppConstants.currentSalt));

            requestData.put("hk", hashKey);
            Set<String> keys = requestParameters.keySet();
            for (String key : keys) {
                requestData.put(key, requestParameters.get(key));
            }
        } catch (Exception ex) {
            // A failure here is only logged; the request below is still sent with whatever
            // requestData holds at that point.
            LoggingFunctions.logWarning(this, ex.getMessage(),
                    "scheduleAssessment", "DownloadCandidatesActivity", -1);
            LoggingFunctions.logToServer(this, proctorEmail + "$" + passKey + "$" +
                    ex.getMessage(), "scheduleAssessment-1", "DownloadCandidatesActivity",
                    LoggingFunctions.LogType.Error, -1, -1);
        }
        try {
            StringBuilder responseBuilder = new StringBuilder();
            int serverResponse = ServerRequest.sendGet(this, requestData, AppUrls.getScheduleCandidateUrl(),
                    responseBuilder);
            // 1 means the request went through and the body is parsed; 2 maps to the network-error
            // message, and any other code maps to the generic retry message.
            switch (serverResponse) {
                case 1://connection success
                    JSONObject response = new JSONObject(responseBuilder.toString());
                    scheduled = response.getBoolean("rval");
                    if(scheduled) {
                        if (response.has("assessmentlink"))
                            assessmentUrl.append(response.getString("assessmentlink"));
                    }
                    else {
                        // erc 400 gets the inactive-device text; every other code is translated by
                        // getErrorMessage.
                        final int errorCode = response.getInt("erc");
                        errorMessage.append(errorCode == 400 ? getString(R.string.message_inactive_device_small) :
                                UtilityFunctions.getErrorMessage(errorCode, this));
                    }
                    break;
                case 2:
                    errorMessage.append(getString(R.string.message_network_err));
                    break;
                default:
                    errorMessage.append(getString(R.string.message_try_again_on_error));
                    break;
            }
        } catch (Exception ex) {
            // A body that is not JSON, or that lacks rval or erc, ends up here with the generic
            // retry message.
            errorMessage.append(getString(R.string.message_try_again_on_error));
            LoggingFunctions.logError(this, ex.getMessage(), "scheduleAssessment",
                    "DownloadCandidatesActivity", -1);
            LoggingFunctions.logToServer(this, ex.getMessage(), "scheduleAssessment-2",
                    "DownloadCandidatesActivity", LoggingFunctions.LogType.Error, -1, -1);
        }
        return scheduled;
    }

    // Schedules the current candidate. Only when scheduling succeeds without error text does it
    // store the proctor's passkey with an empty username, enable auto download and save the
    // record.
    private boolean submitCandidateSchedule(StringBuilder errorMessage, StringBuilder assessmentUrl) {
        String candidateEMail = currentCandidate.getEmail(this, true);
        boolean scheduled = scheduleAssessment(errorMessage, candidateEMail, assessmentUrl);
        if(scheduled && errorMessage.length() == 0) {
            currentCandidate.setUsernameAndPasskey("", proctorDetails.getInt(
                    ProctorCredentialKey.Passkey.getKeyString(), ProctorCredentialKey.Passkey.getDefaultValue()));
            currentCandidate.enableAutoDownload();
            currentCandidate.saveAll(this);
        }
        // Success also needs a non-empty link: if rval is true but assessmentlink is missing, this
        // returns false with no error text, and handleMessage then substitutes the generic retry
        // message.
        return errorMessage.length() > 0 || assessmentUrl.length() == 0 ? false : scheduled;
    }

    // Posts finishWithError to the handler, so that calls arriving on the WebView thread end the
    // activity on the thread that created handler in onCreate.
    private void finishLater(final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                finishWithError(message);
            }
        });
    }

    // Always ends with result code 500. A non-empty message is returned together with the
    // unprocessed-candidate count when proctor credentials are known: with 5 codes and
    // candidateIndex 2, the caller receives 3 both in the extras and inside the proctor bundle.
    private void finishWithError(String message) {
        if(!message.isEmpty()) {
            Intent intentReturn = new Intent();
            intentReturn.putExtra(CandidateDataKey.ErrorMessage.getKeyString(), message);
            if (proctorDetails != null) {
                final int remCandidates = candidateList.size() - candidateIndex;
                proctorDetails.putInt(ProctorCredentialKey.CandidatesCount.getKeyString(), remCandidates);
                intentReturn.putExtra(CandidateDataKey.ProctorDetailsBundle.getKeyString(), proctorDetails);
                intentReturn.putExtra(CandidateDataKey.CandidatesCount.getKeyString(), remCandidates);
            }
            setResult(500, intentReturn);
        }
        else
            setResult(500);
        finish();
    }

    // An empty code gives a fresh blank record; otherwise the stored record is looked up, and a
    // failed lookup returns false. candidateIndex must be below candidateList.size(), which
    // handleMessage checks before calling applyDefaultConfig again.
    private boolean loadCurrentCandidate() {
        boolean loaded = false;
        String candidateCode = candidateList.get(candidateIndex);
        if(candidateCode.isEmpty())
            currentCandidate = new CandidateRecord();
        else
            currentCandidate = CandidateHelperFunctions.findCandidateDetails(this, candidateCode);
        if(currentCandidate != null)
            loaded = true;
        return loaded;
    }

    // Reports success with candidateIndex, which equals the list size when reached from
    // handleMessage.
    private void finishWithSuccess() {
        Intent intent = new Intent();
        intent.putExtra(CandidateDataKey.CandidatesCount.getKeyString(), candidateIndex);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void execute(Context context, int stepNumber, Bundle messageData) {
        if(stepNumber == stepLogError) {
            LoggingFunctions.logToServer(this, messageData.getString("message"),
                    messageData.getString("functionname"), messageData.getString("classname"),
                    LoggingFunctions.LogType.Error, messageData.getInt("userId"), messageData.getInt("testId"));
        }
    }

    @Override
    public void execute(Context context, Handler handler, int stepNumber, String extraData) {
        Message returnMessage = new Message();
        returnMessage.what = stepNumber;

        switch (stepNumber){
            // Each stage runs only if every earlier one succeeded. The first failure leaves saved
            // false and skips the remaining stages, but the result is still logged and sent.
            case stepSaveAndLoadImages://save candidate details
                boolean saved = true;
                if (!CandidateHelperFunctions.saveCandidate(this, currentCandidate))
                    saved = false;
                else if (!currentCandidate.saveIds(this))
                    saved = false;
                int userId = currentCandidate.getUserId();
                String controllerPath = UtilityFunctions.getAssessmentContentPath(this);
                if (saved) {
                    if (!UtilityFunctions.existsOrCreateFilePath(controllerPath, this, userId))
                        saved = false;
                }
                String candidatePath = UtilityFunctions.getCandidatePath(this, currentCandidate.getKey());
                CandidateHelperFunctions.logCandidateDetails(this, currentCandidate.getKey());
                if(saved) {
                    if (!UtilityFunctions.existsOrCreateFilePath(candidatePath, this, userId))
                        saved = false;
                }
                if(saved) {
                    // The three content files are first written with their original image URLs, so
                    // a failed download still leaves the received content on disk.
                    if(!UtilityFunctions.saveJson(this, candidatePath, "configData.json", configJson,
                            userId)) {
                        saved = false;
                    }
                }
                if(saved) {
                    if(!UtilityFunctions.saveJson(this, candidatePath, "instructions.html",
                            instructionsHtml, userId)) {
                        saved = false;
                    }
                }
                if(saved) {
                    if (!UtilityFunctions.saveJson(this, candidatePath, "questions.json",
                            questionsJson, userId))
                        saved = false;
                }
                if(saved) {
                    // Instruction images are found as plain URLs in the HTML; question images are
                    // found as escaped URLs inside the JSON text.
                    List<String> imageUrls = UtilityFunctions.extractImageUrls(instructionsHtml);
                    String newHtml = downloadAssets(handler,
                            controllerPath, imageUrls, instructionsHtml,
                            "Instruction Images", userId);
                     if(newHtml.isEmpty())
                         saved = false;
                     else
                         instructionsHtml = newHtml;
                }
                if(saved) {
                    List<String> questionImageUrls = UtilityFunctions.extractEscapedImageUrls(questionsJson);
                    String newQuestionsJson = downloadAssets(handler,
                            controllerPath, questionImageUrls, questionsJson,
                             "Question Images", userId);
                    if(newQuestionsJson.isEmpty())
                        saved = false;
                    else
                        questionsJson = newQuestionsJson;
                }
                // The two files are written again with image URLs rewritten to local paths;
                // configData.json is not rewritten.
                if(saved) {
                    if(!UtilityFunctions.saveJson(this, candidatePath, "instructions.html",
                            instructionsHtml, userId)) {
                        saved = false;
                    }
                }
                if(saved) {
                    if(!UtilityFunctions.saveJson(this, candidatePath, "questions.json",
                            questionsJson, userId)) {
                        saved = false;
                    }
                }
                LoggingFunctions.logActivity(this, saved ? "data loaded/saved" : "Error in loading/saving data",
                        "b-SaveContentAndLoadImagesKey", "DownloadCandidateActivity", userId);
                LoggingFunctions.logToServer(this, saved ? "data loaded/saved" : "Error in loading/saving data",
                        "b-SaveContentAndLoadImagesKey", "DownloadCandidateActivity",
                        LoggingFunctions.LogType.Log, userId, currentCandidate.getTestId());
                // arg1 is 1 for full success and 0 otherwise; handleMessage turns it into
                // imagesStatus.
                returnMessage.arg1 = saved ? 1 : 0;
                handler.sendMessage(returnMessage);
                break;
            // Logs the candidate and hands control back to handleMessage, which decides whether to
            // finish or load the next candidate.
            case stepNextCandidate://move on to the next candidate
                CandidateHelperFunctions.logCandidateDetails(this, currentCandidate.getKey());
                handler.sendEmptyMessage(stepNextCandidate);
                break;
            // arg1 tells the two cases apart: on success obj carries the assessment URL, and on
            // failure it carries the error text.
            case stepSchedule://schedule assessment
                StringBuilder assessmentUrl = new StringBuilder();
                StringBuilder errorMessage = new StringBuilder();
                if (submitCandidateSchedule(errorMessage, assessmentUrl)) {
                    returnMessage.arg1 = 1;
                    returnMessage.obj = assessmentUrl.toString();
                } else {
                    returnMessage.arg1 = 0;
                    returnMessage.obj = errorMessage.toString();
                }
                handler.sendMessage(returnMessage);
                break;
            case stepLoadSavedContent://load saved content
                // Reads back the ids and the three files saved earlier. handleMessage then passes
                // them to setAssessmentContent, which validates them, saves them again and re-runs
                // the image download.
                currentCandidate.loadIds(this);
                int userIdOld = currentCandidate.getUserId();
                String candidatePathOld = UtilityFunctions.getCandidatePath(this, currentCandidate.getKey());
                configJson = UtilityFunctions.readFromFile(this, candidatePathOld + "/configData.json", userIdOld);
                questionsJson = UtilityFunctions.readFromFile(this, candidatePathOld + "/questions.json", userIdOld);
                instructionsHtml = UtilityFunctions.readFromFile(this, candidatePathOld + "/instructions.html",
                        userIdOld);
                handler.sendEmptyMessage(stepNumber);
                break;
        }
    }

    @JavascriptInterface
    public String areImagesLoaded() {
        String errorMss = imagesStatus == 0 ? "Error occurred in downloading images" : "";
        return buildResponse(imagesStatus, errorMss).toString();
    }

    @JavascriptInterface
    public void assessmentOver(boolean statusOfAssessmentSending) {
        if(statusOfAssessmentSending) {//success
            if(currentCandidate.getStatus().getValue() < AssessmentStatus.NotStarted.getValue()) {//not started
                CandidateHelperFunctions.saveCandidate(this, currentCandidate);
                statusOfAssessmentSending = CandidateHelperFunctions.setCandidateStatus(this,
                        currentCandidate.getKey(), AssessmentStatus.NotStarted);
                if (statusOfAssessmentSending)
                    currentCandidate.setStatus(AssessmentStatus.NotStarted);
            }
            if(statusOfAssessmentSending) {
                candidateIndex++;
                BackgroundRunner.execute(this, this,
                        handler, stepNextCandidate, "");
            }
        }
        if(!statusOfAssessmentSending)
            finishLater("");
    }

    @JavascriptInterface
    public String getCandidateDetails(boolean maskData) {
        String result = "";
        int rc;
        try {
            JSONObject dataObject = new JSONObject();
            String candidateName = currentCandidate.getName(maskData);
            String candidateMobile = currentCandidate.getMobile(this, maskData);
            String candidateEMail = currentCandidate.getEmail(this, maskData);
            dataObject.put("name", candidateName);
            dataObject.put("mobile", candidateMobile);
            dataObject.put("email", candidateEMail);
            result = dataObject.toString();
            rc = 1;
        } catch (Exception ex) {
            BackgroundRunner.execute(this, this, stepLogError,
                    buildErrorBundle(ex.getMessage(), "getCandidateDetails"));
            rc = 0;
        }
        if (rc == 0)
            finishLater("");
        return result;
    }

    @JavascriptInterface
    public String getCustomAnswer(boolean isMCQ, int index, boolean maskData) {
        return currentCandidate.getAnswer(index - 1, isMCQ && !maskData);
    }

    @JavascriptInterface
    public String getIMEINumber() {
        if(imeiNumber == null) {
            imeiNumber = "";
            finishLater("");
        }
        return imeiNumber;
    }

    @JavascriptInterface
    public String getLoginDetails() {
        String result = "";
        String username = currentCandidate.getUsername();
        String reference = currentCandidate.getReference();
        int passkey = currentCandidate.getPasskey();
        try {
            JSONObject dataObject = new JSONObject();
            dataObject.put("username", username);
            dataObject.put("password", reference);
            dataObject.put("passkey", passkey < 100000 ? "" : passkey);
            result = dataObject.toString();
        } catch (Exception ex) {
            BackgroundRunner.execute(this, this, stepLogError,
                    buildErrorBundle(ex.getMessage(), "getLoginDetails"));
            finishLater("");
        }
        return result;
    }

    @Override
    public boolean handleMessage( Message message) {
        if (message == null)
            return false;
        boolean handled = true;
        switch (message.what){
            case stepSaveAndLoadImages://save content and load images end where 1 means success and 0 means error
                if(message.arg1 == 1) {
                    imagesStatus = 1;
                    // A hidden WebView marks the saved-content path, where applyDefaultConfig hid
                    // it, so assessmentOver is called here directly. Success advances to the next
                    // candidate, and failure ends the activity.
                    if(findViewById(R.id.webview).getVisibility() != View.VISIBLE)
                        assessmentOver(true);
                }
                else {
                    imagesStatus = 0;
                    if(findViewById(R.id.webview).getVisibility() != View.VISIBLE)
                        assessmentOver(false);
                }
                break;
            case stepImageProgress://downloading images
                TextView progressMessage = findViewById(R.id.progress_message);
                progressMessage.setVisibility(View.VISIBLE);
                // Fills the progress text with the label passed to downloadAssets and the done and
                // total counts.
                progressMessage.setText(String.format(getString(R.string.message_downloading_images), message.obj, message.arg1, message.arg2));
                break;
            case stepNextCandidate:
                // When candidateIndex reaches the list size, every candidate is done; otherwise
                // state is reset and applyDefaultConfig starts the next one.
                if(candidateList.size() == candidateIndex) {
                    finishWithSuccess();
                } else {
                    currentCandidate = null;
                    autoMode = false;
                    applyDefaultConfig();
                }
                break;
            case stepSchedule://scheduling
                // An empty error string falls back to the generic retry message before the
                // activity finishes with code 500.
                if (message.arg1 == 1)//no error
                    showWebView(String.valueOf(message.obj));
                else {
                    String errorStr = String.valueOf(message.obj);
                    if (errorStr.isEmpty())
                        errorStr = getString(R.string.message_try_again_on_error);
                    finishWithError(errorStr);
                }
                break;
            case stepLoadSavedContent://load questions, instructions and content
                // Sends the content read from disk through the same validation and save path the
                // page uses.
                setAssessmentContent(questionsJson, currentCandidate.getTotalTime(),
                        instructionsHtml, configJson,
                        currentCandidate.getTestId(), currentCandidate.getUserId());
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    @JavascriptInterface
    public boolean isModeAuto(int testId, int userId) {
        if(testId > 0 && userId > 0) {
            autoMode = true;
            if (CandidateHelperFunctions.hasPasskey(this, currentCandidate.getKey())) {
                currentCandidate.saveChanged(this);
            } else {
                currentCandidate.setIdsAndTime(currentCandidate.getTotalTime(), testId, userId);
                currentCandidate.saveAll(this);
            }
        }
        return currentCandidate.isAutoDownload();
    }


    @Override
    protected void applyDefaultConfig() {
        int step;
        imagesStatus = -1;
        if(loadCurrentCandidate()) {
            String candidateKey = currentCandidate.getKey();
            if (!candidateKey.isEmpty() && CandidateHelperFunctions.hasPasskey(this, candidateKey) &&
                    CandidateHelperFunctions.getCandidateStatus(this, candidateKey) == AssessmentStatus.Dirty &&
                    CandidateHelperFunctions.hasQuestionsFile(this, candidateKey)) {
                findViewById(R.id.webview).setVisibility(View.GONE);
                findViewById(R.id.progress_message).setVisibility(View.GONE);
                findViewById(R.id.processing_progress).setVisibility(View.GONE);
                step = stepLoadSavedContent;
            } else
                step = stepSchedule;
            BackgroundRunner.execute(this, this,
                    handler, step, "");
        } else
            finishWithError("");
    }

    @Override
    public void onBackPressed() {
        if(!autoMode || !SensorUtility.isNetworkConnected(this))
            finishWithError("");
        else
            Toast.makeText(this, R.string.message_no_go_back, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_download_candidate);
        handler = new Handler(this);
        findViewById(R.id.processing_progress).setVisibility(View.VISIBLE);
        Intent callingIntent = getIntent();
        boolean trustedZone = false;
        short trustLevel = callingIntent.getShortExtra(CandidateDataKey.TrustZone.getKeyString(),
                (short)CandidateDataKey.TrustZone.getDefaultValue());
        imeiNumber = UtilityFunctions.getUniqueIdentifier(this.getApplicationContext());
        if(imeiNumber == null || imeiNumber.length() <= 10) {
            Toast.makeText(this, R.string.msg_invalid_imei_reported_by_device, Toast.LENGTH_LONG).show();
        } else {
            if (trustLevel == TrustZone.SemiTrustedZone.getValue()) {
                proctorDetails = callingIntent.getBundleExtra(CandidateDataKey.ProctorDetailsBundle.getKeyString());
                candidateList = callingIntent.getStringArrayListExtra(CandidateDataKey.CandidateDownloadDetailsArrayList.getKeyString());
                trustedZone = candidateList != null ? candidateList.size() > 0 && proctorDetails != null : false;
            }
        }
        if(!trustedZone || !SensorUtility.hasCameraPermission(this)) {
          allowActivationSkip();
          super.onCreate(savedInstanceState);
          launchLauncher(false);
        } else
          super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // Stops, clears and destroys the WebView so its page, cache and history are released
        // together with the activity.
        super.onDestroy();
        WebView webView = findViewById(R.id.webview);
        if(webView != null) {
            webView.stopLoading();
            webView.clearCache(true);
            webView.clearHistory();
            webView.destroy();
        }
    }

    @JavascriptInterface
    public String setAssessmentContent(String questions, int assignedTime,
                                       String instructions, String configData,
                                       int testId, int userId) {
        JSONObject response = null;
        if(currentCandidate.getEmail(null, false).isEmpty()) {
            response = buildResponse(0, getString(R.string.message_invalid_email_try_again_later));
        } else if(questions == null || questions.isEmpty() || questions.equals("undefined") ||
                instructions == null || instructions.isEmpty() || instructions.equals("undefined") ||
                configData == null || configData.isEmpty() || configData.equals("undefined") ||
                assignedTime < 0 || userId <= 0 || testId <= 0) {
            response = buildResponse(0, getString(R.string.message_invalid_test_data));
        } else {
            instructionsHtml = instructions;
            questionsJson = questions;
            configJson = configData;

            // The longer of the stored and assigned times wins: stored 60 with assigned 45 keeps
            // 60, and stored 30 with assigned 45 gives 45.
            int totalTime = currentCandidate.getTotalTime();
            if (totalTime <= assignedTime)
                totalTime = assignedTime;
            currentCandidate.setIdsAndTime(totalTime, testId, userId);
            BackgroundRunner.execute(this, DownloadCandidateActivity.this, handler, stepSaveAndLoadImages, "");
            LoggingFunctions.logActivity(this, "questions and instructions received", "receiveAssessData",
                    "DownloadCandidateActivity", currentCandidate.getUserId());
            response = buildResponse(1, "");
        }
        return response.toString();
    }

    @JavascriptInterface
    public void setCandidateDetails(String candidateName, String candidateEMail, String candidateMobile) {
        int rc = 0;
        if (candidateName != null && candidateEMail != null && candidateMobile != null &&
                candidateName.matches("^[a-zA-Z][a-zA-Z\\-\\&\\.\\s\\'\\,]{1,50}$") &&
                !candidateEMail.matches(".*(\\-\\-|\\.\\.|\\.@|_@|@\\.|@_).*") &&
                candidateEMail.matches("^[a-zA-Z0-9]+[a-zA-Z0-9._\\-]*@(?:[a-zA-Z0-9-]+\\.)+[a-zA-Z]{2,4}$") &&
                candidateMobile.matches("^((?:[4-9]{1})(?:[0-9]{9}))$"))
            rc = 1;
        if(rc == 1) {
            if (!currentCandidate.isAutoGenerated())
                currentCandidate.setDetails(candidateName, candidateMobile, candidateEMail);
            currentCandidate.saveAll(this);
        } else
            finishLater("");
    }

    @JavascriptInterface
    public void setCustomAnswer(int index, String answer, boolean isMCQ, String question) {
        if(!answer.isEmpty() && (isMCQ || !question.isEmpty())) {
            currentCandidate.setQuestion(index - 1, question, answer);
            currentCandidate.saveCustomQuestion(this, index - 1);
        }
        else
            finishLater("");
    }


    @JavascriptInterface
    public String setLoginDetails(int passkey, String email) {
        int rc = 1;
        String errorMss = "";
        if(passkey >= 100000 && email != null && !email.isEmpty()) {
            String candidateKey = email.toLowerCase() + "_" + passkey;
            CandidateRecord otherCandidate = null;
            if (CandidateHelperFunctions.hasPasskey(this, candidateKey))
                otherCandidate = CandidateHelperFunctions.findCandidateDetails(this, candidateKey);
            // A stored record becomes current even when it is reported as a duplicate; when its
            // key equals the current key, copyFrom is first called on it with the current record.
            if(otherCandidate != null) {
                if(otherCandidate.getStatus().getValue() >= AssessmentStatus.NotStarted.getValue()) {
                    rc = -1;
                    errorMss = getString(R.string.message_duplicate_candidate);
                } else if(candidateKey.equals(currentCandidate.getKey())) {
                    otherCandidate.copyFrom(currentCandidate);
                }
                currentCandidate = otherCandidate;
            } else if(currentCandidate.getKey().equals(candidateKey)) {
                currentCandidate.setUsernameAndPasskey(email, passkey);
            } else
                currentCandidate = new CandidateRecord(email, passkey);
        } else
            rc = 0;

        JSONObject resultJson = buildResponse(rc, errorMss);
        if(rc == 1) {
            // The expiry sent to the page is a fixed offset added to the tick value five minutes
            // ahead, and this same value goes into the hash, so the page receives exactly what was
            // hashed.
            long expiryTicks = 618000000000L - 420000000000L + UtilityFunctions.getTicksAfterMinutes(5);
            try {
                resultJson.put("expires", expiryTicks);
                resultJson.put("imeinumber", imeiNumber);
                // hk covers the email as given (not lower-cased), the passkey, the device
                // identifier and the expiry, in that order, salted with the current salt.
                List <String> hashData = new ArrayList<>();
                hashData.add(email);
                hashData.add(String.valueOf(passkey));
                hashData.add(imeiNumber);
                hashData.add(String.valueOf(expiryTicks));
                String hashKey = AssessmentFunctions.computeListHash(hashData, AppConstants.currentSalt);
                resultJson.put("hk", hashKey);
            } catch (Exception ex) {
                // A failure discards the partly built object and returns r=0 with the
                // try-again-later message.
                BackgroundRunner.execute(this, this, stepLogError,
                        buildErrorBundle(ex.getMessage(), "setLoginDetails"));
                resultJson = buildResponse(0, getString(R.string.message_try_again_later));
            }
        }
        return resultJson.toString();
    }
}
