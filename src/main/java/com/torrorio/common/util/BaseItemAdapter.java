package com.torrorio.common.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;
import java.util.List;

/**
 * A list adapter over the items of ListBaseAdapter: each row is inflated from the layout the
 * subclass names for its position and then bound to its item by the subclass.
 */
public abstract class BaseItemAdapter<T> extends ListBaseAdapter<T> {

    public BaseItemAdapter(Context context) {
        super(context);
    }

    public BaseItemAdapter(Context context, List<T> list) {
        super(context, list);
    }

    public BaseItemAdapter(Context context, T[] array) {
        super(context, array == null ? null : Arrays.asList(array));
    }

    /**
     * The layout of the row at this position. A recycled row is reused as it is, so rows of
     * different layouts must also differ in getItemViewType.
     */
    protected abstract int getLayoutId(int position);

    protected abstract void bindView(View view, T item, int position);

    @SuppressWarnings("unchecked")
    protected static <V extends View> V findView(View view, int id) {
        return (V) view.findViewById(id);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(getLayoutId(position), parent, false);
        }
        bindView(view, getItem(position), position);
        return view;
    }
}
