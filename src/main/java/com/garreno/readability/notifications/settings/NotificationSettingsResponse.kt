package com.garreno.readability.notifications.settings

import java.io.Serializable

/**
 * Wraps a settings model with a message; the activity reads only data.
 */
data class NotificationSettingsResponse(
    val data: NotificationSettingsModel,
    val message: String
): Serializable
