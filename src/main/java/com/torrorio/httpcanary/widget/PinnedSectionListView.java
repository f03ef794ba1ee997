package com.torrorio.httpcanary.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView that keeps the section row of the topmost visible row drawn at its top. Section rows
 * are the rows whose view type the adapter calls pinned.
 */
public class PinnedSectionListView extends ListView {

    public interface PinnedSectionListAdapter extends ListAdapter {
        boolean isItemViewTypePinned(int viewType);
    }

    private View pinnedView;
    private int pinnedPosition = -1;

    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            pinnedPosition = -1;
        }

        @Override
        public void onInvalidated() {
            pinnedPosition = -1;
        }
    };

    public PinnedSectionListView(Context context) {
        super(context);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        ListAdapter old = getAdapter();
        if (old != null) {
            old.unregisterDataSetObserver(dataObserver);
        }
        if (adapter != null) {
            adapter.registerDataSetObserver(dataObserver);
        }
        pinnedPosition = -1;
        super.setAdapter(adapter);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int section = findSection(getFirstVisiblePosition());
        if (section < 0 || getChildCount() == 0) {
            pinnedPosition = -1;
            return;
        }
        View first = getChildAt(0);
        // The section row still fully in view needs no pinned copy.
        if (section == getFirstVisiblePosition() && first.getTop() >= getPaddingTop()) {
            return;
        }
        if (section != pinnedPosition || pinnedView == null) {
            pinnedView = getAdapter().getView(section, pinnedPosition < 0 ? null : pinnedView, this);
            pinnedPosition = section;
            int width = getWidth() - getPaddingLeft() - getPaddingRight();
            pinnedView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            pinnedView.layout(0, 0, width, pinnedView.getMeasuredHeight());
        }
        // The next section row pushes the pinned one up as it arrives.
        int offset = 0;
        int next = findNextSection(getFirstVisiblePosition() + 1, getLastVisiblePosition());
        if (next >= 0) {
            int nextTop = getChildAt(next - getFirstVisiblePosition()).getTop();
            offset = Math.min(0, nextTop - getPaddingTop() - pinnedView.getHeight());
        }
        canvas.save();
        canvas.translate(getPaddingLeft(), getPaddingTop() + offset);
        drawChild(canvas, pinnedView, getDrawingTime());
        canvas.restore();
    }

    private boolean isPinned(int position) {
        ListAdapter adapter = getAdapter();
        return adapter instanceof PinnedSectionListAdapter
                && ((PinnedSectionListAdapter) adapter).isItemViewTypePinned(adapter.getItemViewType(position));
    }

    private int findSection(int position) {
        ListAdapter adapter = getAdapter();
        if (adapter == null || position >= adapter.getCount()) {
            return -1;
        }
        for (int i = position; i >= 0; i--) {
            if (isPinned(i)) {
                return i;
            }
        }
        return -1;
    }

    private int findNextSection(int from, int to) {
        for (int i = from; i <= to && i < getAdapter().getCount(); i++) {
            if (isPinned(i)) {
                return i;
            }
        }
        return -1;
    }
}
