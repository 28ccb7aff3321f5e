/*
 * Pairs a numeric code with a message, and is Serializable for Java serialization.
 */
package com.garreno.readability.infra.apiservices.basemodel

import java.io.Serializable

data class SimpleResponseModel(
    val code: Int,
    val message: String
) : Serializable
