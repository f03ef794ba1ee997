/*
 * Shows a three-column grid of tools, where each entry pairs an icon, a label and an activity
 * class, and tapping a cell starts that activity. onCreate fills the list first, then sets the
 * adapter, which reads that list for its count and its bindings. GridDividerDecoration draws the
 * theme's list divider along the bottom and right edge of every visible cell. It adds layout
 * offsets only for cells it finds in the last row or the last column.
 */
package com.torrorio.httpcanary.ui.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torrorio.httpcanary.base.BaseActivity;
import com.torrorio.httpcanary.widget.RatioFrameLayout;
import com.httpcanary.pro.R;

import java.util.ArrayList;
import java.util.List;

public class ToolboxActivity extends BaseActivity {
    private List<ToolItem> items;

    /**
     * Holds the icon, the label and the activity to launch for one grid cell.
     */
    private static final class ToolItem {
        final int iconRes;
        final int labelRes;
        final Class<? extends Activity> activityClass;

        private ToolItem(@DrawableRes int iconRes, @StringRes int labelRes, Class<? extends Activity> aClass) {
            this.iconRes = iconRes;
            this.labelRes = labelRes;
            activityClass = aClass;
        }
    }

    private static final class GridDividerDecoration extends RecyclerView.ItemDecoration {
        /**
         * The divider comes from index 0 of this one-entry attribute array, the theme's
         * android.R.attr.listDivider.
         */
        private static final int[] DIVIDER_ATTRS = new int[] {android.R.attr.listDivider};

        private Drawable divider;

        private GridDividerDecoration(Context context) {
            TypedArray styledAttributes = context.obtainStyledAttributes(DIVIDER_ATTRS);
            divider = styledAttributes.getDrawable(0);
            // A TypedArray must be recycled once read, and the drawable is kept in a field for
            // every draw.
            styledAttributes.recycle();
        }

        /**
         * Returns -1 for any layout manager that is not a GridLayoutManager; both callers check
         * for a grid before they use the result.
         */
        private static int getSpanCount(RecyclerView parent) {
            int spanCount = -1;
            RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
            if (layoutManager instanceof GridLayoutManager) {
                spanCount = ((GridLayoutManager) layoutManager).getSpanCount();
            }
            return spanCount;
        }

        @Override
        public final void onDraw(Canvas c, @NonNull RecyclerView parent) {
            // horizontal
            for (int i = 0, size = parent.getChildCount(); i < size; ++i) {
                final View child = parent.getChildAt(i);
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                // Drawables without an intrinsic size report -1, and -1 / 2 is 0, so the clamp
                // keeps a band at least 2 px tall. With height 1 the half is 0, so 1 is used and
                // the band runs from 1 px above the cell's bottom edge to 1 px below it.
                int halfHeight = Math.max(divider.getIntrinsicHeight() / 2, 1);
                int left = child.getLeft() - params.leftMargin;
                int right = child.getRight() + params.rightMargin;
                int top = child.getBottom() + params.bottomMargin - halfHeight;
                int bottom = top + 2 * halfHeight;
                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }

            // vertical
            for (int i = 0, size = parent.getChildCount(); i < size; ++i) {
                final View child = parent.getChildAt(i);
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                // The same clamp as the horizontal pass gives a vertical band of at least 2 px,
                // centred on the cell's right edge.
                int halfWidth = Math.max(divider.getIntrinsicWidth() / 2, 1);
                int top = child.getTop() - params.topMargin;
                int bottom = child.getBottom() + params.bottomMargin;
                int left = child.getRight() + params.rightMargin - halfWidth;
                int right = left + 2 * halfWidth;
                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        }

        @Override
        public final void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            // bottom divider
            int pos = parent.getChildLayoutPosition(view);
            int span = getSpanCount(parent);
            boolean lastLine = true;
            if (parent.getLayoutManager() instanceof GridLayoutManager) {
                RecyclerView.Adapter adapter = parent.getAdapter();
                if (adapter != null) {
                    // Example with 7 items and 3 columns: rowCount is ceil(7/3) = 3. Position 6
                    // gives ceil(7/3) = 3, so it is in the last line. Position 5 gives ceil(6/3) =
                    // 2, so it is not.
                    double rowCount = Math.ceil((double) adapter.getItemCount() / span);
                    lastLine = Math.ceil((double) (pos + 1) / span) >= rowCount;
                }
            }
            if (lastLine) {
                outRect.set(0, 0, 0, divider.getIntrinsicHeight());
            }

            // right divider
            boolean lastColumn = parent.getLayoutManager() instanceof GridLayoutManager && (parent.getChildLayoutPosition(view) + 1) % getSpanCount(parent) == 0;
            if (lastColumn) {
                outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
            }
        }
    }

    private final class ToolAdapter extends RecyclerView.Adapter {
        private void onItemClick(ToolItem item, View view) {
            // Each tool is its own activity, launched by its class through an explicit Intent.
            startActivity(new Intent(getApplicationContext(), item.activityClass));
        }

        @Override
        public final int getItemCount() {
            return items.size();
        }

        @NonNull
        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Passing the parent with attachToRoot false gives the cell the parent's layout params
            // without adding it; RecyclerView adds the view itself.
            return new ToolViewHolder(LayoutInflater.from(getApplicationContext()).inflate(R.layout.layout00ac, parent, false));
        }

        @Override
        public final void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ToolViewHolder viewHolder = (ToolViewHolder) holder;
            ToolItem item = items.get(position);
            viewHolder.titleView.setText(item.labelRes);
            viewHolder.titleView.setCompoundDrawablesWithIntrinsicBounds(0, item.iconRes, 0, 0);
            // The listener is replaced on every bind, so a recycled holder opens the tool now at
            // its position, not the one it showed before.
            viewHolder.rootView.setOnClickListener(view -> onItemClick(item, view));
        }

        private final class ToolViewHolder extends RecyclerView.ViewHolder {
            private final View rootView;
            private final TextView titleView;

            /**
             * The cast assumes the inflated layout's root is a RatioFrameLayout; any other root
             * throws ClassCastException.
             */
            private ToolViewHolder(View itemView) {
                super(itemView);
                ((RatioFrameLayout) itemView).setRatio(1.25f);
                rootView = itemView;
                titleView = itemView.findViewById(R.id.id02c3);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout0061);

        // The order of this list is the grid order, left to right then top to bottom, so seven
        // entries fill rows of 3, 3 and 1. It must be filled before the adapter is set, because
        // getItemCount reads it.
        items = new ArrayList<>();
        items.add(new ToolItem(R.drawable.draw01d0, R.string.str03bf, PingActivity.class));
        items.add(new ToolItem(R.drawable.draw01cc, R.string.str03bd, DNSQueryActivity.class));
        items.add(new ToolItem(R.drawable.draw01ce, R.string.str03be, NetworkConfigActivity.class));
        items.add(new ToolItem(R.drawable.draw01ca, R.string.str03bc, CURLActivity.class));
        items.add(new ToolItem(R.drawable.draw01c8, R.string.str03bb, CertificateExtractActivity.class));
        items.add(new ToolItem(R.drawable.draw01d2, R.string.str03c0, TextDecryptActivity.class));
        items.add(new ToolItem(R.drawable.draw01d4, R.string.str03c1, TimestampActivity.class));

        RecyclerView recyclerView = findViewById(R.id.id02c2);
        // GridDividerDecoration reads this span count for its last-row and last-column checks.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        recyclerView.addItemDecoration(new GridDividerDecoration(this));
        recyclerView.setAdapter(new ToolAdapter());
    }
}
