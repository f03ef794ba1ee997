package com.torrorio.common.net;

import java.io.IOException;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * A callback for requests whose answer is a JSON body. A successful (2xx) response is read whole
 * and handed to {@link #onSuccess(ResponseWrapper)}; any other status, and a body that cannot be
 * read, go to {@link #onFailure(Throwable)}, which by default reports to
 * {@link #onError(Throwable)}. Like {@link HttpCallback}, everything runs on okhttp's thread.
 */
public abstract class ResponseCallback extends HttpCallback {

    public abstract void onSuccess(ResponseWrapper responseWrapper);

    /**
     * Nothing by default.
     */
    public void onError(Throwable error) {
    }

    @Override
    public void onFailure(Throwable throwable) {
        onError(throwable);
    }

    /**
     * Reads and closes the body. Subclasses that override this call it first and may then read
     * the status code of the (closed) response.
     */
    @Override
    public void onResponse(Response response) {
        String text;
        try (ResponseBody body = response.body()) {
            if (!response.isSuccessful()) {
                onFailure(new IOException("HTTP " + response.code()));
                return;
            }
            text = body == null ? null : body.string();
        } catch (IOException e) {
            onFailure(e);
            return;
        }
        onSuccess(new ResponseWrapper(text));
    }
}
