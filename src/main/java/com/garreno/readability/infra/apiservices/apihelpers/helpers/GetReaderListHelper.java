/*
 * Fetches the reader list for a pair of user and child ids and parses the JSON reply into a
 * ReaderListResponseModel. When the reply carries data, the readers are stored through
 * ReaderRepository on a separate thread. The parsed model goes back to the base helper at once.
 */
package com.garreno.readability.infra.apiservices.apihelpers.helpers;

import android.content.Context;

import com.garreno.readability.core.data.models.responsemodels.ReaderListResponseModel;
import com.garreno.readability.infra.apiservices.apidefinations.RestAPIs;
import com.garreno.readability.infra.apiservices.apihelpers.BaseAPIHelper;
import com.garreno.readability.infra.apiservices.callback.RestApiCallback;
import com.garreno.readability.infra.repository.ReaderRepository;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import retrofit2.Call;

public class GetReaderListHelper extends BaseAPIHelper<ReaderListResponseModel> {

    private long userId;
    private long childId;

    public GetReaderListHelper(Context context, int timeOutSeconds, RestApiCallback<ReaderListResponseModel> callback,
                               long userId, long childId) {
        super(context, timeOutSeconds, callback);
        this.userId = userId;
        this.childId = childId;
    }

    @Override
    protected Call<ReaderListResponseModel> getRestAPICall(RestAPIs restAPI) {
        return restAPI.getReaderList(getHeaders(), this.userId, this.childId);
    }

    @Override
    protected ReaderListResponseModel parseResponse(String jsonResponse) {
        Gson gson = new GsonBuilder().create();
        final ReaderListResponseModel response = gson.fromJson(jsonResponse, ReaderListResponseModel.class);
        // The database write runs on its own thread and nothing waits for it, so the caller can
        // get the response before the readers are saved. A reply without data skips saving
        // entirely.
        if (response.getData() != null)
            new Thread(() -> ReaderRepository.addReadersToDatabase(response.getData())).start();
        return response;
    }

}
