package com.torrorio.httpcanary.ext;

import com.github.valrelia.netbare.http.HttpMethod;
import com.github.valrelia.netbare.http.packet.HttpHeader;
import com.torrorio.common.util.IoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Writes a request as a cURL command: the method, every header, the extra options, the body
 * (read from bodyFile starting at bodyOffset) and the URL. Every value is single-quoted.
 */
final class RequestDumper {

    private final String url;
    HttpMethod method;
    List<HttpHeader> headers;
    File bodyFile;
    long bodyOffset;
    List<String> extraLines;

    RequestDumper(String url) {
        this.url = url;
    }

    String dump() {
        final StringBuilder sb = new StringBuilder("curl");
        if (method != null) {
            sb.append(" -X ").append(method.name());
        }
        if (headers != null) {
            for (HttpHeader header : headers) {
                sb.append(" -H ").append(quote(header.name + ": " + header.value));
            }
        }
        if (extraLines != null) {
            for (String line : extraLines) {
                sb.append(' ').append(line);
            }
        }
        final String body = readBody();
        if (body != null && !body.isEmpty()) {
            sb.append(" --data-binary ").append(quote(body));
        }
        sb.append(' ').append(quote(url));
        return sb.toString();
    }

    /** Null when there is no body file or it cannot be read. */
    private String readBody() {
        if (bodyFile == null || !bodyFile.exists()) {
            return null;
        }
        InputStream is = null;
        try {
            is = new FileInputStream(bodyFile);
            if (is.skip(bodyOffset) < bodyOffset) {
                return null;
            }
            return new String(IoUtils.readBytes(is));
        } catch (IOException e) {
            return null;
        } finally {
            IoUtils.closeQuietly(is);
        }
    }

    /** A single quote inside the value ends the quoting, adds an escaped quote and reopens it. */
    private static String quote(String value) {
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }
}
