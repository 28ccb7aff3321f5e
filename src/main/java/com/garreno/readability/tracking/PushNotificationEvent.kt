/*
 * Describes one push notification event. Gson maps deliveryId and deviceId to snake_case keys, and
 * none of the four fields has a default.
 */
package com.garreno.readability.tracking

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.sql.Timestamp

data class PushNotificationEvent(
        @SerializedName("delivery_id") val deliveryId: String,
        val event: String,
        @SerializedName("device_id") val deviceId: String,
        val timestamp: Timestamp
) : Serializable
