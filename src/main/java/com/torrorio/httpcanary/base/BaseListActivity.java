package com.torrorio.httpcanary.base;

import android.os.Bundle;
import android.widget.ListView;

import com.torrorio.common.util.BaseItemAdapter;
import com.httpcanary.pro.R;

import java.util.List;

/**
 * Activity showing one list: the subclass supplies the adapter and reacts to clicks and long
 * clicks on items.
 */
public abstract class BaseListActivity<T> extends BaseActivity {

    protected BaseItemAdapter<T> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());
        ListView listView = findViewById(R.id.id0175);
        adapter = createAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> onItemClick(adapter.getItem(position)));
        listView.setOnItemLongClickListener((parent, view, position, id) -> onItemLongClick(adapter.getItem(position)));
    }

    public int getLayoutResId() {
        return R.layout.layout005a;
    }

    public void setData(List<T> items) {
        adapter.setItems(items);
        adapter.notifyDataSetChanged();
    }

    protected abstract BaseItemAdapter<T> createAdapter();

    protected abstract void onItemClick(Object item);

    protected abstract boolean onItemLongClick(Object item);
}
