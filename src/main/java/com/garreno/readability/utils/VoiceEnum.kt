/*
 * Pairs each selectable voice with the name string held in voiceName.
 */
package com.garreno.readability.utils

enum class VoiceEnum(val voiceName: String) {
    DEFAULT("en-US-Wavenet-F"),
    BEAR("en-US-Wavenet-I")
}
