/*
 * Serializable book report record whose natural order follows the title.
 */
package com.garreno.readability.home.bookreport

import java.io.Serializable

data class BookReportModel(
    val imageUrl: String,
    val bookId: Long,
    val bookTitle: String,
    val startTime: String,
    val totalDuration: String,
    val comprehension: String,
    val bookProgress: Int,
    val accuracy: String,
    val isEpub: Boolean,
    val epubProgress: Int
) : Serializable, Comparable<BookReportModel> {
    /**
     * Case-sensitive lexicographic comparison, so titles starting with uppercase letters sort
     * before lowercase ones.
     */
    override fun compareTo(other: BookReportModel): Int {
        return bookTitle.compareTo(other.bookTitle)
    }
}
