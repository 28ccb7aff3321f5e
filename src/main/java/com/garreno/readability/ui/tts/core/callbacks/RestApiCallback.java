/*
 * Receives the outcome of a request: either the parsed response model or the throwable that ended
 * it.
 */
package com.garreno.readability.ui.tts.core.callbacks;

import com.garreno.readability.ui.tts.core.models.responsemodels.BaseResponseModel;

public interface RestApiCallback<T extends BaseResponseModel> {
    void onResponse(T response);

    void onFailure(Throwable e);
}
