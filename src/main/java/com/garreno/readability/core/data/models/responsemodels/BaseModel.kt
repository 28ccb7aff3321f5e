/*
 * Gson fills these nullable properties from the reply's statuscode, message and data keys. data
 * stays untyped, and a missing key leaves null.
 */
package com.garreno.readability.core.data.models.responsemodels

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * The envelope of the server's replies: statuscode below 1 (or no data) is an answer without a
 * result, and message tells why.
 */
open class BaseModel : Serializable {
    @SerializedName("statuscode")
    var statusCode: Int? = null

    @SerializedName("message")
    var message: String? = null

    @SerializedName("data")
    var data: Any? = null

    /**
     * Lists all three fields, with data shown through its own toString.
     */
    override fun toString(): String = "BaseModel(statusCode=$statusCode, message=$message, data=$data)"
}
