package com.garreno.readability.notifications.settings

import java.io.Serializable

/**
 * Holds the six on/off notification flags together with agentid, and is Serializable.
 */
data class NotificationSettingsModel(
    val aaemail: Boolean,
    val aapush: Boolean,
    val aatext: Boolean,
    val agentid: Int,
    val rremail: Boolean,
    val rrpush: Boolean,
    val rrtext: Boolean
) : Serializable
