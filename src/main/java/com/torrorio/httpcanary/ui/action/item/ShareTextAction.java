/*
 * Hands its fixed text to another app. On click it builds an intent from encoded action, type and
 * extra-key strings and puts the text in that extra. The intent starts only when the package
 * manager resolves a handler; otherwise a toast is shown.
 */
package com.torrorio.httpcanary.ui.action.item;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.torrorio.httpcanary.base.ToastUtils;
import com.httpcanary.pro.R;

public final class ShareTextAction extends BaseActionItem {

    private final String text;

    public ShareTextAction(Activity activity, String text) {
        super(activity, R.string.str01eb);
        this.text = text;
    }

    @Override
    public final void onClick(View v) {
        // The superclass click handling runs before the intent is built.
        super.onClick(v);
        Intent intent = new Intent(decode(0, 26, -26462));
        intent.setType(decode(26, 36, -24735));
        intent.putExtra(decode(36, 61, -28678), text);
        // Resolution is checked first so startActivity is never called without a handler. The
        // fallback toast uses the same resource as FileShareAction.
        if (activity.getPackageManager().resolveActivity(intent, 0) != null) {
            activity.startActivity(intent);
        } else {
            ToastUtils.showToast(getRootView(), R.string.str038b);
        }
    }

    // Strings are stored XOR-encoded and decoded on use.
    private static String decode(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int i = 0; i < end - start; i++) {
            chars[i] = (char) (encodedStrings[start + i] ^ key);
        }
        return new String(chars);
    }

    private static short[] encodedStrings = {-26429, -26420, -26426, -26416, -26419, -26421, -26426, -26484, -26421,
            -26420, -26410, -26425, -26420, -26410, -26484, -26429, -26431, -26410, -26421, -26419, -26420, -26484,
            -26383, -26393, -26388, -26394, -24811, -24828, -24807, -24811, -24754, -24815, -24819, -24832, -24824,
            -24817, -28773, -28780, -28770, -28792, -28779, -28781, -28770, -28716, -28781, -28780, -28786, -28769,
            -28780, -28786, -28716, -28769, -28798, -28786, -28792, -28773, -28716, -28754, -28737, -28766, -28754};

}
