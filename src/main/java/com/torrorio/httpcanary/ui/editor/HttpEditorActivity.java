package com.torrorio.httpcanary.ui.editor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.github.valrelia.netbare.http.packet.HttpHeader;
import com.torrorio.httpcanary.base.BaseActivity;
import com.torrorio.httpcanary.db.HttpCaptureRecord;
import com.torrorio.httpcanary.ext.AppInfoResolver;
import com.torrorio.httpcanary.ext.CapturedRequest;
import com.torrorio.httpcanary.ext.EngineClient;
import com.torrorio.httpcanary.utils.BackgroundExecutor;
import com.torrorio.httpcanary.utils.Logger;
import com.httpcanary.pro.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Edits a captured request (protocol and method, URL and its query, headers, body) and sends it
 * as a composed request. The editor views and their sub-screens report back through
 * onActivityResult under their own request codes.
 */
public class HttpEditorActivity extends BaseActivity {

    public static final String EXTRA_RECORD = "record";

    private CapturedRequest request;
    private TextView urlView;
    private HttpEditorProtocolMethodView methodView;
    private HttpEditorHeaderView headerView;
    private HttpEditorBodyView bodyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_http_editor);
        request = CapturedRequest.fromRecord((HttpCaptureRecord) getIntent().getParcelableExtra(EXTRA_RECORD));

        methodView = findViewById(R.id.http_editor_method);
        methodView.setProtocol(request.reqProtocol, true);
        methodView.setMethod(request.method, true);
        urlView = findViewById(R.id.http_editor_url);
        urlView.setText(request.url);
        urlView.setOnClickListener(v -> startActivityForResult(new Intent(this, HttpEditorURLActivity.class)
                .putExtra(HttpEditorURLActivity.EXTRA_URL, request.url), 512));
        findViewById(R.id.http_editor_query).setOnClickListener(v ->
                startActivityForResult(new Intent(this, HttpEditorQueryParameterActivity.class), 513));
        headerView = findViewById(R.id.http_editor_headers);
        headerView.adapter = headerView.new HeaderAdapter(this, request.reqHeaders, (byte) 0);
        headerView.editable = true;
        headerView.updateViews();
        bodyView = findViewById(R.id.http_editor_body);
        bodyView.bodyFile = request.reqBodyPath;
        bodyView.bodyFileOffset = request.reqBodyOffset;
        bodyView.contentInfo = headerView.getContentInfo();
        bodyView.setOnBodyUpdateListener(path -> headerView.updateBodyLength(new File(path).length()));
        bodyView.refreshViews();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        methodView.handleMethodResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        if (requestCode == 512) {
            // Another URL may name another host: its address is looked up again when sent, and the Host header
            // names the URL's host and port.
            request.url = data.getStringExtra(HttpEditorURLActivity.EXTRA_URL);
            request.remoteIp = null;
            request.remotePort = 0;
            Uri uri = Uri.parse(request.url);
            for (HttpHeader header : headerView.getHeaders()) {
                if (header.name.equalsIgnoreCase("Host")) {
                    header.value = uri.getPort() < 0 ? uri.getHost() : uri.getHost() + ":" + uri.getPort();
                }
            }
            headerView.adapter.notifyDataSetChanged();
        } else if (requestCode == 513) {
            request.url = Uri.parse(request.url).buildUpon().appendQueryParameter(
                    data.getStringExtra(HttpEditorQueryParameterActivity.EXTRA_NAME),
                    data.getStringExtra(HttpEditorQueryParameterActivity.EXTRA_VALUE)).build().toString();
        } else if (requestCode == 768 || requestCode == 769) {
            HttpHeader header = new HttpHeader(data.getStringExtra(HttpEditorHeaderActivity.EXTRA_NAME),
                    data.getStringExtra(HttpEditorHeaderActivity.EXTRA_VALUE));
            if (requestCode == 768) {
                headerView.adapter.addItem(header);
            } else {
                int position = data.getIntExtra(HttpEditorHeaderActivity.EXTRA_POSITION, 0);
                headerView.adapter.removeAt(position);
                headerView.adapter.insertItem(header, position);
            }
            headerView.adapter.notifyDataSetChanged();
            bodyView.contentInfo = headerView.getContentInfo();
        } else if (requestCode == 1024) {
            bodyView.loadBody(data.getData());
        } else if (requestCode == 1025) {
            String text = data.getStringExtra(HttpEditorBodyActivity.EXTRA_BODY);
            Charset charset = bodyView.contentInfo == null ? null : bodyView.contentInfo.charset();
            byte[] body = (text == null ? "" : text).getBytes(charset == null ? StandardCharsets.UTF_8 : charset);
            BackgroundExecutor.execute(() -> {
                try {
                    bodyView.saveBodyStream(new ByteArrayInputStream(body));
                } catch (IOException e) {
                    Logger.logError(e);
                }
            });
        }
        urlView.setText(request.url);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu0003, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.id0196) {
            request.method = methodView.getMethod();
            request.reqProtocol = methodView.getProtocol();
            request.reqHeaders = new ArrayList<>(headerView.getHeaders());
            request.reqBodyPath = bodyView.getBodyFile();
            request.reqBodyOffset = bodyView.getBodyFileOffset();
            EngineClient.getInstance().sendDefault(request, AppInfoResolver.COMPOSE);
            setResult(RESULT_OK);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
