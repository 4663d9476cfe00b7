/*
 * Shows a form for the candidate passed in the intent, prefilling and locking fields that already
 * hold values, and returns the edited record to the caller. onCreate checks the trust zone and the
 * candidate extra before building the form; each of the three custom questions appears only when
 * its text is non-empty. submitDetails reads every field, validates it with validateDetails, and
 * either returns the candidate with RESULT_OK or shows the text from errorMessageFor. cancel
 * returns RESULT_CANCELED.
 */
package com.quavora.assessment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.quavora.assessment.activation.CandidateRecord;
import com.quavora.assessment.data.CandidateDataKey;
import com.quavora.assessment.data.TrustZone;

public class CandidateDetailsActivity extends ActivationGuardActivity {
    /**
     * The negative codes name the first failing field. Being final fields with constant
     * initializers, they can serve as case labels in errorMessageFor.
     */
    private final int invalidNameCode = -1;
    private final int invalidEmailCode = -2;
    private final int invalidMobileCode = -3;
    private final int invalidAnswer1Code = -4;
    private final int invalidAnswer2Code = -5;
    private final int invalidAnswer3Code = -6;
    private final int validCode = 1;
    /**
     * Set in onCreate. The other methods use it without a null check, and only the branch that
     * builds the form has it non-null.
     */
    private CandidateRecord candidate;

    @Override
    protected void applyDefaultConfig() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = this.getIntent();
        short trustZone = intent.getShortExtra(
                CandidateDataKey.TrustZone.getKeyString(),
                (short) CandidateDataKey.TrustZone.getDefaultValue());
        this.candidate = intent.getParcelableExtra(
                CandidateDataKey.CandidateObject.getKeyString());
        // An untrusted zone hands off to the launcher, and a missing candidate just finishes. Only
        // the last branch sets a content view.
        if (trustZone != TrustZone.CandidateTrustedZone.getValue()) {
            allowActivationSkip();
            super.onCreate(savedInstanceState);
            launchLauncher(false);
        } else if (candidate == null) {
            allowActivationSkip();
            super.onCreate(savedInstanceState);
            finish();
        } else {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_candidate_details);
            String candidateName = candidate.getName(false);
            String candidateEmail = candidate.getEmail(null, false);
            String candidateMobile = candidate.getMobile(null, false);
            String candidateCustomQues1 = candidate.getQuestionText(0);
            String candidateCustomQues2 = candidate.getQuestionText(1);
            String candidateCustomQues3 = candidate.getQuestionText(2);
            // Fetched outside the conditions because it is the fallback for the done action below.
            EditText candidateEmailEditText = findViewById(R.id.candidate_email_edittext);
            EditText lastCustomQuesField = null;

            if (!candidateName.isEmpty()) {
                EditText candidateNameEditText = findViewById(R.id.candidate_name_edittext);
                candidateNameEditText.setText(candidateName);
                candidateNameEditText.setEnabled(false);
            }
            // placeholder addresses stay editable
            if (!candidateEmail.isEmpty() && !candidateEmail.contains("@company-name.com")) {
                candidateEmailEditText.setText(candidateEmail);
                candidateEmailEditText.setEnabled(false);
            }

            if (!candidateMobile.isEmpty()) {
                EditText candidateMobileEditText = findViewById(R.id.candidate_mobile_edittext);
                candidateMobileEditText.setText(candidateMobile);
                candidateMobileEditText.setEnabled(false);
            }

            // Each shown field overwrites lastCustomQuesField, so the last visible question gets
            // the done action.
            if (!candidateCustomQues1.isEmpty()) {
                String candidateCustomAnswer1 = candidate.getAnswer(0, false);
                lastCustomQuesField = showCustomAnswerField(candidateCustomQues1,
                        R.id.candidate_custom_answer1_textview,
                        R.id.candidate_custom_answer1_edittext, candidateCustomAnswer1);
            }
            if (!candidateCustomQues2.isEmpty()) {
                String candidateCustomAnswer2 = candidate.getAnswer(1, false);
                lastCustomQuesField = showCustomAnswerField(candidateCustomQues2,
                        R.id.candidate_custom_answer2_textview,
                        R.id.candidate_custom_answer2_edittext, candidateCustomAnswer2);
            }
            if (!candidateCustomQues3.isEmpty()) {
                String candidateCustomAnswer3 = candidate.getAnswer(2, false);
                lastCustomQuesField = showCustomAnswerField(candidateCustomQues3,
                        R.id.candidate_custom_answer3_textview,
                        R.id.candidate_custom_answer3_edittext, candidateCustomAnswer3);
            }

            // With no custom question shown, the email field gets the done action.
            if (lastCustomQuesField == null) {
                lastCustomQuesField = candidateEmailEditText;
            }

            lastCustomQuesField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        }
    }

    /**
     * Labels the field and sets its hint, so question "City" gives the hint "Enter City here". An
     * answer that is neither empty nor "mandatory" (any case) is filled in and locked. A
     * "mandatory" answer leaves the field editable.
     */
    private EditText showCustomAnswerField(String questionText,
                                           int textViewId, int editTextId, String answer) {
        EditText candidateCustomAnswerEditText = findViewById(editTextId);
        TextView candidateQuestionText = findViewById(textViewId);

        candidateCustomAnswerEditText
                .setHint("Enter " + questionText + " here");
        candidateQuestionText.setText(questionText);

        if (!answer.isEmpty() && !answer.equalsIgnoreCase("mandatory")) {
            candidateCustomAnswerEditText.setText(answer);
            candidateCustomAnswerEditText
                    .setEnabled(false);
        }

        candidateQuestionText.setVisibility(View.VISIBLE);
        candidateCustomAnswerEditText.setVisibility(View.VISIBLE);

        return candidateCustomAnswerEditText;
    }

    private int validateDetails(String candidateName, String candidateMobile,
                                String candidateEmail, String[] answers, boolean[] isCustomAnswerRequired) {
        // Name: at most name_max_length characters, a letter first, then 1 to 50 letters, spaces
        // or - & . ' , characters, so a single letter fails.
        if (candidateName == null
                || candidateName.length() > getResources()
                .getInteger(R.integer.name_max_length)
                || !candidateName
                .matches("^[a-zA-Z][a-zA-Z\\-\\&\\.\\s\\'\\,]{1,50}$")) {
            return invalidNameCode;
        }

        // Mobile: exactly mobile_length characters and, per the pattern, ten digits with the first
        // from 4 to 9. For example, 9876543210 passes and 1234567890 fails.
        if (candidateMobile == null
                || candidateMobile.length() != getResources()
                .getInteger(R.integer.mobile_length)
                || !candidateMobile
                .matches("^((?:[4-9]{1})(?:[0-9]{9}))$")) {
            return invalidMobileCode;
        }

        // Email: a length cap and a pattern ending in a 2 to 4 letter label. The second pattern
        // rejects "--", "..", and "." or "_" beside "@".
        if (candidateEmail == null
                || candidateEmail.length() > getResources()
                .getInteger(R.integer.email_max_length)
                || !candidateEmail
                .matches("^[a-zA-Z0-9]+[a-zA-Z0-9._\\-]*@(?:[a-zA-Z0-9-]+\\.)+[a-zA-Z]{2,4}$")
                || candidateEmail.matches(".*(\\-\\-|\\.\\.|\\.@|_@|@\\.|@_).*")) {

            return invalidEmailCode;
        }

        // Only required answers are checked. An empty answer, or one longer than
        // custom_answer_max_length, fails for that index.
        for (int i = 0; i < 3; i++) {
            if (isCustomAnswerRequired[i] && (answers[i] == null || answers[i].length() == 0
                    || answers[i].length() > getResources().getInteger(R.integer.custom_answer_max_length))) {
                return customAnswerErrorCode(i);
            }
        }

        return validCode;
    }

    private int customAnswerErrorCode(int index) {
        // Index 1 maps to answer 2 and index 2 to answer 3; any other index, 0 included, falls to
        // answer 1.
        switch (index) {
            case 1:
                return invalidAnswer2Code;
            case 2:
                return invalidAnswer3Code;
        }
        return invalidAnswer1Code;
    }

    /**
     * Answer errors append the question text to message_invalid. An unknown code gives an empty
     * string.
     */
    private String errorMessageFor(int errorCode) {
        String errorMessage = "";
        switch (errorCode) {
            case invalidNameCode:
                errorMessage = getString(R.string.invalid_name);
                break;
            case invalidEmailCode:
                errorMessage = getString(R.string.invalid_email);
                break;
            case invalidMobileCode:
                errorMessage = getString(R.string.invalid_mobile);
                break;
            case invalidAnswer1Code:
                errorMessage = new StringBuilder().append(
                        getString(R.string.message_invalid)).append(
                        candidate.getQuestionText(0)).toString();
                break;
            case invalidAnswer2Code:
                errorMessage = new StringBuilder().append(
                        getString(R.string.message_invalid)).append(
                        candidate.getQuestionText(1)).toString();
                break;
            case invalidAnswer3Code:
                errorMessage = new StringBuilder().append(
                        getString(R.string.message_invalid)).append(
                        candidate.getQuestionText(2)).toString();
                break;
        }
        return errorMessage;
    }

    public void submitDetails(View v) {
        TextView invalidMessageTextView = findViewById(R.id.invalid_details_message);
        invalidMessageTextView.setVisibility(View.GONE);

        EditText candidateNameEditText = findViewById(R.id.candidate_name_edittext);
        String candidateName = candidateNameEditText.getText().toString();

        EditText candidateEmailEditText = findViewById(R.id.candidate_email_edittext);
        String candidateEmail = candidateEmailEditText.getText().toString();

        EditText candidateMobileEditText = findViewById(R.id.candidate_mobile_edittext);
        String candidateMobile = candidateMobileEditText.getText().toString();

        String[] answers = new String[3];
        String[] questionText = new String[3];
        String[] customAnswerFlag = new String[3];
        boolean[] isCustomAnswerRequired = new boolean[3];

        EditText candidateCustomAnswer1EditText = findViewById(R.id.candidate_custom_answer1_edittext);
        answers[0] = candidateCustomAnswer1EditText.getText().toString();

        EditText candidateCustomAnswer2EditText = findViewById(R.id.candidate_custom_answer2_edittext);
        answers[1] = candidateCustomAnswer2EditText.getText().toString();


        EditText candidateCustomAnswer3EditText = findViewById(R.id.candidate_custom_answer3_edittext);
        answers[2] = candidateCustomAnswer3EditText.getText().toString();

        // A question is required only when its text is non-empty and its stored answer equals
        // "mandatory" exactly, case included.
        for (int i = 0; i < 3; i++) {
            questionText[i] = candidate.getQuestionText(i);
            customAnswerFlag[i] = candidate.getAnswer(i, false);
            isCustomAnswerRequired[i] =
                    (!questionText[i].isEmpty())
                            && (customAnswerFlag[i].equals("mandatory"));
        }

        int resultCode = validateDetails(candidateName, candidateMobile,
                candidateEmail, answers, isCustomAnswerRequired);
        // The entries of questionText already passed isEmpty above, so they are non-null, and all
        // three slots are written, including questions with empty text.
        if (resultCode == validCode) {
            candidate.setDetails(candidateName, candidateMobile, candidateEmail);
            for (int i = 0; i < 3; i++) {
                if (questionText[i] != null) {
                    candidate.setQuestion(i, questionText[i], answers[i]);
                }
            }

            Intent resultIntent = new Intent();
            // The caller reads the candidate back under the same CandidateObject key.
            resultIntent.putExtra(CandidateDataKey.CandidateObject.getKeyString(), candidate);
            setResult(RESULT_OK, resultIntent);
            finish();
        } else {
            invalidMessageTextView.setVisibility(View.VISIBLE);
            // Only the first failure found by validateDetails is shown.
            invalidMessageTextView.setText(errorMessageFor(resultCode));
        }
    }

    public void cancel(View v) {
        // The list activity acts only on RESULT_OK, so no test starts.
        setResult(RESULT_CANCELED);
        finish();
    }
}
