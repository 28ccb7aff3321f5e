/*
 * Callbacks for the star flow; ReadingEndBottomWidget calls goToNextStep when its speech
 * completes.
 */
package com.garreno.readability.reading.congrats

interface StarFlowListener {
    fun onSpeechFinished()
    fun goToNextStep()
}
