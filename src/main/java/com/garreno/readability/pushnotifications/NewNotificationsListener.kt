/*
 * A callback with no arguments for being told that new notifications have arrived.
 */
package com.garreno.readability.pushnotifications

interface NewNotificationsListener {

    fun onNewNotifications()
}
