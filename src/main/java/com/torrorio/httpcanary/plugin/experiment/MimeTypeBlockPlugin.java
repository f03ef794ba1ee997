package com.torrorio.httpcanary.plugin.experiment;

import android.content.Context;
import android.os.Process;

import com.github.valrelia.netbare.http.HttpRequest;
import com.github.valrelia.netbare.http.HttpResponse;
import com.github.valrelia.netbare.http.packet.HttpHeader;
import com.github.valrelia.netbare.http.packet.Http1HeadersPacket;
import com.github.valrelia.netbare.http.packet.Http1Packet;
import com.github.valrelia.netbare.http.packet.Http1RequestLinePacket;
import com.github.valrelia.netbare.http.packet.Http1StatusLinePacket;
import com.github.valrelia.netbare.http.PacketSender;
import com.torrorio.httpcanary.App;
import com.torrorio.httpcanary.capture.Capture;
import com.torrorio.httpcanary.capture.ServiceStateListener;
import com.torrorio.httpcanary.model.MediaType;
import com.torrorio.httpcanary.plugin.AbstractLegacyHttpPlugin;
import com.torrorio.httpcanary.storage.StoragePaths;
import com.torrorio.httpcanary.utils.BackgroundExecutor;
import com.torrorio.httpcanary.utils.Logger;
import com.torrorio.httpcanary.utils.PathMatcher;
import com.torrorio.common.util.CollectionUtils;
import com.torrorio.common.util.FileUtils;
import com.torrorio.common.util.IoUtils;
import com.torrorio.common.util.PermissionUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Blocks traffic whose media type header matches a pattern. Request and response patterns come
 * from two separate files under the external root. They are reloaded when the plugin attaches and
 * whenever the service starts.
 */
public class MimeTypeBlockPlugin extends AbstractLegacyHttpPlugin implements ServiceStateListener {

    public MimeTypeBlockPlugin(String s) {
        super(s);
    }

    @Override
    public String name() {
        return decode(152, 165, 25125);
    }

    /**
     * Entries are normalized to type, separator and subtype, the same shape block() builds from a
     * header, so the match ignores media type parameters.
     */
    private final List<String> mReqPatterns = new ArrayList<>(0);
    private final List<String> mResPatterns = new ArrayList<>(0);
    /**
     * These start at 0, so an existing file is loaded on the first read. Afterwards a file is
     * reread only when its modification time changes.
     */
    private long mReqPatternLastModified;
    private long mResPatternLastModified;

    @Override
    public void onAttached() {
        // The first load does file I/O, so it runs on a background thread instead of the caller's.
        BackgroundExecutor.execute(this::readPatterns);
        Capture.getInstance().addServiceListener(this);
    }

    @Override
    public void onDetached() {
        Capture.getInstance().removeServiceListener(this);
    }

    @Override
    public void onServiceStarted() {
        readPatterns();
    }

    @Override
    public void onServiceStopped() {

    }

    @Override
    public void onServiceUnsupported() {

    }

    @Override
    protected void onInjectRequestBodyPacket(HttpRequest request, Http1Packet body, PacketSender context) {

    }

    @Override
    protected void onInjectRequestHeaderPacket(HttpRequest request, Http1RequestLinePacket requestLine, Http1HeadersPacket header, PacketSender context) {
        Logger.debug(name() + decode(165, 167, 26676) + request.getUrl());
    }

    @Override
    protected void onInjectResponseBodyPacket(HttpResponse response, Http1Packet body, PacketSender context) {

    }

    @Override
    protected void onInjectResponseHeaderPacket(HttpResponse response, Http1StatusLinePacket statusLine, Http1HeadersPacket header, PacketSender context) {
        Logger.debug(name() + decode(167, 169, -17611) + response.getUrl());
    }

    @Override
    protected boolean sniffRequest(HttpRequest request) {
        // Traffic from this app's own uid is never blocked.
        return request.getUid() != Process.myUid() && block(request, mReqPatterns);
    }

    @Override
    protected boolean sniffResponse(HttpResponse response) {
        return response.getUid() != Process.myUid() && block(response, mResPatterns);
    }

    private boolean block(HttpRequest request, List<String> patterns) {
        // With no patterns nothing is blocked, and the headers are not scanned at all.
        if (CollectionUtils.isEmpty(patterns)) {
            return false;
        }
        String headerName = decode(0, 12, -10770);
        List<HttpHeader> matchedHeaders = new ArrayList<>();
        // Header names are compared case-insensitively, and every header with that name is
        // collected.
        for (HttpHeader header : request.session.reqHeaders) {
            if (header.name.equalsIgnoreCase(headerName)) {
                matchedHeaders.add(header);
            }
        }
        return block(matchedHeaders, patterns);
    }

    private boolean block(HttpResponse response, List<String> patterns) {
        if (CollectionUtils.isEmpty(patterns)) {
            return false;
        }
        String headerName = decode(12, 24, -8735);
        List<HttpHeader> headers = response.getHeaders(headerName);
        return block(headers, patterns);
    }

    /**
     * Returns true at the first header whose parsed media type matches any pattern. Values that
     * fail to parse are skipped, and an empty header list never blocks.
     */
    private boolean block(List<HttpHeader> headers, List<String> patterns) {
        if (CollectionUtils.isEmpty(headers)) {
            return false;
        }
        for (HttpHeader header : headers) {
            MediaType type = MediaType.parse(header.value);
            if (type != null) {
                String target = type.type() + decode(24, 25, -15623) + type.subtype();
                synchronized (patterns) {
                    for (String pattern : patterns) {
                        if (PathMatcher.matches(target, pattern)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private void readPatterns() {
        Context context = App.getInstance();
        String permission = decode(27, 67, 28519);
        if (!PermissionUtils.hasPermission(context, permission)) {
            return;
        }
        File reqFile = new File(StoragePaths.externalRoot, decode(67, 75, 16444) + name() + decode(75, 89, 19635));
        File resFile = new File(StoragePaths.externalRoot, decode(89, 97, 28342) + name() + decode(97, 111, 21554));
        boolean reqCreated = false;
        boolean resCreated = false;
        context = App.getInstance();
        permission = decode(111, 152, 20858);
        // Creating the files needs a second permission. Without it, missing files stay missing.
        if (PermissionUtils.hasPermission(context, permission)) {
            if (!reqFile.exists()) {
                FileUtils.writeText(reqFile.getPath(), "");
                reqCreated = true;
            }
            if (!resFile.exists()) {
                FileUtils.writeText(resFile.getPath(), "");
                resCreated = true;
            }
        }
        // Two freshly created files are both empty, so there is nothing to load. If only one was
        // created, it still goes through the reload below and its list is cleared.
        if (reqCreated && resCreated) {
            return;
        }
        // A missing file reports a modification time of 0. That equals the initial value, so a
        // list is left untouched until its file exists.
        if (mReqPatternLastModified != reqFile.lastModified()) {
            mReqPatternLastModified = reqFile.lastModified();
            readPatterns(reqFile, mReqPatterns);
        }
        if (mResPatternLastModified != resFile.lastModified()) {
            mResPatternLastModified = resFile.lastModified();
            readPatterns(resFile, mResPatterns);
        }
    }

    private void readPatterns(File file, List<String> patterns) {
        // The list is replaced after reading, so an empty file empties it. After an IOException,
        // only the lines read before the failure remain.
        List<String> loaded = new ArrayList<>();
        if (file.length() == 0) {
            replacePatterns(patterns, loaded);
            return;
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            String pattern;
            while ((pattern = reader.readLine()) != null) {
                parsePattern(pattern, loaded);
            }
        } catch (IOException e) {
            Logger.logError(e);
        } finally {
            IoUtils.closeQuietly(reader);
        }
        replacePatterns(patterns, loaded);
    }

    private static void replacePatterns(List<String> patterns, List<String> loaded) {
        synchronized (patterns) {
            patterns.clear();
            patterns.addAll(loaded);
        }
    }

    private void parsePattern(String pattern, List<String> patterns) {
        // Empty lines and lines starting with the one-character marker are skipped. Lines are not
        // trimmed before this check.
        if (pattern.isEmpty() || pattern.startsWith(decode(25, 26, -29849))) {
            return;
        }
        MediaType type = MediaType.parse(pattern);
        if (type == null) {
            return;
        }
        pattern = type.type() + decode(26, 27, -24673) + type.subtype();
        patterns.add(pattern);
    }

    // Decodes an XOR-obfuscated string from encodedChars.
    private static String decode(int s, int e, int key) {
        char[] cs = new char[e - s];
        for (int i = 0; i < e - s; i++) {
            cs[i] = (char) (encodedChars[s + i] ^ key);
        }
        return new String(cs);
    }

    private static short[] encodedChars = {-10835, -10879, -10880, -10854, -10869, -10880, -10854, -10813, -10822, -10857, -10850,
            -10869, -8798, -8818, -8817, -8811, -8828, -8817, -8811, -8756, -8779, -8808, -8815, -8828, -15658, -29884,
            -24656, 28422, 28425, 28419, 28437, 28424, 28430, 28419, 28489, 28439, 28418, 28437, 28426, 28430, 28436,
            28436, 28430, 28424, 28425, 28489, 28469, 28450, 28454, 28451, 28472, 28450, 28479, 28467, 28450, 28469,
            28457, 28454, 28459, 28472, 28468, 28467, 28456, 28469, 28454, 28448, 28450, 16460, 16464, 16457, 16475,
            16469, 16466, 16463, 16403, 19612, 19649, 19670, 19650, 19614, 19678, 19674, 19678, 19670, 19648, 19613,
            19655, 19659, 19655, 28358, 28378, 28355, 28369, 28383, 28376, 28357, 28313, 21533, 21568, 21591, 21569,
            21535, 21599, 21595, 21599, 21591, 21569, 21532, 21574, 21578, 21574, 20763, 20756, 20766, 20744, 20757,
            20755, 20766, 20820, 20746, 20767, 20744, 20759, 20755, 20745, 20745, 20755, 20757, 20756, 20820, 20781,
            20776, 20787, 20782, 20799, 20773, 20799, 20770, 20782, 20799, 20776, 20788, 20795, 20790, 20773, 20777,
            20782, 20789, 20776, 20795, 20797, 20799, 25192, 25164, 25160, 25152, 25201, 25180, 25173, 25152, 25191,
            25161, 25162, 25158, 25166, 26638, 26644, -17649, -17643};
}
