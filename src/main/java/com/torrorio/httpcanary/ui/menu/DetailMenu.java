/*
 * Builds a single-column item list dialog for a value shown with a url and a key. It offers three
 * copy actions, for url, val and the three values joined, plus entries that open FreeCopyActivity
 * and TextDecryptActivity with val as an extra. Two more entries are conditional: a TimestampItem
 * when val passes a length range and one pattern, and an ExtensionInstallAction when it passes
 * another pattern. The dialog is built in the constructor and exposed through the public menu
 * field.
 */
package com.torrorio.httpcanary.ui.menu;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.torrorio.common.util.DateUtils;
import com.torrorio.common.util.RegexUtils;
import com.torrorio.httpcanary.base.ToastUtils;
import com.torrorio.httpcanary.ui.action.item.BaseActionItem;
import com.torrorio.httpcanary.ui.action.item.CopyTextAction;
import com.torrorio.httpcanary.ui.action.item.ExtensionInstallAction;
import com.torrorio.httpcanary.ui.action.item.ListedAction;
import com.torrorio.httpcanary.ui.others.FreeCopyActivity;
import com.torrorio.httpcanary.ui.tools.TextDecryptActivity;
import com.torrorio.httpcanary.utils.ClipboardUtils;
import com.torrorio.httpcanary.widget.ListeningDialogBuilder;
import com.httpcanary.pro.R;

import java.util.ArrayList;
import java.util.List;

public final class DetailMenu {
    public final ItemListDialog menu;

    public DetailMenu(Activity activity, String url, String val, String key) {
        this.menu = new ItemListDialog(activity) {
            // Shared table for this class's decode; the calls below read separate slices, 0 to 6
            // and 6 to 24.
            private static short[] encoded = {
                -322, -299, -312, -292, -328, -305, -10204, -10158, -10222, -10226, -10226, -10230, -10234, -10222,
                -10226, -10226, -10230, -10231, -10157, -10176, -10155, -10155, -10156, -10160
            };

            // The second argument is an end index, not a length: it returns the shorts from offset
            // up to len, each XORed with key, so decode(6, 24, k) yields 18 chars.
            private static String decode(int offset, int len, int key) {
                char[] out = new char[len - offset];
                for (int i = 0; i < len - offset; i++) {
                    out[i] = (char) (encoded[offset + i] ^ key);
                }
                return new String(out);
            }

            @Override
            public List<ListedAction> buildItems(Activity activity) {
                List<ListedAction> actions = new ArrayList<>();
                actions.add(new CopyTextAction(activity, R.string.str001e, url));
                actions.add(new CopyTextAction(activity, R.string.str0020, val));
                // Concatenated with no separator; a null part is appended as the text "null" by
                // Java string concatenation.
                actions.add(new CopyTextAction(activity, R.string.str001f, url + key + val));
                actions.add(new BaseActionItem(activity, R.string.str0021) {
                    private static short[] encoded = {
                        -32286, -32269, -32274, -32286
                    };

                    private static String decode(int offset, int len, int key) {
                        char[] out = new char[len - offset];
                        for (int i = 0; i < len - offset; i++) {
                            out[i] = (char) (encoded[offset + i] ^ key);
                        }
                        return new String(out);
                    }

                    @Override
                    public void onClick(View v) {
                        super.onClick(v);
                        Intent intent = new Intent(activity, FreeCopyActivity.class);
                        // The extra's name is a 4-char string taken from this item's own table, so
                        // the target activity must read the same name.
                        intent.putExtra(decode(0, 4, -32362), val);
                        activity.startActivity(intent);
                    }
                });
                actions.add(new BaseActionItem(activity, R.string.str0026) {
                    private static short[] encoded = {
                        -27056, -27071, -27044, -27056
                    };

                    private static String decode(int offset, int len, int key) {
                        char[] out = new char[len - offset];
                        for (int i = 0; i < len - offset; i++) {
                            out[i] = (char) (encoded[offset + i] ^ key);
                        }
                        return new String(out);
                    }

                    @Override
                    public void onClick(View v) {
                        super.onClick(v);
                        Intent intent = new Intent(activity, TextDecryptActivity.class);
                        intent.putExtra(decode(0, 4, -27100), val);
                        activity.startActivity(intent);
                    }
                });
                // The null check short-circuits before length is read; only values of 11 to 14
                // chars that match the 6-char pattern get the item.
                if (val != null && val.length() > 10 && val.length() < 15 && RegexUtils.matchesRegex(val, decode(0, 6, -283))) {
                    actions.add(new TimestampItem(activity, val));
                }
                // The same null guard applies here, but there is no upper length bound, and the
                // pattern comes from the outer table's second slice.
                if (val != null && val.length() > 10 && RegexUtils.matchesRegex(val, decode(6, 24, -10118))) {
                    actions.add(new ExtensionInstallAction(activity, val));
                }
                return actions;
            }
        };
    }

    /**
     * Shows val formatted as a date in a dialog, with a button that copies the formatted text.
     */
    private static final class TimestampItem extends BaseActionItem {
        private static short[] encoded = {
            -30784, -30784, -30784, -30784, -30828, -30732, -30732, -30828, -30755, -30755, -30818, -30739, -30818, -30735, -30735, -30845, -30764, -30764, -30845, -30774, -30774, -30749
        };

        private final String timestamp;

        private static String decode(int offset, int len, int key) {
            char[] out = new char[len - offset];
            for (int i = 0; i < len - offset; i++) {
                out[i] = (char) (encoded[offset + i] ^ key);
            }
            return new String(out);
        }

        private TimestampItem(Activity activity, String timestamp) {
            super(activity, R.string.str0027);
            this.timestamp = timestamp;
        }

        @Override
        public void onClick(View v) {
            super.onClick(v);
            // Long.parseLong reads the stored string as a decimal long, which is passed as
            // formatMillis's millis argument together with a 22-char pattern from the table.
            String formattedDate = DateUtils.formatMillis(decode(0, 22, -30791), Long.parseLong(timestamp));
            new ListeningDialogBuilder(activity)
                .setTitle(R.string.str03c2)
                .setMessage(formattedDate)
                .setNegativeButton(R.string.str00d5, (dialog, which) -> {
                    // The toast reports whether the clipboard copy succeeded; a positive button
                    // with a null listener just closes the dialog.
                    boolean copied = ClipboardUtils.copyToClipboard(formattedDate);
                    ToastUtils.show(
                        getRootView(),
                        copied ? R.string.str00c2 : R.string.str00c1
                    );
                })
                .setPositiveButton(R.string.str00d3, null)
                .show();
        }
    }
}
