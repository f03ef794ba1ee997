/*
 * Resolves a domain to its IP addresses and lets the user copy one to the clipboard. submit shows
 * the progress dialog and runs resolveHost on a background executor. resolveHost calls
 * InetAddress.getAllByName and posts either the addresses or the UnknownHostException back to the
 * UI thread. Each UI handler dismisses the progress dialog. A single address appears as a message
 * with a copy button, and several appear as a tappable list that copies the chosen one.
 */
package com.torrorio.httpcanary.ui.tools;

import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.torrorio.httpcanary.base.ToastUtils;
import com.torrorio.httpcanary.utils.BackgroundExecutor;
import com.torrorio.httpcanary.utils.ClipboardUtils;
import com.torrorio.httpcanary.utils.PatternUtils;
import com.torrorio.httpcanary.widget.ListeningDialogBuilder;
import com.httpcanary.pro.R;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class DNSQueryActivity extends TextInputActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout002b);

        EditText input = findViewById(R.id.id008a);
        input.setHint(R.string.str0148);
        bindInput(input);
    }

    @Override
    protected final boolean validateInput(String content) {
        // Only text accepted as a domain is looked up.
        return PatternUtils.matchesDomain(content);
    }

    @Override
    protected final void submit(String content) {
        showDialog();
        // The lookup blocks on the network, so it must run off the main thread.
        BackgroundExecutor.execute(() -> resolveHost(content));
    }

    private void resolveHost(String host) {
        try {
            // getAllByName returns at least one address or throws UnknownHostException, so the
            // error path carries the failure.
            InetAddress[] addresses = InetAddress.getAllByName(host);
            runOnUiThread(() -> showAddresses(addresses));
        } catch (UnknownHostException e) {
            runOnUiThread(() -> showLookupError(e));
        }
    }

    private void showAddresses(InetAddress[] addresses) {
        // Guard for an empty result, which only shows a toast.
        if (addresses == null || addresses.length == 0) {
            ToastUtils.showToast(input, R.string.str00e7);
        } else {
            AlertDialog.Builder builder;
            // The negative button copies the single address, e.g. a lone IPv4 result is shown as
            // its dotted string and copied as-is.
            if (addresses.length == 1) {
                String singleIp = addresses[0].getHostAddress();
                builder = new ListeningDialogBuilder(this)
                        .setTitle(R.string.str00e6)
                        .setMessage(singleIp)
                        .setNegativeButton(R.string.str00d5,
                                (dialog, which) -> showCheckResult(singleIp, dialog, which));
            } else {
                // Builds one item per address in lookup order. With two addresses, tapping the
                // second copies hosts[1].
                final String[] hosts = new String[addresses.length];
                for (int i = 0; i < addresses.length; i++) {
                    hosts[i] = addresses[i].getHostAddress();
                }
                builder = new ListeningDialogBuilder(this)
                        .setTitle(R.string.str00e6)
                        .setItems(hosts, (dialog, which) -> showChoiceResult(hosts, dialog, which));
            }
            // The positive button has a null listener, so it only closes the result dialog.
            builder.setPositiveButton(R.string.str00d3, null).show();
        }
        // Dismisses the progress dialog after the result dialog or toast, on every branch of this
        // method.
        dialog.dismiss();
    }

    /**
     * Here dialog is the result dialog passed to the click listener, not the progress dialog.
     * which is the tapped item's index into items.
     */
    private void showChoiceResult(CharSequence[] items, DialogInterface dialog, int which) {
        if (ClipboardUtils.copyToClipboard(items[which])) {
            ToastUtils.showMessage(input, R.string.str00c2);
        } else {
            ToastUtils.showMessage(input, R.string.str00c1);
        }
    }

    /**
     * dialog and which are unused; the address is bound when the dialog is built.
     */
    private void showCheckResult(String ip, DialogInterface dialog, int which) {
        if (ClipboardUtils.copyToClipboard(ip)) {
            ToastUtils.showMessage(input, R.string.str00c2);
        } else {
            ToastUtils.showMessage(input, R.string.str00c1);
        }
    }

    /**
     * Dismissing here is what clears the progress dialog when resolution fails, since
     * showAddresses is not called.
     */
    private void showLookupError(UnknownHostException e) {
        ToastUtils.showToast(input, e.getMessage());
        dialog.dismiss();
    }

}
