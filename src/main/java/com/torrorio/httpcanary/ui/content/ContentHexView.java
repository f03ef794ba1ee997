/*
 * Renders a byte buffer as a hex dump, with one row per line showing an offset, the byte values in
 * hex and the same bytes as text. setData hands the buffer to BackgroundExecutor. There,
 * buildLines measures how many bytes fit the screen width in a monospace paint, splits the bytes
 * into rows and stores the per-line count in bytesPerLine. It then posts updateLines to the UI
 * thread, which may add a footer and installs HexLinesAdapter. The adapter uses bytesPerLine for
 * offsets and padding and lets a tap toggle a row's highlight.
 */
package com.torrorio.httpcanary.ui.content;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torrorio.httpcanary.FormatUtils;
import com.torrorio.httpcanary.utils.BackgroundExecutor;
import com.torrorio.common.util.BaseItemAdapter;
import com.httpcanary.pro.R;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class ContentHexView extends FrameLayout {

    /**
     * Written by buildLines before it posts updateLines, and read by the adapter for every offset
     * and pad. It is zero until the first build.
     */
    private int bytesPerLine;
    private ListView linesList;

    private static short[] 密文 = {-73,-73,-89,-4557,-3568,-3568,-3568,-3568,-3568,-3584,-3584,-54,-38,-38,-8841,-9154};

    private static String 解码(int 起始,int 结束,int 密钥){
        char[] 字符 = new char[结束-起始];
        for (int i=0;i<(结束-起始);i++)
        {
            字符[i] = (char)(密钥 ^ 密文[起始 + i]);
        }
        return new String(字符);
    }

    public ContentHexView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Override methods
     */

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        View emptyView = findViewById(R.id.id0139);
        linesList = findViewById(R.id.id0134);
        // The list shows emptyView whenever it has no rows, including the time before the
        // background build posts its result.
        linesList.setEmptyView(emptyView);
    }

    /**
     * Public methods
     */

    public final void setData(ByteBuffer buffer, int artificialLength) {
        // Returns without starting a build, so whatever the list already shows stays.
        if (buffer == null || !buffer.hasRemaining()) {
            return;
        }

        BackgroundExecutor.execute(() -> buildLines(buffer, artificialLength));
    }

    /**
     * Private methods
     */

    //背景THREAD!!
    private void buildLines(ByteBuffer buffer, int artificialLength) {
        byte[] array = buffer.array();
        int limit = buffer.remaining();

        TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        paint.setTypeface(Typeface.MONOSPACE);
        paint.setTextSize(getResources().getDimension(R.dimen.dimen0091));

        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        // The available width is the screen width minus three times a dimension resource. It does
        // not depend on this view having been laid out.
        int textViewWidth = screenWidth - getResources().getDimensionPixelOffset(R.dimen.dimen0090) * 3;

        // grow the line one byte at a time until it no longer fits the width
        StringBuilder hex = new StringBuilder(解码(0, 3, -121));
        StringBuilder chars = new StringBuilder(解码(3, 4, -4526));
        int bytesPerLine = 0;
        // Each pass adds a three-character chunk and one sample char to the measured string. The
        // loop stops at the first count whose text is no narrower than the width, and that count
        // becomes bytesPerLine.
        while (paint.measureText(hex.toString() + 解码(4, 11, -3552) + chars.toString()) < textViewWidth) {
            bytesPerLine++;
            hex.append(解码(11, 14, -22));
            chars.append("a");
        }

        // Example: 100 bytes at 16 per line gives 7 lines, and the last line takes min(16, 100 -
        // 96) = 4 bytes.
        int lines = (int) Math.ceil(((double) limit) / bytesPerLine);
        List<Pair<String, String>> data = new ArrayList<>(lines);
        int offset = 0;
        for (int i = 0; i < lines; i++) {
            int count = Math.min(bytesPerLine, limit - offset);
            StringBuilder hexContent = new StringBuilder();
            for (int j = 0, o = offset; o < offset + count; j++, o++) {
                if (j != 0) {
                    hexContent.append(解码(14, 15, -8873));
                }
                // Masking with 0xFF reads the byte as unsigned, so -1 becomes 255 and "ff".
                // One-digit results such as "a" for 10 get a one-character prefix, and every
                // result is uppercased.
                String str = Integer.toHexString(array[o] & 0xFF);
                if (str.length() < 2) {
                    str = 解码(15, 16, -9202) + str;
                }
                hexContent.append(str.toUpperCase());
            }

            // Decodes the same bytes with the platform default charset for the text column.
            String charContent = new String(array, offset, count);
            data.add(new Pair<>(hexContent.toString(), charContent));
            offset += count;
        }

        this.bytesPerLine = bytesPerLine;
        // The footer is shown when the buffer holds at least artificialLength bytes.
        boolean hasFooter = buffer.remaining() >= artificialLength; //whetherfooter
        post(() -> updateLines(hasFooter, data));
    }

    //UITHREAD!!
    private void updateLines(boolean hasFooter, List<Pair<String, String>> data) {
        if (hasFooter) {
            // The footer is added before setAdapter, the order ListView requires on older platform
            // releases.
            linesList.addFooterView(LayoutInflater.from(getContext()).inflate(R.layout.layout00d1, linesList, false));
        }
        linesList.setAdapter(new HexLinesAdapter(getContext(), data));
    }

    /**
     * Inner class
     */

    private final class HexLinesAdapter extends BaseItemAdapter {

        private static short[] 密文 = {-706,-7503,-4729,-4702,-4690,-4688,-4694,-4686,-4642,-4642,-7099,-7041,-7102,-7093,-1925,-1954,-1966,-2014,-8196,-8226,-8270,-8270};

        private static String 解码(int 起始,int 结束,int 密钥){
            char[] 字符 = new char[结束-起始];
            for (int i=0;i<(结束-起始);i++)
            {
                字符[i] = (char)(密钥 ^ 密文[起始 + i]);
            }
            return new String(字符);
        }

        /**
         * Holds the rows currently highlighted, compared by Pair equality rather than by position.
         */
        private List<Pair<String, String>> lines = new ArrayList<>();

        private HexLinesAdapter(Context context, List<Pair<String, String>> data) {
            super(context, data);
        }

        @Override
        protected int getLayoutId(int position) {
            return R.layout.layout0098;
        }

        @Override
        protected void bindView(View view, Object object, int position) {
            Pair<String, String> line = (Pair<String, String>) object;
            TextView offsetView = findView(view, R.id.id0141);
            // Integer.toHexString gives the hex offset, e.g. 16 * 3 = "30". A prefix is chosen by
            // digit count, and values of five or more digits get none.
            String lineOffsetHex = Integer.toHexString(ContentHexView.this.bytesPerLine * position);
            if (lineOffsetHex.length() < 2) {
                lineOffsetHex = FormatUtils.format(解码(2,10,-4637)) + lineOffsetHex;
            } else if (lineOffsetHex.length() < 3) {
                lineOffsetHex = FormatUtils.format(解码(10,14,-7117)) + lineOffsetHex;
            } else if (lineOffsetHex.length() < 4) {
                lineOffsetHex = FormatUtils.format(解码(14,18,-2017)) + lineOffsetHex;
            } else if (lineOffsetHex.length() < 5) {
                lineOffsetHex = FormatUtils.format(解码(18,22,-8305)) + lineOffsetHex;
            }
            offsetView.setText(lineOffsetHex.toUpperCase());

            TextView contentView = findView(view, R.id.id0140);
            contentView.setText(formatLine(line));

            // Rows are recycled, so padding is reset on every bind. With a single row the
            // first-line branch wins, and that row gets only top padding.
            if (position == 0) { //firstline
                view.setPadding(
                        view.getPaddingLeft(),
                        ContentHexView.this.getResources().getDimensionPixelOffset(R.dimen.dimen0090),
                        view.getPaddingRight(),
                        0);
            } else if (position == getCount() - 1) { //lastline
                view.setPadding(
                        view.getPaddingLeft(),
                        0,
                        view.getPaddingRight(),
                        ContentHexView.this.getResources().getDimensionPixelOffset(R.dimen.dimen0090));
            } else {
                view.setPadding(
                        view.getPaddingLeft(),
                        0,
                        view.getPaddingRight(),
                        0);
            }

            // Zero is fully transparent, which clears any highlight a recycled row carried.
            int backgroundColor = 0;
            if (lines.contains(line)) {
                backgroundColor = ContentHexView.this.getResources().getColor(R.color.hex_selected_line);
            }
            view.setBackgroundColor(backgroundColor);
            view.setOnClickListener(view1 -> toggleSelection(position, line, view1));
        }

        private String formatLine(Pair<String, String> line) {
            StringBuilder formatHexLine = new StringBuilder(line.first);
            // Pads the hex column to bytesPerLine * 3 characters so the text column lines up.
            // Example at 16 per line: a full row has 16 * 2 + 15 separators = 47 characters and
            // gets one pad char, while a 4-byte last row has 11 and gets 37.
            if (formatHexLine.length() < ContentHexView.this.bytesPerLine * 3) {
                for (int i = 0; i < ContentHexView.this.bytesPerLine * 3 - line.first.length(); i++) {
                    formatHexLine.append(解码(0,1,-738));
                }
            }
            return formatHexLine.append(解码(1,2,-7535)).append(line.second).toString();
        }

        //CLICK――TOGGLE SELECTION HIGHLIGHT
        private void toggleSelection(int position, Pair<String, String> line, View itemView) {
            if (position >= getCount()) {
                return;
            }

            if (lines.contains(line)) {
                lines.remove(line);
            } else {
                lines.add(line);
            }

            // Rebinding all rows applies the new background through bindView.
            notifyDataSetChanged();
        }
    }
}
