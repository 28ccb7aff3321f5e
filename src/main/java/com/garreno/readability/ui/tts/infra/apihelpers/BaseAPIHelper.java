package com.garreno.readability.ui.tts.infra.apihelpers;

import android.content.Context;

import com.garreno.readability.ui.tts.core.callbacks.RestApiCallback;
import com.garreno.readability.ui.tts.core.constants.TTSConstants;
import com.garreno.readability.ui.tts.core.localexceptions.RequestFailureException;
import com.garreno.readability.ui.tts.core.models.requestmodels.BaseRequestModels;
import com.garreno.readability.ui.tts.core.models.responsemodels.BaseResponseModel;
import com.garreno.readability.ui.tts.infra.apidefinations.RestAPIs;
import com.garreno.readability.ui.tts.infra.apiprovider.RestAPIProvider;
import com.google.gson.Gson;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

/**
 * Sends one Retrofit call plus up to RETRY_LIMIT re-sends, then reports the outcome to callback.
 */
public abstract class BaseAPIHelper<T extends BaseResponseModel> {

    private final String TAG = getClass().getSimpleName();
    protected Context context;
    protected BaseRequestModels body;
    private RestApiCallback<T> callback;
    private int retryCount; // to show how many times the method is retried.
    private final int RETRY_LIMIT;

    /***
     * @param callback callback runs for onSuccess and onFailure
     */
    public BaseAPIHelper(Context context, int retryLimit, RestApiCallback<T> callback) {
        this.context = context;
        this.callback = callback;

        // Clamp to 0..3: 5 gives 3, -2 gives 0, and 2 stays 2. RETRY_LIMIT is final, so every
        // branch must assign it.
        if (retryLimit >= 3)
            RETRY_LIMIT = 3;
        else if (retryLimit <= 0)
            RETRY_LIMIT = 0;
        else
            RETRY_LIMIT = retryLimit;
    }

    /***
     * @param callback callback runs for onSuccess and onFailure
     * @param body     it will add parameter to post request
     */
    public BaseAPIHelper(Context context, int retryLimit, RestApiCallback<T> callback, BaseRequestModels body) {
        this.context = context;
        this.callback = callback;
        this.body = body;

        // Same clamp as the body-less constructor.
        if (retryLimit >= 3)
            RETRY_LIMIT = 3;
        else if (retryLimit <= 0)
            RETRY_LIMIT = 0;
        else
            RETRY_LIMIT = retryLimit;
    }

    public final void prepareApiRequest() {
        try {
            // getRestAPICall runs inside the try, so a missing key or package lands in the catch
            // below.
            Call<T> call = getRestAPICall(RestAPIProvider.getRestAPIInstance());
            Timber.d("Request Url -> " + call.request().url());
            // The API key header is left out of the log
            Timber.d("Request Headers -> " + call.request().headers().newBuilder().removeAll("X-Goog-Api-Key").build());
            // Null for GET helpers, so only requests with a body log one.
            if (body != null)
                Timber.d("Reguest Body -> " + new Gson().toJson(body));

            // Async call to enqueue stringResponseCallback
            call.enqueue(stringResponseCallback);

        } catch (Exception e) {
            e.printStackTrace();
            // Invocation of onFailure of stringResponseCallback to notify error message to caller
            stringResponseCallback.onFailure(null, e);
        }
    }


    // Abstract method to make actual call to server according to subpath
    protected abstract Call<T> getRestAPICall(RestAPIs restAPIs);


    /**
     * Callback for string response
     * Using it by default for all responses
     */
    private Callback<T> stringResponseCallback = new Callback<T>() {

        /***
         * On Response has been received and parse the response if success else send error message to its callback
         */
        @Override
        public void onResponse(Call<T> call, Response<T> response) {
            try {

                // Any status from 200 to 399 counts as success, so a 304 takes the body branch.
                if (!isCallSuccess(response.code())) {
                    // If call fails
                    String errorMessage = response.errorBody().string();
                    // Falls back to the HTTP status message when the error body is blank.
                    if (errorMessage == null || errorMessage.isEmpty())
                        errorMessage = response.message();
                    // An error reply is retried like a network failure, whatever its status code.
                    if (retryCount < RETRY_LIMIT) {
                        // Retry
                        retry(call);

                    } else {
                        // Retry limit is exceeded
                        Timber.d("Response -> " + response.code() + " " + errorMessage);
                        callback.onFailure(new RequestFailureException(errorMessage));
                    }
                } else {
                    // If call success
                    T baseResponseModel = response.body();
                    Timber.e("Response -> %s", new Gson().toJson(baseResponseModel));
                    // Null pointer exception handle here
                    if (baseResponseModel == null)
                        callback.onFailure(new RequestFailureException(TTSConstants.universalErrorMessage));

                    else {
                        // Parse Response and send it to onResponse
                        callback.onResponse(parseResponse(baseResponseModel));
                    }
                }

            } catch (Exception ex) {
                // Errors from reading the error body or from the caller's onResponse end up here.
                // So onFailure can follow an onResponse that threw.
                Timber.e("Response ->" + ex.getMessage());
                ex.printStackTrace();
                callback.onFailure(new RequestFailureException(TTSConstants.universalErrorMessage));
            }
        }

        /***
         * Any failure on hitting api url, send the error message to its callback
         * @param t cause of the failure
         */
        @Override
        public void onFailure(Call<T> call, Throwable t) {
            // failure due to network issue etc.
            Timber.e("Response ->" + t.getMessage());
            // call is null when prepareApiRequest failed before enqueueing. Then the failure goes
            // straight to callback without a retry.
            if (retryCount < RETRY_LIMIT && call != null) {
                // Retry
                retry(call);

            } else {
                // Retry limit is exceeded
                callback.onFailure(new RequestFailureException(TTSConstants.universalErrorMessage));
            }
        }
    }; // Callback completed ****************************************


    /*******************
     * Method to send a copy of the request to the queue again
     */
    private void retry(final Call<T> call) {
        // One counter covers all attempts: with RETRY_LIMIT 3, the request is sent at most four
        // times.
        retryCount++; // increment retry count
        Timber.v("Retrying API Call -  (" + retryCount + " / " + RETRY_LIMIT + ")");
        // A Retrofit Call can be executed only once, so a fresh clone is enqueued instead.
        call.clone().enqueue(stringResponseCallback);
    }

    /****************
     * Once success depending upon type of response, this function will parse the response
     */
    protected abstract T parseResponse(T baseResponseModel);


    /********************
     * If request status is 200 or 201 or between 200 to 399 it means successful
     */
    private static boolean isCallSuccess(int statusCode) {
        // Redirect codes such as 301 or 304 count as success too.
        return (statusCode >= 200 && statusCode < 400);
    }

}
