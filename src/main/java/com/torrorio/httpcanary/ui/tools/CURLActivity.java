/*
 * Takes a pasted curl command, parses it into a captured request and hands it to the engine
 * client, tagged with AppInfoResolver.CURL as its source. validateInput applies a cheap shape
 * check on the text. submit takes one of two paths. If the text contains a decoded marker and a
 * decoded permission is not held, it asks for that permission and, on grant, re-runs submit with
 * the same text. Otherwise it parses, requires the capture service to be running, sends the
 * request and toasts. Any CurlParseException from those steps is shown in a dialog on the UI
 * thread.
 */
package com.torrorio.httpcanary.ui.tools;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import com.torrorio.httpcanary.base.PermissionFragment;
import com.torrorio.httpcanary.base.ToastUtils;
import com.torrorio.httpcanary.ext.CapturedRequest;
import com.torrorio.httpcanary.ext.CurlCommandParser;
import com.torrorio.httpcanary.ext.CurlParseException;
import com.torrorio.httpcanary.ext.EngineClient;
import com.torrorio.httpcanary.ext.AppInfoResolver;
import com.torrorio.httpcanary.widget.ListeningDialogBuilder;
import com.torrorio.common.util.KeyboardUtils;
import com.torrorio.common.util.PermissionUtils;
import com.torrorio.httpcanary.base.ServiceUtils;
import com.httpcanary.pro.R;

public class CURLActivity extends TextInputActivity {
    /**
     * Character table read in slices by decodeString: [0,5) is the required prefix, [5,14) the
     * marker and [14,54) the permission name, each with its own flag.
     */
    private static short[] encoded = {-1555, -1541, -1540, -1566, -1618, -1820, -1909, -1833, -1856, -1849, -1851,
            -1834, -1856, -1909, -7233, -7248, -7238, -7252, -7247, -7241, -7238, -7184, -7250, -7237, -7252, -7245,
            -7241, -7251, -7251, -7241, -7247, -7248, -7184, -7284, -7269, -7265, -7270, -7295, -7269, -7290, -7286,
            -7269, -7284, -7280, -7265, -7278, -7295, -7283, -7286, -7279, -7284, -7265, -7271, -7269};
    private EditText inputField;

    // Decodes a string stored in the encoded table.
    private static String decodeString(int start, int end, int flag) {
        // Each output char is the table entry XOR flag, cast to 16 bits. For example, start 5 and
        // end 14 yield a 9-char string from entries 5 to 13. A range outside the table throws
        // ArrayIndexOutOfBoundsException.
        char[] output = new char[end - start];
        for (int i = 0; i < (end - start); i++) output[i] = (char) (encoded[start + i] ^ flag);
        return new String(output);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout005e);

        inputField = findViewById(R.id.id0095);
        bindInput(inputField);
    }

    @Override
    protected final boolean validateInput(String content) {
        // The length test uses the untrimmed text, so leading or trailing spaces count toward the
        // 17-character minimum. Only the prefix test trims. A 16-character command fails even with
        // the right prefix.
        return !TextUtils.isEmpty(content)
                && content.length() > 16
                && content.trim().startsWith(decodeString(0, 5, -1650));
    }

    @Override
    protected final void submit(String content) {
        final int CURL_IMPORTED = R.string.str00c6;
        String marker = decodeString(5, 14, -1884);
        String permission = decodeString(14, 54, -7202);
        KeyboardUtils.hideKeyboard(inputField);

        // When the permission is already held, marked commands go straight to parsing like any
        // other.
        if (content.contains(marker) && !PermissionUtils.hasPermission(this, permission)) {
            // No parsing happens on this path; the import only proceeds if the request is granted.
            runOnUiThread(() -> confirmThenImport(content));
        } else {
            try {
                // Parsing comes before the service check, so a malformed command reports its own
                // error even while the service is stopped.
                CapturedRequest req = CurlCommandParser.parseCurl(content);
                if (!ServiceUtils.isServiceRunning(this)) {
                    // A stopped service is reported through the same exception type, so the single
                    // catch shows it in the same error dialog.
                    throw new CurlParseException(R.string.str00cc);
                }
                EngineClient.getInstance().sendDefault(req, AppInfoResolver.CURL);
                ToastUtils.showToast(inputField, CURL_IMPORTED);
            } catch (CurlParseException e) {
                runOnUiThread(() -> showError(e));
            }
        }
    }

    /**
     * On grant, the same text is submitted again and takes the parse branch once hasPermission
     * reports the permission held. On denial, the command is dropped silently.
     */
    private void confirmThenImport(String command) {
        PermissionFragment.request(this, new PermissionFragment.PermissionCallback() {
            @Override
            public void onGranted() {
                submit(command);
            }

            @Override
            public void onDenied() {
            }
        });
    }

    /**
     * The negative button has a null listener, so it only closes the dialog.
     */
    private void showError(CurlParseException e) {
        new ListeningDialogBuilder(this)
                .setMessage(e.getMessage())
                .setNegativeButton(R.string.str00de, null)
                .show();
    }
}
