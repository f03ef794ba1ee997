/*
 * Base for list action items. The constructor inflates a single TextView label, sets its text from
 * a string resource and passes it to ListedAction. Subclasses keep the Activity for dialogs,
 * toasts and intents.
 */
package com.torrorio.httpcanary.ui.action.item;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.httpcanary.pro.R;

public class BaseActionItem extends ListedAction {

    protected final Activity activity;

    protected BaseActionItem(Activity activity, int textId) {
        super(createLabel(activity, textId));
        this.activity = activity;
    }

    /**
     * The label is inflated against the content view only for its layout params. Because
     * attachToRoot is false, the returned view is not added there; it is handed to the superclass.
     */
    private static TextView createLabel(Activity activity, int textId) {
        TextView textView = (TextView) LayoutInflater.from(activity)
                .inflate(R.layout.layout00b9,
                        (ViewGroup) activity.findViewById(android.R.id.content), false);
        textView.setText(textId);
        return textView;
    }

    /**
     * Subclasses use this as the anchor view for their toasts.
     */
    protected final View getRootView() {
        return activity.findViewById(android.R.id.content);
    }

}
