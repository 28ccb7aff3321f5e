/*
 * Carries one purchase record that Gson writes under the annotated keys, with a ProductModel
 * nested under product.
 */
package com.garreno.readability.subscription.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Some property names differ from their wire keys, so parentId goes out as agentid; orderId
 * defaults to an empty string and platform to "droid" unless the caller passes others.
 */
data class SaveTransactionRequestModel(
    @SerializedName("agentid")
    val parentId: Long,
    @SerializedName("amount")
    val amount: String,
    @SerializedName("purchase_datetime")
    val purchaseDateTime: String,
    @SerializedName("transaction_identifier")
    val transactionIdentifier: String,
    @SerializedName("order_id")
    val orderId: String = "",
    @SerializedName("transaction_platform")
    val platform: String? = "droid",
    @SerializedName("trialenddate")
    val trialEndDate: String,
    @SerializedName("product")
    val product: ProductModel
) : Serializable
