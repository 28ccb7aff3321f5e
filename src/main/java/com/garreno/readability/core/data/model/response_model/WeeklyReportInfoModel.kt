/*
 * Holds one child's weekly reading report as Gson reads it from a JSON response. Each property's
 * SerializedName gives the short JSON key, so renaming a Kotlin property leaves parsing intact,
 * but changing an annotation breaks it. The report has header fields (ids, names, title, week
 * range, three summary strings, level) and then seven fixed day slots, numbered 1 to 7. Each slot
 * has a date, a day number, a no-read flag, an actual and a scheduled duration, an accuracy and a
 * comprehension value. The class implements Serializable, so a parsed report can go through Java
 * serialization as one object.
 */
package com.garreno.readability.core.data.model.response_model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Every value except the ids, the level and the no-read flags is kept as a String. A caller that
 * compares or adds durations, accuracy or comprehension must parse them first. Days are separate
 * properties rather than a list, so adding an eighth day means adding a property for every per-day
 * key. Gson builds the object without running the Kotlin constructor, so a key missing from the
 * JSON leaves its property null, false or 0 even though the declared types are non-null.
 */
data class WeeklyReportInfoModel(

    @SerializedName("chid")
    var childId: Long,

    @SerializedName("pid")
    var parentId: Long,

    @SerializedName("firstname")
    var firstName: String,

    @SerializedName("lastname")
    var lastname: String,

    @SerializedName("reporttitle")
    var reporttitle: String,

    @SerializedName("weekrange")
    var weekrange: String,

    @SerializedName("duration1title")
    var duration1title: String,

    @SerializedName("duration1subtitle")
    var duration1subtitle: String,

    @SerializedName("duration1misc")
    var duration1misc: String,

    @SerializedName("acc1misc")
    var acc1misc: String,

    @SerializedName("comp1misc")
    var comp1misc: String,

    @SerializedName("level")
    var level: Long,

    @SerializedName("leveldesc")
    var levelDescription: String,

    @SerializedName("d1date")
    var d1date: String,

    @SerializedName("d2date")
    var d2date: String,

    @SerializedName("d3date")
    var d3date: String,

    @SerializedName("d4date")
    var d4date: String,

    @SerializedName("d5date")
    var d5date: String,

    @SerializedName("d6date")
    var d6date: String,

    @SerializedName("d7date")
    var d7date: String,

    @SerializedName("d1day")
    var d1dayNumber: String,

    @SerializedName("d2day")
    var d2dayNumber: String,

    @SerializedName("d3day")
    var d3dayNumber: String,

    @SerializedName("d4day")
    var d4dayNumber: String,

    @SerializedName("d5day")
    var d5dayNumber: String,

    @SerializedName("d6day")
    var d6dayNumber: String,

    @SerializedName("d7day")
    var d7dayNumber: String,

    @SerializedName("d1noread")
    var d1noRead: Boolean,

    @SerializedName("d2noread")
    var d2noRead: Boolean,

    @SerializedName("d3noread")
    var d3noRead: Boolean,

    @SerializedName("d4noread")
    var d4noRead: Boolean,

    @SerializedName("d5noread")
    var d5noRead: Boolean,

    @SerializedName("d6noread")
    var d6noread: Boolean,

    @SerializedName("d7noread")
    var d7noRead: Boolean,

    @SerializedName("d1duration")
    var d1duration: String,

    @SerializedName("d2duration")
    var d2duration: String,

    @SerializedName("d3duration")
    var d3duration: String,

    @SerializedName("d4duration")
    var d4duration: String,

    @SerializedName("d5duration")
    var d5duration: String,

    @SerializedName("d6duration")
    var d6duration: String,

    @SerializedName("d7duration")
    var d7duration: String,

    @SerializedName("d1schduration")
    var d1scheduledDuration: String,

    @SerializedName("d2schduration")
    var d2scheduledDuration: String,

    @SerializedName("d3schduration")
    var d3scheduledDurationn: String,

    @SerializedName("d4schduration")
    var d4scheduledDuration: String,

    @SerializedName("d5schduration")
    var d5scheduledDuration: String,

    @SerializedName("d6schduration")
    var d6scheduledDuration: String,

    @SerializedName("d7schduration")
    var d7scheduledDuration: String,

    @SerializedName("d1accuracy")
    var d1accuracy: String,

    @SerializedName("d2accuracy")
    var d2accuracy: String,

    @SerializedName("d3accuracy")
    var d3accuracy: String,

    @SerializedName("d4accuracy")
    var d4accuracy: String,

    @SerializedName("d5accuracy")
    var d5accuracy: String,

    @SerializedName("d6accuracy")
    var d6accuracy: String,

    @SerializedName("d7accuracy")
    var d7accuracy: String,

    @SerializedName("d1comprehension")
    var d1comprehension: String,

    @SerializedName("d2comprehension")
    var d2comprehension: String,

    @SerializedName("d3comprehension")
    var d3comprehension: String,

    @SerializedName("d4comprehension")
    var d4comprehension: String,

    @SerializedName("d5comprehension")
    var d5comprehension: String,

    @SerializedName("d6comprehension")
    var d6comprehension: String,

    @SerializedName("d7comprehension")
    var d7comprehension: String


) : Serializable
