/*
 * Saves response bodies to files on external storage when a response header names a media type
 * that maps to a file extension. The constructor sets up a per-plugin directory only if a
 * permission check passes. sniffResponse looks up an extension from the response headers and, on a
 * match, opens a timestamped file stored in mOutputs under the response id. Each body packet for
 * that id is appended to the file, and onResponseFinished removes and closes the stream.
 * Subclasses supply the type-to-extension map and name().
 */
package com.torrorio.httpcanary.plugin.experiment;

import android.text.TextUtils;

import com.github.valrelia.netbare.http.packet.HttpHeader;
import com.github.valrelia.netbare.http.packet.Http1Packet;
import com.github.valrelia.netbare.http.PacketSender;
import com.github.valrelia.netbare.http.HttpResponse;
import com.torrorio.httpcanary.App;
import com.torrorio.httpcanary.model.MediaType;
import com.torrorio.httpcanary.model.MimeType;
import com.torrorio.httpcanary.plugin.AbstractLegacyHttpPlugin;
import com.torrorio.httpcanary.storage.StoragePaths;
import com.torrorio.common.util.IoUtils;
import com.torrorio.common.util.PermissionUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

abstract class MediaSniffingPlugin extends AbstractLegacyHttpPlugin {
    /**
     * Character table read only through decode; each char is stored XORed with a key that the
     * caller passes in.
     */
    private static short[] sEncoded = {6613, 6618, 6608, 6598, 6619, 6621, 6608, 6554, 6596, 6609, 6598, 6617, 6621, 6599,
            6599, 6621, 6619, 6618, 6554, 6630, 6641, 6645, 6640, 6635, 6641, 6636, 6624, 6641, 6630, 6650, 6645, 6648,
            6635, 6631, 6624, 6651, 6630, 6645, 6643, 6641, 8570, 8550, 8575, 8557, 8547, 8548, 8569, 8485, 790, 826,
            827, 801, 816, 827, 801, 888, 769, 812, 805, 816, 6301};
    /**
     * Maps a parsed mime type to the extension given to saved files; it is supplied by the
     * subclass and kept as passed.
     */
    private final Map<MimeType, String> mTypes;
    /**
     * Null means saving is disabled; sniffResponse checks this first and then accepts no response.
     */
    private File mDir;
    /**
     * Open output streams keyed by response id; an entry lives from sniffResponse until
     * onResponseFinished removes it.
     */
    private Map<String, OutputStream> mOutputs = new HashMap<String, OutputStream>();

    // Decodes a string stored XOR-masked in sEncoded.
    private static String decode(final int start, final int end, final int key) {
        // Covers the half-open range [start, end) of sEncoded, XORing each element with key and
        // keeping the low 16 bits as a char.
        final char[] value = new char[end - start];
        for (int i = 0; i < end - start; ++i) {
            value[i] = (char)(sEncoded[start + i] ^ key);
        }
        return new String(value);
    }

    MediaSniffingPlugin(final String s, final Map<MimeType, String> mTypes) {
        super(s);
        this.mTypes = mTypes;
        // The directory is set up only when the app holds the permission named by the decoded
        // string; otherwise mDir stays null and nothing is saved.
        if (PermissionUtils.hasPermission(App.getInstance(), decode(0, 40, 6580))) {
            // The folder is a decoded prefix followed by name(), so each subclass gets its own
            // folder; name() runs during construction, so an override must not depend on subclass
            // fields.
            this.mDir = new File(StoragePaths.externalRoot, decode(40, 48, 8458) + this.name());
            if (!this.mDir.exists() && !this.mDir.mkdirs()) {
                // A directory that is missing and cannot be created disables saving instead of
                // failing later on file open.
                this.mDir = null;
            }
            this.mOutputs = new HashMap<String, OutputStream>();
        }
    }

    /**
     * Returns the extension for the first header whose non-empty value parses to a media type
     * present in mTypes; empty, unparseable or unmapped values are skipped, and null means no
     * header matched.
     */
    private String findExtensionName(final List<HttpHeader> list) {
        for (final HttpHeader httpHeader : list) {
            if (!TextUtils.isEmpty(httpHeader.value)) {
                final MediaType mediaType = MediaType.parse(httpHeader.value);
                if (mediaType == null) {
                    continue;
                }
                final String extension = this.mTypes.get(mediaType.mimeType());
                if (extension == null) {
                    continue;
                }
                return extension;
            }
        }
        return null;
    }

    @Override
    protected void onInjectResponseBodyPacket(final HttpResponse response, final Http1Packet body, final PacketSender chain) {
        try {
            // Only responses accepted by sniffResponse have a stream, so other bodies pass through
            // without a copy.
            final OutputStream outputStream = this.mOutputs.get(response.getId());
            if (outputStream != null) {
                final ByteBuffer byteBuffer = body.buffer();
                // Copies the bytes from position to limit straight from the backing array without
                // moving the position, so the same bytes still reach super below.
                outputStream.write(byteBuffer.array(), byteBuffer.position(), byteBuffer.remaining());
            }
            // Forwarding happens after the copy whether or not a stream exists, so the saved data
            // does not change what is sent on.
            super.onInjectResponseBodyPacket(response, body, chain);
        }
        catch (Throwable thrown) {
            // A checked IOException from write leaves as the original throwable, not wrapped.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public void onResponseFinished(final HttpResponse response) {
        // Removing before closing means any later packet with this id finds no stream.
        final OutputStream outputStream = this.mOutputs.remove(response.getId());
        if (outputStream != null) {
            IoUtils.closeQuietly(outputStream);
        }
        super.onResponseFinished(response);
    }

    @Override
    protected boolean sniffResponse(final HttpResponse response) {
        // Returns true only when a file was opened for this response. A disabled plugin, no mapped
        // header, or a failed file open each give false.
        boolean b = false;
        if (this.mDir == null) {
            return b;
        }
        final String extensionName = this.findExtensionName(response.getHeaders(decode(48, 60, 853)));
        if (extensionName != null) {
            FileOutputStream output;
            try {
                // The file name is the current millis, a decoded separator and then the extension,
                // for example 1700 millis with extension e gives "1700", separator, "e".
                output = new FileOutputStream(new File(this.mDir, System.currentTimeMillis() + decode(60, 61, 6323) + extensionName));
            }
            catch (IOException ex) {
                // A failed open leaves the response unsniffed; nothing is put in mOutputs.
                output = null;
            }
            if (output == null) {
                return b;
            }
            this.mOutputs.put(response.getId(), output);
        }
        b = (extensionName != null);
        return b;
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The cast to T is erased at runtime, so checked throwables pass without a throws clause;
        // the RuntimeException return type lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
