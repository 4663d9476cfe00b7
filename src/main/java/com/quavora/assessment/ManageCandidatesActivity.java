/*
 * Shows stored candidates in up to three tabs (download, upload, pending). bindTabView fills each
 * tab with the candidates whose AssessmentStatus falls in that tab's range. applyDefaultConfig
 * chooses the tabs from AppConfig flags, builds the pager and binds each tab once. The inner pager
 * adapter creates the fragments, or onAttachFragment captures them after restore, and each gets
 * this activity as its listener, so list clicks and buttons come back here and go to the owning
 * fragment. Background type 2 deletes a candidate and posts message 2, which handleMessage turns
 * into a rebind or an error toast.
 */
package com.quavora.assessment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.quavora.assessment.activation.AppConfig;
import com.quavora.assessment.activation.CandidateHelperFunctions;
import com.quavora.assessment.activation.ResultItem;
import com.quavora.assessment.activation.SensorUtility;
import com.quavora.assessment.background.BackgroundRunner;
import com.quavora.assessment.background.IntStringCallback;
import com.quavora.assessment.data.AssessmentStatus;
import com.quavora.assessment.data.CandidateDataKey;
import com.quavora.assessment.data.TrustZone;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ManageCandidatesActivity extends ActivationGuardActivity implements Handler.Callback,
        IntStringCallback, CandidateDownloadFragment.TabViewBinder, CandidateListAdapter2.CandidateActionListener,
        PendingCandidatesFragment.PendingListener, UploadFragment.ViewBinder {

    /**
     * arg1 codes for message 2: execute sets one of them and handleMessage compares against
     * deletedValue.
     */
    private final int deletedValue = 1;
    private final int noValue = 0;
    private final int timeoutMillis = 5 * 60_000;
    /**
     * Read from the launch intent in onCreate and passed to newInstance when the upload and
     * download fragments are created.
     */
    private short trustZone;
    /**
     * Built with this activity as its Handler.Callback, so its messages reach handleMessage;
     * bindTabView hands it to BackgroundRunner.
     */
    private Handler handler;
    /**
     * Created on the first confirmation and reused after that; onDestroy dismisses it if it is
     * showing.
     */
    private Dialog dialog;
    private CandidateDownloadFragment downloadFragment;
    private UploadFragment uploadFragment;
    private PendingCandidatesFragment pendingFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The content view is set before super.onCreate, and the progress indicator shown here
        // stays visible until applyDefaultConfig hides it.
        setContentView(R.layout.activity_manage_candidates_list);
        findViewById(R.id.processing_progress).setVisibility(View.VISIBLE);
        Intent intent = getIntent();
        // When the extra is missing, the TrustZone key's default value is used.
        trustZone = intent.getShortExtra(CandidateDataKey.TrustZone.getKeyString(),
                (short) CandidateDataKey.TrustZone.getDefaultValue());

        // Outside the semi-trusted zone, allowActivationSkip runs before super.onCreate and
        // launchLauncher(false) runs after it. In the semi-trusted zone, only super.onCreate runs.
        if (trustZone != TrustZone.SemiTrustedZone.getValue()) {
            allowActivationSkip();
            super.onCreate(savedInstanceState);
            launchLauncher(false);
        } else {
            super.onCreate(savedInstanceState);
        }

        handler = new Handler(this);
    }

    /**
     * Pages that the fragment manager restores after re-creation come back without getItem, so
     * they are cached and given their listener here, as getItem does.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof UploadFragment) {
            uploadFragment = (UploadFragment) fragment;
            uploadFragment.setListener(this);
        } else if (fragment instanceof PendingCandidatesFragment) {
            pendingFragment = (PendingCandidatesFragment) fragment;
            pendingFragment.setListener(this);
        } else if (fragment instanceof CandidateDownloadFragment) {
            downloadFragment = (CandidateDownloadFragment) fragment;
            downloadFragment.setListener(this);
        }
    }

    /**
     * Inflates a fresh layout on every call, so the message and the button actions always belong
     * to the current candidate. The dialog cannot be cancelled, so only OK or cancel closes it. It
     * is not shown while the activity is finishing.
     */
    private void showConfirmDialog(String message, final ResultItem candidate) {
        if (dialog == null) {
            dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
        }
        View layout = View.inflate(this, R.layout.show_message, null);
        dialog.setContentView(layout);

        TextView messageTextView = layout.findViewById(R.id.message_textview);
        messageTextView.setText(message);
        TextView titleTextView = layout.findViewById(R.id.title_textview);
        titleTextView.setText(R.string.title_delete_assessment);
        Button okButton = layout.findViewById(R.id.ok_button);
        Button cancelButton = layout.findViewById(R.id.cancel_button);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss(); // dismiss message
                // OK passes the candidate to the upload fragment with request value 200. This path
                // is reached only from the button_delete action in onCandidateAction.
                uploadFragment.startUploadActivity(200, candidate);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Window window = dialog.getWindow();
                if (window != null) {
                    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }
            }
        });

        if (!isFinishing()) {
            dialog.show();
        }
    }

    @Override
    public void execute(Context context, Handler handler, int type, String param) {
        Message message;

        switch (type) {
            // arg1 starts as noValue and becomes deletedValue only when param is non-null and
            // deleteCandidateData returns true. The message is sent either way, so the handler
            // always gets an outcome. It goes to the handler argument, not the field.
            case 2:
                message = Message.obtain();
                message.what = 2;
                message.arg1 = noValue;
                if (param != null) {
                    boolean result = CandidateHelperFunctions.
                            deleteCandidateData(this, param);
                    if (result) {
                        message.arg1 = deletedValue;
                    }
                }
                handler.sendMessage(message);
                break;

            // Logs details for the code queued by bindTabView. No message is sent for this type.
            case 3:
                CandidateHelperFunctions.logCandidateDetails(context, param);
                break;
        }
    }

    @Override
    public void bindTabView(View view, CandidateListType listType) {
        // Each list type maps to an inclusive status range, compared with getValue(): Pending is
        // Dirty only, Upload is Completed through Uploaded, and anything else (Download) is
        // NotStarted through Started.
        AssessmentStatus minStatus;
        AssessmentStatus maxStatus;

        switch (listType) {
            case Pending:
                minStatus = maxStatus = AssessmentStatus.Dirty;
                // A null view means a rebind from handleMessage or applyDefaultConfig, so the
                // cached fragment's view is used. If neither exists, the method returns at the
                // check below and binds nothing.
                if (view == null && pendingFragment != null) {
                    view = pendingFragment.getView();
                }
                break;
            case Upload:
                maxStatus = AssessmentStatus.Uploaded;
                minStatus = AssessmentStatus.Completed;
                if (view == null && uploadFragment != null) {
                    view = uploadFragment.getView();
                }
                break;
            default:
                maxStatus = AssessmentStatus.Started;
                minStatus = AssessmentStatus.NotStarted;
                if (view == null && downloadFragment != null) {
                    view = downloadFragment.getView();
                }
                break;
        }

        if (view == null) {
            return;
        }

        List<ResultItem> candidates = CandidateHelperFunctions.
                getCandidates(view.getContext(), -1,
                        true, true);

        // clean candidates which cannot be resumed
        for (ResultItem item : candidates) {
            // A Started candidate that tryResumeCandidate rejects gets Completed status, and its
            // code is queued as background type 3.
            if (item.getType() == AssessmentStatus.Started) {
                if (!CandidateHelperFunctions.tryResumeCandidate(this, item)) {
                    item.setStatus(AssessmentStatus.Completed);
                    BackgroundRunner.execute(this, this,
                            handler, 3, item.getCode());
                }
            }
        }

        // find out appropriate list of candidates
        List<ResultItem> list = new ArrayList<>();
        for (ResultItem item : candidates) {
            AssessmentStatus type = item.getType();
            // Both ends of the range are inclusive. For example, on the Upload tab an item whose
            // type is Completed or Uploaded is kept.
            if (type.getValue() >= minStatus.getValue() &&
                    type.getValue() <= maxStatus.getValue()) {
                list.add(item);
            }
        }

        // An empty list shows the no-candidate message. On the upload tab it also hides the
        // upload-all button, which becomes visible again once the list has items.
        if (list.size() == 0) {
            view.findViewById(R.id.no_candidate_message_textview).setVisibility(View.VISIBLE);
            if (listType == CandidateListType.Upload) {
                view.findViewById(R.id.upload_all_button).setVisibility(View.GONE);
            }
        } else {
            view.findViewById(R.id.no_candidate_message_textview).setVisibility(View.GONE);
            // Sorting uses ResultItem's natural ordering.
            Collections.sort(list);
            if (listType == CandidateListType.Upload) {
                view.findViewById(R.id.upload_all_button).setVisibility(View.VISIBLE);
            }
        }

        // Every bind installs a new adapter in place of the old one. Its listener is this
        // activity, so row clicks and buttons arrive at onCandidateClick and onCandidateAction.
        CandidateListAdapter2 adapter = new CandidateListAdapter2(list);
        ListView listView = view.findViewById(R.id.candidates_list);
        listView.setAdapter(adapter);
        adapter.setListener(this);
    }

    @Override
    public void onCandidateClick(ResultItem item) {
        TabLayout tabLayout = findViewById(R.id.tabs);
        ViewPager viewPager = findViewById(R.id.container);
        CandidatesPagerAdapter adapter = (CandidatesPagerAdapter)viewPager.getAdapter();
        // A click goes to the upload fragment only while the selected tab index equals the upload
        // tab's position.
        if (adapter != null && tabLayout.getSelectedTabPosition() == adapter.findUploadPosition()) {
            uploadFragment.onCandidateClick(item);
        }
    }

    @Override
    public void onCandidateAction(ResultItem candidate, int buttonId) {
        // Both actions need a network connection; without one, a toast is the only effect. The
        // candidate's name is formatted into the confirmation message.
        if (SensorUtility.isNetworkConnected(this)) {
            switch (buttonId) {
                case R.id.button_download:
                    downloadFragment.downloadCandidate(candidate);
                    break;

                case R.id.button_delete:
                    String msg = String.format(getString(R.string.message_upload_single),
                            candidate.getName());
                    showConfirmDialog(msg, candidate);
                    break;
            }
        } else {
            Toast.makeText(this, R.string.message_network_err, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Takes a View so a layout click can call it. It forwards to the download fragment.
     */
    public void addCandidate(View view) {
        downloadFragment.addCandidate(view);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Returns true for message 2 and for a null message. Any other what value returns false,
        // so the Handler's own handling applies.
        boolean retVal = true;

        if (msg != null) {
            switch (msg.what) {
                case 2:
                    // On success, only the download and pending tabs are rebound with null views;
                    // the upload tab is not rebound.
                    if (msg.arg1 == deletedValue) {
                        // refresh all candidate list if deletion is a success
                        bindTabView(null, CandidateListType.Download);
                        bindTabView(null, CandidateListType.Pending);
                    } else {
                        Toast.makeText(this, getString(R.string.message_try_again_on_error), Toast.LENGTH_LONG).show();
                    }
                    retVal = true;
                    break;
                default:
                    retVal = false;
                    break;
            }
        }

        return retVal;
    }

    @Override
    public void applyDefaultConfig() {
        findViewById(R.id.processing_progress).setVisibility(View.GONE);
        // set candidate tab pagers
        List<CandidateListType> tabTypes = new ArrayList<>();
        // Tab order is Download, Upload, Pending, and downloadAllowed controls both Download and
        // Pending. For example, downloadAllowed false with uploadAllowed true gives a single
        // Upload tab at position 0.
        if (AppConfig.downloadAllowed) {
            tabTypes.add(CandidateListType.Download);
        }
        if (AppConfig.uploadAllowed) {
            tabTypes.add(CandidateListType.Upload);
        }
        if (AppConfig.downloadAllowed) {
            tabTypes.add(CandidateListType.Pending);
        }

        CandidatesPagerAdapter adapter = new CandidatesPagerAdapter(getSupportFragmentManager(), tabTypes);
        ViewPager viewPager = findViewById(R.id.container);
        viewPager.setAdapter(adapter);
        // A limit of 2 keeps every page of a three-tab pager alive from any selected page, so a
        // fragment's getView stays available for later rebinds.
        viewPager.setOffscreenPageLimit(2);

        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setTabTextColors(ContextCompat.getColor(this,
                R.color.lighter_grey), ContextCompat.getColor(this, R.color.black));
        tabLayout.setupWithViewPager(viewPager);
        viewPager.setCurrentItem(0, true);

        // Each tab is bound once with a null view. A tab whose fragment or view doesn't exist yet
        // is skipped by bindTabView's null check.
        for (CandidateListType tabType : tabTypes) {
            bindTabView(null, tabType);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    public void uploadAll(View view) {
        uploadFragment.uploadAll();
    }

    /**
     * labelResId is the string resource that getPageTitle shows for the tab.
     */
    enum CandidateListType {
        Download(R.string.download_tab_text),
        Upload(R.string.upload_tab_text),
        Pending(R.string.pending_tab_text);

        final int labelResId;

        CandidateListType(int labelResId) {
            this.labelResId = labelResId;
        }
    }

    /**
     * types holds the tab order given by applyDefaultConfig, and positions index into it.
     * Fragments are cached in the activity's fields, so getItem and onAttachFragment share them.
     */
    class CandidatesPagerAdapter extends FragmentPagerAdapter {
        private final List<CandidateListType> types;

        CandidatesPagerAdapter(FragmentManager fragmentManager, List<CandidateListType> tabTypes) {
            super(fragmentManager);
            types = tabTypes;
        }

        @Override
        public Fragment getItem(int position) {
            // A cached fragment is reused; otherwise one is created (upload and download receive
            // trustZone). The listener is reset on every call. The switch covers all three enum
            // constants.
            CandidateListType tabType = types.get(position);

            switch (tabType) {
                case Upload:
                    if (uploadFragment == null) {
                        uploadFragment = UploadFragment.newInstance(trustZone);
                    }
                    uploadFragment.setListener(ManageCandidatesActivity.this);
                    return uploadFragment;

                case Pending:
                    if (pendingFragment == null) {
                        pendingFragment = PendingCandidatesFragment.newInstance();
                    }
                    pendingFragment.setListener(ManageCandidatesActivity.this);
                    return pendingFragment;

                case Download:
                    if (downloadFragment == null) {
                        downloadFragment = CandidateDownloadFragment.newInstance(trustZone);
                    }
                    downloadFragment.setListener(ManageCandidatesActivity.this);
                    return downloadFragment;
            }
            return null;
        }

        @Override
        public int getCount() {
            return types.size();
        }

        /**
         * Returns -1 when the upload tab was not configured.
         */
        public int findUploadPosition() {
            return types.indexOf(CandidateListType.Upload);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            CandidateListType tabType = types.get(position);
            return getString(tabType.labelResId);
        }
    }
}
