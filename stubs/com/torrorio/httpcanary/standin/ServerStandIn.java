/*
 * Stand-in for the app's update and licence servers, which cannot be had here. It listens on
 * loopback only; start() points the app's HTTP clients at it through the setting
 * HttpClientProvider.SERVER_OVERRIDE, close() removes the setting again.
 * GET requests (the update check) are answered with the version JSON given to the constructor.
 * Every POST (licence check, code activation) is refused with HTTP 403, so premium stays locked.
 */
package com.torrorio.httpcanary.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.torrorio.common.net.HttpClientProvider;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class ServerStandIn implements Closeable {

    private final HttpServer server;
    private final String versionJson;

    public ServerStandIn(String versionJson) throws IOException {
        this.versionJson = versionJson;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::answer);
    }

    public ServerStandIn start() {
        server.start();
        System.setProperty(HttpClientProvider.SERVER_OVERRIDE,
                "http://127.0.0.1:" + server.getAddress().getPort());
        return this;
    }

    private void answer(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().readAllBytes();
        boolean update = "GET".equals(exchange.getRequestMethod());
        byte[] body = (update ? versionJson : "{\"error\":\"refused\"}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(update ? 200 : 403, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        System.clearProperty(HttpClientProvider.SERVER_OVERRIDE);
        server.stop(0);
    }
}
