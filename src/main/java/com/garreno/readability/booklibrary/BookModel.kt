/*
 * Pairs a book image with a name; instances sort by name alone.
 */
package com.garreno.readability.booklibrary

data class BookModel(val image: String, val name: String) : Comparable<BookModel> {
    override fun compareTo(other: BookModel): Int {
        return name.compareTo(other.name)
    }
}
