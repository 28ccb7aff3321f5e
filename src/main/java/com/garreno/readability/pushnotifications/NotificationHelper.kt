/*
 * Schedules, cancels and stores the app's reading reminders and push messages. Each reader's daily
 * alarm is keyed by chid: the chid is the PendingIntent request code and part of the preference
 * keys "notificationHour<chid>" (last readtime seen) and "notificationAlarm<chid>" (whether an
 * alarm is set). scheduleNotification decides whether to set, reset or remove an alarm, and
 * setNotificationAlarm turns the readtime into the next occurrence, repeated daily, of a broadcast
 * to NotificationPublisher. Incoming remote messages get an increasing id, are kept in preferences
 * as a list of at most 10 and are posted on the EventBus. getStoredNotifications returns them
 * newest first, grouped under section rows.
 */
package com.garreno.readability.pushnotifications

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.garreno.readability.core.data.models.datamodels.Reader
import com.garreno.readability.core.data.models.requestmodels.AddReaderRequestModel
import com.garreno.readability.infra.preferences.PrefsConfig
import com.garreno.readability.notifications.NotificationModel
import com.garreno.readability.notifications.NotificationsList
import com.garreno.readability.ui.utils.getDateSection
import com.google.firebase.messaging.RemoteMessage
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import org.greenrobot.eventbus.EventBus

object NotificationHelper {

    /**
     * Reader path: if a non-empty readtime was saved earlier and a different non-empty one
     * arrives, the alarm is rebuilt at once, because the same request code with
     * FLAG_UPDATE_CURRENT replaces the old one. Otherwise the stored alarm flag decides, and
     * isUpdate = true ignores that flag so the alarm is set again.
     */
    fun scheduleNotification(
        reader: Reader,
        context: Context,
        isUpdate: Boolean = false
    ) {
        // TODO: make sure the time is in 24h format!
        val readTime = reader.readtime
        // A missing key reads as "", so the first call with readtime "19:30" skips the change
        // check and takes the flag-based path below.
        val savedReadtime = PrefsConfig.getString("notificationHour${reader.chid}") ?: ""
        if (readTime != savedReadtime) {
            // Written before the checks below, which still compare against the old savedReadtime;
            // a null readtime is stored as "".
            PrefsConfig.setString("notificationHour${reader.chid}", readTime ?: "")
        }
        if (savedReadtime.isNotEmpty()) { // a notification was already set with a non-empty readtime
            if (!readTime.isNullOrEmpty() && readTime != savedReadtime) { // readtime set and changed => need to update the notification
                // Example: saved "19:00", new "20:15" means reschedule and return; the flag check
                // would otherwise block this, since the flag is already true.
                setNotificationInfo(reader, readTime, context)
                return
            }
        }
        val notificationAlreadySetPreviously: Boolean =
            if (isUpdate) false else PrefsConfig.getBoolean("notificationAlarm${reader.chid}")
        // The hour part before ':' must be non-blank; ":30" fails here and is not empty either, so
        // neither branch runs and nothing changes.
        if (!readTime.isNullOrEmpty() &&
            readTime.substringBefore(":").trim().isNotEmpty() &&
            !notificationAlreadySetPreviously
        ) { // readtime exists, but wasn't set before
            setNotificationInfo(reader, readTime, context)
        } else if (PrefsConfig.getBoolean("notificationAlarm${reader.chid}") && readTime.isNullOrEmpty()) { // readtime removed from reader => remove the notification
            removeNotification(reader.chid!!.toInt(), context)
        }

    }

    /**
     * Builds the broadcast and schedules it, and only then marks the chid's alarm flag as true.
     */
    private fun setNotificationInfo(reader: Reader, readTime: String, context: Context) {
        val notificationIntent = getNotificationIntent(
            reader.firstname, reader.excludedays, reader.chid, context
        )
        // FLAG_IMMUTABLE is only passed from API 23, where it exists. FLAG_UPDATE_CURRENT replaces
        // the extras of an existing PendingIntent with the same request code, so a new name or
        // exclude days reach the receiver.
        val pendingIntent: PendingIntent =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.getBroadcast(
                context, reader.chid!!.toInt(), notificationIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            else PendingIntent.getBroadcast(
                context, reader.chid!!.toInt(), notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
        setNotificationAlarm(readTime, pendingIntent, context)
        // set to shared preferences
        PrefsConfig.setBoolean("notificationAlarm${reader.chid}", true)
    }


    /**
     * Request-model path: same flag-based logic as the Reader overload, but with no
     * readtime-change check and no "notificationHour" bookkeeping, and isUpdate has no default.
     */
    fun scheduleNotification(
        addReaderRequestModel: AddReaderRequestModel,
        context: Context,
        isUpdate: Boolean
    ) {
        // TODO: make sure the time is in 24h format!
        val readTime = addReaderRequestModel.readtime
        val notificationAlreadySetPreviously =
            if (isUpdate) false else PrefsConfig.getBoolean("notificationAlarm${addReaderRequestModel.chid}")
        if (!readTime.isNullOrEmpty() &&
            readTime.substringBefore(":").trim().isNotEmpty() &&
            !notificationAlreadySetPreviously
        ) {
            val notificationIntent = getNotificationIntent(
                addReaderRequestModel.firstname, addReaderRequestModel.excludedays,
                addReaderRequestModel.chid, context
            )
            val pendingIntent: PendingIntent =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.getBroadcast(
                    context, addReaderRequestModel.chid!!.toInt(), notificationIntent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
                else PendingIntent.getBroadcast(
                    context, addReaderRequestModel.chid!!.toInt(), notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
            setNotificationAlarm(readTime, pendingIntent, context)
            // set to shared preferences
            PrefsConfig.setBoolean("notificationAlarm${addReaderRequestModel.chid}", true)
        } else if (PrefsConfig.getBoolean("notificationAlarm${addReaderRequestModel.chid}") && readTime.isNullOrEmpty()) { // readtime removed from reader => remove the notification
            removeNotification(addReaderRequestModel.chid!!.toInt(), context)
        }
    }

    /**
     * The hour is the trimmed text before the first ':', and the minute is the first two
     * characters after it.
     */
    private fun setNotificationAlarm(
        readTime: String,
        pendingIntent: PendingIntent?,
        context: Context
    ) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        var minute = 0
        try {
            // "19:45" gives 45; "7:5" has only one character after ':', so subSequence throws and
            // the minute stays 0.
            minute = readTime.substringAfter(":").subSequence(0, 2).toString().toInt()
        } catch (e: Exception) {
        }
        val calendar = Calendar.getInstance().apply {
            timeInMillis = System.currentTimeMillis()
            set(Calendar.HOUR_OF_DAY, readTime.substringBefore(":").trim().toInt())
            set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, 0)
        }
        // Example: at 20:00 a readtime of "19:30" is already past today, so the first trigger
        // moves to 19:30 tomorrow.
        if (calendar.before(Calendar.getInstance())) {
            // time has already passed => start tomorrow
            calendar.add(Calendar.DAY_OF_MONTH, 1)
        }
        // 86,400,000 ms, one day; the product fits in an Int before widening to Long.
        val interval: Long = 1000 * 60 * 60 * 24
        // RTC_WAKEUP fires at wall-clock time and wakes the device; later triggers repeat every
        // interval from the first.
        alarmManager.setRepeating(
            AlarmManager.RTC_WAKEUP,
            calendar.timeInMillis,
            interval,
            pendingIntent
        )
    }

    /**
     * The extra keys must match those read in NotificationPublisher.onReceive; chid goes in as a
     * Long and is read back with getLongExtra.
     */
    private fun getNotificationIntent(
        firstName: String?,
        excludeDays: String?,
        chid: Long?,
        context: Context
    ): Intent {
        val notificationIntent = Intent(context, NotificationPublisher::class.java)
        notificationIntent.putExtra("childName", firstName)
        notificationIntent.putExtra("excludeDays", excludeDays)
        notificationIntent.putExtra("childId", chid)
        return notificationIntent
    }

    fun removeNotification(reader: Reader, context: Context) {
        removeNotification(reader.chid!!.toInt(), context)
    }

    /**
     * An Intent with no extras still matches the scheduled one, because PendingIntent matching
     * compares the request code and component and ignores extras. The alarm flag is cleared first,
     * so the next scheduleNotification call can set the alarm again.
     */
    fun removeNotification(childId: Int, context: Context) {
        PrefsConfig.setBoolean("notificationAlarm${childId}", false)
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val pendingIntent: PendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            PendingIntent.getBroadcast(
                context, childId, Intent(
                    context, NotificationPublisher::class.java
                ), PendingIntent.FLAG_IMMUTABLE
            )
        else PendingIntent.getBroadcast(
            context, childId,
            Intent(
                context,
                NotificationPublisher::class.java
            ), 0
        )
        alarmManager.cancel(pendingIntent)
    }

    /**
     * Removes every notification this app currently shows, reminders included.
     */
    fun clearNotifications(context: Context) {
        context.getSystemService(Context.NOTIFICATION_SERVICE)
            .let { if (it is NotificationManager) it.cancelAll() }
    }

    /**
     * Title and body come from the notification payload, or else from the data keys
     * "title_message"/"body_message". pushDate uses a 12-hour pattern, for example "07:05 PM".
     */
    fun onNewNotificationArrived(remoteMessage: RemoteMessage) {
        val sdf = SimpleDateFormat("hh:mm aaa")
        val notification = remoteMessage.notification
        val titleMessage = notification?.title ?: remoteMessage.data["title_message"]
        val bodyMessage = notification?.body ?: remoteMessage.data["body_message"]
        // The counter is saved before use, so each message gets a new id even across restarts.
        val notificationIntId = (PrefsConfig.getInt("notificationId") + 1)
        PrefsConfig.setInt("notificationId", notificationIntId)
        val notificationDate = Calendar.getInstance().time
        val currentTime = sdf.format(notificationDate)
        val notificationModel =
            NotificationModel(
                mobileAction = remoteMessage.data["click_action"] ?: "",
                pushDate = currentTime,
                date = notificationDate,
                notificationId = notificationIntId,
                content = bodyMessage ?: "",
                title = titleMessage ?: ""
            )
        // Stored before posting, so subscribers that read storage already see the new message.
        addNotificationToStorage(notificationModel)
        EventBus.getDefault().post(notificationModel)
    }

    /**
     * New messages go to the end; adding an 11th drops index 0, the oldest, so 10 remain. It also
     * raises the unread flag.
     */
    private fun addNotificationToStorage(notification: NotificationModel) {
        val objFromStorage: Any = PrefsConfig.getObject("notificationsList") ?: NotificationsList()
        val notificationList = objFromStorage as NotificationsList
        notificationList.list.add(notification)
        // keep only the last 10 messages
        if (notificationList.list.size > 10) notificationList.list.removeAt(0)
        PrefsConfig.setObject("notificationsList", objFromStorage)
        PrefsConfig.setBoolean("hasNewNotifications", true)
    }

    /**
     * Reverses to newest first and inserts a section row whenever getDateSection changes. Example:
     * m1 earlier, m2 and m3 today gives [section today, m3, m2, section earlier, m1]. Reading
     * clears hasNewNotifications; if nothing is stored, it returns an empty list and leaves the
     * flag alone.
     */
    fun getStoredNotifications(): java.util.ArrayList<NotificationModel> {
        val notificationList = PrefsConfig.getObject("notificationsList")
        return if (notificationList is NotificationsList) {
            val list = notificationList.list
            val finalList = ArrayList<NotificationModel>(0)
            var lastSection = ""
            list.reversed().forEachIndexed { _, model ->
                val sectionTitle = model.date.getDateSection()
                if (sectionTitle != lastSection) {
                    finalList.add(getNotificationSection(sectionTitle))
                    lastSection = sectionTitle
                }
                finalList.add(model)
            }
            PrefsConfig.setBoolean("hasNewNotifications", false)
            finalList
        } else ArrayList(0)
    }

    /**
     * Section rows are told apart by type "section", and they use notificationId 0.
     */
    private fun getNotificationSection(lastSection: String) = NotificationModel(
        notificationType = "section",
        notificationId = 0,
        title = lastSection,
        date = Date()
    )
}
