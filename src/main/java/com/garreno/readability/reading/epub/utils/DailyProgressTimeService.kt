/*
 * Tracks one child's reading time per chapter and in total, and saves the chapter times through
 * PrefsConfig under "progress_time" plus the child id. The model is loaded when the service is
 * built. setChapter restores a chapter's stored time, and updateProgressTime adds elapsed time and
 * saves. checkValuesValability clears the data once the stored PST day differs from today. In
 * history mode nothing is counted.
 */
package com.garreno.readability.reading.epub.utils

import com.garreno.readability.infra.preferences.PrefsConfig
import com.garreno.readability.ui.utils.DatesUtils
import timber.log.Timber

class DailyProgressTimeService(private val childId: Long = 0L, private var totalTimeSpent: Int) {
    var currentChapterName: String = ""
        private set

    /**
     * Starts with an empty model when nothing is stored yet for this child.
     */
    private var readerDailyProgress: ReaderDailyProgressModel = PrefsConfig.getObject("progress_time$childId") as ReaderDailyProgressModel?
            ?: ReaderDailyProgressModel()
    private var currentTimeInSeconds = 0
    private var isHistory = false

    fun newChapterStarted(chapterName: String) {
        // Restarts from 0 without reading the stored time, unlike setChapter.
        currentTimeInSeconds = 0
        currentChapterName = chapterName
    }

    fun setChapter(chapterName: String, isHistory: Boolean) {
        this.isHistory = isHistory
        // isHistory is updated before this return, but a repeated chapter keeps its running count
        // and is not reloaded.
        if (currentChapterName == chapterName) return
        currentChapterName = chapterName
        currentTimeInSeconds = readerDailyProgress.getTimeForChapter(chapterName)
    }

    fun updateProgressTime(newTime: Int, isLastPage: Boolean = false) {
        if(isHistory) return

        totalTimeSpent += newTime
        // With 120 stored and newTime 30 this becomes 150, which is written as the chapter's full
        // time rather than added again.
        currentTimeInSeconds += newTime

        Timber.e("DailyProgressTime updateProgressTime $newTime")
        // A later call without isLastPage clears the completed flag again, because the model
        // overwrites it.
        readerDailyProgress.updateTimeForChapter(currentChapterName, currentTimeInSeconds, isLastPage)
        PrefsConfig.setObject("progress_time$childId", readerDailyProgress)
    }

    fun getChapterTotalTime(): Int {
        Timber.e("DailyProgressTime totalChapterTime $currentTimeInSeconds")
        return currentTimeInSeconds
    }

    fun getTotalTime(): Int {
        Timber.e("DailyProgressTime totalTImeSpent $totalTimeSpent")
        return totalTimeSpent
    }

    fun checkValuesValability() {
        if (DatesUtils.areDifferentDaysInPST(readerDailyProgress.lastUpdatedAt)) {
            // The cleared model is not saved here, only on the next updateProgressTime.
            readerDailyProgress.reset()
            Timber.e("DailyProgressTime values are reset")
        }
    }
}
