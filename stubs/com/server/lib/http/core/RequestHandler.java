// Stand-in for outside code that cannot be had: the same small local HTTP server as
// com.lite.web.http.server under another name. A handler is called once for each request on its
// route and fills in the answer through a Response.
package com.server.lib.http.core;

public interface RequestHandler {

    void handle(Response response);
}
