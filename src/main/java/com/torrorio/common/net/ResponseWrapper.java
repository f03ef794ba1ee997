package com.torrorio.common.net;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * The text body of a successful response, read to the end, with Gson conversion into the classes
 * the callers name.
 */
public final class ResponseWrapper {
    private static final Gson GSON = new Gson();

    private final String body;

    public ResponseWrapper(String body) {
        this.body = body;
    }

    /**
     * @return the body as an instance of the given class, or null when the body is empty or is not
     * JSON of that shape
     */
    public <T> T getBody(Class<T> clazz) {
        if (body == null || body.isEmpty()) return null;
        try {
            return GSON.fromJson(body, clazz);
        } catch (JsonParseException e) {
            return null;
        }
    }

    /**
     * Same as {@link #getBody(Class)}.
     */
    public <T> T get(Class<T> clazz) {
        return getBody(clazz);
    }
}
