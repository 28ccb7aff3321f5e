/*
 * Offers suspend calls that send a tracking event and register or unregister a device, each
 * returning a ResultCallback. Tracking events go through ApiHelper, while device calls go through
 * CustomerApiHelper.
 */
package com.garreno.readability.infra.customerrepo

import com.garreno.readability.infra.preferences.PrefsConfig
import com.garreno.readability.infra.refactoredrepo.ApiHelper
import com.garreno.readability.infra.refactoredrepo.ResultCallback
import com.garreno.readability.tracking.CustomerDeviceModel
import com.garreno.readability.tracking.CustomerEventModel

object CustomerTrackRepository {

    suspend fun sendTrackingEvent(eventModel: CustomerEventModel) : ResultCallback<out Any> {
        // The event id is passed as both of the first two arguments of postTrackingEvent.
        return ApiHelper.safeApiCall { ApiHelper.apiService.postTrackingEvent(eventModel.id, eventModel.id, eventModel) }
    }

    suspend fun registerUser(deviceModel: CustomerDeviceModel) : ResultCallback<out Any> {
        // The user id is read from PrefsConfig under "UserId" on each call, so a changed stored id
        // applies to the next call.
        return CustomerApiHelper.safeApiCall { CustomerApiHelper.apiService.registerDevice(PrefsConfig.getLong("UserId"), deviceModel) }
    }

    suspend fun unregisterUser( deviceId: String) : ResultCallback<out Any> {
        return CustomerApiHelper.safeApiCall { CustomerApiHelper.apiService.unregisterDevice(PrefsConfig.getLong("UserId"), deviceId) }
    }
}
