/*
 * Runs one API request from start to finish. A subclass supplies the Retrofit Call through
 * getRestAPICall, prepareApiRequest logs and enqueues it, and one shared callback chooses between
 * success, retry, failure and forced logout. Retries send a clone of the call through the same
 * callback, counting against RETRY_LIMIT in the retryCount field, so one helper instance serves
 * one request. Results reach the caller only through onSuccess and onRequestFailure, which ignore
 * a null callback. On a 401 the caller is told first, and then the session is cleared.
 */
package com.garreno.readability.infra.apiservices.apihelpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.login.LoginManager;
import com.garreno.readability.core.data.models.datamodels.Reader;
import com.garreno.readability.infra.apiservices.apidefinations.RestAPIs;
import com.garreno.readability.infra.apiservices.apiproviders.RestAPIProvider;
import com.garreno.readability.infra.apiservices.basemodel.BaseRequestModel;
import com.garreno.readability.infra.apiservices.basemodel.BaseResponseModel;
import com.garreno.readability.infra.apiservices.callback.RestApiCallback;
import com.garreno.readability.infra.apiservices.exception.RequestFailureException;
import com.garreno.readability.infra.customerrepo.CustomerTrackRepository;
import com.garreno.readability.infra.preferences.PrefsConfig;
import com.garreno.readability.infra.repository.ReaderRepository;
import com.garreno.readability.login.AuthLandingActivity;
import com.garreno.readability.pushnotifications.NotificationHelper;
import com.garreno.readability.ui.ReadabilityApplication;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.gson.Gson;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import timber.log.Timber;

public abstract class BaseAPIHelper<T extends BaseResponseModel> {

    protected final String TAG = getClass().getSimpleName();


    /**
     * In the code here these are only logged, with body preferred when both are set.
     */
    protected HashMap<String, Object> map;
    protected BaseRequestModel body;
    private final Context context;
    private RestApiCallback<T> callback;
    /**
     * Counts retries this helper has already made. It starts at 0 and is not set from the
     * constructor argument of the same name, which only sets RETRY_LIMIT.
     */
    private int retryCount;
    private final int RETRY_LIMIT;
    protected abstract T parseResponse(String response);
    protected abstract Call<T> getRestAPICall(RestAPIs retrofit);




    /**
     * The retryCount argument becomes the limit only. For example, 5 allows 3 retries, -1 allows
     * none and 2 allows 2, so a request is sent at most four times.
     */
    public BaseAPIHelper(Context context, int retryCount, RestApiCallback<T> apiCallback) {
        this.context = context;
        callback = apiCallback;
        // the number of retries is clamped to the range 0..3
        if (retryCount >= 3)
            RETRY_LIMIT = 3;
        else if (retryCount <= 0)
            RETRY_LIMIT = 0;
        else
            RETRY_LIMIT = retryCount;
    }

    public BaseAPIHelper(Context context, int retryCount, RestApiCallback<T> apiCallback, BaseRequestModel body) {
        this(context, retryCount, apiCallback);
        this.body = body;
    }

    public BaseAPIHelper(Context context, int retryCount, RestApiCallback<T> apiCallback, HashMap<String, Object> map) {
        this(context, retryCount, apiCallback);
        this.map = map;
    }

    private RestAPIs getRetrofit() {
        return RestAPIProvider.getRestAPIInstance();
    }

    /**
     * Final, so every subclass goes through the same logging and callback path. Any exception
     * while building the call, including one from the subclass, goes to onFailure with a null
     * call, which skips retry and reports failure at once.
     */
    public final void prepareApiRequest() {
        try {
            Call<T> retrofitCall = getRestAPICall(getRetrofit());

            Timber.d("Request Url -> " + retrofitCall.request().url());
            Timber.d("Request Headers -> " + retrofitCall.request().headers().names());
            if (body != null) {
                Timber.d("Reguest Body -> " + new Gson().toJson(body));
            }
            else if(map != null) {
                Timber.d("Reguest Map -> " + new Gson().toJson(map));
            }
            // enqueue returns immediately, and the outcome comes later through
            // stringResponseCallback.
            retrofitCall.enqueue(stringResponseCallback);

        } catch (Exception e) {
            Timber.e("prepareApiRequest(): %s", e.toString());
            stringResponseCallback.onFailure(null, e);
        }
    }


    private Callback<T> stringResponseCallback = new Callback<T>() {

        @Override
        public void onResponse(Call<T> call, Response<T> response) {
            try {
                // Codes 200 through 399 count as success, so a 3xx that reaches here is handled
                // like a 2xx, and its body decides the outcome.
                if (!isCallSuccess(response.code())) {
                    // If the error body is JSON with a message field, that field becomes the
                    // message. If parsing fails or the field is missing, getString throws and the
                    // raw body text is kept. An empty body falls back to the HTTP reason phrase.
                    String message = response.errorBody().string();
                    if (message != null && !message.isEmpty()) {
                        try {
                            final JSONObject jsonObject = new JSONObject(message);
                            message = jsonObject.getString("message");
                        } catch (JSONException e) {
                            // not JSON: the raw error body is used as the message
                        }
                    } else {
                        message = response.message();
                    }
                    // A 401 is never retried.
                    if (isUserLogoutRequired(response.code())) {
                        Timber.d("Response -> " + response.code() + " " + message);
                        onRequestFailure(new RequestFailureException(message, response.code()));
                        clearDataAndLogout();
                    } else {
                        // Other error codes are retried up to RETRY_LIMIT, and only the last
                        // attempt's message is reported.
                        if (retryCount < RETRY_LIMIT)
                            retry(call);
                        else {
                            Timber.d("Response -> " + response.code() + " " + message);
                            onRequestFailure(new RequestFailureException(message, response.code()));
                        }
                    }
                } else {
                    Timber.d("Response -> " + response.code() + " " + response.body());
                    // A success code with no parsed body is still reported as a failure, so
                    // callers receive only non-null models in onResponse.
                    if (response.body() == null) {
                        onRequestFailure(new RequestFailureException("Something went wrong! Please try again later.", response.code()));
                    } else {
                        onSuccess(response.body());
                    }
                }
            } catch (Exception e) {
                // Any exception in this handler, such as a missing error body, ends the request
                // with a generic failure and is never retried.
                Timber.e("Response -> %s", e.getMessage());
                Timber.e("onResponse() %s", e.toString());
                onRequestFailure(new RequestFailureException("Something went wrong! Please try again later.", response.code()));
            }
        }

        @Override
        public void onFailure(Call<T> call, Throwable t) {
            Timber.e("Response -> " + t.getMessage());
            // Network and conversion failures retry the same way. A null call comes only from
            // prepareApiRequest and cannot be cloned, so it goes straight to failure.
            if (retryCount < RETRY_LIMIT && call != null)
                retry(call);
            else {
                onRequestFailure(new RequestFailureException("Something went wrong! Please try again later.", 404));
            }
        }
    };

    private void onSuccess(T baseResponseModel) {
        if (callback != null) {
            callback.onResponse(baseResponseModel);
        }
    }

    private void onRequestFailure(RequestFailureException t) {
        if (callback != null) {
            callback.onFailure(t);
        }
    }

    /**
     * The logout of the screens (AuthBaseActivity and the others) without their dialog: the device's
     * push registration and the readers' reminders go before the stored data they are read from,
     * then the social sign-ins, and the landing screen replaces the screens. It runs on the main
     * thread, where a screen that made this call and is finishing has its own sign-out (or its
     * close) under way: the logout of the screens reads the readers through this helper too.
     */
    private void clearDataAndLogout() {
        // Posted to the main looper so the screen check, sign-outs and navigation run on the main
        // thread, whatever thread delivered the 401.
        new Handler(Looper.getMainLooper()).post(() -> {
            Activity activity = context instanceof Activity ? (Activity) context : null;
            // When the context is a finishing Activity, the whole logout is skipped, including the
            // data clearing.
            if (activity != null && activity.isFinishing()) return;
            Context app = ReadabilityApplication.Companion.getAppInstance();
            // Token and user id are read here, before the worker thread starts clearing app data,
            // so the thread still has them.
            String pushToken = PrefsConfig.getString("pushToken");
            long userId = PrefsConfig.getLong("UserId");
            // A worker thread is used because runBlocking waits for the unregister call and the
            // reader query reads the database; both would stall the main thread.
            new Thread(() -> {
                try {
                    if (!pushToken.isEmpty())
                        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> CustomerTrackRepository.INSTANCE.unregisterUser(pushToken, continuation));
                } catch (InterruptedException e) {
                    Timber.e(e);
                }
                for (Reader reader : ReaderRepository.INSTANCE.getReadabilityDatabase().getReaderDao().getReaders(userId))
                    NotificationHelper.INSTANCE.removeNotification(reader, app);
                ReaderRepository.INSTANCE.clearAppData();
            }).start();
            // These sign-outs and the navigation below run while the worker may still be clearing,
            // so they do not wait for it to finish.
            LoginManager.getInstance().logOut();
            GoogleSignIn.getClient(app, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).build()).signOut();
            Intent intent = new Intent(app, AuthLandingActivity.class);
            // The application context is not an Activity, so starting from it needs
            // FLAG_ACTIVITY_NEW_TASK, and CLEAR_TASK drops any screens left in that task.
            if (activity == null) {
                app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            } else {
                activity.startActivity(intent);
                // finishAffinity closes this screen and those below it in the task, leaving only
                // the landing screen.
                activity.finishAffinity();
            }
        });
    }

    protected HashMap<String, Object> getHeaders() {
        HashMap<String, Object> headers = new HashMap<>();
        headers.put("authorization", "DroidAuth");
        headers.put("token", PrefsConfig.getString("UserToken"));
        headers.put("userid", String.valueOf(PrefsConfig.getLong("UserId")));
        headers.put("appmode", "pro");
        headers.put("appversion", "4.3.8.0");
        headers.put("keensdkhash", PrefsConfig.getString("comprehension"));
        return headers;
    }

    private boolean isUserLogoutRequired(int code) {
        if (code == 401) {
            return true;
        }
        return false;
    }

    private static boolean isCallSuccess(int code) {
        return code >= 200 && code < 400;
    }

    /**
     * A Retrofit Call can run only once, so the retry enqueues a clone carrying the same request
     * and callback. The counter is bumped before sending, so the clone's outcome is checked
     * against the updated count.
     */
    private void retry(Call<T> call) {
        retryCount++;
        Timber.v("Retrying API Call -  (" + retryCount + " / " + RETRY_LIMIT + ")");
        call.clone().enqueue(stringResponseCallback);
    }

    private String getModelFromStringResponse(String response) {
        String newResponse = null;
        try {
            newResponse = response.substring(0, response.length());
            newResponse = newResponse.replace("\\\"", "\"").replace("\\\"", "\"").replace("\\\\", "");
            Timber.d("Response : %s", newResponse);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return newResponse;
    }
}
