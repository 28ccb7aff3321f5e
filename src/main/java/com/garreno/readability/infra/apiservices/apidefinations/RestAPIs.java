/*
 * Declares the Retrofit endpoints the app calls. Each method only builds a Call, which is sent
 * when the caller executes or enqueues it. Every method takes its headers as a map on each call
 * rather than fixed annotations, so whoever builds the call supplies the auth values.
 */
package com.garreno.readability.infra.apiservices.apidefinations;

import com.garreno.readability.core.data.models.requestmodels.AddReaderRequestModel;
import com.garreno.readability.core.data.models.responsemodels.ReaderListResponseModel;
import com.garreno.readability.core.data.models.responsemodels.UserResponseModel;
import com.garreno.readability.infra.apiservices.basemodel.BaseResponseModel;

import java.util.HashMap;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Path;
import retrofit2.http.Url;

public interface RestAPIs {

    @GET("users/{userId}")
    Call<UserResponseModel> getUser(@HeaderMap HashMap<String, Object> header,
                                    @Path("userId") long userId);

    @GET("readability/v1/user/{userId}/child/{chid}")
    Call<ReaderListResponseModel> getReaderList(@HeaderMap HashMap<String, Object> header,
                                                @Path("userId") long userId,
                                                @Path("chid") long chid);

    /**
     * Removal is sent as a GET to this path, and the response is read as a reader list, like the
     * fetch above.
     */
    @GET("readability/user/{userId}/children/{chid}/remove")
    Call<ReaderListResponseModel> removeReader(@HeaderMap HashMap<String, Object> header,
                                               @Path("userId") long userId,
                                               @Path("chid") long chid);

    @POST("readability/v1/children/{chid}")
    Call<BaseResponseModel> addReader(@HeaderMap HashMap<String, Object> header,
                                            @Path("chid") long chid,
                                            @Body AddReaderRequestModel body);

    @Multipart
    @POST
    Call<String> uploadFile(@Url String url,
                            @HeaderMap HashMap<String, Object> headers,
                            @Part MultipartBody.Part filePart,
                            @PartMap HashMap<String, Object> mapHeader);
}
