/*
 * Reader activity extension that passes a possibly null input to setUiBasedOnInput.
 */
package com.garreno.readability.reading.epub

fun SampleReaderActivity.applyInputValue(inputValue: Float?){
    setUiBasedOnInput(inputValue)
}
