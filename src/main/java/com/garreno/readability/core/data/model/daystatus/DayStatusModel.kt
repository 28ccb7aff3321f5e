/*
 * Wraps the books status read from the JSON key data, which may be null.
 */
package com.garreno.readability.core.data.model.daystatus

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class DayStatusModel(@SerializedName("data") val booksStatus: BooksStatusModel?) : Serializable
