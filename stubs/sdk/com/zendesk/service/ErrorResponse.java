// Stands in for the Zendesk SDK's error (com.zendesk.service), which no registry serves here.
package com.zendesk.service;

public interface ErrorResponse {
    String getReason();

    int getStatus();
}
