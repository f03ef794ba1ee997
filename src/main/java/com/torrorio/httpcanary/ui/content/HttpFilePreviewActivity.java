/*
 * Opens a capture file given by URI and shows it in one ContentDetailFragment. loadPreview moves
 * the reading to a background executor, where readPreview takes the first chunk of the file, cuts
 * it at the header terminator, parses the start line and headers, and builds the same argument
 * Bundle that HttpContentActivity uses. The result is posted to the UI thread, either to
 * showPreview or to showErrorDialog. Dismissing the error dialog finishes the activity.
 */
package com.torrorio.httpcanary.ui.content;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;

import com.github.valrelia.netbare.http.packet.HttpHeader;
import com.github.valrelia.netbare.NetBareUtils;
import com.google.common.primitives.Bytes;
import com.torrorio.httpcanary.analytics.AnalyticsHelper;
import com.torrorio.httpcanary.db.HttpCaptureRecord;
import com.torrorio.httpcanary.model.ContentInfo;
import com.torrorio.httpcanary.utils.BackgroundExecutor;
import com.torrorio.httpcanary.widget.ListeningDialogBuilder;
import com.torrorio.common.util.ToastUtils;
import com.torrorio.common.util.IoUtils;
import com.httpcanary.pro.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class HttpFilePreviewActivity extends BasePreviewActivity {

    @Override
    protected final int getLayoutResId() {
        return R.layout.layout0037;
    }

    /**
     * Finishes on any dismissal, whichever button closed the dialog.
     */
    private void onDialogDismissed(DialogInterface dialogInterface) {
        finish();
    }

    private static short[] CHARS_TABLE = new short[]{-2487, -2457, -2487, -2437, -5863, -5867, -5868, -5874, -5857, -5868, -5874, -5851, -5873, -5880, -5869, -1047, -1051, -1052, -1026, -1041, -1052, -1026, -1067, -1054, -1041, -1045, -1042, -1041, -1032, -1067, -1050, -1053, -1052, -1041, -467, -479, -480, -454, -469, -480, -454, -495, -474, -469, -465, -470, -469, -452, -451, -6813, -6801, -6802, -6796, -6811, -6802, -6796, -6817, -6807, -6802, -6810, -6801, -2823, -2828, -2817, -2846, -2876, -2828, -2819, -2819, -2840, -2818, -2833, -3496, -3479, -3462, -3461, -3475, -3544, -3488, -3460, -3460, -3464, -3544, -3477, -3481, -3482, -3460, -3475, -3482, -3460, -3544, -3474, -3479, -3487, -3484, -3475, -3476, -3534, -3544, -3482, -3481, -3544, -3488, -3475, -3479, -3476, -3475, -3462, -3543, -3517, -3470, -3487, -3488, -3466, -3533, -3461, -3481, -3481, -3485, -3533, -3472, -3460, -3459, -3481, -3466, -3459, -3481, -3533, -3467, -3470, -3462, -3457, -3466, -3465, -3543, -3533, -3459, -3460, -3481, -3533, -3467, -3460, -3482, -3459, -3465, -3533, -3461, -3466, -3470, -3465, -3466, -3487, -3488, -3533, -3481, -3470, -3462, -3457, -3534, -1383, -1368, -1349, -1350, -1364, -1303, -1375, -1347, -1347, -1351, -1303, -1366, -1370, -1369, -1347, -1364, -1369, -1347, -1303, -1361, -1368, -1376, -1371, -1364, -1363, -1293, -1303, -1366, -1370, -1369, -1347, -1364, -1369, -1347, -1303, -1376, -1350, -1303, -1364, -1372, -1351, -1347, -1360, -1304, -2253, -2302, -2287, -2288, -2298, -2237, -2293, -2281, -2281, -2285, -2237, -2304, -2292, -2291, -2281, -2298, -2291, -2281, -2237, -2299, -2302, -2294, -2289, -2298, -2297, -2215, -2237, -2288, -2281, -2287, -2298, -2302, -2290, -2237, -2294, -2288, -2237, -2291, -2282, -2289, -2289, -2238, -2033, -2009, -1999, -1999, -2013, -2011, -2009, -4366, -4387, -4392, -4399, -4373, -4380, -4410, -4399, -4414, -4387, -4399, -4413, -4373, -4367, -4410, -4410, -4389, -4410};

    // XOR-decodes the characters CHARS_TABLE[begin, end) with the given key.
    private static String decode(int begin, int end, int key) {
        char[] ret = new char[end - begin];
        for (int i = 0; i < (end - begin); i++)
            ret[i] = (char) (HttpFilePreviewActivity.CHARS_TABLE[begin + i] ^ key);
        return new String(ret);
    }

    private void showPreview(Bundle bundle) {
        // Posted from a background thread, so the activity may already be gone;
        // commitAllowingStateLoss avoids the exception a commit after onSaveInstanceState would
        // throw.
        if (ToastUtils.isActivityFinished(this))
            return;
        ContentDetailFragment fragment = new ContentDetailFragment();
        fragment.setArguments(bundle);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.id014c, fragment)
                .commitAllowingStateLoss();
        findViewById(R.id.id00cb).setVisibility(View.INVISIBLE);
    }


    // Reads the header part of the file and hands it to the content fragment on the UI thread.
    private void readPreview(Uri uri) {
        Bundle bundle;
        try {
            InputStream inputStream = null;
            try {
                inputStream = getContentResolver().openInputStream(uri);
                // openInputStream may return null; turning that into an IOException sends it down
                // the single error path.
                if (inputStream == null)
                    throw new IOException(decode(203, 245, -2205));

                // 16 << 10 is 16384 bytes, and there is only one read call, so the header
                // terminator must appear in what that first read returns or the preview fails
                // below.
                byte[] buffer = new byte[16 << 10];
                int readBytes = inputStream.read(buffer);
                if (readBytes <= 0)
                    throw new IOException(decode(159, 203, -1335));

                int offset = Bytes.indexOf(buffer, NetBareUtils.HEADER_END);
                // indexOf returns -1 when the terminator is absent, and 0 means an empty header
                // block; both cases are rejected.
                if (offset <= 0)
                    throw new IOException(decode(109, 159, -3565));

                String headers = new String(buffer, 0, offset);
                String[] lines = headers.split(decode(0, 4, -2539));
                if (lines.length <= 0)
                    throw new IOException(decode(72, 109, -3576));

                // The first line is the request or status line, so header parsing starts at index
                // 1.
                List<HttpCaptureRecord.Entry> httpHeader = HttpCaptureRecord.Entry.convert(HttpHeader.parse(lines, 1));
                bundle = new Bundle();
                bundle.putParcelable(decode(4, 15, -5766), uri);
                bundle.putString(decode(15, 34, -1142), lines[0]);
                bundle.putParcelableArrayList(decode(34, 49, -434), (ArrayList<? extends Parcelable>) httpHeader);
                bundle.putParcelable(decode(49, 61, -6912), ContentInfo.parse(httpHeader));
                // The body begins right after the terminator; for example, a terminator at offset
                // 120 with a length of 4 gives 124.
                bundle.putInt(decode(61, 72, -2917), offset + NetBareUtils.HEADER_END.length);
            } finally {
                // Runs on every path, including when the stream is still null.
                IoUtils.closeQuietly(inputStream);
            }
        } catch (IOException | SecurityException e) {
            // The analytics event is logged only when the exception has a message; the error
            // dialog is shown either way.
            if (e.getMessage() != null) {
                Bundle temp = new Bundle();
                temp.putString(decode(245, 252, -1982), e.getMessage());
                AnalyticsHelper.logEventWithParams(decode(252, 270, -4428), temp);
            }

            runOnUiThread(this::showErrorDialog);
            return;
        }

        runOnUiThread(() -> showPreview(bundle));
    }

    /**
     * Also checks for a finished activity, since it is posted from the background read.
     */
    private void showErrorDialog() {
        if (ToastUtils.isActivityFinished(this))
            return;
        new ListeningDialogBuilder(this)
                .setTitle(R.string.str0130)
                .setNegativeButton(R.string.str00de, null)
                .setOnDismissListener(this::onDialogDismissed)
                .show();
    }

    @Override
    protected final void loadPreview(Uri uri) {
        // Reading happens off the UI thread; results come back through runOnUiThread inside
        // readPreview.
        BackgroundExecutor.execute(() -> readPreview(uri));
    }
}
