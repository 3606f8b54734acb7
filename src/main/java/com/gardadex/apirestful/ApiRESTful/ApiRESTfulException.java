/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package com.gardadex.apirestful.ApiRESTful;

/**
* ApiRESTful异常
*/
public class ApiRESTfulException extends RuntimeException {
    public ApiRESTfulException(String message) {
        super(message);
    }
}
