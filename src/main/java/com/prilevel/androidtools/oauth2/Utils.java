package com.prilevel.androidtools.oauth2;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

class Utils {

    /**
     * True for application/json and other "+json" types, read from the Content-Type header.
     */
    static boolean isJsonResponse(ResponseBody body) {
        MediaType type = body.contentType();
        return type != null && type.subtype().contains("json");
    }
}
