/*
 * Describes one reader as a single object that maps in three ways: as a row of the Room table
 * "reader", as a Gson JSON object, and as a Java Serializable. Every field is nullable with a null
 * default, so a partial JSON payload or row still builds an instance. The one exception is the
 * star count, which defaults to 0 and is stored under the column and JSON key "totalNumberOfStar".
 */
package com.garreno.readability.core.data.models.datamodels

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * chid is the primary key of the table, so two readers with the same chid occupy the same row.
 */
@Entity(tableName = "reader")
class Reader(
    @PrimaryKey
    @Expose
    var chid: Long? = null,
    var pid: Long? = null,
    var firstname: String? = null,
    var lastname: String? = null,
    var age: Int? = null,
    var aiStrictness: String? = null,
    var grade: Int? = null,
    var school: String? = null,
    var active: Boolean? = null,
    var imageid: Int? = null,
    var imageurl: String? = null,
    var imageurlv2: String? = null,
    var mpd: Int? = null,
    var mpda: Int? = null,
    var mpdaInSeconds: Int? = null,
    var wpm: Int? = null,
    var excludedays: String? = null,
    var excludeweekends: Boolean? = null,
    var t1percent: Float? = null,
    var t1title: String? = null,
    var t1subtitle: String? = null,
    var t1subtitle1: String? = null,
    var t2percent: Float? = null,
    var t2title: String? = null,
    var t2subtitle: String? = null,
    var t2subtitle1: String? = null,
    var t3percent: Float? = null,
    var t3title: String? = null,
    var t3subtitle: String? = null,
    var t3subtitle1: String? = null,
    var createddate: String? = null,
    var updateddate: String? = null,
    var debug: Boolean? = null,
    var readingmode: Int? = null,
    var speakingmode: Int? = null,
    var level: Int? = null,
    var readnotify: Boolean? = null,
    var readtime: String? = null,
    var timezone: String? = null,
    var comprehension : Boolean? = null,
    @SerializedName("totalNumberOfStar")
    @ColumnInfo(name = "totalNumberOfStar")
    var readerStars: Int? = 0
) : Serializable {

    // Built from a Kotlin string template, so a null name part appears as the text "null". For
    // example, firstname "Ann" with a null lastname gives "Ann null".
    val fullName: String
        get() = "$firstname $lastname"
}
