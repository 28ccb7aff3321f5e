/*
 * Holds one tracking event: a user id, an event name, a device description and extra
 * CustomerTrackData. The init block runs after the constructor has assigned every field, and
 * copy() also goes through the constructor, so the device string is always rebuilt from Build and
 * preferences.
 */
package com.garreno.readability.tracking

import android.os.Build
import com.garreno.readability.infra.preferences.PrefsConfig
import java.io.Serializable
import java.util.Locale

data class CustomerEventModel(
        var id: Long = PrefsConfig.getLong("UserId"),
        var name: String = "",
        var device: String = "",
        var data: CustomerTrackData = CustomerTrackData()
) : Serializable {
    init {
        // The passed-in device value is always replaced by a description of the current device
        this.device = "platform: Android,," +
                        "device_model: " + Build.MANUFACTURER.uppercase(Locale.getDefault()) + Build.MODEL + "," +
                        "OS_version: " + Build.VERSION.RELEASE + "," +
                        "App_version: 4.3.8.0," +
                        "KeenASR_sdk: " + PrefsConfig.getString("comprehension")
    }
}
