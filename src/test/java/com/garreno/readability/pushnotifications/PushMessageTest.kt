/*
 * Checks the push path on Robolectric. The manifest must declare FirebaseNotifierService for the
 * messaging action. The service is then built and handed a RemoteMessage directly. Results are
 * read from the shadow NotificationManager and from NotificationHelper's stored list. The message
 * carries its title, body and link as data entries, and the service turns them into a notification
 * whose tap opens the splash screen with the link attached.
 */
package com.garreno.readability.pushnotifications

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import com.garreno.readability.splash.SplashScreenActivity
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A push message reaches the declared messaging service, is shown, and is kept for the bell. */
@RunWith(RobolectricTestRunner::class)
class PushMessageTest {

    @Test fun messageIsShownAndStored() {
        val app = RuntimeEnvironment.getApplication()
        // Querying with the messaging action and the app's own package finds what the manifest
        // registers; single fails if none or several match.
        val declared = app.packageManager.queryIntentServices(
            Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName), 0)
        assertEquals(FirebaseNotifierService::class.java.name, declared.single().serviceInfo.name)

        Robolectric.setupService(FirebaseNotifierService::class.java).onMessageReceived(
            RemoteMessage.Builder("app@fcm.googleapis.com")
                .addData("title_message", "New books")
                .addData("body_message", "Ten new books are in the library.")
                .addData("click_action", "https://links.example/parent-mode")
                .build()
        )

        // single also asserts that exactly one notification was posted.
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("10", shown.channelId)
        assertEquals("New books", shown.extras.getString(Notification.EXTRA_TITLE))
        // savedIntent is the Intent that the PendingIntent wraps, so the target activity and the
        // extra can be read without sending it.
        val opens = shadowOf(shown.contentIntent).savedIntent
        assertEquals(SplashScreenActivity::class.java.name, opens.component!!.className)
        assertEquals("https://links.example/parent-mode", opens.getStringExtra("clickAction"))
        // The bell's list: a "Today" section, then the message.
        val stored = NotificationHelper.getStoredNotifications()
        assertEquals(listOf("Today", "New books"), stored.map { it.title })
        assertEquals("Ten new books are in the library.", stored[1].content)
    }
}
