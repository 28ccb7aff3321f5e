/*
 * Pairs a Word with its correctness flag and the spoken text.
 */
package com.garreno.readability.speech.stt.advanced.model

import com.garreno.readability.stt.model.Word

data class WordInfo(val word: Word, val isCorrect: Boolean, val spokenWord: String)
