/*
 * Dialog for choosing a SortType and an ascending flag. A SortAdapter lists every SortType as a
 * single-choice row and holds the pending choice; tapping a row updates it and refreshes the list.
 * The check box flips on each click. The positive button hands the adapter's type and the box's
 * state to SortListener, while the negative button only closes the dialog. On every dismiss the
 * positive button is replaced with an empty label and no listener.
 */
package com.torrorio.httpcanary.ui.menu;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.appcompat.app.AlertDialog;

import com.torrorio.common.util.BaseItemAdapter;
import com.torrorio.httpcanary.model.SortType;
import com.torrorio.httpcanary.widget.SimulateListView;
import com.httpcanary.pro.R;

public final class SortDialog extends AlertDialog {

    public SortDialog(final Context context, SortType currentSortType, boolean ascending,
                      final SortListener listener) {
        super(context);
        View layout = LayoutInflater.from(getContext())
                .inflate(R.layout.layout00e3, (ViewGroup) findViewById(android.R.id.content), false);

        SimulateListView sortTypeListView = layout.findViewById(R.id.id0280);
        // The adapter starts with the caller's current type checked and keeps the pending choice
        // until confirmation.
        final SortAdapter sortTypeAdapter = new SortAdapter(context, currentSortType);
        sortTypeListView.setAdapter(sortTypeAdapter);
        sortTypeListView.setOnItemClickListener((parent, view, position, id) ->
                selectItem(sortTypeAdapter, parent, view, position, id));

        final CheckedTextView ascendingCheckBox = layout.findViewById(R.id.id027f);
        ascendingCheckBox.setChecked(ascending);
        // The click listener flips the CheckedTextView, whose state changes only through
        // setChecked here.
        ascendingCheckBox.setOnClickListener(v -> toggleChecked(ascendingCheckBox, v));

        setTitle(R.string.str038e);
        setView(layout);
        // The pending row and check box are read only here, so a cancel or back press discards
        // those changes.
        setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.str00d0), (dialog, which) ->
                confirmSelection(listener, sortTypeAdapter, ascendingCheckBox, dialog, which));
        // With a null listener, tapping the negative button just dismisses the dialog.
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.str00d1), (OnClickListener) null);

        setOnDismissListener(di -> clearPositiveButton(di));
    }

    /**
     * Runs on every dismiss, confirmed or not. Replacing the positive button drops the lambda that
     * holds the SortListener.
     */
    private void clearPositiveButton(DialogInterface di) {
        setButton(DialogInterface.BUTTON_POSITIVE, "", (OnClickListener) null);
    }

    private static void toggleChecked(CheckedTextView ascendingCheckBox, View v) {
        ascendingCheckBox.setChecked(!ascendingCheckBox.isChecked());
    }

    private void confirmSelection(SortListener listener, SortAdapter sortTypeAdapter,
                                  CheckedTextView ascendingCheckBox, DialogInterface dialog, int which) {
        listener.onSelected(sortTypeAdapter.sortType, ascendingCheckBox.isChecked());
        dismiss();
    }

    private static void selectItem(SortAdapter sortTypeAdapter, SimulateListView parent, View view,
                                   int position, long id) {
        // The cast assumes the adapter's items are the SortType values passed to its constructor.
        sortTypeAdapter.sortType = (SortType) sortTypeAdapter.getItem(position);
        // Rebinding all rows moves the check mark, since only the row equal to sortType is
        // checked.
        sortTypeAdapter.notifyDataSetChanged();
    }

    private static final class SortAdapter extends BaseItemAdapter {

        private SortType sortType;

        private SortAdapter(Context context, SortType sortType) {
            super(context, SortType.values());
            this.sortType = sortType;
        }

        @Override
        protected final int getLayoutId(int position) {
            // Every row uses the platform single-choice layout, whose root is a CheckedTextView,
            // as the cast in bindView requires.
            return android.R.layout.simple_list_item_single_choice;
        }

        @Override
        protected final void bindView(View view, Object o, int position) {
            SortType t = (SortType) o;
            CheckedTextView checkedTextView = (CheckedTextView) view;
            checkedTextView.setText(t.getDescription());
            // Identity comparison works for enum constants. A null current type leaves every row
            // unchecked.
            checkedTextView.setChecked(t == sortType);
        }

    }

    public interface SortListener {
        void onSelected(SortType type, boolean ascending);
    }

}
