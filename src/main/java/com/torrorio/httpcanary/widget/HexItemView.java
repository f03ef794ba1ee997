package com.torrorio.httpcanary.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.torrorio.httpcanary.base.BaseBottomDialog;

import java.util.Arrays;

/**
 * Shows bytes as hex dump lines of 16 bytes: offset, hex bytes, then the printable characters.
 * A long press selects the byte under the finger, dragging extends the selection (with a magnifier
 * over anchor), and lifting the finger shows the menu for the selected bytes.
 */
public class HexItemView extends View {

    public static final int BYTES_PER_LINE = 16;
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();
    /**
     * Column where the first byte's hex starts in a line: 8 offset digits and two spaces.
     */
    private static final int HEX_COLUMN = 10;

    public byte[] data;
    /**
     * Selected bytes are [selectionStart, selectionEnd); -1 when nothing is selected.
     */
    public int selectionStart = -1;
    public int selectionEnd = -1;
    public BaseBottomDialog menu;
    public View anchor;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectionPaint = new Paint();
    private Magnifier magnifier;
    private boolean selecting;
    private int selectionAnchor = -1;

    public HexItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setTypeface(Typeface.MONOSPACE);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                getResources().getDisplayMetrics()));
        selectionPaint.setColor(0x553F51B5);
        setOnLongClickListener(v -> startSelection());
    }

    /**
     * One dump line for the bytes at offset: "0000ABCD  48 65 ... |He..|". A last short line is
     * padded so that the characters column lines up.
     */
    public static String formatLine(byte[] data, int offset) {
        StringBuilder sb = new StringBuilder(HEX_COLUMN + BYTES_PER_LINE * 4 + 2);
        for (int shift = 28; shift >= 0; shift -= 4) {
            sb.append(HEX[(offset >>> shift) & 0xF]);
        }
        sb.append("  ");
        int end = Math.min(data.length, offset + BYTES_PER_LINE);
        for (int i = offset; i < offset + BYTES_PER_LINE; i++) {
            if (i < end) {
                sb.append(HEX[(data[i] >> 4) & 0xF]).append(HEX[data[i] & 0xF]).append(' ');
            } else {
                sb.append("   ");
            }
        }
        sb.append('|');
        for (int i = offset; i < end; i++) {
            int b = data[i] & 0xFF;
            sb.append(b >= 0x20 && b < 0x7F ? (char) b : '.');
        }
        return sb.append('|').toString();
    }

    public void setData(byte[] data) {
        this.data = data;
        clearSelection(false);
        requestLayout();
        invalidate();
    }

    public BaseBottomDialog getOptionsWindow() {
        return menu;
    }

    /**
     * Scrolls the lines horizontally to offset pixels.
     */
    public void setScrollOffset(float offset) {
        scrollTo((int) offset, getScrollY());
    }

    /**
     * The selected bytes, or an empty array when nothing is selected.
     */
    public byte[] getSelectionData() {
        if (data == null || selectionStart < 0 || selectionEnd < 0) {
            return new byte[0];
        }
        int start = Math.max(0, Math.min(selectionStart, selectionEnd));
        int end = Math.min(data.length, Math.max(selectionStart, selectionEnd));
        return start < end ? Arrays.copyOfRange(data, start, end) : new byte[0];
    }

    public void clearSelection(boolean redraw) {
        selectionStart = -1;
        selectionEnd = -1;
        selecting = false;
        if (redraw) {
            invalidate();
        }
    }

    private int lineCount() {
        return data == null ? 0 : (data.length + BYTES_PER_LINE - 1) / BYTES_PER_LINE;
    }

    private float lineHeight() {
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        return metrics.descent - metrics.ascent;
    }

    private float charWidth() {
        return textPaint.measureText("0");
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getPaddingLeft() + getPaddingRight()
                + (int) Math.ceil(charWidth() * (HEX_COLUMN + BYTES_PER_LINE * 4 + 2));
        int height = getPaddingTop() + getPaddingBottom() + (int) Math.ceil(lineHeight() * lineCount());
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) {
            return;
        }
        float lineHeight = lineHeight();
        float charWidth = charWidth();
        float ascent = -textPaint.getFontMetrics().ascent;
        int start = Math.min(selectionStart, selectionEnd);
        int end = Math.max(selectionStart, selectionEnd);
        for (int line = 0; line < lineCount(); line++) {
            float top = getPaddingTop() + line * lineHeight;
            int offset = line * BYTES_PER_LINE;
            if (start >= 0) {
                for (int i = Math.max(start, offset); i < Math.min(end, offset + BYTES_PER_LINE); i++) {
                    float left = getPaddingLeft() + charWidth * (HEX_COLUMN + (i - offset) * 3);
                    canvas.drawRect(left, top, left + charWidth * 2, top + lineHeight, selectionPaint);
                }
            }
            canvas.drawText(formatLine(data, offset), getPaddingLeft(), top + ascent, textPaint);
        }
    }

    /**
     * The byte index under (x, y), or -1 outside the hex columns.
     */
    private int byteAt(float x, float y) {
        if (data == null) {
            return -1;
        }
        int line = (int) ((y - getPaddingTop()) / lineHeight());
        int column = (int) ((x + getScrollX() - getPaddingLeft()) / charWidth()) - HEX_COLUMN;
        if (line < 0 || column < 0 || column >= BYTES_PER_LINE * 3) {
            return -1;
        }
        int index = line * BYTES_PER_LINE + column / 3;
        return index < data.length ? index : -1;
    }

    private float lastX;
    private float lastY;

    private boolean startSelection() {
        int index = byteAt(lastX, lastY);
        if (index < 0) {
            return false;
        }
        selectionAnchor = index;
        selectionStart = index;
        selectionEnd = index + 1;
        selecting = true;
        getParent().requestDisallowInterceptTouchEvent(true);
        invalidate();
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (selecting) {
                    int index = byteAt(event.getX(), event.getY());
                    if (index >= 0) {
                        selectionStart = index >= selectionAnchor ? selectionAnchor : selectionAnchor + 1;
                        selectionEnd = index >= selectionAnchor ? index + 1 : index;
                        invalidate();
                    }
                    showMagnifier(event);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (selecting) {
                    selecting = false;
                    if (magnifier != null) {
                        magnifier.dismiss();
                    }
                    if (menu != null) {
                        menu.show();
                    }
                    // The long press already ran, so this only clears the pressed state.
                    super.onTouchEvent(event);
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    private void showMagnifier(MotionEvent event) {
        if (anchor == null) {
            return;
        }
        if (magnifier == null) {
            magnifier = new MagnifierHelper(anchor);
        }
        magnifier.showAt(this, anchor, event);
    }
}
