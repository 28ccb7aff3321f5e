/*
 * Serializable EPUB settings: the URL and the chapter name lists are fixed, while the Soundex
 * data, cover link, first chapter link and chapter ids are mutable and may be null.
 */
package com.garreno.readability.core.data.model

import java.io.Serializable

data class EpubConfig(
    var ePubSoundEx: SoundexJsonModel? = null,
    val firstChapterName : String,
    val lastChapterName : String,
    val selectedChapterNames : ArrayList<String>,
    val skippedChapterNames : ArrayList<String>,
    val url: String,
    var coverLink: String?,
    var firstChapterLink: String?,
    var firstChapterId: Int?,
    var lastChapterId: Int?,
) : Serializable
