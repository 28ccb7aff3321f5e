/*
 * Gson target for a response whose "data" array is parsed into untyped elements.
 */
package com.garreno.readability.core.data.models.responsemodels

import com.garreno.readability.infra.apiservices.basemodel.BaseResponseModel
import com.google.gson.annotations.SerializedName

class UserResponseModel : BaseResponseModel() {
    @SerializedName("data")
    var data: ArrayList<Any>? = null
}
