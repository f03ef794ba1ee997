/*
 * Shows capture records as a list, one line per record, inside a frame, with a text view shown in
 * its place while the list is empty. Both children are looked up in onFinishInflate, so setData,
 * which uses the list, must only be called after inflation. setData creates the adapter on first
 * use and swaps its items on later calls. clearRecords and refreshRecords do nothing until an
 * adapter exists, and refreshRecords also skips work while the view is hidden.
 */
package com.torrorio.httpcanary.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torrorio.common.util.BaseItemAdapter;
import com.torrorio.httpcanary.capture.CaptureRecord;
import com.torrorio.httpcanary.db.HttpCaptureRecord;
import com.torrorio.httpcanary.db.TransportCaptureRecord;
import com.torrorio.httpcanary.db.WebSocketCaptureRecord;
import com.httpcanary.pro.R;

import java.util.List;

public class PictureInPictureView extends FrameLayout {

    private TextView emptyView;
    private ListView listView;
    private CaptureRecordAdapter captureAdapter;

    public PictureInPictureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        emptyView = findViewById(R.id.id01cf);
        listView = findViewById(R.id.id01d0);
        // The ListView hides itself and shows emptyView whenever the adapter has no rows.
        listView.setEmptyView(emptyView);
    }

    /**
     * @param isRunning whether capturing is running.
     */
    public void setCaptureRunning(boolean isRunning) {
        // This guard lets the call arrive before inflation without failing; the text is simply not
        // set.
        if (emptyView != null) {
            emptyView.setText(isRunning ? R.string.str0198 : R.string.str0199);
        }
    }

    public void setData(List<CaptureRecord> records) {
        if (captureAdapter == null) {
            captureAdapter = new CaptureRecordAdapter(getContext(), records);
            listView.setAdapter(captureAdapter);
        } else {
            captureAdapter.setItems(records);
        }
        // Runs on both branches, so the list redraws for a first adapter as well as for swapped
        // items.
        captureAdapter.notifyDataSetChanged();
    }

    public final void clearRecords() {
        // Skipping an empty adapter avoids a needless redraw.
        if (captureAdapter == null || captureAdapter.isEmpty()) return;
        captureAdapter.clear();
        captureAdapter.notifyDataSetChanged();
    }

    public final void refreshRecords(List<CaptureRecord> records) {
        // INVISIBLE and GONE both count as hidden here, so records passed in then are dropped
        // rather than queued, and the list keeps its old rows until a later call.
        if (captureAdapter == null || getVisibility() != View.VISIBLE) return;
        captureAdapter.replaceAll(records);
        captureAdapter.notifyDataSetChanged();
    }

    private static final class CaptureRecordAdapter extends BaseItemAdapter {
        private static short[] ENCODED = {-123, -3690};

        /**
         * Uses the same XOR scheme as the other decoders, narrowing each short XOR key to a char.
         * bindView takes the piece placed between protocol and host from index 0, and the piece
         * placed between host and port from index 1.
         */
        private static String decode(int start, int end, int key) {
            char[] chars = new char[end - start];
            for (int i = 0; i < end - start; i++) {
                chars[i] = (char) (ENCODED[start + i] ^ key);
            }
            return new String(chars);
        }

        private CaptureRecordAdapter(Context context, List<CaptureRecord> records) {
            super(context, records);
        }

        @Override
        protected final int getLayoutId(int position) {
            return R.layout.layout0089;
        }

        @Override
        protected final void bindView(View view, Object item, int position) {
            CaptureRecord record = (CaptureRecord) item;
            // HTTP and WebSocket records both show their URL. A record of any other unmatched type
            // leaves the row's text unchanged.
            if (record instanceof HttpCaptureRecord) {
                ((TextView) view).setText(((HttpCaptureRecord) record).getUrl());
            } else if (record instanceof WebSocketCaptureRecord) {
                ((TextView) view).setText(((WebSocketCaptureRecord) record).getUrl());
            } else if (record instanceof TransportCaptureRecord) {
                TransportCaptureRecord transportRecord = (TransportCaptureRecord) record;
                String host = transportRecord.getHost();
                // TextUtils.isEmpty treats both a null and a zero-length host as missing, so the
                // row falls back to the remote IP.
                if (TextUtils.isEmpty(host)) host = transportRecord.getRemoteIp();
                ((TextView) view).setText(transportRecord.getProtocol() + decode(0, 1, -91) + host + decode(1, 2, -3668) + transportRecord.getRemotePort());
            }
        }
    }
}
