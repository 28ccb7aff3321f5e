/*
 * Receives either one parsed reply bounded to BaseResponseModel, or the Throwable from a failed
 * request.
 */
package com.garreno.readability.infra.apiservices.callback;

import com.garreno.readability.infra.apiservices.basemodel.BaseResponseModel;

public interface RestApiCallback <T extends BaseResponseModel>{

    void onResponse(T t);
    void onFailure(Throwable t);
}
