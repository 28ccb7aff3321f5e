/*
 * Handles the daily alarm broadcast scheduled by NotificationHelper and posts a reading reminder.
 * onReceive reads the name, exclude-day and child-id extras and drops the broadcast if any is
 * missing or today is excluded. Otherwise it makes sure the channel exists and posts a
 * notification whose id is the child id, so a later reminder for the same child replaces the
 * earlier one. Tapping the reminder opens SplashScreenActivity.
 */
package com.garreno.readability.pushnotifications

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.garreno.readability.R
import com.garreno.readability.splash.SplashScreenActivity
import java.util.Calendar

class NotificationPublisher : BroadcastReceiver() {

    companion object {
        /**
         * Used both when building the notification and when creating the channel; on API 26+ the
         * two must match for the notification to show.
         */
        const val CHANNEL_ID = "10"
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent == null || context == null) return
        val childName = intent.getStringExtra("childName")
        val excludeDays = intent.getStringExtra("excludeDays")
        val childId = intent.getLongExtra("childId", 0L)
        // A childId of 0 counts as missing, because 0 is the getLongExtra default.
        if (childName == null || excludeDays == null || childId == 0L) return
        // check exclude days - should not appear today?
        if (!shouldShowTheNotification(excludeDays)) return
        // Runs on every broadcast; creating a channel whose id already exists does not add a
        // second channel.
        createNotificationChannel(context)
        val notification = getNotification(childName, context)
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .notify(childId.toInt(), notification)
    }

    private fun getNotification(childName: String, context: Context): Notification {
        val mainIntent = Intent(context, SplashScreenActivity::class.java)
        // Every reminder uses request code 0 with the same intent, so all of them share one
        // PendingIntent to the splash screen.
        val pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            PendingIntent.getActivity(
                context, 0, mainIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        else PendingIntent.getActivity(context, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setDefaults(Notification.DEFAULT_LIGHTS)
        builder.setContentTitle("$childName, it's time to read!")
        builder.setContentText("Let's see what book you are reading today!")
        builder.setSmallIcon(R.mipmap.ic_launcher_round_rdbl)
        builder.priority = NotificationCompat.PRIORITY_DEFAULT
        builder.setAutoCancel(true)
        builder.setContentIntent(pendingIntent)
        return builder.build()
    }

    private fun shouldShowTheNotification(excludeDays: String): Boolean {
        val calendar = Calendar.getInstance()
        // Maps Calendar's Sunday = 1 … Saturday = 7 to Monday = 1 … Sunday = 7, for example Monday
        // 2 → 1 and Saturday 7 → 6.
        val currentDay = when (val dayNum = calendar.get(Calendar.DAY_OF_WEEK)) {
            1 -> 7 // in the calendar, Sunday is 1, Monday is 2 etc
            else -> dayNum - 1
        }
        // The check looks for the digit anywhere in the string, so separators have no effect:
        // "1,3" excludes Monday and Wednesday.
        return !excludeDays.contains(currentDay.toString())
        // for example, exclude days is "12569", current day is 7 - will return "true" (trigger the notification)
    }

    private fun createNotificationChannel(context: Context) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "Readability"
            val descriptionText = "Readability notifications channel"
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(CHANNEL_ID, name, importance).apply {
                description = descriptionText
            }
            // Register the channel with the system
            val notificationManager: NotificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }
}
