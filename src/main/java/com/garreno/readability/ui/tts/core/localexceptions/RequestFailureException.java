/*
 * Checked exception that carries the message handed to callbacks when a request fails.
 */
package com.garreno.readability.ui.tts.core.localexceptions;

public class RequestFailureException extends Exception {
    public RequestFailureException(String msg) {
        super(msg);
    }
}
