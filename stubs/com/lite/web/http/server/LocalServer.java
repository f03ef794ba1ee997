// Stand-in for outside code that cannot be had: a small HTTP server on 127.0.0.1 that hands on to
// NanoHTTPD (org.nanohttpd:nanohttpd). Each route is an exact request path; a request on it gets
// the file and content type that the route's ServerConfigurer sets, any other request gets 404.
package com.lite.web.http.server;

import fi.iki.elonen.NanoHTTPD;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocalServer {
    private final Map<String, ServerConfigurer> routes = new ConcurrentHashMap<>();
    private NanoHTTPD server;

    public void addRoute(String path, ServerConfigurer configurer) {
        routes.put(path, configurer);
    }

    /** Starts listening on 127.0.0.1 at the given port; requests are served on a daemon thread. */
    public void start(int port) {
        server = new NanoHTTPD("127.0.0.1", port) {
            @Override
            public Response serve(IHTTPSession session) {
                return answer(session.getUri());
            }
        };
        try {
            server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    private NanoHTTPD.Response answer(String path) {
        ServerConfigurer configurer = routes.get(path);
        if (configurer != null) {
            ServerConfig config = new ServerConfig();
            configurer.configure(config);
            if (config.file != null) {
                try {
                    return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, config.contentType,
                            new FileInputStream(config.file), config.file.length());
                } catch (FileNotFoundException ignored) {
                    // answered as not found below
                }
            }
        }
        return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT,
                "Not Found");
    }
}
