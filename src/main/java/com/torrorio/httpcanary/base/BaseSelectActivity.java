/*
 * Shows a progress view until the first setData call hides it, and attaches an empty-text view to
 * the list so that view appears whenever the list has no items.
 */
package com.torrorio.httpcanary.base;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.torrorio.httpcanary.base.BaseListActivity;
import com.httpcanary.pro.R;

import java.util.List;

public abstract class BaseSelectActivity<T> extends BaseListActivity<T> {

    private View progressView;
    private TextView emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressView = findViewById(R.id.id01f8);
        emptyView = findViewById(R.id.id00ba);
        ((ListView) findViewById(R.id.id0175)).setEmptyView(emptyView);
    }

    @Override
    public void setData(List<T> items) {
        // INVISIBLE keeps the view's space in the layout, and setData must not run before onCreate
        // has assigned progressView.
        progressView.setVisibility(View.INVISIBLE);
        super.setData(items);
    }

    /**
     * Needs onCreate to have run first, since emptyView is assigned there.
     */
    public final void setEmptyText(int resId) {
        emptyView.setText(getString(resId));
    }

    @Override
    public int getLayoutResId() {
        return R.layout.layout005a;
    }
}
