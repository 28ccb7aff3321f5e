/*
 * Describes one reading log entry; several identity fields take their defaults from PrefsConfig
 * when the object is built.
 */
package com.garreno.readability.reading.model

import com.garreno.readability.infra.preferences.PrefsConfig
import java.io.Serializable
import java.util.ArrayList

data class ReadingLogModel (
    val userId: String = PrefsConfig.getLong("UserId").toString(),
    val keenHash: String =PrefsConfig.getString("comprehension"),
    val trialEndDate: String = (PrefsConfig.getString("subscription_trial_end_date")),
    val openedAt: String,
    val bookId: String,
    val readingSessionId: String,
    val readerId: String =PrefsConfig.getLong("SelectedKidId").toString(),
    val pageId: String,
    val deviceType: String,
    val deviceId: String,
    val deviceOsVersion: String,
    val microphonePermission: String,
    val operatingSystem: String = "Android",
    val readingMode: String,
    val appVersion: String = "4.3.8.0",
    val readerGrade: String,
    val readerAge: Int,
    val hasSpellingJson: Boolean,
    val events: ArrayList<WordLogModel>,
    val deviceCategory: String,
    val audioSource: String,
    var decodingGraphName: String?=""
): Serializable
