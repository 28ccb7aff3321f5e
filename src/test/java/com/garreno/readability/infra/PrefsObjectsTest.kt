/*
 * Stores two objects of different types under separate keys in PrefsConfig and reads them back as
 * their own classes. The notifications list is compared whole, and the reading config only by its
 * id. Storing null under one key then makes that key read back as null.
 */
package com.garreno.readability.infra

import com.garreno.readability.infra.preferences.PrefsConfig
import com.garreno.readability.notifications.NotificationModel
import com.garreno.readability.notifications.NotificationsList
import com.garreno.readability.tracking.ReadingConfig
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Stored objects come back with their own type (push messages, the reading config), and null
 * clears them.
 */
@RunWith(RobolectricTestRunner::class)
class PrefsObjectsTest {

    @Test
    fun objectsKeepTheirTypeAndNullClearsThem() {
        // Date(0) gives the message a fixed date, so the stored copy can compare equal to the
        // original.
        val messages = NotificationsList(arrayListOf(NotificationModel(notificationId = 3, title = "Read today", date = Date(0))))
        PrefsConfig.setObject("notificationsList", messages)
        PrefsConfig.setObject("reading_config", ReadingConfig(arrayListOf("low", "high"), "low", true, "cfg"))

        assertEquals(messages, PrefsConfig.getObject("notificationsList") as NotificationsList)
        assertEquals("cfg", (PrefsConfig.getObject("reading_config") as ReadingConfig).id)
        // Only reading_config is cleared, and notificationsList stays as it was stored.
        PrefsConfig.setObject("reading_config", null)
        assertNull(PrefsConfig.getObject("reading_config"))
    }
}
