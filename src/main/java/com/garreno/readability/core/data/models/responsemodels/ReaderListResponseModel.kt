/*
 * Gson target for a response whose "data" array holds Reader objects.
 */
package com.garreno.readability.core.data.models.responsemodels

import com.garreno.readability.core.data.models.datamodels.Reader
import com.garreno.readability.infra.apiservices.basemodel.BaseResponseModel
import com.google.gson.annotations.SerializedName

class ReaderListResponseModel : BaseResponseModel() {
    /**
     * Stays null if "data" is absent.
     */
    @SerializedName("data")
    var data: ArrayList<Reader>? = null
}
