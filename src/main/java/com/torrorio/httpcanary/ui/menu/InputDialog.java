/*
 * Shows a titled AlertDialog holding a SingleInputLayout and reports a trimmed, non-empty entry to
 * an InputListener. The positive button is created with no listener and rebound from the show
 * listener, so clicks go through onConfirmClicked instead of closing the dialog directly.
 */
package com.torrorio.httpcanary.ui.menu;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.torrorio.httpcanary.widget.ListeningDialogBuilder;
import com.torrorio.httpcanary.widget.SingleInputLayout;
import com.httpcanary.pro.R;

public final class InputDialog {

    /**
     * Receives the trimmed, non-empty text after the dialog has been dismissed.
     */
    public interface InputListener {
        void onInput(String filename);
    }

    public static void show(Activity activity, InputListener listener) {
        String title = activity.getString(R.string.str00bc);
        final String positive = activity.getString(R.string.str00bb);
        // Inflated against the content view only for layout params. The cast below requires the
        // layout's root to be a SingleInputLayout.
        View view = LayoutInflater.from(activity).inflate(R.layout.layout00e2,
                (ViewGroup) activity.findViewById(android.R.id.content), false);
        final SingleInputLayout singleInputLayout = (SingleInputLayout) view;
        singleInputLayout.setErrorEnabled(false);
        AlertDialog.Builder builder = new ListeningDialogBuilder(activity).setTitle(title).setView(singleInputLayout);
        // A null listener still makes AlertDialog create the button; the real click handler is
        // attached once the dialog is shown.
        builder.setPositiveButton(positive, null);
        final AlertDialog dialog = builder.create();
        // Binding waits for the show listener, since the dialog's button views are available from
        // then on.
        dialog.setOnShowListener(di -> bindPositiveButton(dialog, singleInputLayout, listener, di));
        dialog.show();
    }

    // Handles the positive button itself so that an empty input keeps the dialog open.
    private static void bindPositiveButton(AlertDialog dialog, SingleInputLayout input,
                                           InputListener listener, DialogInterface di) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> onConfirmClicked(input, dialog, listener, v));
        // Clearing the show listener limits binding to the first show.
        dialog.setOnShowListener(null);
    }

    private static void onConfirmClicked(SingleInputLayout singleInputLayout, AlertDialog dialog,
                                         InputListener listener, View v) {
        // Whitespace-only input trims to empty and is ignored without any message, leaving the
        // dialog open.
        String filename = singleInputLayout.getInput().trim();
        if (TextUtils.isEmpty(filename))
            return;
        // Dismissal comes before the callback, so the dialog is already closing when onInput runs.
        dialog.dismiss();
        listener.onInput(filename);
    }

}
