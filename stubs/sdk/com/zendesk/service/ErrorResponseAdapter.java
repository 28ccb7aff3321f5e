// Stands in for the Zendesk SDK's plain error (com.zendesk.service), which no registry serves here.
package com.zendesk.service;

public class ErrorResponseAdapter implements ErrorResponse {
    private final int status;
    private final String reason;

    public ErrorResponseAdapter(int status, String reason) {
        this.status = status;
        this.reason = reason;
    }

    @Override
    public String getReason() {
        return reason;
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return status + " " + reason;
    }
}
