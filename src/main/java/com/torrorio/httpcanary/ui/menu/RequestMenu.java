/*
 * Builds a single-column item list dialog for one request url. It takes the host as the part of
 * the url before a one-char separator. The four actions include the host in capture through the
 * Capture singleton, exclude it, copy it, and open CmdConsoleActivity with two host-based commands
 * and a boolean flag. The dialog is created in the constructor and exposed through the public menu
 * field.
 */
package com.torrorio.httpcanary.ui.menu;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.torrorio.httpcanary.capture.Capture;
import com.torrorio.httpcanary.ui.action.item.BaseActionItem;
import com.torrorio.httpcanary.ui.action.item.CopyTextAction;
import com.torrorio.httpcanary.ui.action.item.ListedAction;
import com.torrorio.httpcanary.ui.tools.CmdConsoleActivity;
import com.httpcanary.pro.R;

import java.util.ArrayList;
import java.util.List;

public final class RequestMenu {
    public final ItemListDialog menu;

    public RequestMenu(Activity activity, String url) {
        this.menu = new ItemListDialog(activity) {
            // A one-entry table, so the only call reads slice 0 to 1.
            private static short[] encoded = {
                -2003,
            };

            private static String decode(int offset, int len, int key) {
                char[] out = new char[len - offset];
                for (int i = 0; i < len - offset; i++) {
                    out[i] = (char) (encoded[offset + i] ^ key);
                }
                return new String(out);
            }

            @Override
            public List<ListedAction> buildItems(Activity activity) {
                // String.split treats the decoded separator as a regex; element 0 is the text
                // before its first match, or the whole url when there is no match.
                String host = url.split(decode(0, 1, -2025))[0];
                List<ListedAction> actions = new ArrayList<>();
                actions.add(new BaseActionItem(activity, R.string.str0025) {
                    @Override
                    public void onClick(View v) {
                        super.onClick(v);
                        // Passes the derived host, not the full url, to includeApp.
                        Capture.getInstance().includeApp(host);
                    }
                });
                actions.add(new BaseActionItem(activity, R.string.str0022) {
                    @Override
                    public void onClick(View v) {
                        super.onClick(v);
                        // Uses the same host value as the include action, passed to excludeApp.
                        Capture.getInstance().excludeApp(host);
                    }
                });
                actions.add(new CopyTextAction(activity, R.string.str0023, host));
                actions.add(new BaseActionItem(activity, R.string.str0024) {
                    // Sliced by the local decode: 0–5 and 10–13 are extra names, 5–10 and 13–18
                    // are the prefixes joined with the host, and 18–29 is the boolean extra's
                    // name.
                    private static short[] encoded = {
                        -27869, -27842, -27869, -27845, -27854, -26268, -26275, -26278, -26285, -26348, -18032, -18018,
                        -18025, -30362, -30337, -30344, -30351, -30410, -29001, -29021, -29022, -28999, -29047, -29019,
                        -29003, -29020, -28999, -28998, -28998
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
                        Intent intent = new Intent(activity, CmdConsoleActivity.class);
                        // Each string extra is a decoded prefix followed by the host, so its value
                        // changes with the request; the third extra is always true.
                        intent.putExtra(decode(0, 5, -27817), decode(5, 10, -26316) + host);
                        intent.putExtra(decode(10, 13, -17933), decode(13, 18, -30442) + host);
                        intent.putExtra(decode(18, 29, -28970), true);
                        activity.startActivity(intent);
                    }
                });
                return actions;
            }
        };
    }
}
