/*
 * Holds audio media paths plus a clip range in seconds, set through setAudioClip.
 */
package com.selvimex

class AudioContent(mediaPaths: Array<String>) : MediaContent(mediaPaths) {
    var clipStart = 0.0
        private set
    var clipEnd = 0.0
        private set

    fun setAudioClip(startSec: Double, endSec: Double) {
        this.clipStart = startSec
        this.clipEnd = endSec
    }
}
