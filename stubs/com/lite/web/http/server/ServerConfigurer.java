// Stand-in for outside code that cannot be had: part of a small local HTTP server. A configurer is
// called once for each request on its route and fills in the answer through a ServerConfig.
package com.lite.web.http.server;

public interface ServerConfigurer {

    void configure(ServerConfig server);
}
