/*
 * Forwards a row tap to the adapter's listener with the candidate bound at bind time. It reads the
 * listener at click time, so a later setListener takes effect, and does nothing when none is set.
 */
package com.quavora.assessment;

import android.view.View;

import com.quavora.assessment.activation.ResultItem;

class CandidateClickListener implements View.OnClickListener {
    final ResultItem candidate;
    final CandidateListAdapter2 adapter;

    CandidateClickListener(CandidateListAdapter2 adapter, ResultItem candidate) {
        this.adapter = adapter;
        this.candidate = candidate;
    }
    @Override
    public void onClick(View v) {
        if(adapter.listener != null) {
            adapter.listener.onCandidateClick(candidate);
        }
    }
}
