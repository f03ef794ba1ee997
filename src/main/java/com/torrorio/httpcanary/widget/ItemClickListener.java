package com.torrorio.httpcanary.widget;

import android.view.View;

/**
 * Told which row was clicked, by the view clicked and the row's position.
 */
public interface ItemClickListener {

    void onItemClick(View view, int position);
}
