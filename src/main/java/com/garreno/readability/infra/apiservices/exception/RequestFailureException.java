/*
 * Checked exception that carries an int code next to its message; the code is set once and read
 * through getCode.
 */
package com.garreno.readability.infra.apiservices.exception;

/**
 * A failed REST call: the message to show and the HTTP-like code (404 for transport failures).
 */
public class RequestFailureException extends Exception {

    private final int code;

    public RequestFailureException(String message, int code) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
