/*
 * Static entry points for the user and reader API calls. Each method builds a fresh helper for one
 * request, hands it the try count and callback, and calls prepareApiRequest. That call returns at
 * once, and the result arrives later through the callback. No state is kept here between calls.
 * generateRequestModel stands apart: it turns a stored Reader into the body the add call sends,
 * converting numbers to strings and filling defaults for missing optional values.
 */
package com.garreno.readability.infra.apiservices.apihelperinitiator;

import android.content.Context;

import com.garreno.readability.core.data.models.datamodels.Reader;
import com.garreno.readability.core.data.models.requestmodels.AddReaderRequestModel;
import com.garreno.readability.core.data.models.responsemodels.ReaderListResponseModel;
import com.garreno.readability.core.data.models.responsemodels.UserResponseModel;
import com.garreno.readability.infra.apiservices.apihelpers.helpers.AddUpdateReaderHelper;
import com.garreno.readability.infra.apiservices.apihelpers.helpers.GetReaderListHelper;
import com.garreno.readability.infra.apiservices.apihelpers.helpers.GetUserHelper;
import com.garreno.readability.infra.apiservices.apihelpers.helpers.RemoveReaderHelper;
import com.garreno.readability.infra.apiservices.apihelpers.helpers.UploadParentImageHelper;
import com.garreno.readability.infra.apiservices.apihelpers.helpers.UploadReaderImageHelper;
import com.garreno.readability.infra.apiservices.basemodel.BaseResponseModel;
import com.garreno.readability.infra.apiservices.callback.RestApiCallback;

import java.io.File;
import java.util.TimeZone;

public class APIHelperInitiator {
    public static void getUser(int tryCount, RestApiCallback<UserResponseModel> callback, long userId){
        new GetUserHelper(tryCount, callback, userId).prepareApiRequest();
    }

    public static void getReaders(Context context, int tryCount, RestApiCallback<ReaderListResponseModel> callback, long userId, long chId){
        new GetReaderListHelper(context, tryCount, callback, userId, chId).prepareApiRequest();
    }

    public static void addReaders(Context context,
                                  int tryCount,
                                  RestApiCallback<BaseResponseModel> callback,
                                  long chId,
                                  AddReaderRequestModel body){
        new AddUpdateReaderHelper(context, tryCount, callback, chId, body).prepareApiRequest();
    }

    public static void removeReader(Context context,
                                    int tryCount,
                                    RestApiCallback<ReaderListResponseModel> callback,
                                    long parentId,
                                    long chId){
        new RemoveReaderHelper(context, tryCount, callback, parentId, chId).prepareApiRequest();
    }

    public static void uploadReaderImage(Context context,
                                         int tryCount,
                                         RestApiCallback<BaseResponseModel> callback,
                                         File filePart,
                                         long body){
        new UploadReaderImageHelper(context, tryCount, callback, filePart, body).prepareApiRequest();
    }

    public static void uploadUserImage(Context context,
                                       int tryCount,
                                       RestApiCallback<BaseResponseModel> callback,
                                       File filePart,
                                       long body){
        new UploadParentImageHelper(context, tryCount, callback, filePart, body).prepareApiRequest();
    }

    /**
     * Requires age, grade, level and mpd to be non-null, since each is converted with toString and
     * a null would throw NullPointerException. For a reader with age 7 and grade 2, the model
     * carries "7" and "2".
     */
    public static AddReaderRequestModel generateRequestModel(Reader body){
        Long pid =body.getPid();
        Long chid =body.getChid();
        String firstname =body.getFirstname();
        String lastname =body.getLastname();
        Integer age =body.getAge();
        String ageString = age.toString();
        Integer grade =body.getGrade();
        String gradeString = grade.toString();
        String excludedays =body.getExcludedays();
        Integer level =body.getLevel();
        String levelString = level.toString();
        String school =body.getSchool();
        // The picture id is always sent as 0 from here, whatever the reader holds.
        Long picid =0L;
        Integer mpd =body.getMpd();
        String mpdString = mpd.toString();
        Boolean comprehension =body.getComprehension();
        // Both flags default to false, so the request never carries null for them.
        if(comprehension==null)
            comprehension = false;
        Boolean readnotify =body.getReadnotify();
        if(readnotify==null)
            readnotify = false;
        String readtime =body.getReadtime();
        // A reader with no stored reading time is sent with 10:00 AM.
        if(readtime==null)
            readtime = "10:00 AM" ;
        String timezone =body.getTimezone();
        // The fallback is the long display name of the device's default zone in the device locale,
        // not a zone ID, so the server receives that text as-is.
        if(timezone==null)
            timezone = TimeZone.getDefault().getDisplayName();
        int speakingmode =body.getSpeakingmode();
        String aiStrictness =body.getAiStrictness();
        // Argument order must match the AddReaderRequestModel constructor exactly. Many
        // neighbouring parameters share a type, so a swap would still compile and send wrong
        // fields.
        return new AddReaderRequestModel(pid, chid, firstname, lastname, ageString,
                gradeString, excludedays, levelString, school, picid,
                mpdString, comprehension, readnotify, readtime, timezone, "",
                speakingmode,aiStrictness);
    }
}
