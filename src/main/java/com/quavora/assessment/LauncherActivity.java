/*
 * Runs the launcher home screen, which reaches four protected areas through prompts.
 * applyDefaultConfig shows the buttons only when activation, resource sync, config file,
 * permissions and overlay access are all in place; otherwise it hands off to the splash screen.
 * The candidate and download buttons compare a typed PIN with one read from the "state"
 * preferences, while the admin PIN goes to the server through BackgroundRunner, execute and
 * messageHandler before handleMessage opens settings. The online button asks for a URL segment,
 * checks location settings and starts the online test for a result. passwordDialog and
 * passwordView are shared by both PIN prompts, and messageHandler must exist (set in onCreate)
 * before an admin PIN is submitted.
 */
package com.quavora.assessment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quavora.assessment.activation.AppConfigSync;
import com.quavora.assessment.activation.AppConfig;
import com.quavora.assessment.activation.AppConstants;
import com.quavora.assessment.activation.AppUrls;
import com.quavora.assessment.activation.AssessmentFunctions;
import com.quavora.assessment.activation.CandidateHelperFunctions;
import com.quavora.assessment.activation.CommonFunctions;
import com.quavora.assessment.activation.DeviceActivator;
import com.quavora.assessment.activation.DeviceStateStore;
import com.quavora.assessment.activation.DialogHelper;
import com.quavora.assessment.activation.LoggingFunctions;
import com.quavora.assessment.activation.RateUsStore;
import com.quavora.assessment.activation.SensorUtility;
import com.quavora.assessment.activation.ServerRequest;
import com.quavora.assessment.activation.UtilityFunctions;
import com.quavora.assessment.background.BackgroundRunner;
import com.quavora.assessment.background.IntStringCallback;
import com.quavora.assessment.data.AppPreferenceKey;
import com.quavora.assessment.data.AppSettingKey;
import com.quavora.assessment.data.CandidateDataKey;
import com.quavora.assessment.data.TrustZone;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

public class LauncherActivity extends ActivationGuardActivity
                                            implements Handler.Callback, IntStringCallback {

    private final int startupMode = 1;
    /**
     * Passed to RateUsStore.getRateUsTimestamp in showRateUsDialogIfDue; if 0 comes back, 0 minus
     * the current epoch seconds is negative, so the dialog counts as due.
     */
    private final int defaultRateUsTimestamp = 0;

    /**
     * Built in onCreate with this activity as its callback, on the thread running onCreate, so the
     * job 3 result that execute sends is handled by handleMessage there and can touch views.
     */
    private Handler messageHandler;
    /**
     * Created lazily by whichever of showPasswordDialog or displayPinDialog runs first and then
     * reused by both; only displayPinDialog marks it non-cancelable, so back-key behaviour depends
     * on which prompt built it.
     */
    private Dialog passwordDialog;
    /**
     * Inflated once with passwordDialog; handleMessage looks up its status text and buttons, so it
     * must be non-null before a job 3 message arrives.
     */
    private View passwordView;
    /**
     * Read in onCreate from the "state" preferences and compared by plain string equality when the
     * download prompt is confirmed; no server check is involved.
     */
    private String semiTrustedPin = "";
    private String candidatePin = "";
    /**
     * Armed by the first back press and cleared by a delayed runnable after 2000 ms; a second
     * press while it is true lets the activity exit.
     */
    private boolean exitPending = false;
    /**
     * Handed back into DialogHelper.showActionDialog, which returns the dialog to keep here, so
     * later errors can reuse it and onDestroy can dismiss it.
     */
    private Dialog errorDialog;
    private Dialog genericDialog;
    private RateUsDialog rateUsDialog;
    private Dialog urlDialog;
    private View urlView;

    public LauncherActivity() { }

    /**
     * Resets and wires the reused URL dialog on each show. Continue is wired only when
     * UtilityFunctions.isWebViewUpToDate passes; otherwise a not-supported note appears and
     * Continue is disabled, leaving Cancel as the only way out.
     */
    private void initUrlDialog(View dialogView) {

        dialogView.findViewById(R.id.ll_ask_url).setVisibility(View.VISIBLE);

        Button cancelButton = dialogView.findViewById(R.id.cancel_button);
        Button continueButton = dialogView.findViewById(R.id.continue_button);

        final EditText urlPartEdit = dialogView.findViewById(R.id.url_part_edittext);
        // The view is reused between shows, so earlier text and status messages are cleared here.
        urlPartEdit.setText("");

        final TextView statusView = dialogView.findViewById(R.id.status_message_textview);
        statusView.setVisibility(View.GONE);

        if ( UtilityFunctions.isWebViewUpToDate(this) ) {

            continueButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            String part = urlPartEdit.getText().toString();

                            String url = "";

                            // Only a segment accepted by isValidFileName is appended to the fixed
                            // base; anything else leaves url empty and shows the invalid-URL
                            // status instead.
                            if ( UtilityFunctions.isValidFileName(part) ) {
                                url = "https://portal.example/" + part;
                            } else {
                                statusView.setText(R.string.message_invalid_url);
                                statusView.setVisibility(View.VISIBLE);
                            }

                            // An empty url means validation failed, so nothing is opened and the
                            // dialog stays up for another try.
                            if ( !url.isEmpty() ) {
                                verifyAndOpenUrl(url);
                            }
                        }
                    }
            );
        } else {
            TextView notSupportedText = dialogView.findViewById(R.id.tv_not_supported);
            if ( notSupportedText != null ) { notSupportedText.setVisibility(View.VISIBLE);}
            continueButton.setEnabled(false);
        }

        cancelButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Hides the soft keyboard first so it does not stay over the launcher once
                        // the non-cancelable dialog is closed.
                        UtilityFunctions.hideKeyboard(LauncherActivity.this);
                        urlDialog.dismiss();
                    }
                }
        );
    }

    /**
     * Lets ensureLocationSettingsOk fill a status text and an error code. A status without a code
     * is only shown as a toast. Failure with a code raises the action dialog. Failure with no code
     * opens nothing, and success opens the test.
     */
    private void verifyAndOpenUrl(String url) {

        StringBuilder statusStringBuilder = new StringBuilder();
        StringBuilder errorCodeStringBuilder = new StringBuilder();
        boolean success = SensorUtility.ensureLocationSettingsOk(this, statusStringBuilder, errorCodeStringBuilder);
        String statusMessage = statusStringBuilder.toString();
        String errorCode = errorCodeStringBuilder.toString();

        // An empty code with some status is treated as informational, so it is toasted whether or
        // not the check passed.
        if ( errorCode.length() == 0 && statusStringBuilder.length() > 0) {
            Toast.makeText(this, statusMessage, Toast.LENGTH_LONG).show();
        }

        if ( success ) {
            openOnlineTest(url);
        } else {
            if (errorCode.length() > 0) {
                errorDialog = DialogHelper.showActionDialog(
                        this, errorDialog, statusMessage, errorCode, getString(R.string.msg_fix_state)
                );
            }
        }
    }

    /**
     * Shows the shared PIN prompt for a locally stored PIN. On a match, mode 2 first requires
     * SensorUtility.ensureSettingsDisabled to pass and then opens the candidate list in the
     * candidate-trusted zone. Every other mode opens candidate management in the semi-trusted
     * zone. A mismatch keeps the dialog open with an error.
     */
    private void showPasswordDialog(final String pin, final int mode, String dialogTitle) {

        if (passwordDialog == null) {

            passwordDialog = new Dialog(this);
            passwordDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            passwordView = View.inflate(this, R.layout.ask_password_dialog, null);
            passwordDialog.setContentView(passwordView);
        }

        TextView titleView = passwordView.findViewById(R.id.title_textview);
        titleView.setText(dialogTitle);

        final EditText passwordInput = passwordView.findViewById(R.id.password);
        Button cancelButton = passwordView.findViewById(R.id.cancel_button);
        Button okButton = passwordView.findViewById(R.id.ok_button);

        passwordInput.setTypeface(Typeface.DEFAULT);
        passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        passwordInput.setCursorVisible(true);
        // Clears the previous entry because the same dialog view is reused across prompts.
        passwordInput.setText("");
        final TextView statusView = passwordView.findViewById(R.id.status_message_textview);
        statusView.setVisibility(View.GONE);

        // Listeners are reassigned on every show, so the shared dialog's buttons always act for
        // the last caller's pin and mode.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String entry = passwordInput.getText().toString();
                if ( pin.equals(entry) ) {

                    statusView.setVisibility(View.GONE);
                    // The prompt is dismissed before the settings check so any error dialog it
                    // raises appears on its own.
                    LauncherActivity.this.passwordDialog.dismiss();

                    Intent intent = null;

                    if ( mode == 2 ) {

                        StringBuilder statusStringBuilder = new StringBuilder();
                        StringBuilder errorCodeStringBuilder = new StringBuilder();
                        boolean success = SensorUtility.ensureSettingsDisabled(LauncherActivity.this, statusStringBuilder, errorCodeStringBuilder);
                        String statusMessage = statusStringBuilder.toString();
                        String errorCode = errorCodeStringBuilder.toString();

                        if ( errorCode.length() == 0 && statusStringBuilder.length() > 0) {
                            Toast.makeText(LauncherActivity.this, statusMessage, Toast.LENGTH_LONG).show();
                        }

                        // When the check fails, intent stays null and the null test below starts
                        // nothing; the user sees only the toast or action dialog.
                        if ( ! success ) {
                            if ( errorCode.length() > 0 ) {

                                errorDialog = DialogHelper.showActionDialog(
                                        LauncherActivity.this,
                                        errorDialog,
                                        statusMessage,
                                        errorCode,
                                        getString(R.string.msg_fix_state)
                                );

                            }
                        } else {
                            intent = new Intent(LauncherActivity.this, AssessmentCandidateListActivity.class);
                            intent.putExtra(
                                    CandidateDataKey.TrustZone.getKeyString(),
                                    TrustZone.CandidateTrustedZone.getValue()
                            );
                        }

                    } else {
                        intent = new Intent(LauncherActivity.this, ManageCandidatesActivity.class);
                        intent.putExtra(
                                CandidateDataKey.TrustZone.getKeyString(),
                                TrustZone.SemiTrustedZone.getValue()
                        );
                    }

                    if ( intent != null ) {
                        startActivity(intent);
                    }

                }
                else {
                    statusView.setText(getString(R.string.invalid_password));
                    statusView.setVisibility(View.VISIBLE);
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                passwordDialog.dismiss();
            }
        });

        // Skips showing when the activity is finishing, because a dialog cannot be attached to a
        // window that is going away.
        if ( !isFinishing()) {
            passwordDialog.show();

            Window window = passwordDialog.getWindow();
            if ( window != null ) {
                // A transparent window background leaves only the inflated layout's own background
                // visible.
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }

    }

    /**
     * Does a blocking server check of the admin PIN and is reached from execute on the
     * BackgroundRunner path. It returns true only when the reply has r true and an hk that equals
     * a hash computed here over the echoed fields and the same salt. Every other outcome returns
     * false and appends a user message to errorMessage.
     */
    private boolean verifyPin(String enteredPin, StringBuilder errorMessage) {

        boolean verified = false;

        String timeStamp = CommonFunctions.formatFullDate(new Date());
        String random = UtilityFunctions.generateRandomCode();

        // The request carries the entered PIN, a timestamp, a fresh random code and the fixed "v";
        // their values ordered by valuesSortedByKey are hashed with AppConstants.currentSalt into
        // "hk".
        Map<String, String> requestParamsMap = new HashMap<>();
        requestParamsMap.put("did", String.valueOf(AppConstants.selectedIndex));
        requestParamsMap.put("ts", timeStamp);
        requestParamsMap.put("rnd", random);
        requestParamsMap.put("v", "3");
        requestParamsMap.put("ftmp", String.valueOf(enteredPin));

        JSONObject jsonObject = null;

        try {

            jsonObject = new JSONObject();

            String hash = AssessmentFunctions.computeListHash(
                            AssessmentFunctions.valuesSortedByKey(requestParamsMap),
                            AppConstants.currentSalt
                    );

            jsonObject.put("hk", hash);

            for (Map.Entry<String, String> entry : requestParamsMap.entrySet()) {
                jsonObject.put(entry.getKey(), entry.getValue());
            }

        } catch (Exception ex) {
            LoggingFunctions.logWarning(this, ex.getMessage(), "verifySettingsPin", "ManageCandidatesActivity", -1);
        }

        String baseUrl = AppUrls.getVerifyAccessUrl();

        String responseMessage;
        StringBuilder responseMessageBuilder = new StringBuilder();
        int responseFlag;

        try {

            // Flag 1 is handled as a reply body to parse, flag 2 as a network error, and any other
            // flag as a generic retry message.
            responseFlag = ServerRequest.sendPost(this, jsonObject, baseUrl, responseMessageBuilder, null);

            switch ( responseFlag ) {

                case 1: {

                    JSONObject responseJson = new JSONObject(responseMessageBuilder.toString());

                    // getBoolean throws if "r" is missing or not a boolean; the outer catch then
                    // reports the generic retry message.
                    boolean response = responseJson.getBoolean("r");

                    String hk = null;

                    Map<String, String> responseParams = new HashMap<>();

                    // The response hash is rebuilt from the random code sent in this request, so a
                    // reply that does not echo a hash made for this request cannot match. The PIN
                    // goes in under the key "ftmpin", not the request's "ftmp".
                    if ( responseJson.has("hk") ) {
                        hk = responseJson.getString("hk");
                        String responseTimeStamp = responseJson.getString("ts");

                        responseParams.put("rnd", random);
                        responseParams.put("ftmpin", enteredPin);
                        responseParams.put("r", String.valueOf(response));
                        responseParams.put("ts", responseTimeStamp);
                        responseParams.put("did", String.valueOf(AppConstants.selectedIndex));
                    }

                    // A positive answer counts only if its hash matches the locally computed one
                    if ( response && hk != null ) {
                        String hashPayload = AssessmentFunctions.computeListHash(
                                                    AssessmentFunctions.valuesSortedByKey(responseParams),
                                                    String.valueOf(AppConstants.currentSalt)
                        );
                        verified = hashPayload.equals(hk);
                    }

                    // Example: a reply with r true but no hk leaves verified false; with no sync
                    // flag and no positive erc it yields the incorrect-PIN message.
                    if ( !verified ) {

                        if ( responseJson.has("sync") && responseJson.getBoolean("sync") ) {
                            responseMessage = getString(R.string.message_invalid_device_time);
                        } else if ( responseJson.has("erc") && responseJson.getInt("erc") > 0 ) {
                            int responseErrorCode = responseJson.getInt("erc");
                            responseMessage = UtilityFunctions.getErrorMessage(responseErrorCode, this);
                        } else {
                            responseMessage = getString(R.string.message_incorrect_pin);
                        }

                    } else {
                        // On success it returns here, so nothing is appended to errorMessage.
                        return verified;
                    }
                    break;

                }
                case 2: {
                    responseMessage = getString(R.string.message_network_err);
                    break;
                }
                default: {
                    responseMessage = getString(R.string.message_try_again_on_error);
                    break;
                }

            }
            errorMessage.append(responseMessage);

        } catch (Exception ex) {
            // Any parse or request exception turns into the generic retry message, so the caller
            // always gets text on failure.
            errorMessage.append(getString(R.string.message_try_again_on_error));
            LoggingFunctions.logError(this, ex.getMessage(), "verifySettingsPin", "ManageCandidatesActivity", -1);
        }

        return verified;
    }

    private void openOnlineTest(String url) {

        Intent intent = new Intent(this, OnlineTestActivity.class);
        // The activation-skipped flag is always false on this path, and the URL extra carries the
        // address built in initUrlDialog.
        intent.putExtra(CandidateDataKey.IsDeviceActivationSkipped.getKeyString(), false);
        intent.putExtra(CandidateDataKey.URL.getKeyString(), url);
        // onActivityResult takes the test's end (result 104) as a taken assessment.
        startActivityForResult(intent, 104);

    }

    /**
     * Creates the URL dialog once as non-cancelable, so the back key cannot close it and only
     * Cancel can. initUrlDialog runs on every show to clear the previous entry.
     */
    private void showUrlDialog() {

        if ( urlDialog == null ) {

            urlDialog = new Dialog(this);
            urlDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            urlView = View.inflate(this, R.layout.geturl_dialog, null);
            urlDialog.setContentView(urlView);
            urlDialog.setCancelable(false);

        }

        initUrlDialog(urlView);

        if ( !isFinishing() ) {

            urlDialog.show();
            Window window = urlDialog.getWindow();

            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }

        }

    }

    private void showSplashScreen() {
        Intent intent = new Intent(this, SplashScreen.class);
        startActivity(intent);
        // Finishing removes the launcher from the back stack, so backing out of the splash screen
        // does not return to an unconfigured home screen.
        finish();
    }

    /**
     * Each button is shown only when its AppConfig flag and its toggle in the "settings"
     * preferences are both true, and the toggle defaults to the key's isDefaultTrue. Example:
     * adminModeAvailable false, expertModeAvailable true and EnableAdmin true make the admin
     * button visible.
     */
    private void updateButtonVisibility() {

        SharedPreferences pref = getSharedPreferences("settings", MODE_PRIVATE);

        Button adminButton = findViewById(R.id.admin_btn);
        adminButton.setVisibility(
                (AppConfig.adminModeAvailable || AppConfig.expertModeAvailable) && pref.getBoolean(AppSettingKey.EnableAdmin.getKeyString(), AppSettingKey.EnableAdmin.isDefaultTrue()) ?
                        View.VISIBLE : View.GONE
        );

        Button candidateButton = findViewById(R.id.candidate_btn);
        candidateButton.setVisibility(
                AppConfig.offlineCandidateAllowed && pref.getBoolean(AppSettingKey.EnableCandidateOffline.getKeyString(), AppSettingKey.EnableCandidateOffline.isDefaultTrue()) ?
                        View.VISIBLE : View.GONE
        );

        // The candidate button can be visible but disabled; a count of 0 from
        // countNonDirtyCandidates disables it.
        int count = CandidateHelperFunctions.countNonDirtyCandidates(this, -1);
        candidateButton.setEnabled(count != 0);

        Button onlineButton = findViewById(R.id.online_btn);
        onlineButton.setVisibility(
                AppConfig.onlineCandidateAllowed && pref.getBoolean(AppSettingKey.EnableCandidateOnline.getKeyString(), AppSettingKey.EnableCandidateOnline.isDefaultTrue()) ?
                        View.VISIBLE : View.GONE
        );

    }

    @Override
    public void execute(final Context ctx, Handler handler, int jobId, String pin) {
        switch ( jobId ) {
            case 3: {
                StringBuilder message = new StringBuilder();
                Message msg = Message.obtain();
                msg.what = 3;
                msg.arg1 = 0;
                if ( pin != null ) {
                    if ( verifyPin(pin, message) ) {
                        msg.arg1 = 1;
                    } else {
                        msg.obj = message.toString();
                    }
                }
                handler.sendMessage(msg);
                break;
            }
        }
    }

    /**
     * Shows the admin PIN prompt, which is verified on the server rather than locally. It reuses
     * the shared dialog and sets the Continue label and input state fresh each time. A PIN of the
     * wrong length, measured against the settings_pin_length resource, is rejected at once without
     * a network call.
     */
    public void displayPinDialog(View view) {

        if (passwordDialog == null) {

            passwordDialog = new Dialog(this);
            passwordDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            passwordView = View.inflate(this, R.layout.ask_password_dialog, null);
            passwordDialog.setContentView(passwordView);
            passwordDialog.setCancelable(false);

        }

        TextView titleView = passwordView.findViewById(R.id.title_textview);
        titleView.setText(R.string.prompt_ask_password);

        final EditText passwordInput = passwordView.findViewById(R.id.password);
        final Button cancelButton = passwordView.findViewById(R.id.cancel_button);
        final Button okButton = passwordView.findViewById(R.id.ok_button);
        final TextView statusView = passwordView.findViewById(R.id.status_message_textview);
        statusView.setVisibility(View.GONE);

        okButton.setText(getString(R.string.action_continue));

        passwordInput.setTypeface(Typeface.DEFAULT);
        passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        passwordInput.setCursorVisible(true);
        passwordInput.setText("");

        okButton.setEnabled(true);
        cancelButton.setEnabled(true);

        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Both buttons are disabled while a PIN is checked so it cannot be submitted twice
                // or the dialog closed mid-request; handleMessage enables them again.
                okButton.setEnabled(false);
                cancelButton.setEnabled(false);

                String pin = passwordInput.getText().toString();

                if ( pin.length() == getResources().getInteger(R.integer.settings_pin_length) ) {
                    statusView.setText(getString(R.string.text_validating));
                    // Verification runs in the background; the result arrives in handleMessage
                    BackgroundRunner.execute(
                            LauncherActivity.this,
                            LauncherActivity.this,
                            messageHandler,
                            3,
                            pin
                    );
                } else {
                    statusView.setText(getString(R.string.message_incorrect_pin));
                    // A length mismatch re-enables the buttons right away because no background
                    // job was started.
                    okButton.setEnabled(true);
                    cancelButton.setEnabled(true);
                }
                statusView.setVisibility(View.VISIBLE);

            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                passwordDialog.dismiss();
            }
        });

        if ( !isFinishing()) {
            passwordDialog.show();

            Window window = passwordDialog.getWindow();
            if ( window != null ) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }

    }

    @Override
    public boolean handleMessage(Message msg) {

        if ( msg != null ) {
            switch ( msg.what ) {

                case 3: {

                    TextView statusView = passwordView.findViewById(R.id.status_message_textview);
                    passwordView.findViewById(R.id.cancel_button).setEnabled(true);
                    passwordView.findViewById(R.id.ok_button).setEnabled(true);

                    if ( msg.arg1 == 1 ) {
                        statusView.setVisibility(View.GONE);
                        passwordDialog.dismiss();
                        Intent intent = new Intent(LauncherActivity.this, SettingsActivity.class);
                        intent.putExtra(
                                CandidateDataKey.TrustZone.getKeyString(),
                                TrustZone.FullyTrustedZone.getValue()
                        );
                        startActivityForResult(intent, 300);
                    } else {
                        String message = (String) msg.obj;
                        if ( message == null || message.isEmpty() ) {
                            message = getString(R.string.message_try_again_on_error);
                        }
                        statusView.setText(message);
                    }
                    break;
                }

            }
        }

        return true;
    }

    @Override
    public void applyDefaultConfig() {

        if ( DeviceStateStore.isDeviceActivated(this) && DeviceActivator.isResourcesSynced(getSharedPreferences("state", MODE_PRIVATE)) && AppConfigSync.hasConfigFile(this)
                && SensorUtility.hasCameraPermission(this) && SensorUtility.hasLocationPermission(this) && SensorUtility.hasStoragePermission(this) && SensorUtility.hasAudioPermission(this)
                && SensorUtility.canDrawOverlays(this) ) {
            findViewById(R.id.processing_progress).setVisibility(View.GONE);
            updateButtonVisibility();
        } else {
            showSplashScreen();
        }

    }

    /**
     * A stored timestamp of -1 disables the prompt. Otherwise it is a due time in epoch seconds
     * compared with now. Example: stored 1000 and now 900 leave 100 seconds remaining, so nothing
     * is shown; at now 1000 the remainder is 0 and the dialog appears.
     */
    public void showRateUsDialogIfDue() {

        long promptTime = RateUsStore.getRateUsTimestamp(this, defaultRateUsTimestamp);

        if ( promptTime != -1 ) {

            long currentTime = (new Date()).getTime() / 1000;
            // currentTime is reused to hold the seconds remaining until the prompt is due.
            currentTime = (promptTime - currentTime);

            // The stored time is in seconds; show the dialog once it has passed
            if (currentTime <= 0) {

                if ( rateUsDialog == null ) {
                    rateUsDialog = new RateUsDialog(this);
                    rateUsDialog.setOwnerActivity(this);
                }
                if ( !isFinishing() ) {
                    rateUsDialog.show();
                    Window window = rateUsDialog.getWindow();
                    if ( window != null ) {
                        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    }
                }

            }

        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Request 300 is the settings screen opened from handleMessage; its toggles feed
        // updateButtonVisibility, so the buttons are recomputed on return.
        if ( requestCode == 300 ) {
            updateButtonVisibility();
        }

        // An online test that ended is a taken assessment, as AssessmentTaken marks in onCreate.
        if ( requestCode == 104 && resultCode == RESULT_OK ) {
            showRateUsDialogIfDue();
        }

    }

    /**
     * Exiting takes two back presses within 2000 ms. Example: presses at 0 s and 1.5 s exit, while
     * a second press at 2.5 s finds the flag already cleared and only shows the toast again.
     */
    @Override
    public void onBackPressed() {

        if ( !exitPending ) {

            exitPending = true;
            String message = getResources().getString(R.string.message_tap_to_exit);
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();

            (new Handler()).postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            exitPending = false;
                        }
                    },
                    2000L
            );


        } else {
            super.onBackPressed();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The layout is set and the buttons hidden before super.onCreate, so the views exist if
        // the base class calls applyDefaultConfig from its own onCreate.
        setContentView(R.layout.activity_launcher);

        // INVISIBLE keeps each button's layout space until updateButtonVisibility sets it to
        // VISIBLE or GONE.
        findViewById(R.id.admin_btn).setVisibility(View.INVISIBLE);
        findViewById(R.id.processing_progress).setVisibility(View.VISIBLE);
        findViewById(R.id.online_btn).setVisibility(View.INVISIBLE);
        findViewById(R.id.candidate_btn).setVisibility(View.INVISIBLE);

        TextView versionTextView = findViewById(R.id.version_textview);
        versionTextView.setText(
                String.format(
                        getString(R.string.text_version),
                        VersionChecker.getVersionName(this)
                )
        );

        super.onCreate(savedInstanceState);

        Log.e("MODE", "RELEASE - " + VersionChecker.getVersionName(this));
        // displayPinDialog passes this handler to BackgroundRunner, so it has to be created here
        // before any admin prompt can be confirmed.
        messageHandler = new Handler(this);

        SharedPreferences prefs = getSharedPreferences("state", MODE_PRIVATE);
        semiTrustedPin = prefs.getString(AppPreferenceKey.SemiTrustedModePin.getKeyString(), AppPreferenceKey.SemiTrustedModePin.getDefaultString());
        candidatePin = prefs.getString(AppPreferenceKey.CandidateModePin.getKeyString(), AppPreferenceKey.CandidateModePin.getDefaultString());
        String timeNow = CommonFunctions.formatFullDate(new Date());
        String timeZone = TimeZone.getDefault().getDisplayName();

        String logText = "STARTUP: TIME NOW: " + timeNow + " TIME ZONE: " + timeZone;
        LoggingFunctions.logActivity(this, logText,"onCreate", "LauncherActivity", -1);

        boolean newVersionAvailable = prefs.getBoolean(AppPreferenceKey.AppUpgradeAvailable.getKeyString(), AppPreferenceKey.AppUpgradeAvailable.hasDefault());
        if ( newVersionAvailable ) {
            findViewById(R.id.tv_new_version_msg).setVisibility(View.VISIBLE);
        }

        Intent intent = getIntent();

        // A launch that marks an assessment as taken may show the rate-us prompt right away, the
        // same as a finished online test does in onActivityResult.
        boolean assessmentTaken = intent.getBooleanExtra(CandidateDataKey.AssessmentTaken.getKeyString(), false);

        if ( assessmentTaken ) {
            showRateUsDialogIfDue();
        }

        String sendUrl = intent.getStringExtra(CandidateDataKey.URL.getKeyString());

        // A non-empty URL extra is opened in whatever app handles ACTION_VIEW for it, while the
        // launcher stays open behind it.
        if ( sendUrl != null && ! sendUrl.isEmpty() ) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sendUrl));
            startActivity(browserIntent);
        }

    }

    @Override
    protected void onDestroy() {

        // Each dialog still showing is dismissed so its window is not left attached to the
        // destroyed activity.
        super.onDestroy();

        if ( passwordDialog != null && passwordDialog.isShowing()) {
            passwordDialog.dismiss();
        }

        if ( errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
        }

        if ( urlDialog != null && urlDialog.isShowing()) {
            urlDialog.dismiss();
        }

        if ( genericDialog != null && genericDialog.isShowing()) {
            genericDialog.dismiss();
        }

        if ( rateUsDialog != null && rateUsDialog.isShowing() ) {
            rateUsDialog.dismiss();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        int count = CandidateHelperFunctions.countNonDirtyCandidates(this, -1);
        boolean canEnable = (count != 0);
        findViewById(R.id.candidate_btn).setEnabled(canEnable);
    }

    /**
     * Mode 2 routes a correct candidate PIN through the settings-disabled check to the candidate
     * list.
     */
    public void startAssessment(View view) {
        showPasswordDialog(
                candidatePin,
                2,
                getResources().getString(R.string.prompt_ask_password)
        );
    }

    /**
     * Mode 1 uses the semi-trusted PIN and, once it matches, opens candidate management directly.
     */
    public void startDownload(View view) {
        showPasswordDialog(
                semiTrustedPin,
                1,
                getResources().getString(R.string.prompt_ask_password)
        );
    }

    /**
     * Opens the URL dialog only when the WebView is up to date and a network is connected. An
     * outdated WebView shows the unsupported message, and a missing network keeps the default
     * network-required message.
     */
    public void startOnlineMode(View view) {

        int msgId = R.string.message_network_required;

        if ( UtilityFunctions.isWebViewUpToDate(this) ) {
            if ( SensorUtility.isNetworkConnected(this) ) {
                showUrlDialog();
                return;
            }
        } else {
            msgId = R.string.message_online_mode_unsupported;
        }

        String message = getString(msgId);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();

    }
}
