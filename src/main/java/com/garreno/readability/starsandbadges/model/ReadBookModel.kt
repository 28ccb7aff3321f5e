/*
 * Holds one finished book reading as an immutable, Java-serializable value. It carries the title
 * and image, accuracy and comprehension results, star counts and optional timing data.
 */
package com.garreno.readability.starsandbadges.model

import java.io.Serializable

/**
 * Every property is a val, so changes go through copy(), and equality compares all twenty-two
 * fields. Speed, the durations, lexile bounds, arScore and the start and end stamps are nullable.
 * Dates and times stay as plain strings.
 */
data class ReadBookModel(val bookId:Int,
                         val bookName:String,
                         val bookImageUrl:String,
                         val summaryDate:String,
                         val accuracy:Float,
                         val totalComprehension:Int,
                         val correctComprehension: Int,
                         val comprehension: String,
                         val speed:Int?,
                         val duration: Int?,
                         val totalNumberOfStar:Int,
                         val accuracyStarCount:Int,
                         val comprehensionStarCount:Int,
                         val bookReadStarCount:Int,
                         val storyTimeDuration:Int?,
                         val lexileLevelStart:Int?,
                         val lexileLevelEnd:Int?,
                         val arScore:Float?,
                         val startTime:String?,
                         val startDate:String?,
                         val endTime:String?,
                         val endDate:String?):Serializable
