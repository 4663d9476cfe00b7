package com.quavora.assessment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.quavora.assessment.activation.ResultItem;
import com.quavora.assessment.activation.SensorUtility;
import com.quavora.assessment.data.CandidateDataKey;

import java.util.Locale;

/**
 * This fragment handles the upload tab of the candidate list.
 */
public class UploadFragment extends Fragment implements CandidateListAdapter2.CandidateActionListener
{
    interface ViewBinder {
        void bindTabView(View view, ManageCandidatesActivity.CandidateListType candidateListType);
    }

    /**
     * The trust zone is read from the arguments in onCreateView and passed on to
     * UploadCandidateActivity.
     */
    private short trustZone;
    private Dialog dialog;
    private ViewBinder listener;

    /**
     *  This method is just a convenience function so the user doesn't need to construct the
     *  new instance and bundle, this method will create all that logic.
     */
    public static UploadFragment newInstance(short trustZone)
    {
        final UploadFragment fragment = new UploadFragment();
        final Bundle bundle = new Bundle();

        bundle.putShort(
                CandidateDataKey.TrustZone.getKeyString(),
                trustZone
        );

        fragment.setArguments(bundle);

        return fragment;
    }

    private void showConfirmDialog(String message, final ResultItem candidate)
    {
        final Context context = this.getContext();
        if (context == null) { return; }

        // One dialog is reused, but its content is inflated again on each call. The OK button then
        // always uploads the candidate passed to the latest call.
        if (dialog == null)
        {
            dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
        }

        final View v = View.inflate(context, R.layout.show_message, null);
        dialog.setContentView(v);
        ((TextView)v.findViewById(R.id.message_textview)).setText(message);
        ((TextView)v.findViewById(R.id.title_textview)).setText(R.string.title_upload_assessment);
        final Button okButton = v.findViewById(R.id.ok_button);
        final Button cancelButton = v.findViewById(R.id.cancel_button);

        okButton.setOnClickListener(new View.OnClickListener() {
            /**
             * Called when a view has been clicked.
             * <p>
             * Performs the upload logic.
             * @param v The view that was clicked.
             */
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Request code 200 must match the check in onActivityResult.
                startUploadActivity(200, candidate);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            /**
             * Called when a view has been clicked.
             * <p>
             * Dismisses the confirmation screen by telling the dialog to dismiss.
             * Does not perform any other action.
             *
             * @param v The view that was clicked.
             */
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });

        final Activity activity = this.getActivity();
        // The dialog is shown only while the host activity is alive, to avoid adding a window to a
        // finishing activity.
        if (activity != null && !activity.isFinishing()) {
            dialog.show();
            // The transparent background is applied after show().
            final Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(
                        new ColorDrawable(Color.TRANSPARENT)
                );
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final Bundle bundle = this.getArguments();
        if (bundle != null) {
            this.trustZone = bundle.getShort(CandidateDataKey.TrustZone.getKeyString());
        }
        final View rootView = inflater.inflate(R.layout.fragment_upload_list, container, false);
        if (listener != null) {
            listener.bindTabView(rootView, ManageCandidatesActivity.CandidateListType.Upload);
        }

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 200 ) {
            // If an assessment upload returns with failure state, we get the callback till here
            if (resultCode == 500) {
                Toast.makeText(this.getContext(), R.string.assessment_upload_failure, Toast.LENGTH_LONG).show();
            }

            if (listener != null) {
                // After return from upload, reset candidate list for all tabs
                listener.bindTabView(this.getView(), ManageCandidatesActivity.CandidateListType.Upload);
                // The other tabs are rebound with a null view, so the binder must accept null.
                listener.bindTabView(null, ManageCandidatesActivity.CandidateListType.Download);
                listener.bindTabView(null, ManageCandidatesActivity.CandidateListType.Pending);
            }
        }
    }

    public void startUploadActivity(int requestCode, ResultItem candidate) {
        final Intent intent = new Intent(this.getContext(), UploadCandidateActivity.class);
        intent.putExtra(CandidateDataKey.TrustZone.getKeyString(), this.trustZone);
        // @todo better to replace this logic with passing the candidate ID, to avoid passing serialized object
        // Flag for triggering upload from candidates
        if (candidate == null) {
            intent.putExtra(CandidateDataKey.UploadAllCandidates.getKeyString(), true);
        }
        else {
            intent.putExtra(CandidateDataKey.CandidateObject.getKeyString(), candidate);
        }
        // The request starts from the fragment, so the result arrives in this fragment's
        // onActivityResult.
        this.startActivityForResult(intent, requestCode, null);
    }

    @Override
    public void onCandidateAction(ResultItem candidate, int actionID) {
        // Unused method
    }

    @Override
    public void onCandidateClick(ResultItem candidate) {
        // Ask for confirmation before uploading the single candidate
        final Context context = this.getContext();
        if (context!= null && SensorUtility.isNetworkConnected(context)) {
            // A null Locale applies no localization to the format. candidate must not be null
            // here.
            this.showConfirmDialog(String.format((Locale) null, this.getString(R.string.message_upload_single), candidate.getName()), candidate);
        }
        else {
            Toast.makeText(context, R.string.message_network_err, Toast.LENGTH_LONG).show();
        }
    }

    public void setListener(ViewBinder listener) {
        this.listener = listener;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Close the upload dialog
        if (this.dialog != null) {
            this.dialog.dismiss();
        }
    }

    public void uploadAll() {
        final Context context = this.getContext();
        if (context != null && SensorUtility.isNetworkConnected(context)) {
            // We are opening a dialog window
            this.showConfirmDialog(this.getString(R.string.message_upload_all), null);
        }
        else {
            Toast.makeText(context, R.string.message_network_err, Toast.LENGTH_LONG).show();
        }
    }
}
