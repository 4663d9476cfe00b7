/*
 * Uploads candidates' recorded assessment logs to the server through a bundled web page that calls
 * back into this activity over the "app" JavaScript bridge. applyDefaultConfig chooses the
 * candidate indexes from the intent and loads the page. The page then asks for the index list,
 * loads each candidate with getCandidateUploadDetails, sends the request from getValidateLog, and
 * pulls logs one at a time with getNextLog, passing each server reply to the matching
 * process*Response method. The current session, its logs and logIndex are shared by all of these,
 * and each acknowledged position is stored in the candidate's upload preferences so a later run
 * resumes after it. Background steps and error forwarding go through BackgroundRunner with this
 * object as the callback, and finishing or cancelling deletes the data of candidates already
 * uploaded.
 */
package com.quavora.assessment;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.quavora.assessment.activation.AppConstants;
import com.quavora.assessment.activation.AppUrls;
import com.quavora.assessment.activation.AssessmentFunctions;
import com.quavora.assessment.activation.CandidateHelperFunctions;
import com.quavora.assessment.activation.CandidateRecord;
import com.quavora.assessment.activation.CommonFunctions;
import com.quavora.assessment.activation.LoggingFunctions;
import com.quavora.assessment.activation.ResultItem;
import com.quavora.assessment.activation.SensorUtility;
import com.quavora.assessment.activation.UtilityFunctions;
import com.quavora.assessment.background.BackgroundRunner;
import com.quavora.assessment.background.BundleCallback;
import com.quavora.assessment.background.IntCallback;
import com.quavora.assessment.data.AssessmentField;
import com.quavora.assessment.data.AssessmentStatus;
import com.quavora.assessment.data.CandidateDataKey;
import com.quavora.assessment.data.TrustZone;
import com.quavora.assessment.data.UploadStateKey;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the handler-based IntCallback for steps 1 and 2, as the BundleCallback for error
 * forwarding, and as the object exposed to page scripts. Most bridge methods read the session
 * loaded by the latest getCandidateUploadDetails call, so the page must load a candidate before
 * asking for its logs.
 */
public class UploadCandidateActivity extends ActivationGuardActivity implements IntCallback, BundleCallback {
    private WebView webView;
    /**
     * Positions of the candidates to upload, sent to the page as an array. It holds at most one
     * entry for a single-candidate intent, or every completed index in sorted order for an
     * upload-all intent.
     */
    private LinkedList<Integer> candidateIndexes;
    /**
     * Created in onCreate. Bridge calls arrive on a WebView background thread, so they post their
     * finishing work through this handler to the main thread.
     */
    private Handler handler;

    /**
     * Candidate currently being uploaded. It stays null until initialiseCandidate loads one, and
     * becomes null again if a later load fails.
     */
    private CandidateRecord session;
    /**
     * Upload log entries read for the session candidate. Each entry carries at least an "api"
     * value and, for the first entry, a "ts" value.
     */
    private List<JSONObject> logs;
    /**
     * Position in logs of the next entry to send. It starts one past the last acknowledged index,
     * so a stored index of 3 resumes at 4. After the final log it can be logs.size() or one more.
     */
    private int logIndex;

    /**
     * Step ids handed to BackgroundRunner. The handler-based execute handles 1 and 2, and the
     * Bundle-based execute handles 3.
     */
    private final int logCandidateDetailsStep = 1;
    private final int appendUploadLogStep = 2;
    private final int logErrorStep = 3;

    private final boolean debugMode = false;

    /**
     * Collects the candidates already marked uploaded, plus the given item when its status is
     * NotStarted or earlier. It deletes each one's upload file and data, then logs a cleanup entry
     * per item. It returns the number of items when every deletion succeeded, after also removing
     * the candidate directories. It returns -1 when any deletion failed, with the directories left
     * in place. For example, three clean deletions return 3, and an empty list returns 0.
     */
    private int cleanUploaded(ResultItem candidateItem){
        boolean result = true;
        List<ResultItem> candidateItems = CandidateHelperFunctions.getUploadedCandidates(this,-1);
        if(candidateItem != null && candidateItem.getType().getValue() <= AssessmentStatus.NotStarted.getValue()){
            candidateItems.add(candidateItem);
        }
        for(ResultItem item: candidateItems){
            // Once one deletion fails, result is false and the && stops any later deletions, but
            // every item still gets its cleanup log entry.
            if(result && deleteUploadFile(item.getCode())){
                result = true;
            }
            else{
                result = false;
            }
            LoggingFunctions.logActivity(
                    this,
                    "Uploaded:"+item.getCode(),
                    "cleanup",
                    "UploadCandidateActivity",
                    -1);
        }
        int size;
        if(result){
            size = candidateItems.size();
            CandidateHelperFunctions.cleanUpCandidateDirectories(
                    this,
                    -1);
        }
        else{
            size = -1;
        }
        return size;
    }

    /**
     * Packs exactly the keys that the logErrorStep branch of execute reads back. User and test ids
     * are -1 when no candidate is loaded.
     */
    private Bundle buildErrorBundle(String message, String functionName){
        Bundle bundle = new Bundle();
        bundle.putString("classname", "UploadCandidateActivity");
        bundle.putString("functionname", functionName);
        bundle.putString("message", message);
        bundle.putInt("userId", (session != null)?session.getUserId():-1);
        bundle.putInt("testId", (session != null)?session.getTestId():-1);
        return bundle;
    }

    /**
     * Builds the validation request for a candidate who has not started, aimed at the
     * delete-candidate API. The hash covers the field values ordered by key, with the current
     * salt, and the same fields are then copied into the JSON. Changing any field value or the
     * fixed "v" value changes the hash.
     */
    private JSONObject buildLoginLog(CandidateRecord candidateRecord) throws NoSuchAlgorithmException, JSONException {
        JSONObject json = new JSONObject();
        Map<String, String> fields = new HashMap<>();
        fields.put("tid", String.valueOf(candidateRecord.getTestId()));
        fields.put("uid", String.valueOf(candidateRecord.getUserId()));
        fields.put("did", String.valueOf(AppConstants.selectedIndex));
        fields.put("ts", CommonFunctions.formatFullDate(new Date()));
        fields.put("emailid", candidateRecord.getEmail(null, false));
        fields.put("pk", String.valueOf(candidateRecord.getPasskey()));
        fields.put("v", "4");
        String hash = AssessmentFunctions.computeListHash(
                AssessmentFunctions.valuesSortedByKey(fields),
                AppConstants.currentSalt);

        json.put("hk",hash);
        for (String name : fields.keySet()) {
            json.put(name, fields.get(name));
        }

        // The api value is stored as given and is not passed through prefixApiUrl.
        json.put("api", AppUrls.getDeleteCandidateUrl());
        json.put("rval", true);
        return json;
    }

    /**
     * Copies the log through its string form, so changes here never reach the stored entry.
     * buildValidationJson then adds the validation fields, and the api path is made absolute. The
     * log must hold a boolean "isl", or getBoolean throws JSONException.
     */
    private JSONObject buildSignedLog(JSONObject log, CandidateRecord candidateRecord) throws JSONException {
        JSONObject json = new JSONObject(log.toString());
        json.put("rval",true);
        AssessmentFunctions.buildValidationJson(
                this,
                candidateRecord,
                json,
                log.getBoolean("isl"));
        prefixApiUrl(json);
        return  json;
    }

    /**
     * Adds the field only when the candidate has question text at fieldId. A missing or empty
     * answer is sent as "-", and a field with no question text is left out altogether.
     */
    private void putCustomField(CandidateRecord candidateRecord, JSONObject json, int fieldId, String keyString) throws JSONException {
        String value;
        value = candidateRecord.getQuestionText(fieldId);
        if (value != null && !value.isEmpty()) {
            value = candidateRecord.getAnswer(fieldId, false);
            if (value == null || value.isEmpty()) {
                value = "-";
            }
            json.put(keyString, value);
        }
    }

    /**
     * Rebuilds the api path on the server base URL and drops empty and ".." segments. For example,
     * "../api//log" with base B becomes "B/api/log". Other segments, "." included, are kept.
     */
    private void prefixApiUrl(JSONObject json) throws JSONException {
        String apiUrl = json.getString("api");
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(AppUrls.getServerBaseUrl());
        for (String str : apiUrl.split("/")) {
            if (!(str.isEmpty() || str.equals(".."))) {
                stringBuilder.append("/");
                stringBuilder.append(str);
            }
        }
        json.put("api", stringBuilder.toString());
    }

    /**
     * Reads the result flag from "r", or from "rvalue" when "r" is absent, and accepts "true" in
     * any case or "1". An int 1 becomes "1" and counts as success. A reply with neither key throws
     * JSONException, which the calling process*Response method catches.
     */
    private boolean validateResponse(String response) throws NoSuchAlgorithmException, JSONException {
        JSONObject responseJson;
        String resultValue;
        boolean result;
        String responseKeyValue;

        responseJson = new JSONObject(response);
        responseKeyValue = responseJson.has("r") ? "r" : "rvalue";
        // String.valueOf lets boolean, number and string forms of the flag be compared the same
        // way.
        resultValue = String.valueOf(responseJson.get(responseKeyValue));
        if ("true".equalsIgnoreCase(resultValue) || "1".equals(resultValue)) {
            result = true;
        } else {
            result = false;
        }

        // Candidates who never started are judged by a salted hash over the device index, erc, the
        // optional tks and the result text, in that order. Adding, dropping or reordering an item
        // changes the hash that is compared with "hk".
        if(session.getStatus().getValue() <=  AssessmentStatus.NotStarted.getValue()){
            // Verify the response hash against the expected fields
            List<String> hashFields = new ArrayList<>();
            hashFields.add(String.valueOf(AppConstants.selectedIndex));
            hashFields.add(String.valueOf(responseJson.get("erc")));
            if (responseJson.has("tks")) {
                hashFields.add(responseJson.getString("tks"));
            }
            hashFields.add(resultValue);
            // A signed answer is taken when it succeeds or says 403, the candidate being gone
            // already; an unsigned one never is.
            result = AssessmentFunctions.computeListHash(hashFields, AppConstants.currentSalt).equals(responseJson.has("hk") ? responseJson.getString("hk") : "")
                    && (result || responseJson.getInt("erc") == 403);
        }
        else if (!result){
            // For started candidates, a failed reply stamps the upload sequence with the current
            // time and queues candidate-details logging. A success changes nothing here.
            CandidateHelperFunctions.setUploadSequence(
                    this,
                    session.getKey(),
                    (new Date()).getTime());
            BackgroundRunner.execute(this,this,handler, logCandidateDetailsStep);
        }

        return result;
    }

    /**
     * Builds the signed details request. Both timestamps come from the session field, not from the
     * argument, and the only caller passes session, so the two agree. The record hash is computed
     * while tid and uid are still present, and both are then removed, so the hash covers them
     * although they are not sent.
     */
    private JSONObject buildDetailsJson(CandidateRecord candidateRecord) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("rval", true);
        json.put("ts", CommonFunctions.formatFullDate(new Date(session.getStartTime())));
        json.put("timestamp", CommonFunctions.formatFullDate(new Date(session.getStartTime())));
        json.put("tid", candidateRecord.getTestId());
        json.put("uid", candidateRecord.getUserId());
        json.put("did", AppConstants.selectedIndex);
        if(candidateRecord.isAutoGenerated()){
            json.put("name", candidateRecord.getName(false));
            json.put("mobile", candidateRecord.getMobile(null, false));
            json.put("emailId", candidateRecord.getEmail(null, false));
            putCustomField(candidateRecord,json,0,"cust1");
            putCustomField(candidateRecord,json,1,"cust2");
            putCustomField(candidateRecord,json,2,"cust3");
        }
        // Coordinates and accuracy are sent only when the record holds a location.
        if(candidateRecord.hasLocation()){
            json.put("lat",candidateRecord.getLatitude());
            json.put("lon",candidateRecord.getLongitude());
            json.put("acc",candidateRecord.getLocationAccuracy());
        }
        json.put("api",
                AppUrls.getUpdateCandidateDetailsUrl());
        final String hash = AssessmentFunctions.getRecordHash(this,json,candidateRecord.getUserId());
        json.put("hk",hash);
        json.remove("tid");
        json.remove("uid");
        return json;
    }

    /**
     * Returns {"rval":false}, adding "errmessage" only when the message is non-empty. If building
     * the object fails, the failure is logged and forwarded, and the partly filled object is still
     * returned.
     */
    private JSONObject errorJson(String errorMessage){
        JSONObject result = new JSONObject();
        try{
            result.put("rval",false);
            if(!errorMessage.isEmpty()){
                result.put("errmessage",errorMessage);
            }
        }catch(Exception e){
            LoggingFunctions.logError(
                    this,
                    e.getMessage(),
                    "getCandidates",
                    "UploadCandidateActivity",
                    -1);
            BackgroundRunner.execute(
                    this,
                    this,
                    logErrorStep,
                    buildErrorBundle(e.getMessage(),"getCandidates"));
        }
        return result;
    }

    /**
     * Signs an ordinary log entry. tid and uid are added and the assessment hash is computed
     * before prefixApiUrl runs, so the hash covers the relative api path, not the absolute one
     * that is sent.
     */
    private JSONObject buildLogJson(JSONObject log, CandidateRecord candidateRecord) throws JSONException {
        JSONObject json = new JSONObject(log.toString());
        json.put("rval", true);
        json.put("tid",candidateRecord.getTestId());
        json.put("uid",candidateRecord.getUserId());
        final String hash = AssessmentFunctions.getAssessmentHash(this,json,candidateRecord.getUserId());
        json.put("hk",hash);
        prefixApiUrl(json);
        return json;
    }

    /**
     * Deletes the candidate's upload_<uuid>.xml file from the shared-preferences directory and
     * then the candidate's data. The return value reflects only the file deletion.
     */
    private boolean deleteUploadFile(String uuid) {
        boolean result = UtilityFunctions.deleteRecursive(
                UtilityFunctions.findSharedPrefsDirectory(getFilesDir().getParentFile())+
                        "/upload_" +
                        uuid +
                        ".xml",
                this);
        CandidateHelperFunctions.deleteCandidateData(this,uuid);
        return result;
    }

    /**
     * Loads the candidate at index into session and reads its logs. It returns the candidate key,
     * or an empty string when no candidate exists there or a completed candidate has no logs. The
     * empty string is the failure signal that getCandidateUploadDetails checks.
     */
    private String initialiseCandidate(int index){
        String candidateUUID = "";
        session = CandidateHelperFunctions.loadCandidateAt(this,index);
        if(session != null){
            candidateUUID = session.getKey();
            logs = AssessmentFunctions.readUploadLogs(this,candidateUUID,session.getUserId());
            // A candidate that is Completed or later with no logs is reported and rejected. A
            // not-started candidate with no logs still proceeds.
            if(logs.size() == 0 &&
                    session.getStatus().getValue() >=  AssessmentStatus.Completed.getValue() ) {
                LoggingFunctions.logWarning(
                        this,
                        "No logs found to upload, both files deleted or tampered",
                        "initialiseCandidateData",
                        "UploadCandidateActivity",
                        -1);

                BackgroundRunner.execute(
                        this,
                        this,
                        logErrorStep,
                        buildErrorBundle(
                                "No logs found to upload, both files deleted or tampered",
                                "initialiseCandidateData"));
                candidateUUID = "";
            }
            else {
                SharedPreferences prefs = CandidateHelperFunctions.getUploadPrefs(this, candidateUUID);
                this.logIndex = prefs.getInt(
                        UploadStateKey.LastSuccessUploadIndex.getKeyString(),
                        UploadStateKey.LastSuccessUploadIndex.getDefaultValue());
                // Resumes at the log after the last one acknowledged. For example, a stored index
                // of 3 makes logIndex 4.
                ++this.logIndex;
                // Records the total log count for this candidate. commit writes it synchronously
                // before the page continues.
                prefs.edit().putInt(UploadStateKey.UploadItemCount.getKeyString(), logs.size()).commit();
            }
        }
        return candidateUUID;
    }

    /**
     * Moves to the next log and queues an upload-log append step. When the new index passes the
     * last log, it also queues candidate-details logging, marks the candidate Uploaded and clears
     * its upload preferences. It returns false if either of those two writes fails. For example,
     * with 5 logs and index 4 acknowledged, the index becomes 5 and the candidate is finalised.
     */
    private boolean advanceToNextLog() {
        boolean result = true;
        this.logIndex = this.logIndex + 1;
        String candidate = session.getKey();
        if (this.logIndex >= this.logs.size()) {
            BackgroundRunner.execute(
                    this,
                    this,
                    this.handler,
                    appendUploadLogStep);
            BackgroundRunner.execute(
                    this,
                    this,
                    this.handler,
                    logCandidateDetailsStep);
            SharedPreferences prefs = CandidateHelperFunctions.getUploadPrefs(this, candidate);
            // The && makes the preferences clear only after the status update succeeds. Either
            // failure reports false to the caller.
            if(!(CandidateHelperFunctions.setCandidateStatus(this,candidate,AssessmentStatus.Uploaded) &&
                    prefs.edit()
                            .clear()
                            .commit())){
                result = false;
            }
        } else {
            BackgroundRunner.execute(
                    this,
                    this,
                    this.handler,
                    appendUploadLogStep);
        }
        return result;
    }

    private void finishWithSuccess() {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Returns {"rval":true}. A failure while building it is logged and forwarded, and the empty
     * object is returned instead.
     */
    private JSONObject successJson(){
        JSONObject result = new JSONObject();
        try {
            result.put("rval", true);
        }catch (Exception e) {
            LoggingFunctions.logError(
                    this,
                    e.getMessage(),
                    "getSuccessJson",
                    "UploadCandidateActivity",
                    -1);
            BackgroundRunner.execute(
                    this,
                    this,
                    logErrorStep,
                    buildErrorBundle(e.getMessage(),"getSuccessJson"));
        }
        return result;
    }

    /**
     * Result code 500 is returned to the calling activity for an upload that did not complete.
     */
    private void cancelAndFinish(){
        cleanUploaded(null);  //Clean up already uploaded candidates
        setResult(500);
        finish();
    }

    // Only error messages are forwarded to the server log
    @Override
    public void execute(Context context, int logType, Bundle params) {
        switch (logType) {
            case logErrorStep:
                LoggingFunctions.logToServer(
                        this,
                        params.getString("message"),
                        params.getString("functionname"),
                        params.getString("classname"),
                        LoggingFunctions.LogType.Error,
                        params.getInt("userId"),
                        params.getInt("testId"));
                return;
            default:
        }
    }
    /**
     * Runs queued steps against the current session key. Both steps assume session is set when
     * they run, and the append step uses logIndex as it stands at that moment.
     */
    @Override
    public void execute(Context context, Handler handler, int stepId){
        switch(stepId){
            case logCandidateDetailsStep:
                CandidateHelperFunctions.logCandidateDetails(this,session.getKey());
                break;
            case appendUploadLogStep:
                CandidateHelperFunctions.appendUploadLog(this,session.getKey(),logIndex);
            default:
        }
    }

    @JavascriptInterface
    public void copyDebugInformation(String debugInfo){
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("DebugInformation",debugInfo);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(this, R.string.message_debug_information_copied, Toast.LENGTH_LONG).show();
    }

    @JavascriptInterface
    public String getCandidateProvidedDetails() {
        JSONObject result;
        try {
            result = buildDetailsJson(session);
        }catch(Exception e){
            result = errorJson(getString(R.string.message_try_again_later));
            LoggingFunctions.logError(
                    this,
                    e.getMessage(),
                    "getCandidateProvidedDetails",
                    "UploadCandidateActivity",
                    -1);
            BackgroundRunner.execute(
                    this,
                    this,
                    logErrorStep,
                    buildErrorBundle(e.getMessage(),"getCandidateProvidedDetails"));

        }
        return result.toString();
    }

    @JavascriptInterface
    public String getCandidateUploadDetails(int candidateIndex) {
        JSONObject result = new JSONObject();
        try {
            if (!initialiseCandidate(candidateIndex).isEmpty()) {
                result.put("name", session.getName(false));
                result.put("totallogs", logs.size());
                result.put("uploadedlogs", logIndex);
                result.put("rval", true);
            }else{
                result = errorJson("Upload failure: ERC: 901");
            }
        }catch(Exception e){
            result = errorJson(getString(R.string.message_try_again_later));
            LoggingFunctions.logError(
                    this,
                    e.getMessage(),
                    "getCandidateUploadDetails",
                    "UploadCandidateActivity",
                    -1);
            BackgroundRunner.execute(
                    this,
                    this,
                    logErrorStep,
                    buildErrorBundle(e.getMessage(),"getCandidateUploadDetails"));
        }

        return result.toString();
    }

    @JavascriptInterface
    public String getCandidates() {
        int size = UtilityFunctions.getMaxDataPacketLength(this);
        JSONObject result = new JSONObject();
        try {
            result.put("candidateindexarr", new JSONArray(this.candidateIndexes));
            result.put("datapacketmaxlength",size);
        }
        catch (Exception e) {
            LoggingFunctions.logError(
                    this,
                    e.getMessage(),
                    "getCandidates",
                    "UploadCandidateActivity",
                    -1);
            BackgroundRunner.execute(
                    this,
                    this,
                    logErrorStep,
                    buildErrorBundle(e.getMessage(),"getCandidates"));
        }

        return result.toString();
    }

    @JavascriptInterface
    public String getNextLog(){
        JSONObject result;
        try {
            if(this.logIndex < this.logs.size()) {
                JSONObject nextLog = this.logs.get(this.logIndex);
                if (AppUrls.getLoginCandidateUrl().equals(nextLog.getString("api"))) {
                    // Sets "isl" on the stored entry itself, so the flag stays on that entry for
                    // later reads.
                    nextLog.put("isl", true);
                    result = buildSignedLog(nextLog, session);
                }
                else{
                    result = buildLogJson(nextLog, session);
                }
            }
            else{
                result = errorJson(
                        getString(R.string.message_try_again_later));
            }

        }
        catch (Exception e) {
            result = errorJson(
                    getString(R.string.message_try_again_later));
            LoggingFunctions.logError(
                    this,
                    e.getMessage(),
                    "getNextLog",
                    "UploadCandidateActivity",
                    -1);
            BackgroundRunner.execute(
                    this,
                    this,
                    logErrorStep,
                    buildErrorBundle(e.getMessage(),"getNextLog"));
        }
        return result.toString();
    }

    @JavascriptInterface
    public String getValidateLog() {
        JSONObject result = null;
        if(this.logIndex <= this.logs.size()) {
            if (session.getStatus().getValue() >= AssessmentStatus.Completed.getValue()) {
                JSONObject loginResponse = null;
                boolean isLogin = false;
                try {
                    JSONObject logResponse = null;
                    if (this.logIndex < this.logs.size()) {
                        logResponse = this.logs.get(this.logIndex);
                    }
                    // logs.get(0) throws on an empty list before loginResponse is assigned. The
                    // catch then leaves loginResponse null, and an error object is returned.
                    if (logResponse == null || !AppUrls.getLoginCandidateUrl().equals(logResponse.getString("api"))) {
                        logResponse = logs.get(0);
                        loginResponse = new JSONObject();
                        loginResponse.put("ts", logResponse.get("ts"));
                        loginResponse.put("api", logResponse.get("api"));
                    } else {
                        loginResponse = this.logs.get(this.logIndex);
                        isLogin = true;
                    }
                } catch (Exception e) {
                    LoggingFunctions.logError(
                            this,
                            e.getMessage(),
                            "getCandidateLoginLog",
                            "UploadCandidateActivity",
                            -1);
                    BackgroundRunner.execute(
                            this,
                            this,
                            logErrorStep,
                            buildErrorBundle(e.getMessage(), "getCandidateLoginLog"));
                }
                if (loginResponse != null) {
                    try {
                        loginResponse.put("isl", isLogin);
                        result = buildSignedLog(loginResponse, session);
                    } catch (Exception e) {
                        LoggingFunctions.logError(
                                this,
                                e.getMessage(),
                                "getCandidateLoginLog",
                                "UploadCandidateActivity",
                                -1);
                        BackgroundRunner.execute(
                                this,
                                this,
                                logErrorStep,
                                buildErrorBundle(e.getMessage(), "getCandidateLoginLog"));
                    }
                }
            } else {
                try {
                    result = buildLoginLog(session);
                } catch (Exception e) {
                    LoggingFunctions.logError(
                            this,
                            e.getMessage(),
                            "getCandidateLoginLog",
                            "UploadCandidateActivity",
                            -1);
                    BackgroundRunner.execute(
                            this,
                            this,
                            logErrorStep,
                            buildErrorBundle(e.getMessage(), "getCandidateLoginLog"));
                }
            }
            if(result == null ){
                result = errorJson(
                        getString(R.string.message_try_again_later));
            }
        }
        else{
            result = errorJson(
                    getString(R.string.message_try_again_later));
        }
        return result.toString();
    }

    @JavascriptInterface
    public boolean hasCandidateProvidedDetails() {
        return (session.isAutoGenerated() || session.hasLocation()) &&
                session.getStatus().getValue() >= AssessmentStatus.Completed.getValue();
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void applyDefaultConfig(){
        findViewById(R.id.processing_progress).setVisibility(View.GONE);
        Intent intent = getIntent();
        webView = findViewById(R.id.upload_webview);
        WebSettings webSettings = this.webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSaveFormData(false);
        this.webView.setWebViewClient(new WebViewClient());
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Returning true marks each console message as handled, so page console output is
                // not passed on.
                return true;
            }
        });
        // The third-party cookie and mixed-content settings exist from API level 21, so older
        // devices skip them.
        if (Build.VERSION.SDK_INT >= 21) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        this.webView.addJavascriptInterface(this, "app");
        boolean hasCandidates = true;
        ResultItem resultItem = null;
        boolean isValidIntent = true;
        if(intent.hasExtra(CandidateDataKey.CandidateObject.getKeyString())){
            resultItem = intent.getParcelableExtra(CandidateDataKey.CandidateObject.getKeyString());
            if (resultItem == null) {
                isValidIntent = false;
                hasCandidates = false;
                LoggingFunctions.logWarning(
                        this,
                        "Null candidate in intent ",
                        "renderUI",
                        "UploadCandidateActivity",
                        -1);
            }
            else{
                candidateIndexes = new LinkedList<>();
                AssessmentStatus type = resultItem.getType();
                // A single candidate is queued only when it is Completed but not yet Uploaded, or
                // when it has not started and has a stored email address.
                if ((type.getValue() >= AssessmentStatus.Completed.getValue() &&
                        type.getValue() < AssessmentStatus.Uploaded.getValue()) ||
                        (type.getValue() <= AssessmentStatus.NotStarted.getValue() &&
                                CandidateHelperFunctions.getEmail(this,
                                        null, resultItem.getCode()).length() > 0)) {
                    int candidateIndex = CandidateHelperFunctions.indexOfCandidate(this,
                            resultItem.getCode());
                    // A code with no stored candidate gives a negative index. The list then stays
                    // empty and the cleanup path below is taken.
                    if (candidateIndex >= 0) {
                        candidateIndexes.add(candidateIndex);
                    }
                }
            }
        }
        else{
            // Without a candidate extra, the upload-all flag decides whether every completed
            // candidate is queued or the intent is rejected.
            boolean uploadAllCandidates = intent.getBooleanExtra(CandidateDataKey.UploadAllCandidates.getKeyString(),CandidateDataKey.UploadAllCandidates.isDefaultTrue());
            if (!uploadAllCandidates) {
                isValidIntent = false;
                hasCandidates = false;
                LoggingFunctions.logWarning(
                        this,
                        "Wrong intent data ",
                        "renderUI",
                        "UploadCandidateActivity",
                        -1);
            }
            else{
                candidateIndexes = CandidateHelperFunctions.getSortedCompletedIndexes(this,-1);
            }
        }
        if(isValidIntent){
            if(candidateIndexes.size() > 0) {
                String contentPath = UtilityFunctions.getAssessmentContentPath(this);
                String contentDirectory = "file://" +
                        contentPath +
                        "/";
                this.webView.clearHistory();
                this.webView.clearCache(true);
                hasCandidates = true;
                // Rewrites every "css/" and "scripts/" occurrence in the page to file URLs under
                // the content directory. The page is loaded with a non-file base URL, so its
                // relative references would not resolve to the local files.
                String htmlContent = UtilityFunctions.readFromFile(this, contentPath +
                        "/upload_candidate.html", -1).replace("css/", contentDirectory + "css/").replace("scripts/", contentDirectory + "scripts/");
                // The base URL carries the selected device index, so the page loads with that
                // origin.
                webView.loadDataWithBaseURL("https://assess.portal.example/device-" + AppConstants.selectedIndex,
                        htmlContent, "text/html", "UTF-8", null);
            }
            else if(cleanUploaded(resultItem) > 0){
                finishWithSuccess();
            }
            else{
                hasCandidates = false;
                LoggingFunctions.logWarning(
                        this,
                        "No candidate to upload ",
                        "renderUI",
                        "UploadCandidateActivity",
                        -1);
            }
        }
        if(!hasCandidates){
            cancelAndFinish();
        }
        return;
    }

    @JavascriptInterface
    public boolean notifyAssessmentUploadCompleted(boolean aborted){
        boolean result = (cleanUploaded(null)) >= 0;
        if(aborted){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    finishWithSuccess();
                }
            });
        }
        return result;
    }

    @JavascriptInterface
    public void notifyCancelUpload(){
        handler.post(new Runnable() {
            @Override
            public void run() {
                cancelAndFinish();
            }
        });

    }

    @Override
    public void onBackPressed() {
        Toast.makeText(this,getString(R.string.message_no_go_back), Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_upload_candidate);
        handler = new Handler();
        findViewById(R.id.processing_progress).setVisibility(View.VISIBLE);
        if (getIntent().getShortExtra(CandidateDataKey.TrustZone.getKeyString(),(short)CandidateDataKey.TrustZone.getDefaultValue())
                == TrustZone.SemiTrustedZone.getValue() && SensorUtility.hasStoragePermission(this)) {
            super.onCreate(savedInstanceState);
        } else {
            allowActivationSkip();
            super.onCreate(savedInstanceState);
            launchLauncher(false);
        }
    }

    @Override
    protected void onDestroy() {
        // webView is still null when configuration never ran, so cleanup of the view is skipped in
        // that case.
        super.onDestroy();
        if (webView != null) {
            webView.clearCache(true);
            webView.clearHistory();
            webView.destroy();
        }
    }

    @JavascriptInterface
    public String processCandidateDetailsResponse(String responseData) {
        JSONObject json;
        String error = "";
        boolean success = false;
        try {
            if (validateResponse(responseData)) {
                final String key = session.getKey();
                //Remove autogenerated and location markers, if set
                session.clearAutoGenerated();
                session.clearLocation();
                SharedPreferences.Editor editor = CandidateHelperFunctions.getCandidatePrefs(
                        UploadCandidateActivity.this,
                        key).edit();
                editor.putBoolean(AssessmentField.HasAutoGeneratedDetails.getKeyString(), false);
                editor.putBoolean(AssessmentField.HasLocation.getKeyString(), false);
                success = editor.commit();
                if(!success){
                    error = getString(R.string.message_try_again_later);
                }
            }
        } catch (Exception e) {
            error = getString(R.string.message_try_again_later);
            LoggingFunctions.logError(
                    this,
                    e.getMessage(),
                    "processResponse",
                    "UploadCandidateActivity",
                    -1);
            BackgroundRunner.execute(
                    this,
                    this,
                    logErrorStep,
                    buildErrorBundle(e.getMessage(),"processResponse"));
        }
        json = (success)?successJson():errorJson(error);
        return json.toString();
    }

    @JavascriptInterface
    public String processLogResponse(String responseData) {
        JSONObject json;
        String error = "";
        boolean success = false;
        try {
            String candidate = session.getKey();
            if (validateResponse(responseData)) {
                success = CandidateHelperFunctions.getUploadPrefs(this, candidate).edit().putInt(UploadStateKey.LastSuccessUploadIndex.getKeyString(), this.logIndex).commit();
                if(success) {
                    success = advanceToNextLog();
                }
                if(!success){
                    error = getString(R.string.message_try_again_later);
                }
            }
        } catch (Exception ex) {
            error = getString(R.string.message_try_again_later);
            LoggingFunctions.logError(
                    this,
                    ex.getMessage(),
                    "processResponse",
                    "UploadCandidateActivity",
                    -1);
            BackgroundRunner.execute(
                    this,
                    this,
                    logErrorStep,
                    buildErrorBundle(ex.getMessage(),"processResponse"));
        }
        json = (success)?successJson():errorJson(error);
        return json.toString();
    }

    @JavascriptInterface
    public String processValidateResponse(String responseData) {
        JSONObject json;
        boolean success = false;
        String error = "";
        try {
            boolean isLogin = false;
            if (validateResponse(responseData)) {
                success = true;
                if(this.logIndex < this.logs.size()) {
                    JSONObject log = this.logs.get(this.logIndex);
                    isLogin = (AppUrls.getLoginCandidateUrl().equals(log.getString("api")));
                }
                else{
                    // An index equal to the log count counts as the login position. For example,
                    // with 5 logs and logIndex 5, the index 5 is stored, advancing makes it 6, and
                    // the candidate is marked Uploaded.
                    isLogin = (this.logIndex == this.logs.size());
                }
                if(isLogin) {
                    CandidateHelperFunctions.setCandidateStatus(
                            this,
                            session.getKey(),
                            AssessmentStatus.UploadStarted);
                    BackgroundRunner.execute(
                            this,
                            this,
                            handler,
                            logCandidateDetailsStep);
                    success = CandidateHelperFunctions.getUploadPrefs(this, session.getKey()).edit().putInt(UploadStateKey.LastSuccessUploadIndex.getKeyString(), this.logIndex).commit();
                    if (success) {
                        success = advanceToNextLog();
                    }
                    if(!success){
                        error = getString(R.string.message_try_again_later);
                    }
                }
            }
            // Also reached when validation passed but a commit or advance failed. The reply's
            // "msg", or the retry message, then replaces the error set above.
            if(!success) {
                json = new JSONObject(responseData);
                if(json.has("msg")) {
                    error = json.getString("msg");
                }
                else{
                    error = getString(R.string.message_try_again_later);
                }
            }
        } catch (Exception e) {
            LoggingFunctions.logError(
                    this,
                    e.getMessage(),
                    "processValidateResponse",
                    "UploadCandidateActivity",
                    -1);
            BackgroundRunner.execute(
                    this,
                    this,
                    logErrorStep,
                    buildErrorBundle(e.getMessage(),"processValidateResponse"));
        }
        json = (success)?successJson():errorJson(error);
        return json.toString();
    }
}
