package com.torrorio.common.net;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Hears how an asynchronous request ends. Both methods run on okhttp's dispatcher thread, not on
 * the main thread: callers that touch views post to the main thread themselves.
 */
public abstract class HttpCallback implements Callback {

    /**
     * The server answered. The response is open; whoever reads its body closes it.
     *
     * @param response the server's response, whatever its status code
     */
    public void onResponse(Response response) {
    }

    /**
     * The request could not be sent or its response could not be read.
     *
     * @param throwable the cause
     */
    public abstract void onFailure(Throwable throwable);

    @Override
    public final void onResponse(Call call, Response response) {
        onResponse(response);
    }

    @Override
    public final void onFailure(Call call, IOException e) {
        onFailure(e);
    }
}
