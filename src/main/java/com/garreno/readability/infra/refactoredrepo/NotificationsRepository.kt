/*
 * Exposes the server's notification endpoints as suspend calls. Each method wraps one
 * ApiHelper.apiService request in a lambda, hands it to ApiHelper.safeObjectApiCall and returns
 * the ResultCallback that call produces. Every method except getNotifications first replaces the
 * inherited job with a new Job.
 */
package com.garreno.readability.infra.refactoredrepo

import com.garreno.readability.infra.repository.BaseRepository
import com.garreno.readability.notifications.settings.NotificationSettingsModel
import kotlinx.coroutines.Job

object NotificationsRepository : BaseRepository() {

    // get the notifications of a parent
    suspend fun getNotifications(parentId: Long): ResultCallback<out Any> {
        return ApiHelper.safeObjectApiCall(
            call = { ApiHelper.apiService.getNotifications(parentId) }
        )
    }

    /**
     * requestMap must map "pid" to the user id and "pqid" to the notification id, both as Long. A
     * missing key or an Int value there makes the cast inside the call lambda throw.
     */
    suspend fun setNotificationAsRead(requestMap: HashMap<String, Any>): ResultCallback<out Any> {
        job = Job()
        return ApiHelper.safeObjectApiCall(
            call = {
                ApiHelper.apiService.setNotificationRead(
                    userId = requestMap["pid"] as Long,
                    notificationId = requestMap["pqid"] as Long
                )
            }
        )
    }

    suspend fun getNotificationsSettings(parentId: Long): ResultCallback<out Any> {
        job = Job()
        return ApiHelper.safeObjectApiCall(
            call = {
                ApiHelper.apiService.getNotificationSettings(userId = parentId)
            }
        )
    }

    suspend fun updateNotificationsSettings(
        parentId: Long,
        model: NotificationSettingsModel
    ): ResultCallback<out Any> {
        job = Job()
        return ApiHelper.safeObjectApiCall(
            call = {
                ApiHelper.apiService.postNotificationSettings(userId = parentId, model = model)
            }
        )
    }
}
