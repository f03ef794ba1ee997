/*
 * Writes a connection's traffic to a file in the layout MessageDecoder reads, while passing every
 * chunk on unchanged. Each intercept first tries openFile, which opens a file under dumpDir/host
 * only when a marker file exists in the app cache dir. The header is written once per instance.
 * Each chunk is then written with its direction, a timestamp and a 4-byte length. If no file was
 * opened, output stays null and the write methods return at once. Either finish callback closes
 * the stream, and each instance from create() keeps its own stream and header flag.
 */
package com.torrorio.httpcanary.relay;

import android.text.TextUtils;

import com.github.valrelia.netbare.interceptor.RequestChain;
import com.github.valrelia.netbare.interceptor.ResponseChain;
import com.github.valrelia.netbare.interceptor.ChainPacket;
import com.github.valrelia.netbare.interceptor.Interceptor;
import com.github.valrelia.netbare.interceptor.InterceptorFactory;
import com.github.valrelia.netbare.interceptor.ByteChunk;
import com.github.valrelia.netbare.interceptor.TransportRequestChain;
import com.github.valrelia.netbare.interceptor.TransportResponseChain;
import com.github.valrelia.netbare.interceptor.Request;
import com.github.valrelia.netbare.interceptor.Response;
import com.github.valrelia.netbare.ip.Protocol;
import com.torrorio.common.util.IoUtils;
import com.torrorio.httpcanary.App;
import com.torrorio.httpcanary.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * 将请求与响应数据按 {@link MessageDecoder} 读取的格式写入文件。
 */
public final class TrafficDumper implements Interceptor {

    /**
     * XORs each short of encoded from start (inclusive) to end (exclusive) with key; the marker
     * file name and file name parts come from here.
     */
    private static short[] encoded = {-8772,-8736,-8707,-8707,-8730,-417,-2057,-3651,-3673};private static String decode(int start,int end,int key){char[] c=new char[end-start];for(int j=0;j<end-start;j++) c[j]=(char)(encoded[start+j]^key);return new String(c);}

    private final File dumpDir;
    private OutputStream output;
    /**
     * Set after the first intercept of either direction, even when no file is open, so the header
     * is attempted at most once per instance.
     */
    private boolean headerWritten;

    private TrafficDumper(File dumpDir) {
        this.dumpDir = dumpDir;
    }

    public static InterceptorFactory create(File dumpDir) {
        return () -> new TrafficDumper(dumpDir);
    }

    /**
     * Returns early once a stream is open; while output is null it is retried on every chunk.
     */
    private void openFile(Protocol protocol, String host, String sequence) {
        if (output != null) {
            return;
        }
        // Dumping is enabled only when this file exists in the cache dir.
        if (!new File(App.getInstance().getCacheDir(), decode(0,5,-8814)).exists()) {
            return;
        }
        File dir = new File(dumpDir, host);
        // The host directory must exist or be created first; otherwise no file is opened.
        if (dir.exists() || dir.mkdirs()) {
            File file = file(dumpDir, protocol, host, sequence);
            try {
                // A file with the same name is overwritten. On failure output stays null, so this
                // chunk is not dumped and the next chunk retries.
                output = new FileOutputStream(file);
            } catch (IOException e) {
                Logger.logError(e);
            }
        }
    }

    /** The file under dumpDir that the traffic of connection sequence with host is dumped to. */
    public static File file(File dumpDir, Protocol protocol, String host, String sequence) {
        // The name is the lowercased protocol name, the sequence, and the protocol name again,
        // joined by fixed separators and followed by a fixed suffix.
        String protocolName = protocol.name().toLowerCase();
        return new File(new File(dumpDir, host), protocolName + decode(5,6,-512)
                + sequence + decode(6,7,-2087)
                + protocolName + decode(7,9,-3618));
    }

    /**
     * Writes the header in the layout MessageDecoder reads. Each length counts the bytes written and
     * goes through write(int), which keeps only the low 8 bits, matching the decoder's single
     * length byte.
     */
    private void writeHeaders(String host, String port, String ip) {
        try {
            if (output == null) {
                return;
            }
            // The decoder requires the host and port sections, so a stream written with an empty
            // host or port fails its header checks.
            if (!TextUtils.isEmpty(host)) {
                output.write(1);
                output.write(host.getBytes().length);
                output.write(host.getBytes());
            }
            if (!TextUtils.isEmpty(port)) {
                output.write(2);
                output.write(port.length());
                output.write(port.getBytes());
            }
            if (!TextUtils.isEmpty(ip)) {
                output.write(1);
                output.write(3);
                output.write(ip.length());
                output.write(ip.getBytes());
            } else {
                // A single 0 tells the decoder that no tag-3 section follows.
                output.write(0);
            }
        } catch (final IOException e) { throw sneakyThrow(e); }
    }

    /**
     * Writes the direction byte, the timestamp and the big-endian length, then the chunk bytes
     * from the backing array at position. The buffer's position is not moved, so the same chunk is
     * proceeded intact.
     */
    private void writeChunk(ByteBuffer chunk, boolean req) {
        try {
            if (output == null) {
                return;
            }
            int length = chunk.remaining();
            output.write(4);
            output.write(req ? 1 : 2);
            byte[] ts = String.valueOf(System.currentTimeMillis()).getBytes();
            output.write(ts.length);
            output.write(ts);
            // write(int) keeps the low 8 bits of each shift, so length 300 is written as 0,0,1,44.
            output.write(length >> 24);
            output.write(length >> 16);
            output.write(length >> 8);
            output.write(length);
            output.write(chunk.array(), chunk.position(), chunk.remaining());
        } catch (final IOException e) { throw sneakyThrow(e); }
    }

    @Override
    public void intercept(RequestChain data, ChainPacket c) {
        TransportRequestChain chain = (TransportRequestChain) data;
        ByteChunk chunk = (ByteChunk) c;
        Request request = chain.request;
        // The request id serves as the file's sequence part.
        openFile(request.getProtocol(), request.getHost(), request.getId());
        if (!headerWritten) {
            writeHeaders(request.getHost(), String.valueOf(request.getPort()), request.getIp());
            headerWritten = true;
        }
        writeChunk(chunk.buffer, true);
        // Always proceeds, whether or not anything was dumped.
        chain.proceed(chunk);
    }

    @Override
    public void intercept(ResponseChain data, ChainPacket c) {
        TransportResponseChain chain = (TransportResponseChain) data;
        ByteChunk chunk = (ByteChunk) c;
        Response response = chain.response;
        openFile(response.getProtocol(), response.getHost(), response.getId());
        if (!headerWritten) {
            writeHeaders(response.getHost(), String.valueOf(response.getPort()), response.getIp());
            headerWritten = true;
        }
        writeChunk(chunk.buffer, false);
        chain.proceed(chunk);
    }

    @Override
    public void onRequestFinished(Request info) {
        // Either direction finishing closes the stream; closeQuietly ignores close errors.
        IoUtils.closeQuietly(output);
    }

    @Override
    public void onResponseFinished(Response info) {
        IoUtils.closeQuietly(output);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call sites, and the erased cast lets the
        // original IOException propagate unchanged; the method never returns normally.
        throw (T) thrown;
    }

}
