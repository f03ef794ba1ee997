package com.torrorio.httpcanary.base;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

/**
 * Short and long messages shown for a view (from its context) or for a context. The callers' many
 * names (show, showToast, showMessage, showError, showSnack, ...) all show a short message, except
 * showLong.
 */
public final class ToastUtils {

    private ToastUtils() {
    }

    private static void toast(Context context, CharSequence text, int duration) {
        Toast.makeText(context.getApplicationContext(), text, duration).show();
    }

    private static void toast(Context context, int resId, int duration) {
        toast(context, context.getString(resId), duration);
    }

    public static void show(Context context, int resId) {
        toast(context, resId, Toast.LENGTH_SHORT);
    }

    public static void show(Context context, CharSequence text) {
        toast(context, text, Toast.LENGTH_SHORT);
    }

    public static void show(View view, int resId) {
        show(view.getContext(), resId);
    }

    public static void show(View view, CharSequence text) {
        show(view.getContext(), text);
    }

    public static void showToast(Context context, int resId) {
        show(context, resId);
    }

    public static void showToast(Context context, CharSequence text) {
        show(context, text);
    }

    public static void showToast(View view, int resId) {
        show(view, resId);
    }

    public static void showToast(View view, CharSequence text) {
        show(view, text);
    }

    public static void showShort(View view, int resId) {
        show(view, resId);
    }

    public static void showMessage(View view, int resId) {
        show(view, resId);
    }

    public static void showMessage(View view, CharSequence text) {
        show(view, text);
    }

    public static void showError(View view, int resId) {
        show(view, resId);
    }

    public static void showWarning(View view, int resId) {
        show(view, resId);
    }

    public static void showSnack(View view, CharSequence text) {
        show(view, text);
    }

    public static void showSnackError(View view, int resId) {
        show(view, resId);
    }

    public static void showLong(View view, int resId) {
        toast(view.getContext(), resId, Toast.LENGTH_LONG);
    }

    public static void showLong(View view, CharSequence text) {
        toast(view.getContext(), text, Toast.LENGTH_LONG);
    }
}
