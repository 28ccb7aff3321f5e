/*
 * Callbacks that ComprehensionTopView fires when its speaker, back, positive or negative controls
 * are clicked.
 */
package com.garreno.readability.reading.comprehension.view

interface CompTopViewListener {
    fun onSpeakerClick()
    fun onBackClick()
    fun onPositiveButtonClick()
    fun onNegativeButtonClick()
}
