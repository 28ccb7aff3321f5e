/*
 * Holds one product's fields, which Gson maps from snake_case JSON keys such as product_id onto
 * Kotlin properties.
 */
package com.garreno.readability.subscription.model

import com.google.gson.annotations.SerializedName

/**
 * A Kotlin caller that leaves out type gets "subs".
 */
data class ProductModel(
    @SerializedName("product_id")
    val productId: String,
    @SerializedName("product_identifier")
    val identifier: String,
    @SerializedName("product_title")
    val title: String,
    @SerializedName("product_description")
    val productDescription: String,
    @SerializedName("type")
    val type: String = "subs"
)
