package com.prilevel.androidtools.interfaces;

import okhttp3.Headers;

/**
 * What HttpHelper needs to send a request.
 */
public interface HttpRequest {

    enum METHOD {
        GET,
        POST,
        PUT,
        DELETE
    }

    /**
     * Full URL, scheme and host included.
     */
    String getUrl();

    METHOD getMethod();

    /**
     * Extra headers, or null for none.
     */
    Headers getHeaders();

    /**
     * JSON body text, or null for none. GET never sends a body.
     */
    String getBody();
}
