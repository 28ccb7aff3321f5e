/*
 * Reverses enableBackSwipingAndShowLoader: hides the loader, then turns back swiping on again.
 */
package com.garreno.readability.reading.epub

fun SampleReaderActivity.hideLoaderAndEnableBackSwiping(){
            hideLoader()
    epubViewReader.enableBackSwiping(true)
}
