package com.torrorio.httpcanary.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.Layout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import com.torrorio.httpcanary.base.BaseBottomDialog;

/**
 * Text row with its own selection: a long press selects the character under the finger, dragging
 * extends the selection (with a magnifier over anchor), and lifting the finger shows the actions
 * for the selected text.
 */
public class TextItemView extends AppCompatTextView {

    /**
     * Selected characters are [selectionStart, selectionEnd); -1 when nothing is selected.
     */
    public int selectionStart = -1;
    public int selectionEnd = -1;
    public BaseBottomDialog actions;
    public View anchor;

    private final Paint selectionPaint = new Paint();
    private final Path selectionPath = new Path();
    private Magnifier magnifier;
    private boolean selecting;
    private int selectionAnchor = -1;
    private float lastX;
    private float lastY;

    public TextItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        selectionPaint.setColor(0x553F51B5);
        setOnLongClickListener(v -> startSelection());
    }

    public BaseBottomDialog getOptionsWindow() {
        return actions;
    }

    /**
     * The selected text, or an empty text when nothing is selected.
     */
    public CharSequence getSelectionText() {
        CharSequence text = getText();
        if (TextUtils.isEmpty(text) || selectionStart < 0 || selectionEnd < 0) {
            return "";
        }
        int start = Math.max(0, Math.min(selectionStart, selectionEnd));
        int end = Math.min(text.length(), Math.max(selectionStart, selectionEnd));
        return start < end ? text.subSequence(start, end) : "";
    }

    /**
     * Scrolls the text horizontally to offset pixels and redraws the selection.
     */
    public void updateSelection(float offset) {
        scrollTo((int) offset, getScrollY());
        invalidate();
    }

    public void exitSelectionMode(boolean redraw) {
        selectionStart = -1;
        selectionEnd = -1;
        selecting = false;
        if (redraw) {
            invalidate();
        }
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        // Fields are still unset while the super constructor sets the initial text.
        if (selectionPaint != null) {
            exitSelectionMode(false);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Layout layout = getLayout();
        if (layout != null && selectionStart >= 0 && selectionEnd >= 0 && selectionStart != selectionEnd) {
            int length = getText().length();
            int start = Math.min(length, Math.min(selectionStart, selectionEnd));
            int end = Math.min(length, Math.max(selectionStart, selectionEnd));
            selectionPath.reset();
            layout.getSelectionPath(start, end, selectionPath);
            canvas.save();
            canvas.translate(getTotalPaddingLeft(), getTotalPaddingTop());
            canvas.drawPath(selectionPath, selectionPaint);
            canvas.restore();
        }
        super.onDraw(canvas);
    }

    private boolean startSelection() {
        CharSequence text = getText();
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        int offset = Math.min(getOffsetForPosition(lastX, lastY), text.length() - 1);
        selectionAnchor = offset;
        selectionStart = offset;
        selectionEnd = offset + 1;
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
                    int offset = getOffsetForPosition(event.getX(), event.getY());
                    selectionStart = offset >= selectionAnchor ? selectionAnchor : selectionAnchor + 1;
                    selectionEnd = offset >= selectionAnchor ? Math.min(offset + 1, getText().length()) : offset;
                    invalidate();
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
                    if (actions != null) {
                        actions.show();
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
