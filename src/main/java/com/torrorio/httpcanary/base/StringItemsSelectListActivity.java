/*
 * Multi-choice picker. It takes a title, the item list and the initial selection from intent
 * extras, and each click toggles an item in selectedItems and redraws the checkmarks. On back, a
 * selection that differs from the starting copy is returned with RESULT_OK; otherwise back behaves
 * normally. Subclasses can read the live selection through getSelectedItems.
 */
package com.torrorio.httpcanary.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.torrorio.common.util.BaseItemAdapter;
import com.torrorio.httpcanary.widget.CheckedImageView;
import com.httpcanary.pro.R;

import java.util.ArrayList;
import java.util.Arrays;

public class StringItemsSelectListActivity extends BaseSelectActivity {

    /**
     * Source of the three extra keys exposed as public constants.
     */
    private static short[] encoded = {3324, 3297, 3324, 3300, 3309, 718, 723, 706, 714, 724, 7817, 7839, 7830, 7839,
            7833, 7822, 7839, 7838, 7845, 7827, 7822, 7839, 7831, 7817};

    public static final String TITLE_EXTRA = decode(0, 5, 3208);
    public static final String ITEMS_EXTRA = decode(5, 10, 679);
    public static final String SELECTED_EXTRA = decode(10, 24, 7930);

    private ArrayList<String> originalItems;
    private ArrayList<String> selectedItems;
    protected final ArrayList<String> getSelectedItems() { return selectedItems; }

    // XOR-decodes a slice of the encoded table.
    private static String decode(int fromIndex, int endIndex, int key) {
        char[] result = new char[endIndex - fromIndex];
        for (int i = 0; i < endIndex - fromIndex; i++) {
            result[i] = (char) (encoded[fromIndex + i] ^ key);
        }
        return new String(result);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra(TITLE_EXTRA));
        // A missing extra becomes an empty list, so clicks can add to it.
        selectedItems = getIntent().getStringArrayListExtra(SELECTED_EXTRA);
        if (selectedItems == null) {
            selectedItems = new ArrayList<>();
        }
        // The snapshot is a separate copy, so later toggles do not change it and onBackPressed can
        // compare against it.
        originalItems = new ArrayList<>(selectedItems);
        setData(getIntent().getStringArrayListExtra(ITEMS_EXTRA));
    }

    @Override
    protected final void onItemClick(Object item) {
        String text = (String) item;
        // text is a String, so remove takes the remove(Object) overload and drops the first equal
        // entry, not an index.
        if (selectedItems.contains(text)) {
            selectedItems.remove(text);
        } else {
            // New picks are appended, so the list keeps click order.
            selectedItems.add(text);
        }
        // adapter comes from the base class; the refresh makes bindView redraw every checkmark.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected final boolean onItemLongClick(Object item) {
        return false;
    }

    @Override
    protected final BaseItemAdapter<String> createAdapter() {
        return new BaseItemAdapter(this) {
            @Override
            protected final int getLayoutId(int position) {
                return R.layout.layout00aa;
            }

            @Override
            protected final void bindView(View view, Object item, int position) {
                // Checked state is looked up in selectedItems on every bind, so it always matches
                // the current selection.
                String string = (String) item;
                ((TextView) findView(view, R.id.id0164)).setText(string);
                ((CheckedImageView) findView(view, R.id.id0163)).setChecked(selectedItems.contains(string));
            }
        };
    }

    @Override
    public void onBackPressed() {
        // The comparison is order-sensitive. Starting from [A, B], deselecting and reselecting A
        // gives [B, A], which counts as changed and is returned.
        if (!Arrays.equals(originalItems.toArray(), selectedItems.toArray())) {
            Intent intent = new Intent();
            intent.putStringArrayListExtra(SELECTED_EXTRA, selectedItems);
            setResult(RESULT_OK, intent);
            // Finishing directly skips super.onBackPressed, so the result set just above is what
            // the caller receives.
            finish();
        } else {
            super.onBackPressed();
        }
    }
}
