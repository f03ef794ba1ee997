// Stand-in for outside code that cannot be had: the same small local HTTP server as
// com.lite.web.http.server under another name. Sets the answer to one request through the
// com.lite.web.http.server.ServerConfig it wraps.
package com.server.lib.http.core;

import com.lite.web.http.server.ServerConfig;

import java.io.File;

public final class Response {
    private final ServerConfig config;

    Response(ServerConfig config) {
        this.config = config;
    }

    public void reset() {
        config.reset();
    }

    public void setContentType(String contentType) {
        config.setContentType(contentType);
    }

    /** Sends the given file as the response body. */
    public void sendFile(File file) {
        config.addFile(file);
    }
}
