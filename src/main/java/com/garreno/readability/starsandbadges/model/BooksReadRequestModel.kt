/*
 * Paging and filter parameters for one reader's books-read request; pageIndex, orderSequence and
 * readerId have no defaults, pageSize defaults to 10, and the rest default to empty strings.
 */
package com.garreno.readability.starsandbadges.model

import java.io.Serializable

data class BooksReadRequestModel(
    val pageIndex: Int,
    val pageSize: Int = 10,
    val orderBy: String = "",
    val orderSequence: String,
    val searchName: String = "",
    val readerId: Int,
    val startDate: String = "",
    val endDate: String = ""
) : Serializable
