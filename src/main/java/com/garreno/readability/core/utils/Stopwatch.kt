package com.garreno.readability.core.utils

import timber.log.Timber

/**
 * A neat stopwatch class that works like a real stopwatch.
 * Idea to stop and resume the timer has been to record all the times
 * between start/stop pairs. When required to actually get the elapsed
 * time, all the recorded time slices are summed up.
 */
class Stopwatch {
    private var startTime: Long = 0
    private var elapsedTime: Long = 0
    private var isRunning: Boolean = false
    /**
     * Start and pause keep isRunning and isPaused from ever both being true.
     */
    private var isPaused: Boolean = false

    fun start() {
        Timber.e("Elapsed time at start: " + getElapsedTimeSecs())
        // A new slice begins only from paused or stopped; calling start while running keeps the
        // open slice.
        if (isPaused or isRunning.not()) startTime = System.currentTimeMillis()
        isPaused = false
        isRunning = true
    }

    fun pause() {
        if (isPaused.not() && isRunning) {
            isPaused = true
            isRunning = false
            // Adds the closed slice, e.g. start at 1000 ms and pause at 4500 ms adds 3500 ms.
            elapsedTime = elapsedTime + (System.currentTimeMillis() - startTime)
            Timber.e("Elapsed time at pause: " + getElapsedTimeSecs())
        } else {
            Timber.e("Elapsed time at pause: return on pause call")
        }
    }

    fun reset() {

        startTime = 0L
        elapsedTime = 0L
        isRunning = false
        isPaused = false
    }

    fun getElapsedTimeSecs(): Long {
        // The open slice counts only while running; integer division truncates, so 1999 ms reads
        // as 1 s.
        return if (isRunning) {
            ((System.currentTimeMillis() - startTime + elapsedTime) / 1000)
        } else {
            (elapsedTime / 1000)
        }
    }

    fun getElapsedTimeMs(): Long {
        return if (isRunning) {
            (System.currentTimeMillis() - startTime + elapsedTime)

        } else {
            elapsedTime
        }
    }
}
