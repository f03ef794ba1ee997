package com.torrorio.httpcanary.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical LinearLayout that shows every row of a ListAdapter at once, between its header and
 * footer views, for lists placed inside a scrolling parent. Rows are rebuilt whenever the adapter
 * reports a change; no row is recycled.
 */
public class SimulateListView extends LinearLayout {

    public interface OnItemClickListener {
        void onItemClick(SimulateListView parent, View view, int position, long id);
    }

    private final List<View> headerViews = new ArrayList<>();
    private final List<View> footerViews = new ArrayList<>();
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            layoutRows();
        }

        @Override
        public void onInvalidated() {
            layoutRows();
        }
    };
    private ListAdapter adapter;
    private OnItemClickListener onItemClickListener;

    public SimulateListView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public SimulateListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public SimulateListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
    }

    public void addHeaderView(View view) {
        headerViews.add(view);
        layoutRows();
    }

    public void addFooterView(View view) {
        footerViews.add(view);
        layoutRows();
    }

    public ListAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        layoutRows();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
        layoutRows();
    }

    private void layoutRows() {
        removeAllViews();
        for (View header : headerViews) {
            addView(header);
        }
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                final int position = i;
                View row = adapter.getView(position, null, this);
                // A row that sets its own click listener in getView keeps it.
                if (onItemClickListener != null && !row.hasOnClickListeners()) {
                    row.setOnClickListener(v -> onItemClickListener.onItemClick(this, v, position,
                            adapter.getItemId(position)));
                }
                addView(row);
            }
        }
        for (View footer : footerViews) {
            addView(footer);
        }
    }
}
