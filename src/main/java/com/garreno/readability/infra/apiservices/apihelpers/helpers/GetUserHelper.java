/*
 * Requests one user by id through the shared REST interface. It passes no Context to the base
 * helper, and its parser only writes the raw body to the debug log.
 */
package com.garreno.readability.infra.apiservices.apihelpers.helpers;

import android.util.Log;

import com.garreno.readability.core.data.models.responsemodels.UserResponseModel;
import com.garreno.readability.infra.apiservices.apidefinations.RestAPIs;
import com.garreno.readability.infra.apiservices.apihelpers.BaseAPIHelper;
import com.garreno.readability.infra.apiservices.callback.RestApiCallback;

import retrofit2.Call;

public class GetUserHelper extends BaseAPIHelper<UserResponseModel> {
    private final long userId;

    public GetUserHelper(int requestTimeOut, RestApiCallback<UserResponseModel> callback, long userId) {
        super(null, requestTimeOut, callback);
        this.userId = userId;
    }

    @Override
    protected Call<UserResponseModel> getRestAPICall(RestAPIs restAPI) {
        return restAPI.getUser(getHeaders(), userId);
    }

    /**
     * Whatever the body holds, even an empty one, the parsed result handed back is null.
     */
    @Override
    protected UserResponseModel parseResponse(String jsonResponse) {
        Log.d("devtag",jsonResponse);
        return null;
    }
}
