/*
 * Lets the user type a URL part, checks it, appends it to a fixed base address and opens it in
 * OnlineTestActivity for a result, after an install check and a location-settings check.
 * applyDefaultConfig first sends the user to SplashScreen if any of the camera, location, storage,
 * audio or overlay permissions is missing. It then opens any URL passed in the intent in an
 * outside viewer, shows the rate-us dialog after a taken assessment, and enables URL entry only
 * when the web view check passes. Back must be pressed twice within two seconds to exit, and a
 * layout listener hides the header while the soft keyboard is open.
 */
package com.quavora.assessment;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quavora.assessment.activation.DialogHelper;
import com.quavora.assessment.activation.RateUsStore;
import com.quavora.assessment.activation.SensorUtility;
import com.quavora.assessment.activation.UtilityFunctions;
import com.quavora.assessment.data.CandidateDataKey;

import java.util.Date;

public class OnlineModeLauncherActivity extends ActivationGuardActivity {

    /**
     * Both dialogs are passed to DialogHelper and replaced by what it returns, so they can be
     * reused; onDestroy dismisses them if showing.
     */
    private Dialog stateDialog;
    private Dialog warningDialog;
    /**
     * True for two seconds after the first back press; see onBackPressed.
     */
    private boolean exitArmed;
    private RateUsDialog rateUsDialog;

    /**
     * Marks activation as skipped and passes the URL. Request code 104 is matched in
     * onActivityResult to offer the rate-us dialog.
     */
    private void launchOnlineTest(String url) {
        Intent intent = new Intent(this, OnlineTestActivity.class);
        intent.putExtra(CandidateDataKey.IsDeviceActivationSkipped.getKeyString(),
                true);
        intent.putExtra(CandidateDataKey.URL.getKeyString(), url);
        startActivityForResult(intent, 104);
    }

    private void checkAndStart(final String url) {
        // When this check is true, only a cancelable explanation dialog is shown, and its button
        // just dismisses it; no test is launched.
        if (UtilityFunctions.isAnyDeskInstalled(this)) {
            warningDialog = DialogHelper.showExplanationDialog(this, warningDialog,
                    getString(R.string.msg_uninstall_anydesk), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // dismiss dialog
                            warningDialog.dismiss();
                        }
                    });

            warningDialog.setCancelable(true);
        } else {
            StringBuilder builder = new StringBuilder();
            StringBuilder actionBuilder = new StringBuilder();

            // Fills builder with a caption and actionBuilder with an action. A caption with no
            // action is shown as a toast. Failing settings open the action dialog only when an
            // action is present.
            boolean locationSettingsOk = SensorUtility.ensureLocationSettingsOk(this,
                    builder, actionBuilder);

            String caption = builder.toString();
            String action = actionBuilder.toString();

            if (action.length() == 0 && builder.length() > 0) {
                Toast.makeText(this, caption, Toast.LENGTH_LONG).show();
            }

            if (locationSettingsOk) {
                // On SDK 28 or lower, the disclaimer must be acknowledged: its button dismisses
                // the dialog and then launches. Cancelling it launches nothing. Newer SDKs launch
                // at once.
                if (UtilityFunctions.getSdkVersion() <= 28) {
                    warningDialog = DialogHelper.showExplanationDialog(this, warningDialog,
                            getString(R.string.no_app_disclaimer), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // dismiss dialog
                                    warningDialog.dismiss();
                                    launchOnlineTest(url);
                                }
                            });

                    warningDialog.setCancelable(true);
                } else {
                    launchOnlineTest(url);
                }
            } else {
                if (action.length() > 0) {
                    stateDialog = DialogHelper.showActionDialog(this, stateDialog,
                            caption,
                            action,
                            getString(R.string.msg_fix_state));
                }
            }
        }
    }

    private void openSplashScreen() {
        startActivity(new Intent(this, SplashScreen.class));
        // Finishing removes this screen, so back from the splash screen doesn't return here.
        finish();
    }

    public void setHeaderHidden(boolean hidden) {
        int visibility;
        if(hidden) visibility = View.GONE; else visibility = View.VISIBLE;
        findViewById(R.id.header_quavora).setVisibility(visibility);
    }

    @Override
    protected void applyDefaultConfig() {
        // If any permission or the overlay right is missing, the user goes to the splash screen
        // and none of the setup below runs.
        if (!SensorUtility.hasCameraPermission(this) ||
                !SensorUtility.hasLocationPermission(this) ||
                !SensorUtility.hasStoragePermission(this) ||
                !SensorUtility.hasAudioPermission(this) ||
                !SensorUtility.canDrawOverlays(this)) {
            openSplashScreen();
            return;
        }

        Intent queryIntent = getIntent();
        boolean assessmentTaken = queryIntent.getBooleanExtra(CandidateDataKey.AssessmentTaken.getKeyString(), false);
        if (assessmentTaken){
            showRateUsDialogIfDue();
        }

        String url = queryIntent.getStringExtra(CandidateDataKey.URL.getKeyString());
        // A non-empty URL extra is opened with ACTION_VIEW by whatever handles it, and setup here
        // still continues.
        if (url != null && !url.isEmpty()) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        }

        // When the check passes, the keyboard listener is registered and every edit hides the
        // error message.
        if (UtilityFunctions.isWebViewUpToDate(this)) {

            registerKeyboardListener();

            EditText urlTextView = findViewById(R.id.et_url_part);
            urlTextView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // hide error message
                    TextView errorTextView = findViewById(R.id.tv_error_message);
                    errorTextView.setVisibility(View.INVISIBLE);
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        } else {
            // disable url part
            EditText urlTextView = findViewById(R.id.et_url_part);
            // Otherwise, entry is blocked: the field is disabled, the continue button is removed
            // and the unsupported message is shown.
            urlTextView.setEnabled(false);
            View continueButton = findViewById(R.id.btn_continue);
            continueButton.setVisibility(View.GONE);
            TextView errorTextView = findViewById(R.id.tv_error_message);
            errorTextView.setText(R.string.message_online_mode_unsupported);
            errorTextView.setVisibility(View.VISIBLE);
        }
    }

    protected void registerKeyboardListener() {
        final ViewGroup activityRootView = findViewById(android.R.id.content);

        // Returns if the content root is missing or has no children, because the height comparison
        // needs a laid-out child.
        if (activityRootView == null || activityRootView.getChildCount() == 0) {
            return;
        }

        final ViewTreeObserver viewTreeObserver = activityRootView.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                //region hide/show controls when soft keyboard is on/off
                int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();

                if (heightDiff > (int)getResources().getDimension(R.dimen.keyboard_height)) {
                    setHeaderHidden(true);
                } else {
                    setHeaderHidden(false);
                }
                //endregion
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The first press arms the exit, shows a toast and posts a reset after 2000 ms; a second
        // press before the reset calls super.
        if (!exitArmed) {
            exitArmed = true;
            Toast.makeText(this, getResources().getString(R.string.message_tap_to_exit),
                    Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    exitArmed = false;
                }
            }, 2000);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An online test that ended is a taken assessment, as AssessmentTaken marks in applyDefaultConfig.
        if (requestCode == 104 && resultCode == RESULT_OK) {
            showRateUsDialogIfDue();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set, and both flags are applied, before super.onCreate runs.
        setContentView(R.layout.layout_online_mode_launcher);
        disableActivationRequirement();
        allowOfflineMode();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (warningDialog != null) {
            if (warningDialog.isShowing()) {
                warningDialog.dismiss();
            }
        }

        if (stateDialog != null) {
            if (stateDialog.isShowing()) {
                stateDialog.dismiss();
            }
        }
        if (rateUsDialog != null){
            if (rateUsDialog.isShowing()){
                rateUsDialog.dismiss();
            }
        }
    }

    public void showRateUsDialogIfDue(){
        // The stored value is in seconds and is compared to the current time in seconds; -1 turns
        // the prompt off. For example, a stored 1000 with now at 1005 gives timeLeft -5, so the
        // dialog is shown.
        long rateUsTimeStamp = RateUsStore.getRateUsTimestamp(this, 0);
        if (rateUsTimeStamp == -1){
            return;
        }
        long timeLeft = rateUsTimeStamp - new Date().getTime()/1000;
        if (timeLeft <= 0) {
            // Created once with this as owner and reused on later calls. It is not shown while the
            // activity is finishing.
            if (rateUsDialog == null) {
                rateUsDialog = new RateUsDialog(this);
                rateUsDialog.setOwnerActivity(this);
            }

            if (!isFinishing()) {
                rateUsDialog.show();
                Window window = rateUsDialog.getWindow();
                if (window != null) {
                    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }
            }
        }
    }

    /**
     * Opens device activation with the proctor UI flag set, then finishes this screen.
     */
    public void proctoredMode(View view){
        Intent intent = new Intent(this, DeviceActivationActivity.class);
        intent.putExtra(CandidateDataKey.RenderProctorUI.getKeyString(),true);
        startActivity(intent);
        finish();
    }

    public void startAssessment(View view) {
        EditText urlTextView = findViewById(R.id.et_url_part);
        String urlPart =  urlTextView.getText().toString();

        // Only a part that passes isValidFileName is appended to the base address; otherwise the
        // invalid-URL message is shown and nothing starts.
        if (UtilityFunctions.isValidFileName(urlPart)) {
            String url = "https://assessment-portal.example/" + urlPart;
            checkAndStart(url);
        } else {
            TextView errorTextView = findViewById(R.id.tv_error_message);
            errorTextView.setText(R.string.message_invalid_url);
            errorTextView.setVisibility(View.VISIBLE);
        }
    }
}
