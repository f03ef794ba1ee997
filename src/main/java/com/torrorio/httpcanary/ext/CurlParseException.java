package com.torrorio.httpcanary.ext;

import com.torrorio.httpcanary.App;

/**
 * A cURL command that cannot be turned into a request. The message is the text shown to the
 * user: either given as is, or a string resource filled with its format arguments.
 */
public class CurlParseException extends Exception {

    public CurlParseException(String message) {
        super(message);
    }

    public CurlParseException(int resId, Object... formatArgs) {
        super(App.getInstance().getString(resId, formatArgs));
    }
}
