package com.torrorio.httpcanary.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.torrorio.httpcanary.model.MimeType;

import java.util.ArrayList;
import java.util.List;

/**
 * Text field for a header value. For a header whose value is a content type (Content-Type,
 * Accept) it suggests the known MIME types as the user types; other headers get no suggestions.
 */
public class HttpHeaderValueInputView extends AppCompatAutoCompleteTextView {

    public HttpHeaderValueInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setThreshold(1);
    }

    /**
     * Chooses the suggestions for the header named name (case-insensitive); null clears them.
     */
    public void setHeaderName(String name) {
        if ("Content-Type".equalsIgnoreCase(name) || "Accept".equalsIgnoreCase(name)) {
            setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, mimeTypes()));
        } else {
            setAdapter((ArrayAdapter<String>) null);
        }
    }

    private static List<String> mimeTypes() {
        List<String> types = new ArrayList<>();
        for (MimeType type : MimeType.values()) {
            String value = type.mimeType();
            if (value != null && !types.contains(value)) {
                types.add(value);
            }
        }
        return types;
    }
}
