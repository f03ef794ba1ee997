/*
 * Shows an HTTP/1 body packet as editable text and turns the edited text back into a body packet.
 * bind decodes the packet through EncodedBodyInputStream according to the ContentInfo and stores
 * that ContentInfo. getBody then re-encodes with the same ContentInfo, so bind must run before
 * getBody for the encodings and charset to match. The text uses the content's charset, or UTF-8
 * when none is known.
 */
package com.torrorio.httpcanary.ui.action;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.github.valrelia.netbare.http.PacketInputStream;
import com.github.valrelia.netbare.http.packet.Http1Packet;
import com.github.valrelia.netbare.http.packet.Http1BodyPacket;
import com.torrorio.httpcanary.body.EncodedBodyInputStream;
import com.torrorio.httpcanary.model.ContentEncoding;
import com.torrorio.httpcanary.model.ContentInfo;
import com.torrorio.httpcanary.model.TransferEncoding;
import com.torrorio.httpcanary.utils.Logger;
import com.torrorio.common.util.IoUtils;
import com.httpcanary.pro.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class BreakpointEditorBodyView extends LinearLayout {
    private EditText bodyEdit;
    /**
     * Set by bind and read by getBody; when null, getBody wraps no encoders and uses UTF-8.
     */
    private ContentInfo contentInfo;

    public BreakpointEditorBodyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The edit field exists only after inflation, so bind and getBody must be called after
        // this.
        bodyEdit = findViewById(R.id.id004f);
    }

    public final void bind(ContentInfo contentInfo, Http1Packet body) {
        this.contentInfo = contentInfo;
        try {
            PacketInputStream in = new PacketInputStream(body);
            EncodedBodyInputStream is;
            is = new EncodedBodyInputStream(in, contentInfo, 0);
            Charset cs = null;
            if (contentInfo != null) {
                // The charset is taken from the content info when present; a null result falls
                // through to UTF-8 below.
                cs = contentInfo.charset();
            }
            if (cs == null) {
                cs = StandardCharsets.UTF_8;
            }
            // The whole decoded body is read into memory before it is shown.
            bodyEdit.setText(new String(IoUtils.readBytes(is), cs));
        } catch (IOException e) {
            // On a read failure the error is only logged, and the edit keeps whatever text it had.
            Logger.logError(e);
        }
    }

    public Http1Packet getBody() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        OutputStream os = bos;
        try {
            // Re-apply the body's transfer and content encodings to the edited text.
            if (contentInfo != null) {
                // The transfer encoder wraps the byte buffer first and the content encoder wraps
                // that, so written text is content-encoded, then transfer-encoded, the reverse of
                // the order used when decoding.
                os = TransferEncoding.wrapOutput(contentInfo.transferEncodings, os);
                os = ContentEncoding.wrapOutput(contentInfo.contentEncodings, os);
            }
            Charset cs = contentInfo != null ? contentInfo.charset() : null;
            // The text goes back out in the same charset that bind used to decode it.
            os.write(bodyEdit.getText().toString().getBytes(cs != null ? cs : StandardCharsets.UTF_8));
            os.flush();
        } catch (IOException e) {
            Logger.logError(e);
        } finally {
            // Closing comes before bos.toByteArray(), so anything the wrappers emit on close is
            // included in the packet.
            IoUtils.closeQuietly(os);
        }
        // After an IOException, whatever bytes already reached the buffer are still returned as
        // the body.
        return new Http1BodyPacket(bos.toByteArray());
    }
}
