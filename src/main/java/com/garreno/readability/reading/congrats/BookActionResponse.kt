/*
 * Serializable response carrying optional reward data on top of the shared base response fields.
 */
package com.garreno.readability.reading.congrats

import com.garreno.readability.infra.apiservices.basemodel.BaseResponseModel
import java.io.Serializable

data class BookActionResponse(
    val data: BookActionResponseModel?
) : BaseResponseModel(), Serializable
