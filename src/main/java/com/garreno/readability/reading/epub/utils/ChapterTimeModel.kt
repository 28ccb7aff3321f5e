/*
 * Holds one chapter's time spent and completion flag. It is Serializable so it can be kept inside
 * ReaderDailyProgressModel.
 */
package com.garreno.readability.reading.epub.utils

import java.io.Serializable

data class ChapterTimeModel(var timeSpent: Int = 0, var isChapterCompleted: Boolean = false): Serializable
