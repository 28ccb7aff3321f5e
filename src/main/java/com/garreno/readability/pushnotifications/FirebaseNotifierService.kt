/*
 * Handles Firebase Cloud Messaging callbacks. A new token is saved in preferences and starts a
 * background device registration. Every incoming message goes through handleNotification, which
 * makes sure the channel exists and then posts a system notification. The title and body come from
 * the notification payload, or from data keys when that payload is missing. Tapping the
 * notification opens the splash screen and passes along any click_action.
 */
package com.garreno.readability.pushnotifications

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.garreno.readability.R
import com.garreno.readability.infra.customerrepo.CustomerTrackRepository
import com.garreno.readability.infra.preferences.PrefsConfig
import com.garreno.readability.splash.SplashScreenActivity
import com.garreno.readability.tracking.CustomerDeviceModel
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber

class FirebaseNotifierService : FirebaseMessagingService() {

    override fun onNewToken(p0 : String) {
        super.onNewToken(p0)
        // The token is written to preferences before the device registration is launched.
        PrefsConfig.setString("pushToken",p0)
        updateDevice()

    }
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // The data payload is only logged here. handleNotification runs whether or not data is
        // present.
        if (remoteMessage.data.isNotEmpty()) {
            Timber.d("Message data payload: %s", remoteMessage.data)
            val deliveryId = remoteMessage.data["CIO-Delivery-ID"] as String?
            val deliveryTogen = remoteMessage.data["CIO-Delivery-Token"] as String?
        }
        handleNotification(remoteMessage)


    }
    private fun handleNotification(notification : RemoteMessage) {
        Timber.d("Message Notification Body: %s", notification)
        val context = applicationContext
        createNotificationChannel(context)
        showNotification(applicationContext, notification)
    }
    /**
     * Channels exist only from API 26 onward. Creating an existing channel id again only updates
     * its name and description, so running this on every message does not add channels.
     */
    private fun createNotificationChannel(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelName = "Readability"
            val channelDescription = "Readability notifications channel"
            val channelId = "10"
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val notificationChannel = NotificationChannel(channelId, channelName, importance)
            notificationChannel.description = channelDescription

            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(notificationChannel)
        }
    }

    private fun showNotification(context: Context, remoteMessage: RemoteMessage) {
        val notification = remoteMessage.notification
        val messageData = remoteMessage.data
        // With no notification payload and no data, nothing is posted, and NotificationHelper is
        // not told about the message.
        if (notification == null && messageData.isEmpty())
            return

        // Payload fields take precedence over the data keys. The title or body can still be null
        // if both sources lack it.
        val title = notification?.title ?: messageData["title_message"]
        val body = notification?.body ?: messageData["body_message"]

        NotificationHelper.onNewNotificationArrived(remoteMessage)

        val intent = Intent(context, SplashScreenActivity::class.java).apply {
            if(!messageData.isNullOrEmpty() && messageData.containsKey("click_action")) {
                putExtra("clickAction", messageData["click_action"])
            }
        }
        // Each notification gets its own request code, so each PendingIntent keeps its own
        // click_action extra.
        val requestCode = System.currentTimeMillis().toInt()
        // The request code keeps only the low 32 bits of the millisecond clock, so it may be
        // negative. FLAG_IMMUTABLE is added only from API 23, where the flag exists.
        val pendingIntent: PendingIntent = if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or  PendingIntent.FLAG_IMMUTABLE)
        } else {
            PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        }

        // The channel id "10" must match the one created in createNotificationChannel. On API 26+,
        // a notification sent to a channel that doesn't exist is not shown.
        val notificationBuilder = NotificationCompat.Builder(context, "10")
            .setDefaults(Notification.DEFAULT_LIGHTS)
        notificationBuilder.setContentTitle(title)
        notificationBuilder.setContentText(body)
        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher_round_rdbl)
        // This priority applies below API 26. From API 26 on, the channel's importance decides
        // instead.
        notificationBuilder.setPriority(Notification.PRIORITY_DEFAULT)
        notificationBuilder.setAutoCancel(true)
        notificationBuilder.setContentIntent(pendingIntent)
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Nothing here changes the stored id, so each new notification posted with the same id
        // replaces the one shown before.
        val notificationId : Int = PrefsConfig.getInt("notificationId")
        notificationManager.notify(notificationId, notificationBuilder.build())
    }

    private fun updateDevice() {
        // Each call starts a new scope on the IO dispatcher. That scope is not tied to the
        // service's lifecycle.
        CoroutineScope(Dispatchers.IO).launch {
            val device = CustomerDeviceModel()
            CustomerTrackRepository.registerUser(device)
        }
    }
}
