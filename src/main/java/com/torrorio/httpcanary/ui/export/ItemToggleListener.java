/*
 * Menu action that flips one chunk's selected flag between 0 and 1 and refreshes the adapter. Its
 * title resource is chosen once, from the flag's value when the action is built.
 */
package com.torrorio.httpcanary.ui.export;

import android.app.Activity;
import android.view.View;

import com.torrorio.httpcanary.ui.action.item.BaseActionItem;
import com.torrorio.httpcanary.ui.capture.ChunkListAdapter;
import com.torrorio.httpcanary.ui.capture.ChunkListAdapter.ChunkItem;
import com.httpcanary.pro.R;

public final class ItemToggleListener extends BaseActionItem {
    private final ChunkListAdapter adapter;
    private final int position;

    @Override
    public final void onClick(View view) {
        super.onClick(view);
        ChunkItem chunkItem = adapter.getItem(position);
        // A flag holding any value other than 0 or 1 is left unchanged and triggers no refresh.
        if (chunkItem.selected == 1) {
            chunkItem.selected = 0;
            adapter.notifyDataSetChanged();
        } else if (chunkItem.selected == 0) {
            chunkItem.selected = 1;
            adapter.notifyDataSetChanged();
        }
    }

    public ItemToggleListener(Activity activity, ChunkListAdapter adapter, int position) {
        // The title is fixed here and does not change after a toggle.
        super(activity, adapter.getItem(position).selected == 0 ? R.string.str03c5 : R.string.str03cc);
        this.adapter = adapter;
        this.position = position;
    }
}
