/*
 * Serializable wrapper around a notification list that starts empty by default.
 */
package com.garreno.readability.notifications

import java.io.Serializable
import java.util.ArrayList

data class NotificationsList(var list: ArrayList<NotificationModel> = ArrayList(0)) : Serializable
