package com.garreno.readability.reading.epub.model.entity

import java.util.HashMap
import kotlin.jvm.Transient

data class EpubDocument(
    val documentName: String = "",
    var documentLanguage: String = "",
    var textRtl: Boolean = false,
    var countOfPages: Int = 0,
    var lastOpenedPageNumber: Int = -1,
    var lastOrientation: Int = 1,
    var currentPageId: String? = "",
    @Transient
    var isOpened: Boolean = false,
    @Transient
    var pageWidth: Int = 0,
    @Transient
    var pageHeight: Int = 0,
    @Transient
    var chapters : MutableMap<String, String> = HashMap<String, String>()
){
    companion object {
        const val INCORRECT_PAGE_NUMBER: Int = -1
        const val DEFAULT_PAGE_NUMBER: Int = 1   // Default page number
        const val DEFAULT_COUNT_OF_PAGES: Int = 0// Default value of total count of pages in loaded the document.
        const val DEFAULT_PAGE_SIZE: Int = 0     // Default value for width and height of one page of the document.
    }
}
