/*
 * Holds one page of read-book records along with the total count and paging position.
 */
package com.garreno.readability.starsandbadges.model

import java.io.Serializable

data class ReadBooksModel(val totalCount:Int, val pageIndex:Int,val pageSize:Int,val recordList:ArrayList<ReadBookModel>):Serializable
