/*
 * On click, parses an encoded prefix joined with the extension name as a curl command. The
 * resulting request is sent through the EngineClient singleton to AppInfoResolver.URL. The work
 * runs on the background executor, and the outcome is posted to the UI thread as a success or
 * failure toast. A parse error and a stopped service both end in the same failure toast.
 */
package com.torrorio.httpcanary.ui.action.item;

import android.app.Activity;
import android.view.View;

import com.torrorio.httpcanary.base.ServiceUtils;
import com.torrorio.httpcanary.base.ToastUtils;
import com.torrorio.httpcanary.ext.AppInfoResolver;
import com.torrorio.httpcanary.ext.CapturedRequest;
import com.torrorio.httpcanary.ext.CurlCommandParser;
import com.torrorio.httpcanary.ext.CurlParseException;
import com.torrorio.httpcanary.ext.EngineClient;
import com.torrorio.httpcanary.utils.BackgroundExecutor;
import com.httpcanary.pro.R;

public final class ExtensionInstallAction extends BaseActionItem {

    private final String extensionName;

    public ExtensionInstallAction(Activity activity, String extensionName) {
        super(activity, R.string.str03dc);
        this.extensionName = extensionName;
    }

    @Override
    public final void onClick(View v) {
        super.onClick(v);
        // Parsing and sending happen off the UI thread; only the toasts go back to it.
        BackgroundExecutor.execute(this::installExtension);
    }

    private void installExtension() {
        try {
            // Parsing comes before the service check, so a malformed command fails without the
            // service state being consulted.
            CapturedRequest request = CurlCommandParser.parseCurl(decode(0, 5, -1216) + extensionName);
            if (!ServiceUtils.isServiceRunning(activity)) {
                // A stopped service is reported by throwing CurlParseException, so it reaches the
                // single catch below and shows the failure toast.
                throw new CurlParseException(decode(5, 26, -5842));
            }
            EngineClient.getInstance().sendDefault(request, AppInfoResolver.URL);
            // The success toast is posted only after sendDefault returns without throwing.
            activity.runOnUiThread(this::showInstallSucceeded);
        } catch (CurlParseException e) {
            activity.runOnUiThread(this::showInstallFailed);
        }
    }

    private void showInstallFailed() {
        ToastUtils.showToast(getRootView(), R.string.str03dd);
    }

    private void showInstallSucceeded() {
        ToastUtils.showToast(getRootView(), R.string.str03de);
    }

    // Strings are stored XOR-encoded and decoded on use.
    private static String decode(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int i = 0; i < end - start; i++) {
            chars[i] = (char) (encodedStrings[start + i] ^ key);
        }
        return new String(chars);
    }

    private static short[] encodedStrings = {-1245, -1227, -1230, -1236, -1184, -5784, -5809, -5817, -5822, -5874,
            -5798, -5823, -5874, -5795, -5813, -5824, -5814, -5874, -5796, -5813, -5793, -5797, -5813, -5795, -5798,
            -5888};
}
