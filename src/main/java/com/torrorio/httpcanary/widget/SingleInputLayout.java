package com.torrorio.httpcanary.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

/**
 * A TextInputLayout holding one text field, with its text read and written as plain strings.
 */
public class SingleInputLayout extends TextInputLayout {

    public SingleInputLayout(Context context) {
        super(context);
    }

    public SingleInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SingleInputLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public EditText getInputView() {
        return getEditText();
    }

    /** The field's text; empty when the layout holds no field yet. */
    public String getInput() {
        EditText editText = getEditText();
        return editText == null ? "" : editText.getText().toString();
    }

    public void setText(CharSequence text) {
        EditText editText = getEditText();
        if (editText != null) {
            editText.setText(text);
            editText.setSelection(editText.length());
        }
    }
}
