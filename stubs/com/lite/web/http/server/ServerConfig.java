// Stand-in for outside code that cannot be had: part of a small local HTTP server. Holds the answer
// to one request, as a route's ServerConfigurer sets it: the content type and the file to send.
package com.lite.web.http.server;

import java.io.File;

public final class ServerConfig {
    String contentType;
    File file;

    /** Clears the content type and the file. */
    public void reset() {
        contentType = null;
        file = null;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /** Sets the file whose bytes are the response body; it is read when the response is sent. */
    public void addFile(File file) {
        this.file = file;
    }
}
