/*
 * Maps chapter names to ChapterTimeModel and records the PST day of year the data belongs to. The
 * init block stamps the current day on every construction, which overwrites any lastUpdatedAt
 * passed in. reset clears the chapters and stamps the day again.
 */
package com.garreno.readability.reading.epub.utils

import java.io.Serializable
import java.util.Calendar
import java.util.HashMap
import java.util.TimeZone

data class ReaderDailyProgressModel(var lastUpdatedAt: Int = 0, private val chaptersTime: HashMap<String, ChapterTimeModel> = HashMap<String, ChapterTimeModel>(0)): Serializable {

    init {
        setCurrentDay()
    }

    private fun setCurrentDay() {
        val timeNow = Calendar.getInstance()
        timeNow.timeZone = TimeZone.getTimeZone("PST")
        // The day of year runs from 1 to 366 and is read in the PST time zone.
        lastUpdatedAt = timeNow.get(Calendar.DAY_OF_YEAR)
    }

    fun getTimeForChapter(chapter: String): Int {
        val date = chaptersTime[chapter]
        // A chapter that has never been recorded reads as 0.
        return date?.timeSpent?: 0
    }

    fun updateTimeForChapter(chapter: String, totalTime: Int, isChapterCompleted: Boolean = false) {
        val time = chaptersTime[chapter]
        // The first update creates the entry, and later updates overwrite both of its fields.
        if (time == null) {
            chaptersTime[chapter] = ChapterTimeModel(totalTime, isChapterCompleted)
        } else {
            time.timeSpent = totalTime
            time.isChapterCompleted = isChapterCompleted
        }
    }

    fun reset() {
        chaptersTime.clear()
        setCurrentDay()
    }
}
