// Stand-in for outside code that cannot be had: the same small local HTTP server as
// com.lite.web.http.server.LocalServer, under another name and with its own method names.
package com.server.lib.http.core;

public class LocalServer extends com.lite.web.http.server.LocalServer {

    public void route(String path, RequestHandler handler) {
        addRoute(path, config -> handler.handle(new Response(config)));
    }

    /** Starts the server on 127.0.0.1 at the given port. */
    public void setPort(int port) {
        start(port);
    }
}
