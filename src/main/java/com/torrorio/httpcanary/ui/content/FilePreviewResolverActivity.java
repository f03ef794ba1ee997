/*
 * Acts as a dispatcher with no screen of its own: it reads the intent's data URI, takes the
 * extension from its string form, compares it against four decoded extensions and starts the
 * matching preview activity with the same URI, then finishes. An unmatched extension starts
 * nothing.
 */
package com.torrorio.httpcanary.ui.content;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.MimeTypeMap;

import com.github.valrelia.netbare.ip.Protocol;
import com.torrorio.httpcanary.base.BaseActivity;

/**
 * Opens the matching preview activity for a file, chosen by its extension.
 */
public class FilePreviewResolverActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lock to portrait, except on API 26.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        final Uri intentData = getIntent().getData();
        // Without a URI there is nothing to dispatch, so the activity closes at once.
        if (intentData == null) {
            finish();
            return;
        }

        final String extension =
                MimeTypeMap.getFileExtensionFromUrl(intentData.toString());
        // Calling equals on the decoded literal means a null extension simply fails every match.
        if (decode(0, 3, 24768).equals(extension)) {
            Intent intent =
                            new Intent(this, HttpFilePreviewActivity.class);
            intent.setData(intentData);
            startActivity(intent);
        } else
            if (decode(3, 7, 30610).equals(extension)) {
            Intent intent =
                            new Intent(this, WebSocketFilePreviewActivity.class);
            intent.setData(intentData);
            startActivity(intent);
        } else
            if (decode(7, 12, 30066).equals(extension)) {
            Intent intent =
                            new Intent(this, TransportFilePreviewActivity.class);
            // TCP and UDP files share one activity, which learns the protocol from this extra; the
            // two keys are decoded from different ranges of encodedChars.
            intent.putExtra(decode(12, 20, 25243), Protocol.TCP.name());
            intent.setData(intentData);
            startActivity(intent);
        } else
            if (decode(20, 25, 28547).equals(extension)) {
            Intent intent =
                            new Intent(this, TransportFilePreviewActivity.class);
            intent.putExtra(decode(25, 33, 27538), Protocol.UDP.name());
            intent.setData(intentData);
            startActivity(intent);
        }

        // Runs on every path, so this activity never remains after dispatching, whether or not a
        // target was started.
        finish();
    }

    private static short[] encodedChars = new short[]{24744, 24739, 24761, 30693, 30689, 30705, 30699, 29958, 29969, 29954, 29969, 29963, 25323, 25321, 25332, 25327, 25332, 25336, 25332, 25335, 28662, 28647, 28659, 28640, 28666, 27618, 27616, 27645, 27622, 27645, 27633, 27645, 27646};

    /**
     * XORs each entry in encodedChars[start, end) with key; decode(0, 3, key) returns 3
     * characters.
     */
    private static String decode(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int i = 0; i < end - start; i++) {
            chars[i] = (char) (encodedChars[start + i] ^ key);
        }
        return new String(chars);
    }
}
