/*
 * Single-choice picker. It reads a title, a string array and the current selection from intent
 * extras, and marks only the selected string with an image. A click finishes the activity,
 * returning RESULT_OK with the clicked string only when it differs from the current selection.
 */
package com.torrorio.httpcanary.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrorio.httpcanary.base.BaseListActivity;
import com.torrorio.common.util.BaseItemAdapter;
import com.httpcanary.pro.R;

import java.util.Arrays;

public class StringItemSelectListActivity extends BaseListActivity {

    /**
     * Source of the three extra keys; callers must use the public constants, not literal strings.
     */
    private static short[] encoded = {10400, 10429, 10400, 10424, 10417, 3306, 3319, 3302, 3310, 3312, 1022, 1000,
            993, 1000, 1006, 1017, 1000, 1001, 978, 996, 1017, 1000, 992};

    public static final String TITLE_EXTRA = decode(0, 5, 10452);
    public static final String ITEMS_EXTRA = decode(5, 10, 3203);
    public static final String SELECTED_EXTRA = decode(10, 23, 909);

    private String selectedItem;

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
        // May be null, and then no row is marked and every click returns a result.
        selectedItem = getIntent().getStringExtra(SELECTED_EXTRA);
        String[] items = getIntent().getStringArrayExtra(ITEMS_EXTRA);
        // A missing array passes null to setData rather than an empty list.
        setData(items == null ? null : Arrays.asList(items));
    }

    @Override
    protected final boolean onItemLongClick(Object item) {
        return false;
    }

    @Override
    protected void onItemClick(Object item) {
        returnSelection((String) item);
    }

    /**
     * Choosing the already-selected string finishes without setting a result, so the caller does
     * not get RESULT_OK. item must be non-null, since equals is called on it.
     */
    protected void returnSelection(String item) {
        if (!item.equals(selectedItem)) {
            Intent intent = new Intent();
            intent.putExtra(SELECTED_EXTRA, item);
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    @Override
    protected final BaseItemAdapter<String> createAdapter() {
        // The adapter is raw, so each item is cast to String in bindView.
        return new BaseItemAdapter(this) {
            @Override
            protected final int getLayoutId(int position) {
                return R.layout.layout00a9;
            }

            @Override
            protected final void bindView(View view, Object item, int position) {
                // The marker uses INVISIBLE rather than GONE so every row keeps the same layout.
                String string = (String) item;
                ((TextView) findView(view, R.id.id0164)).setText(string);
                ((ImageView) findView(view, R.id.id0163)).setVisibility(string.equals(selectedItem) ? View.VISIBLE : View.INVISIBLE);
            }
        };
    }
}
