/*
 * Signs in a DashUser whose reader has a read time, then finds the alarm aimed at
 * NotificationPublisher among those scheduled. Its repeat interval and trigger time are checked
 * against the read time. Sending its PendingIntent and then idling the main looper lets the
 * broadcast run and post the reminder.
 */
package com.garreno.readability.pushnotifications

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import com.garreno.readability.parentmode.DashUser
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A reader's reading time schedules a daily alarm, and the alarm shows the reminder. */
@RunWith(RobolectricTestRunner::class)
class ReadingReminderTest {

    @Test fun dailyAlarmAtReadTimeShowsTheReminder() {
        val user = DashUser()
        user.addReader("Mia", readtime = "19:30")
        user.signIn()

        val app = RuntimeEnvironment.getApplication()
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
            .single { shadowOf(it.operation).savedIntent.component?.className == NotificationPublisher::class.java.name }
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.intervalMs)
        // Calendar.getInstance uses the default time zone, so 19 and 30 match the read time only
        // when the alarm was set in local time.
        val at = Calendar.getInstance().apply { timeInMillis = alarm.triggerAtMs }
        assertEquals(19, at.get(Calendar.HOUR_OF_DAY))
        assertEquals(30, at.get(Calendar.MINUTE))

        alarm.operation!!.send()
        // The broadcast is handled on the main looper; until that looper is idled, no notification
        // is posted.
        shadowOf(Looper.getMainLooper()).idle()
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Mia, it's time to read!", shown.extras.getString(Notification.EXTRA_TITLE))
    }
}
