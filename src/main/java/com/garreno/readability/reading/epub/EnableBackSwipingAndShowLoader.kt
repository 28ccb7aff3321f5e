/*
 * Turns off back swiping on the EPUB reader view, then shows the loader.
 */
package com.garreno.readability.reading.epub

fun SampleReaderActivity.enableBackSwipingAndShowLoader(){
    epubViewReader.enableBackSwiping(false)
    showLoader()
}
