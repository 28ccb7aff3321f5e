/*
 * Uploads a reader image as a multipart form on its own thread. The form is filled from stored
 * credentials plus chId, the file part is added, and the reply lines are joined and parsed into a
 * BaseResponseModel. The outcome goes to the callback from that background thread, so a UI caller
 * must switch threads itself.
 */
package com.garreno.readability.infra.apiservices.apihelpers.helpers;

import android.content.Context;

import com.garreno.readability.infra.apiservices.basemodel.BaseResponseModel;
import com.garreno.readability.infra.apiservices.callback.RestApiCallback;
import com.garreno.readability.infra.apiservices.exception.RequestFailureException;
import com.garreno.readability.infra.apiservices.multipartutils.MultipartUtility;
import com.garreno.readability.infra.preferences.PrefsConfig;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.util.List;

import timber.log.Timber;

public class UploadReaderImageHelper {

    private File image;
    private long chId;
    private RestApiCallback<BaseResponseModel> callback;

    public UploadReaderImageHelper(Context context, int requestTimeOut, RestApiCallback<BaseResponseModel> callback
            , File image, long chId) {
        this.image = image;
        this.chId = chId;
        this.callback = callback;
    }

    public void prepareApiRequest() {
        new Thread(runnable).start();
    }

    /**
     * Being an instance field, the lambda sees the fields the constructor assigns, because it only
     * runs once prepareApiRequest starts the thread.
     */
    private Runnable runnable = () -> {
        StringBuilder jsonData = new StringBuilder();
        try {
            String charset = "UTF-8";
            String requestURL = "https://app.uploads.example/home/FileUploader.ashx/";

            MultipartUtility multipart = new MultipartUtility(requestURL, charset);

            multipart.addFormField("authorization", "DroidAuth");
            // Credentials come from preferences each time the upload runs, so they reflect the
            // current login.
            multipart.addFormField("token", PrefsConfig.getString("UserToken"));
            multipart.addFormField("userid", String.valueOf(PrefsConfig.getLong("UserId")));
            multipart.addFormField("appmode", "pro");
            // The value 2 and the field name chId are what set this upload apart from the parent
            // image upload, which sends 1 and agentid.
            multipart.addFormField("imagetype", String.valueOf(2));
            multipart.addFormField("chId", String.valueOf(chId));

            multipart.addFilePart("file", image);

            // finish sends the request and yields the reply as a list of lines, which are
            // concatenated below.
            List<String> response = multipart.finish(); // response from server.

            for (String line : response) {
                System.out.println(line);
                jsonData.append(line);
            }
            Timber.d("*******%s", jsonData.toString());

            Gson gson = new GsonBuilder().create();
            BaseResponseModel data = gson.fromJson(jsonData.toString(), BaseResponseModel.class);

            callback.onResponse(data);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onFailure(new RequestFailureException("Something went wrong please try again later.", 404));
        }
    };
}
