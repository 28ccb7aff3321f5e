/*
 * Contract for a reading flow: resume, text styling, audio timeout and accuracy mode.
 */
package com.garreno.readability.reading

interface BaseFlow {
    fun resumeFlow()
    fun updateTextSize(size: Float)
    fun updateTextFont()
    fun updateAudioTimeout()
    fun setAccuracyMode(isAccuracyMode: Boolean)
}
