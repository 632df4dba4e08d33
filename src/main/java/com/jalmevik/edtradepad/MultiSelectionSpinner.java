/*
 * A spinner that never lists its items itself: its adapter holds only the text of the current
 * choice, and a click opens an AlertDialog with one check box per item. The dialog is handed the
 * selected array and this spinner as its listener, so each tick lands in onClick, which updates
 * the array, redraws the shown text and reports to the listener. Call setItems before
 * setSelection, because setSelection sizes the new array to the current items and setItems clears
 * every check.
 */
package com.jalmevik.edtradepad;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;

import java.util.ArrayList;
import java.util.List;

/**
 * A spinner whose tap opens a dialog of check boxes, so several of its items can be chosen. It
 * shows the chosen labels, and tells its listener after every change which items are checked, by
 * index and by label, in item order.
 */
public class MultiSelectionSpinner extends AppCompatSpinner implements DialogInterface.OnMultiChoiceClickListener {

    public interface OnMultipleItemsSelectedListener {
        void selectedIndices(List<Integer> indices);

        void selectedStrings(List<String> strings);
    }

    /**
     * The spinner's only adapter; each showSelection empties it and adds exactly one entry, the
     * text to show.
     */
    private final ArrayAdapter<String> shownText;
    private String title;
    private String[] items = new String[0];
    /**
     * Parallel to items: selected[i] is true when items[i] is checked, and both setItems and
     * setSelection give it the same length as items.
     */
    private boolean[] selected = new boolean[0];
    private OnMultipleItemsSelectedListener listener;

    public MultiSelectionSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        shownText = new ArrayAdapter<>(context, R.layout.spinner_item);
        super.setAdapter(shownText);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setItems(String[] items) {
        this.items = items;
        // A new items array drops all earlier checks, so three checked items become none even if
        // the labels are the same.
        selected = new boolean[items.length];
        showSelection();
    }

    /**
     * Checks exactly the items at these indices; indices outside the items are ignored.
     */
    public void setSelection(int[] selectedIndices) {
        // Starts from an empty array, so indices that are not given end up unchecked. For example,
        // items {A, B, C} with input {2, 5, -1} leave only C checked.
        selected = new boolean[items.length];
        for (int index : selectedIndices) {
            if (index >= 0 && index < items.length) {
                selected[index] = true;
            }
        }
        showSelection();
    }

    public void setListener(OnMultipleItemsSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean performClick() {
        // Returns true to mark the click as handled; the OK button only closes the dialog, since
        // every tick has already been applied in onClick.
        new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setMultiChoiceItems(items, selected, this)
                .setPositiveButton(R.string.ok, null)
                .show();
        return true;
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        // which is the dialog row, and it matches the index into items because the dialog was
        // built from items.
        selected[which] = isChecked;
        showSelection();
        // With no listener set, nothing is reported; otherwise the indices are sent first and then
        // the labels.
        if (listener != null) {
            listener.selectedIndices(getSelectedIndices());
            listener.selectedStrings(getSelectedStrings());
        }
    }

    private List<Integer> getSelectedIndices() {
        List<Integer> indices = new ArrayList<>();
        // Walks the items in order, so the indices ascend whatever order the boxes were ticked in.
        for (int i = 0; i < items.length; i++) {
            if (selected[i]) {
                indices.add(i);
            }
        }
        return indices;
    }

    private List<String> getSelectedStrings() {
        List<String> strings = new ArrayList<>();
        for (int index : getSelectedIndices()) {
            strings.add(items[index]);
        }
        return strings;
    }

    private void showSelection() {
        List<String> strings = getSelectedStrings();
        shownText.clear();
        // For checked {0, 2} of {A, B, C} this shows "A, C"; with nothing checked it shows the
        // multiselectnone text.
        shownText.add(strings.isEmpty() ? getContext().getString(R.string.multiselectnone) : String.join(", ", strings));
    }
}
