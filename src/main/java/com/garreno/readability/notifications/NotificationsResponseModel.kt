/*
 * Top-level notifications response: the NotificationsContainerModel payload plus a message string.
 */
package com.garreno.readability.notifications

import java.io.Serializable

data class NotificationsResponseModel(
    val data: NotificationsContainerModel,
    val message: String
): Serializable
