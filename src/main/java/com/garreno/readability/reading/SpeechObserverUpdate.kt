/*
 * Holds a fragment and an input value, and passes the value to setUiBasedOnInput when invoked.
 */
package com.garreno.readability.reading

class SpeechObserverUpdate(
    private val fragment: ReadBookFragment,
    private val inputValue: Float?
) {
    fun invokeSuspend() {
        fragment.setUiBasedOnInput(inputValue)
    }
}
