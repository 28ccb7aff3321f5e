/*
 * Gathers one account's status from JSON, with AuthenticationStatus and VttPrompt objects nested
 * beside plain strings and an integer flag.
 */
package com.garreno.readability.subscription.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Gson matches keys by exact case, and planId is the only camelCase key here; vttPrompt reads
 * vttprompts, email reads emailaddress and addReaderFlag reads addreaderbeforepaywall.
 */
data class StatusData(
    @SerializedName("authenticationstatus")
    val authStatus: AuthenticationStatus,
    @SerializedName("vttprompts")
    val vttPrompt: VttPrompt,
    @SerializedName("subscriptionhandle")
    val subscriptionHandle: String,
    @SerializedName("paymentplatform")
    val paymentPlatform: String,
    @SerializedName("firstname")
    val firstName: String,
    @SerializedName("lastname")
    val lastName: String,
    @SerializedName("emailaddress")
    val email: String,
    @SerializedName("planId")
    val planId: String,
    @SerializedName("trialenddate")
    val trialEndDate: String,
    @SerializedName("addreaderbeforepaywall")
    val addReaderFlag: Int
) : Serializable
