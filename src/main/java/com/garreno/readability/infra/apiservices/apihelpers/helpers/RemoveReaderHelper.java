/*
 * Removes reader chId under parent parentId and treats the reply like the reader-list fetch. The
 * JSON is parsed into a ReaderListResponseModel, and any reader list it carries is handed to
 * ReaderRepository on a background thread.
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

public class RemoveReaderHelper extends BaseAPIHelper<ReaderListResponseModel> {

    private final long chId;
    private final long parentId;

    public RemoveReaderHelper(Context context, int requestTimeOut, RestApiCallback<ReaderListResponseModel> callback,
                              long parentId, long chId) {
        super(context, requestTimeOut, callback);
        this.chId = chId;
        this.parentId = parentId;
    }

    @Override
    protected Call<ReaderListResponseModel> getRestAPICall(RestAPIs restAPI) {
        return restAPI.removeReader(getHeaders(), parentId, this.chId);
    }

    @Override
    protected ReaderListResponseModel parseResponse(String jsonResponse) {
        Gson gson = new GsonBuilder().create();
        final ReaderListResponseModel response = gson.fromJson(jsonResponse, ReaderListResponseModel.class);
        // The returned readers go through the same addReadersToDatabase path as the list fetch.
        // The method returns without waiting for that write, and a reply with no data saves
        // nothing.
        if (response.getData() != null)
            new Thread(() -> ReaderRepository.addReadersToDatabase(response.getData())).start();
        return response;
    }
}
