/*
 * Binds a list of ResultItem candidates to rows showing each name and a status text, and makes
 * only rows whose status equals selectableStatus clickable. Other rows get a light grey background
 * and the disabled text colour. Rows in the UploadStarted state show upload progress read from
 * that candidate's upload preferences. Clicks go to an OnCandidateClickListener set after
 * construction and are dropped while none is set.
 */
package com.quavora.assessment;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.quavora.assessment.activation.CandidateHelperFunctions;
import com.quavora.assessment.activation.ResultItem;
import com.quavora.assessment.data.AssessmentStatus;
import com.quavora.assessment.data.UploadStateKey;

import java.util.List;
import java.util.Locale;

class CandidateListAdapter extends BaseAdapter {
    /**
     * Used by reference; getCount, getItem and getView read it on every call.
     */
    private final List<ResultItem> candidates;
    private OnCandidateClickListener listener;
    /**
     * The one status whose rows are enabled and clickable.
     */
    private final AssessmentStatus selectableStatus;

    public CandidateListAdapter(List<ResultItem> candidates, AssessmentStatus selectableStatus){
        this.candidates = candidates;
        this.selectableStatus = selectableStatus;
    }

    public void setOnCandidateClickListener(OnCandidateClickListener listener){
        this.listener = listener;
    }

    @Override
    public int getCount(){
        return candidates.size();
    }

    @Override
    public Object getItem(int position){
        return candidates.get(position);
    }

    @Override
    public long getItemId(int position){
        // Ids are one-based: position 0 gets id 1.
        return position + 1;
    }

    /**
     * Reuses a recycled row and its ViewHolder when given, and sets background, texts, colours and
     * click listener on every call so nothing from the row's previous candidate remains.
     */
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View rowView = view;
        ViewHolder holder;
        if(rowView==null){
            // inflate new view
            rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.candidate_list_item, parent, false);
            // A new row gets its holder here; it is attached with setTag at the end of getView.
            holder = new ViewHolder(rowView);
        } else{
            // fetch tag
            holder = (ViewHolder) rowView.getTag();
        }

        ResultItem candidate = candidates.get(position);

        // set candidate name
        holder.nameView.setText(candidate.getName());
        // set candidate status
        int bgDrawable  = R.drawable.candidate_item_background;
        // Any status not named in the switch keeps the not_started text.
        int candidateStatusTextRes = R.string.not_started;
        int candidateStatusTextColor = R.color.text_white_color;
        AssessmentStatus candidateStatus = candidate.getType();
        switch (candidateStatus){
            case Completed:
                candidateStatusTextRes = R.string.completed;
                break;
            case UploadStarted:
                candidateStatusTextRes = R.string.upload_started;
                break;
            case Uploaded:
                candidateStatusTextRes = R.string.uploaded;
                break;
            case Started:
                candidateStatusTextRes = R.string.ongoing;
                break;
        }
        // Every status other than selectableStatus, including the selectable one's neighbours, is
        // shown greyed out.
        if(candidateStatus != selectableStatus){
            bgDrawable = R.drawable.candidate_item_lightgrey;
            candidateStatusTextColor = R.color.font_disabled_grey;
        }


        // Set bg for all candidates
        Context context = parent.getContext();
        rowView.setBackground(ContextCompat.getDrawable(context, bgDrawable));
        // show upload progress only for candidates with upload started
        if(candidateStatus == AssessmentStatus.UploadStarted){
            // lastSuccessIndex is zero-based, so index 2 with an item count of 5 is passed to the
            // upload_started format string as 3 and 5; the null locale means String.format applies
            // no localization.
            SharedPreferences prefs = CandidateHelperFunctions.getUploadPrefs(context, candidate.getCode());
            int lastSuccessIndex = prefs.getInt(UploadStateKey.LastSuccessUploadIndex.getKeyString(), UploadStateKey.LastSuccessUploadIndex.getDefaultValue());
            int uploadItemsLength = prefs.getInt(UploadStateKey.UploadItemCount.getKeyString(), UploadStateKey.UploadItemCount.getDefaultValue());
            holder.statusView.setText(String.format((Locale)null, parent.getResources().getString(candidateStatusTextRes), lastSuccessIndex+1, uploadItemsLength));
        } else {
            holder.statusView.setText(parent.getContext().getString(candidateStatusTextRes));
        }

        // White is loaded as a single colour, while the disabled grey is loaded as a colour state
        // list resource.
        if(candidateStatusTextColor == R.color.text_white_color){
            holder.nameView.setTextColor(ContextCompat.getColor(parent.getContext(), candidateStatusTextColor));
            holder.statusView.setTextColor(ContextCompat.getColor(parent.getContext(), candidateStatusTextColor));
        } else {
            holder.nameView.setTextColor(ContextCompat.getColorStateList(parent.getContext(), candidateStatusTextColor));
            holder.statusView.setTextColor(ContextCompat.getColorStateList(parent.getContext(), candidateStatusTextColor));
        }


        // only selectable candidates respond to touch
        if(candidates.get(position).getType() == selectableStatus) {
            // The handler looks up the item at click time rather than keeping the one bound here.
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null)
                        listener.onCandidateClick(candidates.get(position));
                }
            });
        } else{
            // Clearing it stops a recycled row from keeping the listener of a selectable candidate
            // it showed before.
            rowView.setOnClickListener(null);
        }

        // tag view
        rowView.setTag(holder);

        return rowView;
    }

    /**
     * Caches a row's two text views so recycled rows skip findViewById.
     */
    private class ViewHolder {
        final TextView nameView;
        final TextView statusView;

        ViewHolder(View view){
            nameView = view.findViewById(R.id.candidate_name_textview);
            statusView = view.findViewById(R.id.status_textview);
        }
    }

    public interface OnCandidateClickListener{
        void onCandidateClick(ResultItem item);
    }
}
