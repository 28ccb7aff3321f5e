package com.garreno.readability.tracking

import com.garreno.readability.infra.preferences.PrefsConfig
import java.io.Serializable

/**
 * The device that customer.io pushes to: the stored push token, the platform and when it was
 * last used (seconds). Defaults are read on each construction.
 */
data class CustomerDeviceData(
        val id: String = PrefsConfig.getString("pushToken"),
        val platform: String = "android",
        val last_used: Long = System.currentTimeMillis() / 1000
) : Serializable
