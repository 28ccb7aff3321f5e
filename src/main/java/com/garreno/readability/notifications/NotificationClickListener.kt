/*
 * Callback contract that receives a notification action string, which may be null.
 */
package com.garreno.readability.notifications

interface NotificationClickListener {
    fun onNotificationClick(action:String?)
}
