/*
 * Describes a device by type, OS, OS version and connection type; the OS defaults to Android.
 */
package com.garreno.readability.core.data.model

data class DeviceDetail(
    val devicetype: String,
    val deviceos : String = "Android",
    val osversion: String,
    val connectiontype: String
)
