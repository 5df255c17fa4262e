package com.prilevel.androidtools.exceptions;

/**
 * The server no longer accepts this app version (HTTP 426 from HttpHelper).
 */
public class UnsupportedVersionException extends Exception {

    public UnsupportedVersionException(String message) {
        super(message);
    }
}
