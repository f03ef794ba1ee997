/*
 * A vertical RecyclerView that carries a public JsonItemClickListener; the listener receives a
 * string of content.
 */
package com.torrorio.httpcanary.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class JsonRecyclerView extends RecyclerView {

    private static short[] ENCODED = {1741, 1751, 1741};
    /**
     * Built once at class load by XORing the three ENCODED values with the key, so ENCODED must be
     * declared before it.
     */
    public static final String LABEL = decode(0, 3, 1773);
    public JsonItemClickListener jsonItemClickListener;

    public JsonRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        // A LinearLayoutManager created with only a context lays rows out vertically.
        setLayoutManager(new LinearLayoutManager(getContext()));
    }

    public void setOnJsonItemClickListener(JsonItemClickListener listener) {
        this.jsonItemClickListener = listener;
    }

    public interface JsonItemClickListener {
        void onJsonItemClick(String content);
    }

    private static String decode(final int n, final int n2, final int n3) {
        final char[] array = new char[n2 - n];
        for (int i = 0; i < n2 - n; ++i) {
            array[i] = (char)(JsonRecyclerView.ENCODED[n + i] ^ n3);
        }
        return new String(array);
    }

}
