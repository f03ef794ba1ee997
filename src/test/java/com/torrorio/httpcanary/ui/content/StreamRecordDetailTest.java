package com.torrorio.httpcanary.ui.content;

import static com.torrorio.httpcanary.AppStartTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.httpcanary.pro.R;
import com.torrorio.httpcanary.App;
import com.torrorio.httpcanary.AppStartTest;
import com.github.valrelia.netbare.ip.Protocol;
import com.torrorio.httpcanary.capture.CaptureRecord;
import com.torrorio.httpcanary.db.TransportCaptureRecord;
import com.torrorio.httpcanary.db.WebSocketCaptureRecord;
import com.torrorio.httpcanary.storage.StoragePaths;
import com.torrorio.httpcanary.ui.HomeActivity;
import com.torrorio.httpcanary.ui.preview.PreviewBinaryActivity;
import com.torrorio.httpcanary.widget.HexItemView;
import com.torrorio.httpcanary.widget.SingleInputLayout;
import com.torrorio.httpcanary.widget.TextItemView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.stream.Stream;

/** A WebSocket and a TCP/UDP record, opened as the home list opens them. */
@RunWith(RobolectricTestRunner.class)
public class StreamRecordDetailTest {

    /** One frame as the capture writes it (see wire/FrameParser): direction, time, payload type and payload. */
    private static void frame(ByteArrayOutputStream out, int op, int type, byte[] payload) {
        byte[] time = String.valueOf(System.currentTimeMillis()).getBytes();
        out.write(op);
        out.write(time.length);
        out.write(time, 0, time.length);
        out.write(type);
        out.write(payload.length >>> 24);
        out.write(payload.length >>> 16);
        out.write(payload.length >>> 8);
        out.write(payload.length);
        out.write(payload, 0, payload.length);
    }

    /** The record reaches the home list as the capture reports it; a tap there opens it (the intent returned). */
    static Intent fromHome(CaptureRecord record) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.onRequestCaptured(record);
        ShadowLooper.idleMainLooper();
        ListView list = home.findViewById(R.id.home_list);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        return shadowOf(home).getNextStartedActivity();
    }

    static File write(File file, byte[] bytes) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    @Test
    public void aWebSocketRecordShowsItsFramesAndIsCopiedFavouredAndExported() throws Exception {
        App app = AppStartTest.start();
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        frame(frames, 1, 1, "hello".getBytes());
        frame(frames, 2, 2, new byte[]{1, 2, 3});
        frame(frames, 2, 5, new byte[]{3, (byte) 0xe8});
        File cache = write(new File(app.getCacheDir(), "ws/s2"), frames.toByteArray());
        WebSocketCaptureRecord record = new WebSocketCaptureRecord("s2", "s1", "app", "a.test", "ws://a.test/x",
                "127.0.0.1", 80, System.currentTimeMillis(), cache.getPath(), false);
        app.daoSession.getWebSocketCaptureRecordDao().insert(record);

        Intent intent = fromHome(record);
        WebSocketContentActivity screen = Robolectric.buildActivity(WebSocketContentActivity.class, intent)
                .setup().get();
        ListView list = screen.findViewById(R.id.id0092);
        await(() -> list.getAdapter().getCount() == 3);

        // A long press on the text frame copies it; a tap on the binary frame opens it in the binary preview.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("hello", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        list.performItemClick(null, 1, 1);
        Intent preview = shadowOf(screen).getNextStartedActivity();
        assertEquals(PreviewBinaryActivity.class.getName(), preview.getComponent().getClassName());
        PreviewBinaryActivity binary = Robolectric.buildActivity(PreviewBinaryActivity.class, preview).setup().get();
        TextView bytesAsText = binary.findViewById(R.id.id013c);
        await(() -> "\u0001\u0002\u0003".contentEquals(bytesAsText.getText())
                && ((ListView) binary.findViewById(R.id.id0134)).getAdapter() != null);

        // Favourite: the frames file is copied out of the cache and the record points at the copy.
        shadowOf(screen).clickMenuItem(R.id.id0187);
        await(() -> app.daoSession.getFavoriteDao().count() == 1);
        String kept = app.daoSession.getWebSocketCaptureRecordDao().load("s2").getCachePath();
        assertTrue(!kept.equals(cache.getPath()) && new File(kept).length() == cache.length());

        // Export to a named folder: the session, the raw frames and one file per frame.
        shadowOf(screen).clickMenuItem(R.id.id0193);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        name(dialog, "wsout");
        File[] exported = new File[1];
        await(() -> (exported[0] = exportDir("wsout")) != null && exported[0].list().length == 5);

        // The exported raw frames open again where an exported file opens.
        WebSocketFilePreviewActivity reopened = reopen(WebSocketFilePreviewActivity.class, exported[0], cache);
        await(() -> ((ListView) reopened.findViewById(R.id.id02f8)).getAdapter().getCount() == 3);
    }

    /** One chunk as the relay writes it (see relay/MessageDecoder): 1 request, 2 response, time, length, data. */
    private static void chunk(ByteArrayOutputStream out, int direction, byte[] data) {
        byte[] time = String.valueOf(System.currentTimeMillis()).getBytes();
        out.write(4);
        out.write(direction);
        out.write(time.length);
        out.write(time, 0, time.length);
        out.write(new byte[]{0, 0, 0, (byte) data.length}, 0, 4);
        out.write(data, 0, data.length);
    }

    @Test
    public void aTransportRecordShowsItsChunksAsTextOrHexAndIsFavouredAndExported() throws Exception {
        App app = AppStartTest.start();
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(new byte[]{1, 9}, 0, 2);
        stream.write("127.0.0.1".getBytes(), 0, 9);
        stream.write(new byte[]{2, 4, '5', '4', '3', '2', 0}, 0, 7);
        chunk(stream, 1, "ping".getBytes());
        chunk(stream, 2, "pong!".getBytes());
        File cache = write(new File(app.getCacheDir(), "tcp/s3"), stream.toByteArray());
        TransportCaptureRecord record = new TransportCaptureRecord("s3", Protocol.TCP, false, "app", null,
                "127.0.0.1", 5432, System.currentTimeMillis(), cache.getPath(), false);
        app.daoSession.getTransportCaptureRecordDao().insert(record);

        Intent intent = fromHome(record);
        TransportContentActivity screen = Robolectric.buildActivity(TransportContentActivity.class, intent)
                .setup().get();
        ListView list = screen.findViewById(R.id.id0091);
        await(() -> list.getAdapter().getCount() == 2);
        assertEquals("ping", find(list.getChildAt(0), TextItemView.class).getText().toString());

        // A tap offers to show the chunk as hex; bytes selected there are copied.
        list.performItemClick(null, 0, 0);
        click(ShadowDialog.getLatestDialog(), screen.getString(R.string.str03c5));
        ShadowLooper.idleMainLooper();
        HexItemView hex = find(list.getChildAt(0), HexItemView.class);
        assertEquals(View.VISIBLE, hex.getVisibility());
        // The user's drag over bytes 1..2 (Robolectric's fonts have no metrics to hit-test a touch), then the release.
        hex.selectionStart = 1;
        hex.selectionEnd = 3;
        hex.menu.show();
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(R.id.id0250).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("in", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Text selected in the answer is copied the same way, through the sheet its selection opens.
        TextItemView text = find(list.getChildAt(1), TextItemView.class);
        text.selectionStart = 1;
        text.selectionEnd = 4;
        text.actions.show();
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(R.id.id0250).performClick();
        assertEquals("ong", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        shadowOf(screen).clickMenuItem(R.id.id0187);
        await(() -> app.daoSession.getFavoriteDao().count() == 1
                && !app.daoSession.getTransportCaptureRecordDao().load("s3").getCachePath().equals(cache.getPath()));

        // Export of the whole record: its session, the raw stream and one file per chunk.
        shadowOf(screen).clickMenuItem(R.id.id0193);
        click(ShadowDialog.getLatestDialog(), screen.getString(R.string.str03c6));
        name((AlertDialog) ShadowDialog.getLatestDialog(), "tcpout");
        File[] exported = new File[1];
        await(() -> (exported[0] = exportDir("tcpout")) != null && exported[0].list().length == 4);
        // Export of the request side alone: the chunk the client sent.
        shadowOf(screen).clickMenuItem(R.id.id0193);
        click(ShadowDialog.getLatestDialog(), screen.getString(R.string.str03c7));
        name((AlertDialog) ShadowDialog.getLatestDialog(), "tcpreq");
        await(() -> (exported[0] = exportDir("tcpreq")) != null && exported[0].list().length == 1);
        assertEquals("ping", new String(Files.readAllBytes(exported[0].listFiles()[0].toPath())));
        // One chunk exported from its row.
        list.performItemClick(null, 1, 1);
        click(ShadowDialog.getLatestDialog(), screen.getString(R.string.str03c8));
        name((AlertDialog) ShadowDialog.getLatestDialog(), "tcpone");
        await(() -> (exported[0] = exportDir("tcpone")) != null && exported[0].list().length == 1);
        assertEquals("pong!", new String(Files.readAllBytes(exported[0].listFiles()[0].toPath())));
        TransportFilePreviewActivity reopened = reopen(TransportFilePreviewActivity.class, exportDir("tcpout"), cache);
        await(() -> ((ListView) reopened.findViewById(R.id.id02d2)).getAdapter().getCount() == 2);
    }

    /** Opens the file of {@code dir} that holds the same bytes as {@code raw} in {@code screen}. */
    static <T extends android.app.Activity> T reopen(Class<T> screen, File dir, File raw) throws IOException {
        return Robolectric.buildActivity(screen, new Intent().setData(Uri.fromFile(same(dir, raw)))).setup().get();
    }

    /** The file of {@code dir} that holds the same bytes as {@code raw}. */
    static File same(File dir, File raw) throws IOException {
        byte[] bytes = Files.readAllBytes(raw.toPath());
        for (File file : dir.listFiles()) {
            if (Arrays.equals(bytes, Files.readAllBytes(file.toPath()))) {
                return file;
            }
        }
        throw new AssertionError("no raw copy in " + dir);
    }

    /** Taps the entry of a menu dialog that reads {@code label}. */
    static void click(android.app.Dialog dialog, String label) {
        ShadowLooper.idleMainLooper();
        ArrayList<View> found = new ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Types a folder name into the export dialog (InputDialog) and confirms it. */
    static void name(AlertDialog dialog, String name) {
        ShadowLooper.idleMainLooper();
        find(dialog.getWindow().getDecorView(), SingleInputLayout.class).getInputView().setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The folder an export named {@code name} went to, under the app's external root. */
    static File exportDir(String name) {
        try (Stream<Path> paths = Files.walk(Paths.get(StoragePaths.externalRoot))) {
            return paths.filter(p -> p.endsWith(name)).map(Path::toFile).findFirst().orElse(null);
        } catch (IOException e) {
            return null;
        }
    }
}
