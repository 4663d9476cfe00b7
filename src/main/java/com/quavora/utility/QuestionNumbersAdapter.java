/*
 * Adapter over a flat list of cells: each section's numbered question buttons, followed by one
 * divider cell that takes a whole grid row. Each button holds a bit-flag ButtonState. applyState
 * merges a new state into it, either OR-ing flags in or taking one away, while applyEnabled
 * overwrites it outright. Both find cells by zero-based question index, skipping dividers, and
 * report which indexes they found. Binding turns a state into enabled flag, background, text
 * colour and answered mark, and taps report index and marked flag to the ButtonClickListener.
 */
package com.quavora.utility;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class QuestionNumbersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Numbers run from 1 across all sections, and dividers hold -1. Example: sections {3, 2} give
     * 1, 2, 3, -1, 4, 5, -1.
     */
    private final Cell[] cells;
    /**
     * When false, a merged result of Visited is stored as Enabled.
     */
    private boolean visitedIsEnabled;
    private ButtonClickListener clickListener;

    /**
     * An empty section still gets a divider; an empty array gives no cells.
     */
    QuestionNumbersAdapter(int[] perSectionQuestionNumbers, boolean visitedIsEnabled) {

        int totalQuestionNumbers = 0;
        for (int num : perSectionQuestionNumbers) {
            totalQuestionNumbers += num;
        }

        this.visitedIsEnabled = visitedIsEnabled;

        //Add 'sections count' dummy items so that every section gets its own row in the recycler view
        cells = new Cell[totalQuestionNumbers + perSectionQuestionNumbers.length];
        int cellNo = 0;
        for (int sectionNo = 0; sectionNo < perSectionQuestionNumbers.length; sectionNo++) {
            for (int i = 0; i < perSectionQuestionNumbers[sectionNo]; i++) {
                // The index is taken before cellNo++, but the right side sees the increased
                // cellNo, so the number is position + 1 - sectionNo. In section 1 of {3, 2},
                // position 4 gets 5 - 1 = 4.
                cells[cellNo++] = new Cell(cellNo - sectionNo, ButtonState.Disabled);//Question numbers start from 1
            }

            //Disabled dummy cell for section break
            cells[cellNo++] = new Cell(-1, ButtonState.Disabled);
        }
    }

    /**
     * questionIndex is zero-based. Returns it when a button for questionIndex + 1 exists, even if
     * its state did not change; otherwise -1.
     */
    private int updateCell(int questionIndex, ButtonState state, boolean combine, boolean notify, boolean forceState) {
        // The bound is cells.length, which counts dividers, so some in-range indexes still fail
        // the search below.
        if (questionIndex < 0 || questionIndex >= cells.length)
            return -1;

        // Find the cell showing question number questionIndex + 1, skipping section dividers
        int pos = questionIndex;
        // Dividers only push a question later, so its cell is never before position questionIndex.
        // With {3, 2}, index 3 checks position 3 (a divider), then position 4, which holds 4.
        while (pos < cells.length) {
            if (cells[pos].number >= questionIndex + 1)
                break;
            pos++;
        }
        // Example: index 5 with {3, 2} passes the bound of 7 but meets only 5 and a divider, so
        // the result is -1.
        if (pos >= cells.length)
            return -1;

        boolean updated = false;
        ButtonState newState = state;
        // forceState skips merging, and with it the Visited-to-Enabled step.
        if (!forceState) {
            newState = mergeState(cells[pos].state, state, combine);
        }
        if (cells[pos].state != newState) {
            cells[pos].state = newState;
            updated = true;
        }
        // Only a cell whose state changed is notified.
        if (notify && updated) {
            notifyItemChanged(pos);
        }

        return questionIndex;
    }

    /**
     * Example without combining: removing Answered from AnsweredAndMarked leaves Marked, while
     * removing it from Enabled gives Visited, and then Enabled if visitedIsEnabled is false.
     */
    private ButtonState mergeState(ButtonState currentState, ButtonState proposedState, boolean combine) {
        ButtonState newState = currentState;
        if (combine) {
            // The state values are closed under OR, so the Disabled fallback in fromValue is not
            // reached here. For example, Marked 0111 | Answered 1011 = 1111, which is
            // AnsweredAndMarked.
            newState = ButtonState.fromValue(currentState.value | proposedState.value);
        } else {
            // Without combining, the proposed state's flag is taken away from the current state
            switch (proposedState) {
                case Enabled:
                    // Taking away Enabled disables the button, whatever else it held.
                    newState = ButtonState.Disabled;
                    break;
                case Marked:
                    newState = (currentState == ButtonState.AnsweredAndMarked
                            || currentState == ButtonState.Answered)
                            ? ButtonState.Answered
                            : ButtonState.Visited;
                    break;
                case Answered:
                    newState = (currentState == ButtonState.AnsweredAndMarked
                            || currentState == ButtonState.Marked)
                            ? ButtonState.Marked
                            : ButtonState.Visited;
                    break;
                // Visited and Disabled leave the current state as it is.
                default:
                    break;
            }
        }

        // Applies to both branches: combining Enabled with Visited gives Visited, stored as
        // Enabled when visitedIsEnabled is false.
        return newState == ButtonState.Visited && !visitedIsEnabled ? ButtonState.Enabled : newState;
    }

    /**
     * Per-cell notification is suppressed, and notifyDataSetChanged runs once if any index was found.
     * Indexes not found are left out, so the result can be shorter than the input. Null or empty
     * input gives an empty array.
     */
    private int[] updateCells(int[] questionIndexes, ButtonState state, boolean combine, boolean forceState) {
        if (questionIndexes == null || questionIndexes.length <= 0) {
            return new int[0];
        }

        final List<Integer> updated = new ArrayList<>();

        for (int questionIndex : questionIndexes) {
            // A found index is kept even if its state did not change, and a repeated index appears
            // twice in the result.
            if (updateCell(questionIndex, state, combine, false, forceState) >= 0) {
                updated.add(questionIndex);
            }
        }
        if (!updated.isEmpty()) {
            // One full refresh stands in for per-cell notifications, however many cells changed.
            notifyDataSetChanged();
        }

        final int[] result = new int[updated.size()];
        for (int i = 0; i < updated.size(); i++)
            result[i] = updated.get(i);
        return result;
    }

    @Override
    public int getItemCount() {
        return cells.length;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 is a question button and type 2 a divider; spanSizeLookup relies on these values.
        return cells[position].number > 0 ? 1 : 2;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View rowView;

        if (viewType == 1) {
            rowView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.question_number_button_item, parent, false);

            return new ButtonHolder(rowView);
        }

        //Section divider
        rowView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.question_numbers_divider, parent, false);

        return new DividerHolder(rowView);

    }

    /**
     * Binds the cell at the given position to the view holder passed.
     *
     * @param position Index of the cell in the adapter
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Divider holders carry no data, so nothing is bound.
        if (getItemViewType(position) != 1) {
            return;
        }

        Cell buttonCellData = cells[position];

        // Zero-pads to two digits: 7 shows as 07, while 123 keeps all three digits.
        String serialNo = String.format(Locale.getDefault(), "%02d", buttonCellData.number);

        // These defaults stand for Disabled: a disabled button with the plain background and text
        // colour.
        boolean isEnabled = false;
        int numberBackgroundId = R.drawable.button_number;
        int textColorId = R.color.button_number_text;
        int answeredVisibility = View.INVISIBLE;

        switch (buttonCellData.state) {
            case Enabled:
                isEnabled = true;
                break;
            case Visited:
                isEnabled = true;
                numberBackgroundId = R.drawable.button_number_visited;
                textColorId = R.color.button_number_colored_text;
                break;
            case Marked:
                isEnabled = true;
                numberBackgroundId = R.drawable.button_number_marked;
                textColorId = R.color.button_number_colored_text;
                break;
            case Answered:
                isEnabled = true;
                numberBackgroundId = R.drawable.button_number_answered;
                textColorId = R.color.button_number_colored_text;
                break;
            // Uses the marked background and shows the answered mark, which every other state
            // hides.
            case AnsweredAndMarked:
                isEnabled = true;
                numberBackgroundId = R.drawable.button_number_marked;
                textColorId = R.color.button_number_colored_text;
                answeredVisibility = View.VISIBLE;
                break;
        }

        ButtonHolder buttonHolder = (ButtonHolder) holder;
        buttonHolder.button.setEnabled(isEnabled);
        buttonHolder.button.setBackground(ContextCompat.getDrawable(buttonHolder.button.getContext(), numberBackgroundId));
        buttonHolder.button.setText(serialNo);
        buttonHolder.button.setTextColor(ContextCompat.getColor(buttonHolder.button.getContext(), textColorId));

        buttonHolder.answeredMark.setVisibility(answeredVisibility);
        // The tag is the live Cell object, so a click reads its current state even before a
        // rebind.
        buttonHolder.button.setTag(buttonCellData);
    }

    void setClickListener(ButtonClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * One index notifies its cell directly and yields [-1] if not found; several go through
     * updateCells. questionIndexes must not be null.
     */
    int[] applyState(final int[] questionIndexes, ButtonState state, boolean combine) {
        if (questionIndexes.length == 1)
            return new int[]{updateCell(questionIndexes[0], state, combine, true, false)};

        return updateCells(questionIndexes, state, combine, false);
    }

    int[] applyEnabled(final int[] questionIndexes, boolean enable) {
        // enable is passed as combine, but with forceState true no merge takes place, so combine
        // has no effect.
        if (questionIndexes.length == 1)
            return new int[]{updateCell(questionIndexes[0], enable ? ButtonState.Enabled : ButtonState.Disabled, enable, true, true)};

        return updateCells(questionIndexes, enable ? ButtonState.Enabled : ButtonState.Disabled, enable, true);
    }

    GridLayoutManager.SpanSizeLookup spanSizeLookup(final int columnCount) {
        return new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // A divider spans every column, which pushes it onto its own row and starts the
                // next section on a fresh one.
                return getItemViewType(position) == 2 ? columnCount : 1;
            }
        };
    }

    /**
     * Bit 0 is enabled, bit 1 visited, bit 2 marked and bit 3 answered. Every state except
     * Disabled sets bit 0, and every state from Visited up also sets bit 1.
     */
    enum ButtonState {
        Disabled((byte) 0),
        Enabled((byte) 1),
        Visited((byte) 3),
        Marked((byte) 7),
        Answered((byte) 0b1011),
        AnsweredAndMarked((byte) 0b1111);

        final byte value;

        ButtonState(int value) {
            this.value = (byte) value;
        }

        /**
         * Returns Disabled for any value not listed.
         */
        static ButtonState fromValue(int value) {
            for (ButtonState s: values()) {
                if (s.value == value)
                    return s;
            }
            return ButtonState.Disabled;
        }
    }

    private static class Cell {
        /**
         * Question number from 1, or -1 for a divider.
         */
        private final int number;
        /**
         * Changed in place by updateCell; holders see the change through the tag.
         */
        private ButtonState state;

        Cell(int number, ButtonState state) {
            this.number = number;
            this.state = state;
        }
    }

    private static class DividerHolder extends RecyclerView.ViewHolder {
        final View divider;

        private DividerHolder(View itemView) {
            super(itemView);
            this.divider = itemView.findViewById(R.id.divider);
        }
    }

    /**
     * Not static, so its click handler can reach the adapter's clickListener.
     */
    private class ButtonHolder extends RecyclerView.ViewHolder {
        final TextView button;
        final ImageView answeredMark;

        ButtonHolder(View itemView) {
            super(itemView);
            this.button = itemView.findViewById(R.id.question_number_button);
            this.answeredMark = itemView.findViewById(R.id.answeredMark);
            this.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        Cell cell = (Cell) v.getTag();
                        // cell.number - 1 turns the shown number back into the zero-based index;
                        // marked is true for both Marked and AnsweredAndMarked.
                        clickListener.onButtonClick(cell.number - 1, cell.state == ButtonState.Marked || cell.state == ButtonState.AnsweredAndMarked);
                    }
                }
            });
        }
    }

    public interface ButtonClickListener {
        void onButtonClick(int questionIndex, boolean marked);
    }
}
