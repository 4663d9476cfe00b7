/*
 * Inflates the pending candidates list and hands it to a listener, tagged with the Pending list
 * type, so the owner does the binding.
 */
package com.quavora.assessment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class PendingCandidatesFragment extends Fragment {
    /**
     * Must be set before the view is created; if it is null, the inflated view is returned
     * unbound.
     */
    private PendingListener listener;

    public static PendingCandidatesFragment newInstance() {
        return new PendingCandidatesFragment();
    }

    /** Receives the inflated pending list view. */
    interface PendingListener {
        void bindTabView(View rootView, ManageCandidatesActivity.CandidateListType listType);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        View view = inflater.inflate(R.layout.fragment_pending_list, container, false);

        if (listener != null) {
            listener.bindTabView(view, ManageCandidatesActivity.CandidateListType.Pending);
        }

        return view;
    }

    public void setListener(PendingListener listener) {
        this.listener = listener;
    }
}
