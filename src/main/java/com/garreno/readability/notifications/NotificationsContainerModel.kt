/*
 * Holds one page of notifications with its paging counters and unread count. The list has no
 * default and must be supplied.
 */
package com.garreno.readability.notifications

import java.io.Serializable
import java.util.ArrayList

data class NotificationsContainerModel(

    var id: Long = 0,
    var max: Int = 0,
    var pageindex: Int = 0,
    var pages: Int = 0,
    var unread: Int = 0,
    val list: ArrayList<NotificationModel>
): Serializable
