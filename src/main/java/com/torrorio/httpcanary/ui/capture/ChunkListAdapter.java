/*
 * Shows a captured stream as a list of timestamped chunks, each sent or received. The relay calls
 * onHeader and onChunk, and each posts work to the UI thread: updateTitle sets the activity title,
 * and addChunk appends a SentChunk (type 0) or ReceivedChunk (type 1) and refreshes the list.
 * bindView draws each row with edge padding, time, a 1-based index, a type label and colour. It
 * shows the data as text or hex according to the item's selected flag, which selectAll and
 * deselectAll set for every item. Clicks on either data view go to the public listener field.
 */
package com.torrorio.httpcanary.ui.capture;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.torrorio.httpcanary.relay.StreamListener;
import com.torrorio.httpcanary.ui.menu.HexSelectionMenu;
import com.torrorio.httpcanary.ui.menu.SelectionActions;
import com.torrorio.httpcanary.widget.HexItemView;
import com.torrorio.httpcanary.widget.ItemClickListener;
import com.torrorio.httpcanary.widget.TextItemView;
import com.torrorio.common.util.BaseItemAdapter;
import com.torrorio.common.util.DateUtils;
import com.httpcanary.pro.R;

public final class ChunkListAdapter
        extends BaseItemAdapter<ChunkListAdapter.ChunkItem> implements StreamListener
{
    /**
     * Read only by decode, which XORs a slice with a key: entries 0 to 11 build LABEL_KEY and
     * entry 12 builds the title separator.
     */
    private static short[] encodedChars = {
            5692, 5692, 5710, 5657,
            5657, 5710, 5639, 5639,
            5722, 5671, 5671, 5671, -2587
    };

    /**
     * Built once at class load from twelve table entries XORed with 5748, then passed with each
     * row's timestamp to DateUtils.formatMillis.
     */
    private static final String LABEL_KEY = decode(0, 12, 5748);
    private final FragmentActivity activity;
    private final View contentView;
    public ItemClickListener listener;

    public ChunkListAdapter(FragmentActivity activity)
    {
        super(activity);
        this.activity = activity;
        // Looked up once here, then used as the anchor for every selection menu and action set
        // that bindView attaches.
        contentView = activity.findViewById(android.R.id.content);
    }

    @Override
    protected int getLayoutId(int position)
    {
        // Every row uses this one layout, so both view types share it and differ only in what
        // bindView sets.
        return R.layout.layout00ad;
    }

    @Override
    public int getItemViewType(int position)
    {
        ChunkItem item = getItem(position);
        // The item type is 0 for sent and 1 for received, which keeps it in the range 0 to
        // getViewTypeCount() - 1 that the adapter recycling contract requires.
        return item.type;
    }

    @Override
    public int getViewTypeCount()
    {
        return 2; /* one per chunk type */
    }

    @Override
    protected void bindView(View view, ChunkItem item0, int position)
    {
        ChunkItem item = item0;
        LinearLayout layout = (LinearLayout) view;

        // The first row gets the dimen0151 top inset and the last row gets it as the bottom inset;
        // other edges get dimen0150. A one-item list gets dimen0151 on both. Left and right
        // padding are kept from the layout.
        final int paddingTop;
        if (position == 0)
        {
            paddingTop = getDimensionOffset(R.dimen.dimen0151);
        }
        else
        {
            paddingTop = getDimensionOffset(R.dimen.dimen0150);
        }
        final int paddingBottom;
        if (position == getCount() - 1)
        {
            paddingBottom = getDimensionOffset(R.dimen.dimen0151);
        }
        else
        {
            paddingBottom = getDimensionOffset(R.dimen.dimen0150);
        }
        layout.setPadding(layout.getPaddingLeft(), paddingTop,
                layout.getPaddingRight(), paddingBottom);

        ((TextView) findView(view, R.id.id02d8)).setText(
                DateUtils.formatMillis(LABEL_KEY, item.timestamp));
        ((TextView) findView(view, R.id.id02d6)).setText(
                String.valueOf(position + 1));
        // The index label shows position + 1, so the first row reads 1.
        TextItemView textItemView = findView(view, R.id.id02d7);
        HexItemView hexItemView = findView(view, R.id.id02d5);
        TextView type = findView(view, R.id.id02d4);
        type.setText(item.type == 0 ? R.string.str03cb : R.string.str03ca);
        // A menu and anchor are attached only while getOptionsWindow returns null, so a row that
        // already has one keeps it.
        if (hexItemView.getOptionsWindow() == null)
        {
            HexSelectionMenu menu = new HexSelectionMenu(activity,
                    hexItemView);
            View anchor = contentView;
            hexItemView.menu = menu;
            hexItemView.anchor = anchor;
        }
        hexItemView.setBackgroundColor(activity.getResources().getColor(
                item.type == 0 ?
                        R.color.color0024 : R.color.color0023));
        // Listeners are set again on every bind so the captured position matches the row now
        // shown.
        hexItemView.setOnClickListener(view1 -> onRowClick(position, view1));
        if (textItemView.getOptionsWindow() == null)
        {
            SelectionActions actions = new SelectionActions(activity,
                    textItemView);
            View anchor = contentView;
            textItemView.actions = actions;
            textItemView.anchor = anchor;
        }
        textItemView.setOnClickListener(view1 -> onItemClick(position, view1));
        textItemView.setBackgroundColor(activity.getResources().getColor(
                item.type == 0 ?
                        R.color.color0024 : R.color.color0023));
        /* 0 shows the chunk as text, otherwise as hex */
        if (item.selected == 0)
        {
            // Bytes are turned into text with the platform default charset. The hex view is
            // cleared and hidden so a reused row shows only this item's data.
            textItemView.setText(new String(item.data));
            textItemView.setVisibility(View.VISIBLE);
            hexItemView.setData(null);
            hexItemView.setVisibility(View.GONE);
        }
        else
        {
            textItemView.setText(null);
            textItemView.setVisibility(View.GONE);
            hexItemView.setData(item.data);
            hexItemView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the field once into a local and drops the click when no listener is set; onRowClick
     * forwards to the same listener in the same way.
     */
    private void onItemClick(int position, View view)
    {
        ItemClickListener l = listener;
        if (l != null)
        {
            l.onItemClick(view, position);
        }
    }

    private void onRowClick(int position, View view)
    {
        ItemClickListener l = listener;
        if (l != null)
        {
            l.onItemClick(view, position);
        }
    }

    private int getDimensionOffset(int resId)
    {
        return context.getResources().getDimensionPixelOffset(resId);
    }

    @Override
    public void onHeader(String address, int port)
    {
        // Both stream callbacks post to the UI thread because views and the item list may be
        // touched only there.
        activity.runOnUiThread(() -> updateTitle(address, port));
    }

    @Override
    public void onChunk(boolean sent, long time, byte[] chunk)
    {
        // The chunk array is stored in the item as passed, without a copy.
        activity.runOnUiThread(() -> addChunk(sent, time, chunk));
    }

    private void updateTitle(String address, int port)
    {
        // The title is address, a one-character separator from entry 12 XORed with -2593, then
        // port.
        activity.setTitle(address + decode(12, 13, -2593) + port);
    }

    private void addChunk(boolean sent, long time, byte[] chunk)
    {
        ChunkItem item;
        if (sent)
        {
            item = new SentChunk(time, chunk);
        }
        else
        {
            item = new ReceivedChunk(time, chunk);
        }
        // Each chunk appends one item and triggers a refresh of the whole list.
        addItem(item);
        notifyDataSetChanged();
    }

    /**
     * Setting every item to 0 switches all rows to the text view; selectAll sets 1 to show hex.
     */
    public final void deselectAll()
    {
        for (ChunkItem item : getItems())
        {
            item.selected = 0;
        }
        notifyDataSetChanged();
    }

    public final void selectAll()
    {
        for (ChunkItem item : getItems())
        {
            item.selected = 1;
        }
        notifyDataSetChanged();
    }

    /**
     * Casts each short in [start, end) XORed with key to a char; for example decode(0, 12, 5748)
     * yields 12 chars. If end is less than start, array creation throws.
     */
    private static String decode(int start, int end, int key)
    {
        char[] chars = new char[end - start];
        for (int i = 0; i < end - start; i++)
        {
            chars[i] = (char) (encodedChars[start + i] ^ key);
        }
        return new String(chars);
    }

    private static final class ReceivedChunk
            extends ChunkItem
    {
        private ReceivedChunk(long timestamp2, byte[] data2)
        {
            super(timestamp2, 1, data2);
        }
    }

    private static final class SentChunk
            extends ChunkItem
    {

        private SentChunk(long timestamp2, byte[] data2)
        {
            super(timestamp2, 0, data2);
        }
    }

    public abstract static class ChunkItem
    {
        /**
         * The type is 0 for sent and 1 for received; it picks the view type, the label string and
         * the background colour.
         */
        public final int type;

        public final byte[] data;
        final long timestamp;
        /**
         * Starts at 0 (text); any non-zero value makes bindView show hex.
         */
        public int selected;

        private ChunkItem(long timestamp, int type, byte[] data)
        {
            this.timestamp = timestamp;
            this.type = type;
            this.data = data;
            this.selected = 0;
        }
    }
}
