/*
 * Adapts a fixed, copied list of candidates into rows that show name and status, with a hidden
 * action panel. getView reuses rows through a ViewHolder stored as the view tag. It also resets
 * every per-row listener and visibility, because a recycled row may have shown another candidate.
 * Taps go through CandidateClickListener, and panel button taps go through onCandidateAction with
 * the pressed view's id; both reach the CandidateActionListener set by the owning screen.
 */
package com.quavora.assessment;

import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.quavora.assessment.activation.CandidateHelperFunctions;
import com.quavora.assessment.activation.ResultItem;
import com.quavora.assessment.data.AssessmentStatus;
import com.quavora.assessment.data.UploadStateKey;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

class CandidateListAdapter2 extends BaseAdapter {
    /**
     * Copied at construction, so later changes to the caller's list are not reflected until a new
     * adapter is made.
     */
    final private List<ResultItem> candidates = new ArrayList<>();
    /**
     * Package-visible so that CandidateClickListener can read it at click time; it may be null.
     */
    CandidateActionListener listener;

    interface CandidateActionListener {
        public void onCandidateClick(ResultItem candidate);
        public void onCandidateAction(ResultItem candidate, int id);
    }
    public CandidateListAdapter2(List<ResultItem> candidates) {
        this.candidates.addAll(candidates);
    }

    public void setListener(CandidateActionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return candidates.size();
    }

    @Override
    public Object getItem(int position) {
        return candidates.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the position as the id, so ids are not stable across list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // If it's not recycled, initialize some attributes
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.candidate_list_item, parent, false);
            holder = new ViewHolder(convertView);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Get the data for the current position
        ResultItem candidate = candidates.get(position);
        holder.nameText.setText(candidate.getName());
        // Stays not_started for any status that the switch does not list.
        int statusRes = R.string.not_started;
        switch(candidate.getType()) {
            case Dirty:
                statusRes = R.string.pending;
                break;
            case Completed:
                statusRes = R.string.completed;
                break;
            case Started:
                statusRes = R.string.ongoing;
                break;
            case UploadStarted:
                statusRes = R.string.upload_started;
                break;
            case Uploaded:
                statusRes = R.string.uploaded;
                break;
        }
        if(statusRes == R.string.upload_started) {
            SharedPreferences uploadPrefs = CandidateHelperFunctions
                    .getUploadPrefs(parent.getContext(), candidate.getCode());
            int lastIndex = uploadPrefs.getInt(UploadStateKey.LastSuccessUploadIndex.getKeyString(),
                    UploadStateKey.LastSuccessUploadIndex.getDefaultValue());
            int totalItems = uploadPrefs.getInt(UploadStateKey.UploadItemCount.getKeyString(),
                    UploadStateKey.UploadItemCount.getDefaultValue());
            // Fills the upload-progress string with the one-based index of the next item and the
            // total. For example, a last success index of 2 and 5 items give the arguments 3 and
            // 5. The null Locale formats the digits without locale rules.
            holder.statusText.setText(String.format((Locale) null,
                    parent.getResources().getString(statusRes), (lastIndex+1), totalItems));
        } else {
            holder.statusText.setText(parent.getResources()
                    .getString(statusRes));
        }
        boolean hasActions = false;
        // Set on every bind because convertView may be a recycled row that belonged to another
        // candidate.
        convertView.setOnClickListener(new CandidateClickListener(this, candidate));
        holder.deletePanel.setVisibility(View.GONE);
        // Only statuses whose value is at most NotStarted's value get the action panel and a
        // long-press handler.
        if(candidate.getType().getValue() <= AssessmentStatus.NotStarted.getValue()) {
            hasActions = true;
            int downloadVisibility = View.GONE;
            int deleteVisibility = View.VISIBLE;
            // A Dirty candidate whose timestamp lies in the future offers download instead of
            // delete.
            if (candidate.getType() == AssessmentStatus.Dirty
                    && candidate.getTimestamp() > new Date().getTime()) {
                deleteVisibility = View.GONE;
                downloadVisibility = View.VISIBLE;
                holder.downloadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            // The panel hides before the action is forwarded, so the row returns
                            // to its normal look.
                            holder.deletePanel.setVisibility(View.GONE);
                            listener.onCandidateAction(candidate, v.getId());
                        }
                    }
                });
            } else {
                holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            holder.deletePanel.setVisibility(View.GONE);
                            listener.onCandidateAction(candidate, v.getId());
                        }
                    }
                });
            }
            holder.deleteButton.setVisibility(deleteVisibility);
            holder.downloadButton.setVisibility(downloadVisibility);
        }
        // A long press reveals the action panel
        if(hasActions) {
            convertView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    holder.deletePanel.setVisibility(View.VISIBLE);
                    return true;
                }
            });
        } else {
            // Cleared so that a recycled row without actions no longer opens its old panel on a
            // long press.
            convertView.setOnLongClickListener(null);
        }
        convertView.setBackground(ContextCompat.getDrawable(parent.getContext(), R.drawable.candidate_item_white));
        holder.nameText.setTextColor(ContextCompat.getColor(parent.getContext(), R.color.light_grey));
        holder.statusText.setTextColor(ContextCompat.getColor(parent.getContext(), R.color.light_grey));
        // Stores the holder for the recycled-row branch; a new row needs it set before it comes
        // back as convertView.
        convertView.setTag(holder); // View lookup cache
        return convertView;
    }


    /**
     * Looks up the row's child views once per inflated row. A tap on the open panel itself hides
     * it again.
     */
    class ViewHolder {
        final TextView nameText;
        final TextView statusText;
        final LinearLayout deletePanel;
        final ImageView deleteButton;
        final ImageView downloadButton;
        ViewHolder(View row) {
            nameText = row.findViewById(R.id.candidate_name_textview);
            statusText = row.findViewById(R.id.status_textview);
            deletePanel = row.findViewById(R.id.deletepanel_linearlayout);
            deletePanel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setVisibility(View.GONE);
                }
            });
            deleteButton = row.findViewById(R.id.button_delete);
            downloadButton = row.findViewById(R.id.button_download);
        }
    }
}
