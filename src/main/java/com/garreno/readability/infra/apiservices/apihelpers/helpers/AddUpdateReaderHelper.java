/*
 * Sends an add-reader request for one chId. The request model given to the constructor is passed
 * to the base helper as the body. getRestAPICall turns it into a Retrofit call with the shared
 * headers, and parseResponse maps the raw JSON reply onto a BaseResponseModel.
 */
package com.garreno.readability.infra.apiservices.apihelpers.helpers;

import android.content.Context;

import com.garreno.readability.core.data.models.requestmodels.AddReaderRequestModel;
import com.garreno.readability.infra.apiservices.apidefinations.RestAPIs;
import com.garreno.readability.infra.apiservices.apihelpers.BaseAPIHelper;
import com.garreno.readability.infra.apiservices.basemodel.BaseResponseModel;
import com.garreno.readability.infra.apiservices.callback.RestApiCallback;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import retrofit2.Call;

public class AddUpdateReaderHelper extends BaseAPIHelper<BaseResponseModel> {

    private final long chId;

    public AddUpdateReaderHelper(Context context, int requestTimeOut, RestApiCallback<BaseResponseModel> callback,
                                 long chId, AddReaderRequestModel requestModel) {
        super(context, requestTimeOut, callback, requestModel);
        this.chId = chId;
    }

    @Override
    protected Call<BaseResponseModel> getRestAPICall(RestAPIs restAPI) {
        // The body is cast back to AddReaderRequestModel, which matches the type the constructor
        // demands for it.
        return restAPI.addReader(getHeaders(), chId, (AddReaderRequestModel) body);
    }

    @Override
    protected BaseResponseModel parseResponse(String jsonResponse) {
        Gson gson = new GsonBuilder().create();
        return gson.fromJson(jsonResponse, BaseResponseModel.class);
    }
}
