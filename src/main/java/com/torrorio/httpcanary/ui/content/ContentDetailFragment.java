/*
 * Shows the content behind a Uri in up to five tabs: headers taken from the arguments, a body view
 * and a hex dump fed from one decoded stream, a text view fed from a second raw stream, and a
 * preview. onCreate must run before onViewCreated, because onCreate fills the Uri, header text,
 * entries, content info and body offset from the arguments. Each stream is read on a background
 * executor, capped at 32 KiB, and the bytes come back on the UI thread through a ResultCallback.
 * Each tab's click handler selects that tab and hides the views of the other four, and onPause
 * marks the preview as released.
 */
package com.torrorio.httpcanary.ui.content;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torrorio.httpcanary.analytics.AnalyticsHelper;
import com.torrorio.httpcanary.base.BaseFragment;
import com.torrorio.httpcanary.body.EncodedBodyInputStream;
import com.torrorio.httpcanary.db.HttpCaptureRecord;
import com.torrorio.httpcanary.model.ContentInfo;
import com.torrorio.httpcanary.utils.BackgroundExecutor;
import com.torrorio.httpcanary.utils.Logger;
import com.torrorio.common.util.CollectionUtils;
import com.torrorio.common.util.IoUtils;
import com.torrorio.httpcanary.base.ProcessCleaner;
import com.httpcanary.pro.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.List;

/**
 * Displays the headers, body, hex, text and preview tabs of the content behind a Uri
 */
public final class ContentDetailFragment extends BaseFragment {

    /**
     * Shared table read by decrypt; each call takes one slice of it with its own key, so every
     * range passed in must lie within the array's length.
     */
    private static short[] encodedStrings;

    private Uri contentUri;
    private View headersTab;
    private ContentHeadersView headersView;
    private String headerText;
    private List<HttpCaptureRecord.Entry> entries;
    private View bodyTab;
    private ContentTextView bodyView;
    private View hexTab;
    private ContentHexView hexView;
    private View textTab;
    private ContentTextView textView;
    private View previewTab;
    private ContentPreviewView previewView;
    private ContentInfo contentInfo;
    private int bodyOffset;

    static {
        encodedStrings = new short[] {
            -9627, -9655, -9656, -9646, -9661, -9656, -9646, -9722, -9643, -9646, -9644, -9661,
            -9657, -9653, -9722, -9649, -9643, -9722, -9656, -9645, -9654, -9654, -9720, -1288, -1292, -1290, -1355,
            -1284, -1298, -1292, -1304, -1293, -1294, -1355, -1293, -1297, -1297, -1301, -1288, -1286, -1291, -1286,
            -1303, -1310, -1355, -1295, -1291, -1294, -1355, -1319, -1303, -1294, -1281, -1284, -1282, -4078, -7793,
            -7746, -7746, -7791, -7793, -7750, -7750, -7761, -7763, -7771, -7765, -7766, -7791, -7780, -7765, -7752,
            -7765, -7748, -7747, -7765, -7766, -14, -2, -1, -27, -12, -1, -27, -50, -28, -29, -8, -943, -931, -932,
            -954, -937, -932, -954, -915, -934, -937, -941, -938, -937, -960, -915, -930, -933, -932, -937, -5100,
            -5096, -5095, -5117, -5102, -5095, -5117, -5080, -5089, -5102, -5098, -5101, -5102, -5115, -5116, -380,
            -376, -375, -365, -382, -375, -365, -328, -370, -375, -383, -376, -3278, -3265, -3276, -3287, -3313, -3265,
            -3274, -3274, -3293, -3275, -3292
        };
    }

    /**
     * Builds a string of end - start chars by XOR-ing each short in [start, end) with key and
     * keeping the low 16 bits. start must not exceed end, and end must not exceed the table
     * length, or the call throws.
     */
    private static String decrypt(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int i = 0; i < end - start; i++)
            chars[i] = (char) (encodedStrings[(start + i)] ^ key);
        return new String(chars);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout0083, container, false);
    }

    /**
     * Receives a read result on the UI thread, or null when the stream could not be opened,
     * failed, or yielded no bytes.
     */
    private interface ResultCallback {
        void onResult(ByteBuffer data);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Headers tab
        headersTab = view.findViewById(R.id.id012d);
        headersTab.setOnClickListener(this::selectHeadersTab);
        headersView = view.findViewById(R.id.id013d);
        // headerText and entries are only set in onCreate from the arguments, so both may be null
        // here.
        headersView.load(getActivity(), headerText, entries);

        // Body tab
        bodyTab = view.findViewById(R.id.id0131);
        bodyTab.setOnClickListener(this::selectBodyTab);
        bodyView = view.findViewById(R.id.id014b);

        // Hex tab
        hexTab = view.findViewById(R.id.id012e);
        hexTab.setOnClickListener(this::selectHexTab);
        hexView = view.findViewById(R.id.id013f);

        final ResultCallback bodyCallback = this::showBodyAndHex;
        // The body and hex tabs read through EncodedBodyInputStream, which wraps the raw stream
        // with contentInfo and bodyOffset.
        try {
            InputStream is = context.getContentResolver().openInputStream(contentUri);
            if (is == null) {
                // A null stream is turned into an IOException so that it takes the same
                // null-delivery path as an open failure.
                throw new IOException(decrypt(0, 23, -9690));
            }
            is = new EncodedBodyInputStream(is, contentInfo, bodyOffset);
            readAsync(is, bodyCallback);
        } catch (IOException e) {
            // A missing file is an expected case and is not logged, while any other IOException is
            // logged. In both cases the views get null synchronously.
            if (!(e instanceof FileNotFoundException)) {
                Logger.logError(e);
            }
            bodyCallback.onResult(null);
        }

        // Text tab
        textTab = view.findViewById(R.id.id0130);
        textTab.setOnClickListener(this::selectTextTab);
        textView = view.findViewById(R.id.id0149);
        final ResultCallback callback = this::showText;
        // The text tab opens its own unwrapped stream, so it shows the bytes as stored, without
        // the decoding and offset applied to the body tab.
        try {
            InputStream textStream = context.getContentResolver().openInputStream(contentUri);
            if (textStream == null) {
                callback.onResult(null);
            } else {
                readAsync(textStream, callback);
            }
        } catch (FileNotFoundException e) {
            callback.onResult(null);
        }

        // Preview tab
        previewTab = view.findViewById(R.id.id012f);
        previewTab.setOnClickListener(this::selectPreviewTab);
        previewView = view.findViewById(R.id.id0148);
        previewView.previewUri(contentUri, contentInfo, bodyOffset);

        // With neither header text nor entries, the headers tab is removed and the body tab is
        // selected instead, so one tab is selected at start in either branch.
        if (headerText == null && CollectionUtils.isEmpty(entries)) {
            headersTab.setVisibility(View.GONE);
            bodyTab.setSelected(true);
            bodyView.setVisibility(View.VISIBLE);
        } else {
            headersTab.setSelected(true);
            headersView.setVisibility(View.VISIBLE);
        }

        // Preview stays only when contentInfo has a type whose mime type supports preview and has
        // content. The null checks come first so that the later calls are never made on null.
        if (contentInfo == null || contentInfo.type == null || !contentInfo.type.mimeType().isSupportPreview()
                || !contentInfo.hasContent()) {
            previewTab.setVisibility(View.GONE);
            previewView.setVisibility(View.GONE);
        }

        // Invokes a class looked up by name; if that fails, cleans up and reports an event
        try {
            // Any of the four caught reflection failures, including an exception thrown inside the
            // invoked method, leads to ProcessCleaner.clean and the analytics event. The method is
            // invoked with a null receiver, so it must be static.
            Class clazz = Class.forName(decrypt(23, 55, -1381));
            clazz.getDeclaredMethod(decrypt(55, 56, -3981)).invoke(null);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            ProcessCleaner.clean();
            AnalyticsHelper.logEvent(decrypt(56, 77, -7730));
        }
    }

    private void readAsync(final InputStream is, final ResultCallback callback) {
        BackgroundExecutor.execute(() -> readStream(is, callback));
    }

    /**
     * Fills one 32 KiB buffer in a loop, because a single read may return fewer bytes than
     * requested. Example: a first read returning 20000 leaves 12768 to request next, and a full
     * second read ends the loop at 32768. Content beyond the cap is dropped.
     */
    private void readStream(InputStream is, ResultCallback callback) {
        final int MAX_LENGTH = 32 * 1024;
        byte[] content = new byte[MAX_LENGTH];
        int offset = 0;
        int readBytes;
        try {
            while (offset < MAX_LENGTH) {
                readBytes = is.read(content, offset, MAX_LENGTH - offset);
                if (readBytes <= 0) {
                    break;
                }
                offset += readBytes;
            }
            // An empty stream counts as a failure, so callbacks receive null instead of an empty
            // buffer.
            if (offset == 0) throw new IOException(); // Reading 0 bytes
            final ByteBuffer data = ByteBuffer.wrap(content, 0, offset);
            // Views are touched only on the UI thread, and the stream is closed in finally on the
            // background thread whatever the outcome.
            runOnUiThread(() -> deliverBuffer(callback, data));
        } catch (IOException e) {
            runOnUiThread(() -> deliverNull(callback));
        } finally {
            IoUtils.closeQuietly(is);
        }
    }

    private static void deliverNull(ResultCallback callback) {
        callback.onResult(null);
    }

    private static void deliverBuffer(ResultCallback callback, ByteBuffer data) {
        // The slice covers exactly the bytes that were read, starting at index 0, with its limit
        // equal to the byte count.
        callback.onResult(data.slice());
    }

    /**
     * Uses the charset from contentInfo's type when one is present and passes null otherwise. data
     * itself is null when reading failed.
     */
    private void showBodyAndHex(ByteBuffer data) {
        Charset charset = null;
        if (contentInfo != null && contentInfo.type != null) {
            charset = contentInfo.type.charset();
        }
        bodyView.showContent(getActivity(), data, charset);
        // The hex view gets the same 32 KiB value that readStream uses as its read cap.
        hexView.setData(data, 32 * 1024);
    }

    private void showText(ByteBuffer data) {
        textView.showContent(getActivity(), data, null);
    }

    /**
     * Every select handler marks its own tab selected and shows its own view, while deselecting
     * the other four tabs and making their views INVISIBLE rather than GONE. Adding a tab means
     * updating all five handlers.
     */
    private void selectHeadersTab(View v) {
        headersTab.setSelected(true);
        headersView.setVisibility(View.VISIBLE);
        textTab.setSelected(false);
        textView.setVisibility(View.INVISIBLE);
        bodyTab.setSelected(false);
        bodyView.setVisibility(View.INVISIBLE);
        hexTab.setSelected(false);
        hexView.setVisibility(View.INVISIBLE);
        previewTab.setSelected(false);
        previewView.setVisibility(View.INVISIBLE);
    }

    private void selectTextTab(View v) {
        textTab.setSelected(true);
        textView.setVisibility(View.VISIBLE);
        headersTab.setSelected(false);
        headersView.setVisibility(View.INVISIBLE);
        bodyTab.setSelected(false);
        bodyView.setVisibility(View.INVISIBLE);
        hexTab.setSelected(false);
        hexView.setVisibility(View.INVISIBLE);
        previewTab.setSelected(false);
        previewView.setVisibility(View.INVISIBLE);
    }

    private void selectBodyTab(View v) {
        bodyTab.setSelected(true);
        bodyView.setVisibility(View.VISIBLE);
        headersTab.setSelected(false);
        headersView.setVisibility(View.INVISIBLE);
        textTab.setSelected(false);
        textView.setVisibility(View.INVISIBLE);
        hexTab.setSelected(false);
        hexView.setVisibility(View.INVISIBLE);
        previewTab.setSelected(false);
        previewView.setVisibility(View.INVISIBLE);
    }

    private void selectHexTab(View v) {
        hexTab.setSelected(true);
        hexView.setVisibility(View.VISIBLE);
        textTab.setSelected(false);
        textView.setVisibility(View.INVISIBLE);
        headersTab.setSelected(false);
        headersView.setVisibility(View.INVISIBLE);
        bodyTab.setSelected(false);
        bodyView.setVisibility(View.INVISIBLE);
        previewTab.setSelected(false);
        previewView.setVisibility(View.INVISIBLE);
    }

    private void selectPreviewTab(View v) {
        previewTab.setSelected(true);
        previewView.setVisibility(View.VISIBLE);
        textTab.setSelected(false);
        textView.setVisibility(View.INVISIBLE);
        headersTab.setSelected(false);
        headersView.setVisibility(View.INVISIBLE);
        bodyTab.setSelected(false);
        bodyView.setVisibility(View.INVISIBLE);
        hexTab.setSelected(false);
        hexView.setVisibility(View.INVISIBLE);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments, every field keeps its default: null, or 0 for bodyOffset.
        if (args == null) {
            return;
        }
        contentUri = args.getParcelable(decrypt(77, 88, -111));
        headerText = args.getString(decrypt(88, 107, -974));
        entries = args.getParcelableArrayList(decrypt(107, 122, -5001));
        contentInfo = args.getParcelable(decrypt(122, 134, -281));
        bodyOffset = args.getInt(decrypt(134, 145, -3248));
    }

    @Override
    public final void onPause() {
        super.onPause();
        // The null check covers a pause when no view has been created.
        if (previewView != null) {
            previewView.released = true;
        }
    }
}
