package com.gardadex.apirestful.ApiRESTful;

/**
 * Thrown when the encrypted preference storage is used before it is set up.
 */
public class EncrypException extends Exception {
    public EncrypException(String message) {
        super(message);
    }
}
