/*
 * Serializable notification record whose fields are mapped from lowercase JSON keys through Gson
 * SerializedName annotations. Most fields default to empty strings, zero or false, but isRead
 * defaults to true. notificationId and date have no default, so every direct construction must
 * supply both.
 */
package com.garreno.readability.notifications

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.Date

/**
 * Unlike every other field, date carries no SerializedName annotation. notificationId is read from
 * the JSON key pqid, and the sm-prefixed fields come from keys that also begin with sm.
 */
data class NotificationModel(
    @SerializedName("agentid")
    val agentId: Int = 0,
    @SerializedName("category")
    val category: String = "",
    @SerializedName("content")
    val content: String = "",
    @SerializedName("isread")
    val isRead: Boolean = true,
    @SerializedName("mobileaction")
    val mobileAction: String = "",
    @SerializedName("notificationtype")
    val notificationType: String = "",
    @SerializedName("pqid")
    val notificationId: Int,
    @SerializedName("pushdate")
    val pushDate: String = "",
    @SerializedName("pushmessage")
    val pushMessage: String = "",
    @SerializedName("pushstatus")
    val pushStatus: Boolean = false,
    @SerializedName("smimageurl")
    val smImageUrl: String = "",
    @SerializedName("smname")
    val smName: String = "",
    @SerializedName("smupdatemessage")
    val smUpdateMessage: String = "",
    @SerializedName("smupdatesubject")
    val smUpdateSubject: String = "",
    @SerializedName("smupdatetitle")
    val smUpdateTitle: String = "",
    @SerializedName("templateid")
    val templateId: String = "",
    @SerializedName("title")
    val title: String = "",
    @SerializedName("webaction")
    val webAction: String = "",
    val date: Date
) : Serializable {
}
