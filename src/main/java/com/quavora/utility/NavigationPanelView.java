/*
 * Side panel with a scrollable grid of numbered question buttons split into sections, a pin view
 * and a legend dialog. show() must run first, because it builds the grid and its
 * QuestionNumbersAdapter; before then the state, scroll and column methods do nothing, or return
 * null or false. PanelEvent values become adapter button states, and the adapter reports back the
 * question indexes it found. Button taps, pin taps, legend visibility and the legend's window
 * focus all go to one optional NavigationListener. Panel width and scroll buttons are recomputed
 * whenever the column count changes.
 */
package com.quavora.utility;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class NavigationPanelView extends LinearLayout implements LegendDialog.FocusListener, QuestionNumbersAdapter.ButtonClickListener {

    /**
     * May be null; each callback site checks before calling it.
     */
    private NavigationListener listener;
    /**
     * Set only by show() and never cleared, so after clearQuestionNumbers the state methods still
     * act on the last grid built.
     */
    private RecyclerView questionGrid;
    /**
     * Created lazily by showLegend and reused afterwards; legendView is its content.
     */
    private LegendDialog legendDialog;
    private View legendView;

    /**
     * Read on each showLegend call; once markNotAnsweredHidden sets it, it stays true for the life
     * of this view.
     */
    private boolean notAnsweredHidden;

    public NavigationPanelView(Context context) {
        super(context);
        init(context, null);
    }

    public NavigationPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public NavigationPanelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Only four events map to a visible state. Any other event, such as QuestionButtonReset,
     * yields Disabled, whose zero value merges to the cell's current state whether or not
     * combining is used.
     */
    private QuestionNumbersAdapter.ButtonState toButtonState(PanelEvent panelEvent) {

        QuestionNumbersAdapter.ButtonState state = QuestionNumbersAdapter.ButtonState.Disabled;
        switch (panelEvent) {
            case MarkedAnswered:
                state = QuestionNumbersAdapter.ButtonState.Answered;
                break;
            case MarkedForReview:
                state = QuestionNumbersAdapter.ButtonState.Marked;
                break;
            case MarkedVisited:
                state = QuestionNumbersAdapter.ButtonState.Visited;
                break;
            case QuestionButtonEnabled:
                state = QuestionNumbersAdapter.ButtonState.Enabled;
                break;
        }

        return state;
    }

    /**
     * Inflates the panel layout into this view, then puts the same listener on both the frame id
     * and the button id of the pin and of the legend, so a tap on either works.
     */
    private void init(Context context, AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            inflater.inflate(R.layout.layout_navigation_panel, this);
        }

        if (attrs != null) {
            TypedArray a = context.getTheme().obtainStyledAttributes(
                    attrs,
                    R.styleable.NavigationPanelView,
                    0, 0);

            try {
                for (int i = 0; i < a.getIndexCount(); ++i) {
                }
            } finally {
                // Recycled in finally so the TypedArray is released even if reading the attributes
                // throws.
                a.recycle();
            }
        }

        // pinClickListener and legendClickListener are field initializers, which Java runs right
        // after super() returns and so before init; they are already non-null here.
        findViewById(R.id.pin_frame_layout).setOnClickListener(pinClickListener);
        findViewById(R.id.pin).setOnClickListener(pinClickListener);

        findViewById(R.id.buttons_legend_fl).setOnClickListener(legendClickListener);
        findViewById(R.id.buttons_legend_btn).setOnClickListener(legendClickListener);
    }

    private OnClickListener pinClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener != null)
                listener.onPinClicked();
        }
    };

    private OnClickListener legendClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            showLegendAndNotify();
        }
    };

    /**
     * Called on every MotionEvent a scroll button receives, not only on presses, so a single tap
     * (down plus up) moves the grid two steps.
     */
    private void scrollOnTouch(View v) {
        if (questionGrid == null)
            return;

        // The step is three minimum button edges; if that dimension were 48px, each event would
        // scroll 144px.
        final int scrollStep = 3 * (int) getResources().getDimension(R.dimen.min_clickable_edge);

        int dy;

        int id = v.getId();
        if (id == R.id.scroll_down_button) {
            dy = scrollStep;
        } else if (id == R.id.scroll_up_button) {
            dy = -scrollStep;
        } else {
            return;
        }

        questionGrid.scrollBy(0, dy);
    }

    /**
     * Builds a one-shot listener that stays registered until visible positions are known, then
     * removes itself and sets up the scroll buttons. That is why show() and setColumnCount each
     * register a fresh one.
     */
    private ViewTreeObserver.OnGlobalLayoutListener getGlobalLayoutListener() {
        return new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                if (questionGrid == null)
                    return;

                // The cast holds because show() installs a GridLayoutManager on every grid it
                // builds.
                final GridLayoutManager layoutManager = (GridLayoutManager) questionGrid.getLayoutManager();
                final int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
                final int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                // Positions are -1 before any child is laid out; returning before the removal
                // below keeps the listener for the next layout pass.
                if (firstVisiblePosition < 0 || lastVisiblePosition < 0)
                    return;

                questionGrid.getViewTreeObserver()
                        .removeOnGlobalLayoutListener(this);

                // The scroll buttons are hidden only when firstVisiblePosition is at most 0 and
                // lastVisiblePosition reaches getItemCount() - 1; any other range shows them.
                final boolean visible = !(firstVisiblePosition <= 0 && lastVisiblePosition >= layoutManager.getItemCount() - 1);


                // Example: with 20 cells, positions 0 to 19 all on screen hide both buttons; if
                // only 0 to 11 fit, both are shown.
                Button downButton = findViewById(R.id.scroll_down_button);
                Button upButton = findViewById(R.id.scroll_up_button);
                if (visible) {
                    downButton.setVisibility(VISIBLE);
                    // Returning false leaves the event unconsumed, so the button's own touch
                    // handling still runs, and that handling is what fires the long-click listener
                    // below.
                    downButton.setOnTouchListener(new OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            scrollOnTouch(v);
                            return false;
                        }
                    });
                    downButton.setOnLongClickListener(new OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            // A long press glides to the last cell, which is the final section's
                            // divider.
                            questionGrid.smoothScrollToPosition(layoutManager.getItemCount() - 1);
                            return false;
                        }
                    });

                    upButton.setVisibility(VISIBLE);
                    upButton.setOnTouchListener(new OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            scrollOnTouch(v);
                            return false;
                        }
                    });
                    upButton.setOnLongClickListener(new OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            questionGrid.smoothScrollToPosition(0);
                            return false;
                        }
                    });
                } else {
                    downButton.setVisibility(GONE);
                    upButton.setVisibility(GONE);
                }
            }
        };
    }

    /**
     * Width is (edge + half padding) per column plus two half paddings. With a 48px edge, 8px half
     * padding and 4 columns that is 4 × 56 + 16 = 240px. Layout params must already exist on this
     * view.
     */
    private void setSidePanelWidth(int columnCount) {
        getLayoutParams().width = (int) (
                (getResources().getDimension(R.dimen.min_clickable_edge) + getResources().getDimension(R.dimen.half_horizontal_padding)) * columnCount
                        + getResources().getDimension(R.dimen.half_horizontal_padding) * 2);
    }

    /**
     * Removes only the grid view; questionGrid and its adapter are kept, so scrollToQuestion and
     * the state methods still target the detached grid.
     */
    public void clearQuestionNumbers() {
        LinearLayout questionNumbers = findViewById(R.id.questionNumbersPanel);
        if (questionNumbers.getChildCount() > 0) {
            questionNumbers.removeAllViews();
        }
    }

    /**
     * questionInd is taken as an adapter position, which counts section dividers. With sections
     * {3, 2}, question index 3 sits at position 4.
     */
    public void scrollToQuestion(int questionInd) {
        if (questionGrid != null) {
            questionGrid.scrollToPosition(questionInd);
        }
    }

    /**
     * Called by the adapter with a zero-based question index and whether that button shows a
     * marked state.
     */
    @Override
    public void onButtonClick(int questionIndex, boolean marked) {
        if (listener != null)
            listener.onQuestionSelected(questionIndex, marked);
    }

    public void setPinBackground(Context context, int backgroundId) {
        findViewById(R.id.pin).setBackground(ContextCompat.getDrawable(context, backgroundId));
    }

    /**
     * Replaces any earlier grid with a fresh adapter, so every button starts again as Disabled.
     * pinVisible controls only the pin frame.
     */
    public void show(Context context, int[] perSectionQuestionNumbers, int columnCount, boolean pinVisible, boolean visitedIsEnabled) {
        LinearLayout questionNumbers = findViewById(R.id.questionNumbersPanel);
        questionNumbers.removeAllViews();

        setSidePanelWidth(columnCount);

        RecyclerView questionNumbersGrid = (RecyclerView) View.inflate(context, R.layout.question_numbers_grid, null);

        final QuestionNumbersAdapter adapter = new QuestionNumbersAdapter(perSectionQuestionNumbers, visitedIsEnabled);
        questionNumbersGrid.setAdapter(adapter);
        adapter.setClickListener(this);

        //Initialize the GridLayoutManager with span equal `columnCount`
        final GridLayoutManager layoutManager = new GridLayoutManager(context, columnCount);
        // The lookup lets each divider fill a whole row. Example: sections {3, 2} in 4 columns
        // give rows 1 2 3, a divider, 4 5, a divider.
        layoutManager.setSpanSizeLookup(adapter.spanSizeLookup(columnCount));
        questionNumbersGrid.setLayoutManager(layoutManager);
        questionNumbers.addView(questionNumbersGrid);

        questionNumbersGrid.getViewTreeObserver().addOnGlobalLayoutListener(getGlobalLayoutListener());

        this.questionGrid = questionNumbersGrid;

        findViewById(R.id.pin_frame_layout).setVisibility(pinVisible ? VISIBLE : GONE);
    }

    /**
     * Returns null before show(). Example: {4} with MarkedForReview and combine true ORs Marked
     * into question 5's current state.
     */
    public int[] setQuestionState(final int[] questions, PanelEvent panelEvent, boolean combine) {
        if (this.questionGrid == null)
            return null;

        QuestionNumbersAdapter.ButtonState state = toButtonState(panelEvent);
        return ((QuestionNumbersAdapter) this.questionGrid.getAdapter()).applyState(questions, state, combine);
    }

    /**
     * Forces the state regardless of what the cell held, so enabling an Answered cell leaves it
     * plain Enabled.
     */
    public int[] setEnabledForQuestions(final int[] questions, boolean enable) {
        if (this.questionGrid == null)
            return null;

        final QuestionNumbersAdapter adapter = (QuestionNumbersAdapter) this.questionGrid.getAdapter();
        return adapter == null ? null : adapter.applyEnabled(questions, enable);
    }

    /**
     * Builds the dialog only on the first call and refreshes it on each call, but never shows it;
     * showLegendAndNotify does that.
     */
    public void showLegend() {
        final Context context = getContext();
        if (legendDialog == null) {
            legendDialog = new LegendDialog(context);
            legendDialog.setFocusListener(this);
            // Android rejects feature requests once content is set, so this has to come before
            // setContentView.
            legendDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            legendView = View.inflate(context, R.layout.question_no_buttons_legend, null);
            legendDialog.setContentView(legendView);

            legendDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        final Button okButton = legendView.findViewById(R.id.ok_button);
        final View notAnsweredLabel = legendView.findViewById(R.id.not_answered);
        // Set on every call, so markNotAnsweredHidden takes effect the next time the legend is
        // prepared.
        notAnsweredLabel.setVisibility(notAnsweredHidden ? View.GONE : View.VISIBLE);
        // setOnClickListener and setOnDismissListener replace the earlier listeners, so repeated
        // calls do not stack them.
        okButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                legendDialog.dismiss();
            }
        });

        // Runs for every dismissal, whether by OK, hideLegend or the back key, and reports visible
        // = false.
        legendDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (listener != null)
                    listener.onLegendVisibilityChanged(false);
            }
        });
    }

    /**
     * Returns false and changes nothing when there is no grid or layout manager, or when the span count
     * already equals columnCount.
     */
    public boolean setColumnCount(int columnCount) {

        if (questionGrid == null)
            return false;

        final GridLayoutManager layoutManager = (GridLayoutManager) questionGrid.getLayoutManager();
        if (layoutManager == null || layoutManager.getSpanCount() == columnCount)
            return false;

        setSidePanelWidth(columnCount);

        layoutManager.setSpanCount(columnCount);
        // Each lookup captures its own column count, so keeping the old one would give dividers
        // the former row width.
        layoutManager.setSpanSizeLookup(((QuestionNumbersAdapter) questionGrid.getAdapter()).spanSizeLookup(columnCount));
        layoutManager.requestLayout();

        // The earlier layout listener removed itself after its first run, so a new one re-checks
        // the scroll buttons for the new row count.
        questionGrid.getViewTreeObserver().addOnGlobalLayoutListener(NavigationPanelView.this.getGlobalLayoutListener());

        return true;
    }

    /**
     * Dismissing runs the dismiss listener set in showLegend, which reports visible = false.
     */
    public void hideLegend() {
        if (legendDialog != null && legendDialog.isShowing()) {
            legendDialog.dismiss();
        }
    }

    @Override
    public void onFocusChanged(boolean hasFocus) {
        if (listener != null)
            listener.onFocusChanged(hasFocus);
    }

    public void showLegendAndNotify() {
        // showLegend must run first because it creates legendDialog, which is still null on the
        // first call.
        showLegend();
        legendDialog.show();

        if (listener != null) {
            listener.onLegendVisibilityChanged(true);
        }
    }

    @SuppressWarnings("unused")
    public void markNotAnsweredHidden() {
        notAnsweredHidden = true;
    }

    public void setLegendButtonVisibility(int visibility) {
        findViewById(R.id.buttons_legend_fl).setVisibility(visibility);
    }

    public void setListener(NavigationListener listener) {
        this.listener = listener;
    }

    public interface NavigationListener {
        void onFocusChanged(Boolean focused);

        void onPinClicked();

        void onQuestionSelected(Integer question, Boolean isMarked);

        void onLegendVisibilityChanged(Boolean visible);
    }
}
