/*
 * Checked exception that carries an OAuth2 error body (error, error_description, error_uri) plus
 * the HTTP status code. Gson fills the fields by reflection in fromJson and writes them out in
 * toJson.
 */
package com.prilevel.androidtools.oauth2;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class OAuthException extends Exception {

    private String error;

    @SerializedName("error_description")
    private String errorDescription;

    @SerializedName("error_uri")
    private String errorUri;


    private int code;

    public OAuthException() {
        super();
    }

    public String getError() {
        return error;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public String getErrorUri() {
        return errorUri;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public OAuthException(Throwable throwable) {
        super(throwable);
    }

    public String toJson() {
        return new Gson().toJson(this);
    }

    public static OAuthException fromJson(String json) {
        return new Gson().fromJson(json, OAuthException.class);
    }
}
