/*
 * Drives the download tab for candidates: it shows a shared credential form and checks the
 * proctor's email, password and six-digit passkey. It then starts DownloadCandidateActivity with a
 * list of candidate codes and handles the result. The form is made of activity-level views
 * (download_details_linearlayout and a background frame), so showDownloadForm, the click handlers
 * and onActivityResult all act on the same widgets. proctorDetails holds the last submitted
 * credentials between a refused download and the redisplayed form. After every result the
 * TabViewBinder is asked to rebind both the Download and Pending tabs.
 */
package com.quavora.assessment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.quavora.assessment.activation.CandidateHelperFunctions;
import com.quavora.assessment.activation.ResultItem;
import com.quavora.assessment.activation.SensorUtility;
import com.quavora.assessment.activation.UtilityFunctions;
import com.quavora.assessment.data.CandidateDataKey;
import com.quavora.assessment.data.ProctorCredentialKey;

import java.util.ArrayList;
import java.util.List;

public class CandidateDownloadFragment extends Fragment implements CandidateListAdapter2.CandidateActionListener {
    /**
     * Request code tying startDownload to the branch in onActivityResult.
     */
    private static final int REQUEST_DOWNLOAD_CREDENTIALS = 100;
    /**
     * Custom result code meaning the download was refused for exceeding the candidate limit; the
     * intent then carries an error message and the submitted bundle.
     */
    private static final int RESULT_CANDIDATE_LIMIT = 500;
    private TabViewBinder listener;
    /**
     * Read from the fragment arguments in onCreate and forwarded to DownloadCandidateActivity with
     * every download.
     */
    private short trustZone;
    /**
     * Last credentials bundle sent to DownloadCandidateActivity; it is reused to prefill the form
     * and cleared on RESULT_OK.
     */
    private Bundle proctorDetails;
    public CandidateDownloadFragment() {}

    interface TabViewBinder {
        public void bindTabView(View rootView, ManageCandidatesActivity.CandidateListType listType);
    }

    /**
     * Fills the count spinner with "1".."max". An index inside 1..max preselects that entry and
     * locks the spinner; any other index selects "1" and leaves it open. For example, index 1 with
     * max 4 locks the spinner on "1", and index -1 leaves it open on "1".
     */
    private Spinner buildCandidateSpinner(Context context, int index, int max, LinearLayout layout) {
        Spinner spinner = layout.findViewById(R.id.download_count_spinner);
        List<String> elements = new ArrayList<>();
        for(int i = 1; i <= max; i++) {
            elements.add(String.valueOf(i));
        }
        spinner.setAdapter(new ArrayAdapter<>(context, R.layout.spinner_item, elements));
        if(index > 0 && index <= max) {
            spinner.setSelection(index-1);
            spinner.setEnabled(false);
        } else {
            spinner.setSelection(0);
            spinner.setEnabled(true);
        }
        return spinner;
    }

    /**
     * The trust zone travels in the arguments bundle so that onCreate can read it back when the
     * fragment is recreated.
     */
    public static CandidateDownloadFragment newInstance(short trustZone) {
        CandidateDownloadFragment fragment = new CandidateDownloadFragment();
        Bundle args = new Bundle();
        args.putShort(CandidateDataKey.TrustZone.getKeyString(), trustZone);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCandidateClick(ResultItem candidate) {

    }

    @Override
    public void onCandidateAction(ResultItem candidate, int id) {

    }

    /**
     * A candidate that already has a stored username downloads straight away with no credentials
     * bundle. Otherwise the form opens with the stored passkey and a count of 1, so the spinner is
     * locked on a single candidate for this code.
     */
    public void downloadCandidate(ResultItem candidate) {
        Context context = getContext();
        String code = candidate.getCode();
        String username = context != null ? CandidateHelperFunctions.getUsername(context, code): "";
        if(username.length() > 0) {
            startDownload(REQUEST_DOWNLOAD_CREDENTIALS, null, candidate.getCode());
        } else {
            int passkey = CandidateHelperFunctions.getPasskey(context, code);
            showDownloadForm(context, passkey, 1, "", code);
        }
    }

    /**
     * Only the download FAB is handled. It needs a context and a network connection, and it
     * refuses when the added candidates already reach the maximum. For example, 10 added with a
     * limit of 10 shows the max-candidates toast.
     */
    public void addCandidate(View view) {
        Context context = getContext();
        if (context == null || !SensorUtility.isNetworkConnected(context)) {
            Toast.makeText(context, R.string.message_network_err, Toast.LENGTH_LONG).show();
            return;
        }
        int candidateCount;
        switch (view.getId()) {
            case R.id.download_candidates_fab:
                candidateCount = CandidateHelperFunctions.countCandidates(context, -1);
                int limit = CandidateHelperFunctions.getMaxCandidates(context);
                if(candidateCount >= limit) {
                    Toast.makeText(context, R.string.message_max_candidates_added, Toast.LENGTH_LONG).show();
                    return;
                }
                // Passkey -1 leaves the passkey field editable, and count -1 leaves the spinner
                // open for choosing how many to fetch.
                showDownloadForm(context, -1, -1, "", "");
        }
    }
    /**
     * Builds the list of candidate codes for the activity: one entry for a known code, or empty
     * strings, one per candidate requested in the bundle. For example, a count of 3 with no code
     * gives ["", "", ""]. Without a bundle the list always holds exactly one entry.
     */
    private void startDownload(int requestCode, Bundle bundle, String candidateCode) {
        ArrayList<String> candidateCodes = new ArrayList<>();
        Intent intent = new Intent(getContext(), DownloadCandidateActivity.class);
        intent.putExtra(CandidateDataKey.TrustZone.getKeyString(), trustZone);
        if(bundle != null) {
            intent.putExtra(CandidateDataKey.ProctorDetailsBundle.getKeyString(), bundle);
            int count = bundle.getInt(ProctorCredentialKey.CandidatesCount.getKeyString(),
                    ProctorCredentialKey.CandidatesCount.getDefaultValue());
            if (candidateCode != null && candidateCode.length() > 0) {
                candidateCodes.add(candidateCode);
            } else {
                for (int i = 0; i < count; i++) {
                    candidateCodes.add("");
                }
            }
            // Kept so that a limit refusal can redisplay the form with the same email and passkey.
            proctorDetails = bundle;
        } else {
            if (candidateCode != null && candidateCode.length() > 0) {
                candidateCodes.add(candidateCode);
            } else {
                candidateCodes = new ArrayList<>();
                candidateCodes.add("");
            }
        }
        intent.putExtra(CandidateDataKey.CandidateDownloadDetailsArrayList.getKeyString(), candidateCodes);
        startActivityForResult(intent, requestCode);
    }
    /**
     * Returns an empty string when all input is valid, otherwise the message for the first failing
     * field, checked in the order email, password, passkey.
     */
    private String validateInput(String username, String password, String passkey) {
        String errorMessage = "";
        if (username == null || !username.matches("^[a-zA-Z0-9]+[a-zA-Z0-9._\\-]*@(?:[a-zA-Z0-9-]+\\.)+[a-zA-Z]{2,4}$")
                || username.matches(".*(\\-\\-|\\.\\.|\\.@|_@|@\\.|@_).*")) {
            errorMessage = getString(R.string.invalid_email);
        } else if (password == null || password.isEmpty()) {
            errorMessage = getString(R.string.invalid_password);
        } else if (passkey == null || !passkey.matches("[0-9]{6}")) {
            errorMessage = getString(R.string.invalid_passkey);
        }
        return errorMessage;
    }
    /**
     * Prepares and shows the shared form. Listeners are assigned anew on every call, which
     * replaces the handlers of any earlier call so that each one captures the current
     * candidateCode. Count sets the spinner as buildCandidateSpinner describes, over the free
     * slots.
     */
    private void showDownloadForm(Context context, int passkey, int count, String message, String candidateCode) {
        Activity activity = getActivity();
        if(activity != null) {
            int maxCandidates = CandidateHelperFunctions.getMaxCandidates(context);
            int addedCandidates = CandidateHelperFunctions.countCandidates(context, -1);
            // For example, a maximum of 10 with 7 added gives 3 free slots, so the spinner offers
            // 1 to 3.
            int freeSlots = maxCandidates - addedCandidates;
            // The spinner always offers at least one candidate
            if(freeSlots <= 0) freeSlots = 1;
            LinearLayout addLayout = activity.findViewById(R.id.download_details_linearlayout);
            EditText passwordEt = addLayout.findViewById(R.id.password_edittext);
            passwordEt.setTypeface(Typeface.DEFAULT);
            passwordEt.setTransformationMethod(PasswordTransformationMethod.getInstance());
            passwordEt.setCursorVisible(true);
            Button downloadBtn = addLayout.findViewById(R.id.get_button);
            Button cancelBtn = addLayout.findViewById(R.id.cancel_button);
            EditText emailEt = addLayout.findViewById(R.id.email_edittext);
            emailEt.setEnabled(true);
            EditText passkeyEt = addLayout.findViewById(R.id.passkey_edittext);
            // A known six-digit passkey is shown and locked
            if (passkey > 100000) {
                passkeyEt.setText(String.valueOf(passkey));
                passkeyEt.setEnabled(false);
            } else {
                passkeyEt.setEnabled(true);
            }
            TextView messageTv = addLayout.findViewById(R.id.invalid_details_message);
            if(!message.isEmpty()) {
                messageTv.setText(message);
                messageTv.setVisibility(View.VISIBLE);
            } else {
                messageTv.setVisibility(View.GONE);
            }
            Spinner downloadCountSpinner = buildCandidateSpinner(context, count, freeSlots, addLayout);
            // After a refused download the saved email is refilled. The saved passkey is written
            // only when no stored passkey above 100000 was passed in.
            if(proctorDetails != null) {
                emailEt.setText(proctorDetails.getString(ProctorCredentialKey.ProctorEmail.getKeyString()));
                if (passkey < 100000) {
                    passkeyEt.setText(String.valueOf(proctorDetails.getInt(ProctorCredentialKey.Passkey.getKeyString())));
                }
            }
            downloadBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both buttons stay disabled while the download runs. They come back on a
                    // validation error here, or in onActivityResult when the limit is hit.
                    downloadBtn.setEnabled(false);
                    cancelBtn.setEnabled(false);
                    String email = emailEt.getText().toString();
                    String password = passwordEt.getText().toString();
                    String passkeyStr = passkeyEt.getText().toString();
                    String errorMessage = validateInput(email, password, passkeyStr);
                    if (errorMessage.isEmpty()) {
                        messageTv.setVisibility(View.GONE);
                        UtilityFunctions.hideKeyboard(getActivity());
                        // The selected entry is one of the "1".."max" strings, so it parses to the
                        // number of candidates requested.
                        int selectedCount = UtilityFunctions.parseInt(downloadCountSpinner.getSelectedItem().toString());
                        Bundle bundle = new Bundle();
                        bundle.putString(ProctorCredentialKey.ProctorPassword.getKeyString(), password);
                        bundle.putInt(ProctorCredentialKey.Passkey.getKeyString(), UtilityFunctions.parseInt(passkeyStr));
                        bundle.putString(ProctorCredentialKey.ProctorEmail.getKeyString(), email);
                        bundle.putInt(ProctorCredentialKey.CandidatesCount.getKeyString(), selectedCount);
                        startDownload(REQUEST_DOWNLOAD_CREDENTIALS, bundle, candidateCode);
                    } else {
                        messageTv.setVisibility(View.VISIBLE);
                        messageTv.setText(errorMessage);
                        downloadBtn.setEnabled(true);
                        cancelBtn.setEnabled(true);
                    }
                }
            });
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UtilityFunctions.hideKeyboard(getActivity());
                    addLayout.setVisibility(View.GONE);
                    activity.findViewById(R.id.bgrnd_framelayout).setVisibility(View.GONE);
                }
            });
            // Re-enables the buttons in case a previous submission left them disabled.
            downloadBtn.setEnabled(true);
            cancelBtn.setEnabled(true);
            addLayout.setVisibility(View.VISIBLE);
            activity.findViewById(R.id.bgrnd_framelayout).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_download_list, container, false);
        // Binding happens only when setListener was called before the view is created.
        if(listener != null) {
            listener.bindTabView(view, ManageCandidatesActivity.CandidateListType.Download);
        }
        return view;}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == REQUEST_DOWNLOAD_CREDENTIALS) {
            Context context = getContext();
            boolean closeForm = true;
            if (resultCode == Activity.RESULT_OK) {
                // A completed download no longer needs the saved credentials for prefilling.
                proctorDetails = null;
                int count = 1;
                if(intent != null) {
                    // Defaults to 1, so the toast reads "1" with the singular message when the
                    // activity reports no count.
                    count = intent.getIntExtra(
                            CandidateDataKey.CandidatesCount.getKeyString(), 1);
                }
                Toast.makeText(context, "" + count + " " + getString(count == 1 ?
                        R.string.candidate_added_successfully : R.string.candidates_added_successfully),
                        Toast.LENGTH_LONG).show();
            } else if(resultCode == RESULT_CANDIDATE_LIMIT) {
                if (intent != null) {
                    // The form stays open so the proctor can retry with a smaller count without
                    // retyping credentials.
                    closeForm = false;
                    String errorMsg = intent.getStringExtra(CandidateDataKey.ErrorMessage.getKeyString());
                    Bundle bundle = intent.getBundleExtra(CandidateDataKey.ProctorDetailsBundle.getKeyString());
                    if(bundle != null) {
                        Activity activity = getActivity();
                        if (activity != null) {
                            TextView messageTv = activity.findViewById(R.id.invalid_details_message);
                            if (!errorMsg.isEmpty()) {
                                messageTv.setVisibility(View.VISIBLE);
                                messageTv.setText(errorMsg);
                            }
                            Button downloadBtn = activity.findViewById(R.id.get_button);
                            downloadBtn.setEnabled(true);
                            Button cancelBtn = activity.findViewById(R.id.cancel_button);
                            cancelBtn.setEnabled(true);
                            int requestedCount = bundle.getInt(ProctorCredentialKey.CandidatesCount.getKeyString(),
                                    ProctorCredentialKey.CandidatesCount.getDefaultValue());
                            // For example, a maximum of 10 with 8 added gives a limit of 2. A
                            // request for 5 falls outside 1..2, so "1" is preselected.
                            int limit = CandidateHelperFunctions.getMaxCandidates(activity)
                                    - CandidateHelperFunctions.countCandidates(activity, -1);
                            LinearLayout mainView = activity.findViewById(R.id.download_details_linearlayout);
                            // Rebuilt over the free capacity, at least one, as the form offers it.
                            // The requested count is preselected when it lies within 1..limit, and
                            // the spinner stays open so that a smaller count can be chosen.
                            buildCandidateSpinner(activity, requestedCount, limit <= 0 ? 1 : limit, mainView).setEnabled(true);
                        }
                    }
                } else {
                    // A limit result without an intent has no message or bundle to show, so only a
                    // generic failure toast appears and the form closes.
                    Toast.makeText(context, R.string.assessment_download_failure, Toast.LENGTH_LONG).show();
                }
            }

            if(closeForm) {
                Activity activity = getActivity();
                if(activity != null) {
                    activity.findViewById(R.id.download_details_linearlayout).setVisibility(View.GONE);
                    activity.findViewById(R.id.bgrnd_framelayout).setVisibility(View.GONE);
                }
            }
            // A null view asks the binder to refresh the existing tab views rather than bind a
            // newly inflated one.
            if(listener != null) {
                listener.bindTabView(null, ManageCandidatesActivity.CandidateListType.Download);
                listener.bindTabView(null, ManageCandidatesActivity.CandidateListType.Pending);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Without arguments trustZone keeps its default of 0.
            trustZone = args.getShort(CandidateDataKey.TrustZone.getKeyString());
        }
    }
    public void setListener(TabViewBinder binder) {
        listener = binder;
    }
}
