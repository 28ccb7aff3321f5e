/*
 * Common reply shape holding a status code and a message, which Gson fills from JSON fields with
 * the same names.
 */
package com.garreno.readability.infra.apiservices.basemodel;

import java.io.Serializable;

public class BaseResponseModel implements Serializable {

    private long statuscode;
    private String message;

    public BaseResponseModel() {
    }

    public BaseResponseModel(final long statuscode) {
        this.statuscode = statuscode;
    }

    public String getMessage() {
        return message;
    }

    public long getStatuscode() {
        return statuscode;
    }
}
