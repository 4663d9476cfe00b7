package com.quavora.assessment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.quavora.assessment.activation.CandidateHelperFunctions;
import com.quavora.assessment.activation.CandidateRecord;
import com.quavora.assessment.activation.DialogHelper;
import com.quavora.assessment.activation.LoggingFunctions;
import com.quavora.assessment.activation.ResultItem;
import com.quavora.assessment.activation.SensorUtility;
import com.quavora.assessment.background.BackgroundRunner;
import com.quavora.assessment.background.IntStringCallback;
import com.quavora.assessment.data.AssessmentStatus;
import com.quavora.assessment.data.CandidateDataKey;
import com.quavora.assessment.data.TrustZone;

import java.util.Collections;
import java.util.Date;
import java.util.List;

public class AssessmentCandidateListActivity extends ActivationGuardActivity
        implements CandidateListAdapter.OnCandidateClickListener,
        IntStringCallback {
    /**
     * Read in onCreate and forwarded unchanged to the details and test activities.
     */
    private short trustZone;
    /**
     * Replaced on each showPasskeyDialog call and kept so onDestroy can dismiss it.
     */
    private Dialog passkeyDialog;
    /**
     * Passed into DialogHelper.showActionDialog, whose return value replaces it.
     */
    private Dialog invalidStateDialog;

    @Override
    public void execute(Context context, Handler handler, int operation, String objectKey) {
        switch (operation) {
            case 1:
                CandidateHelperFunctions.logLoginCount(context, objectKey);
                break;
            case 2:
                CandidateHelperFunctions.logCandidateDetails(context, objectKey);
                break;
        }
    }

    /**
     * Starts testActivitySubclass unless the clock or device settings check fails. The stored
     * total time is multiplied by 1000 to fill TotalTimeInMillis, so 1800 becomes 1800000.
     */
    private void launchTest(CandidateRecord candidate, Class<?> testActivitySubclass) {
        String candidateKey = candidate.getKey();
        int candidateId = CandidateHelperFunctions.getUserId(this, candidateKey);
        long totalTime = candidate.getTotalTime() * 1000;
        boolean canStartTest = true;
        // Only a Started candidate is checked for skew: if the saved last tick is later than the
        // current time, the clock has gone back, and the test is refused.
        if (candidate.getStatus() == AssessmentStatus.Started) {
            long savedTime = CandidateHelperFunctions.getLastTickTime(this, candidateKey);
            long currentTime = new Date().getTime();
            if (savedTime > currentTime) {
                Toast.makeText(this, R.string.message_time_skewed, Toast.LENGTH_LONG).show();
                LoggingFunctions.logWarning(this, "time skewed, currenttime=" + currentTime,
                        "onClick-Okay", "AssessmentCandidateListActivity", candidateId);
                canStartTest = false;
            }
        }
        if (canStartTest) {
            StringBuilder simpleMessage = new StringBuilder();
            StringBuilder alertMessage = new StringBuilder();
            // Both builders are filled by ensureSettingsDisabled, and the outcome decides between
            // a toast, a dialog, or neither.
            boolean settingsOk = SensorUtility.ensureSettingsDisabled(this,
                    simpleMessage, alertMessage);
            String message = simpleMessage.toString();
            String alert = alertMessage.toString();
            // A plain message with no alert is only toasted; the test may still start if
            // settingsOk is true.
            if (alert.length() == 0 && simpleMessage.length() > 0) {
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
            if (settingsOk) {
                // The test starts only if the new login count was stored. Operation 1 is then
                // queued with the candidate key.
                boolean loginCountUpdated = CandidateHelperFunctions.incrementLoginCount(this, candidateKey);
                if (loginCountUpdated) {
                    BackgroundRunner.execute(this, this, null, 1, candidate.getKey());
                    Intent testIntent = new Intent(this, testActivitySubclass);
                    testIntent.putExtra(CandidateDataKey.TrustZone.getKeyString(), this.trustZone);
                    testIntent.putExtra(CandidateDataKey.CandidateKey.getKeyString(), candidateKey);
                    testIntent.putExtra(CandidateDataKey.CandidateName.getKeyString(), candidate.getName(false));
                    testIntent.putExtra(CandidateDataKey.TotalTimeInMillis.getKeyString(), totalTime);
                    startActivity(testIntent);
                } else {
                    LoggingFunctions.logWarning(this, "could not update candidatestatus",
                            "onClick-Okay", "AssessmentCandidateListActivity", candidateId);
                    Toast.makeText(this, R.string.message_try_again_on_error, Toast.LENGTH_LONG).show();
                }
            } else if (alert.length() > 0) {
                invalidStateDialog = DialogHelper.showActionDialog(this, invalidStateDialog,
                        message, alert, "");
                LoggingFunctions.logWarning(this, "invalid sensor state", "onClick-Okay",
                        "AssessmentCandidateListActivity", candidateId);
            }
        }
    }

    @Override
    public void applyDefaultConfig() {
        // An empty list shows the no-candidate message. Otherwise the list is sorted by
        // ResultItem's natural order.
        List<ResultItem> candidateList = CandidateHelperFunctions.getCandidates(this, -1, false, true);
        if (candidateList.size() == 0) {
            View noCandidateMessage = findViewById(R.id.no_candidate_message_textview);
            noCandidateMessage.setVisibility(View.VISIBLE);
        } else {
            Collections.sort(candidateList);
        }
        // Only the first Started item is examined. If it resumes, Started becomes the selectable
        // status. If not, it is marked Completed and operation 2 is queued. The loop breaks either
        // way, so later Started items are left alone.
        AssessmentStatus selectableStatus = AssessmentStatus.NotStarted;
        for (ResultItem item : candidateList) {
            if (item.getType() == AssessmentStatus.Started) {
                if (CandidateHelperFunctions.tryResumeCandidate(this, item)) {
                    selectableStatus = AssessmentStatus.Started;
                } else {
                    item.setStatus(AssessmentStatus.Completed);
                    BackgroundRunner.execute(this, this, null, 2, item.getCode());
                }
                break;
            }
        }
        CandidateListAdapter adapter = new CandidateListAdapter(candidateList, selectableStatus);
        adapter.setOnCandidateClickListener(this);
        ((ListView) findViewById(R.id.candidatesListView)).setAdapter(adapter);
    }

    @Override
    public void onCandidateClick(ResultItem candidateItem) {
        showPasskeyDialog(OfflineTestActivity.class, candidateItem);
    }

    private void openCandidateDetails(CandidateRecord candidate) {
        Intent detailsIntent = new Intent(this, CandidateDetailsActivity.class);
        detailsIntent.putExtra(CandidateDataKey.CandidateObject.getKeyString(), candidate);
        detailsIntent.putExtra(CandidateDataKey.TrustZone.getKeyString(), this.trustZone);
        // Request code 100 matches the only case handled in onActivityResult.
        startActivityForResult(detailsIntent, 100);
    }

    /**
     * A null result from loadCandidateDetails makes the click do nothing. The key matches when the
     * string form of getPasskey() equals the trimmed input, so a stored 4821 matches a typed "
     * 4821 ".
     */
    private void showPasskeyDialog(final Class<?> testActivitySubclass, ResultItem item) {
        final CandidateRecord candidate = CandidateHelperFunctions.loadCandidateDetails(this, item);
        if (candidate != null) {
            final View dialogView = View.inflate(this, R.layout.student_passkey_dialog, null);
            final EditText passkeyEditText = dialogView.findViewById(R.id.password);
            Button cancelButton = dialogView.findViewById(R.id.cancel_button);
            Button okButton = dialogView.findViewById(R.id.ok_button);
            passkeyEditText.setTypeface(Typeface.DEFAULT);
            // Masks the typed characters while the cursor stays visible.
            passkeyEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            passkeyEditText.setCursorVisible(true);
            this.passkeyDialog = new Dialog(this);
            passkeyDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            passkeyDialog.setContentView(dialogView);
            okButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String typedKey = passkeyEditText.getText().toString();
                    String passkey = String.valueOf(candidate.getPasskey());
                    boolean passkeyMatches = passkey.equals(typedKey.trim());
                    if (passkeyMatches) {
                        passkeyDialog.dismiss();
                        View statusMessage = dialogView.findViewById(R.id.status_message_textview);
                        statusMessage.setVisibility(View.GONE);
                        if (candidate.isAutoGenerated() && candidate.getStatus() == AssessmentStatus.NotStarted) {
                            openCandidateDetails(candidate);
                        } else {
                            launchTest(candidate, testActivitySubclass);
                        }
                    } else {
                        // A wrong key keeps the dialog open and reveals the status message.
                        View statusMessage = dialogView.findViewById(R.id.status_message_textview);
                        statusMessage.setVisibility(View.VISIBLE);
                    }
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    passkeyDialog.dismiss();
                }
            });
            // No dialog is shown for a finishing activity.
            if (!this.isFinishing()) {
                passkeyDialog.show();
                Window window = passkeyDialog.getWindow();
                if (window != null) {
                    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_assessment_candidate_list);
        super.setSecurityCheckEnabled(false);
        Intent intent = this.getIntent();
        // When the extra is missing, the TrustZone key's default is used. Any value other than the
        // candidate trusted zone takes the first branch, which allows activation skip before
        // super.onCreate and then calls launchLauncher(false).
        trustZone = intent.getShortExtra(CandidateDataKey.TrustZone.getKeyString(),
                (short) CandidateDataKey.TrustZone.getDefaultValue());
        if (trustZone != TrustZone.CandidateTrustedZone.getValue()) {
            allowActivationSkip();
            super.onCreate(savedInstanceState);
            launchLauncher(false);
        } else {
            super.onCreate(savedInstanceState);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful reply to request 100 is handled. The edited candidate is saved,
        // operation 2 is queued, and the test launches. A cancelled reply leaves the candidate
        // unstarted.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 100:
                    CandidateRecord candidate = data.getParcelableExtra(CandidateDataKey.CandidateObject.getKeyString());
                    candidate.saveAll(this);
                    BackgroundRunner.execute(this, this, null, 2, candidate.getKey());
                    launchTest(candidate, OfflineTestActivity.class);
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dialogs still showing are dismissed so they do not outlive the activity window.
        if (passkeyDialog != null && passkeyDialog.isShowing()) {
            passkeyDialog.dismiss();
        }
        if (invalidStateDialog != null && invalidStateDialog.isShowing()) {
            invalidStateDialog.dismiss();
        }
    }
}
