/*
 * Groups the identifiers of a session, user, reader, book and page with a file name and content
 * type.
 */
package com.garreno.readability.reading.model

import com.garreno.readability.infra.preferences.PrefsConfig

/**
 * When userId or readerId is omitted, it is read from a PrefsConfig long each time an instance is
 * built, then converted to text.
 */
data class RecordingDataModel(
        val readingSessionId: String,
        val userId: String = PrefsConfig.getLong("UserId").toString(),
        val readerId: String = PrefsConfig.getLong("SelectedKidId").toString(),
        val contentType: String = "audio/wave",
        val filename: String,
        val bookId: String,
        val pageId: String
    )
