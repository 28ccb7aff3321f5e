/*
 * Holds the text, links and billing data for a subscription management screen, read from JSON by
 * Gson. Each @SerializedName maps a wire key to a differently named property; for example,
 * "appcharge" fills monthlyCharge and "googleplanid" fills currentPlanId. Implementing
 * Serializable lets the whole object be written with Java serialization.
 */
package com.garreno.readability.subscription.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Every property is a non-null String with no default, so dates and charges stay unparsed text.
 * Without a no-arg constructor, Gson builds the object without running this constructor, so a key
 * missing from the JSON can leave its property null despite the type.
 */
data class ManageSubscriptionUiResponse(
    @SerializedName("title")
    val title: String,
    @SerializedName("header")
    val header: String,
    @SerializedName("apptitle")
    val appTitle: String,
    @SerializedName("appsubtitle")
    val appSubtitle: String,
    @SerializedName("appcharge")
    val monthlyCharge: String,
    @SerializedName("appnext")
    val nextBillingDate: String,
    @SerializedName("appiconurl")
    val appIconUrl: String,
    @SerializedName("pmtitle")
    val paymentMethodTitle: String,
    @SerializedName("pmdescription")
    val paymentMethodDescription: String,
    @SerializedName("pmmsbuttontitle")
    val paymentButtonTitle: String,
    @SerializedName("pmmsupgrademessage")
    val paymentUpgradeMessage: String,
    @SerializedName("pmtype")
    val paymentType: String,
    @SerializedName("googleplanid")
    val currentPlanId: String,
    @SerializedName("googletoken")
    val googleToken: String,
    @SerializedName("pmiconurl")
    val paymentMethodIconUrl: String,
    @SerializedName("cancelbuttontext")
    val cancelButtonText: String,
    @SerializedName("lastrenewaldate")
    val lastRenewalDate: String,
    @SerializedName("nextrenewaldate")
    val nextRenewalDate: String,
    @SerializedName("membersince")
    val memberSince: String
) : Serializable
