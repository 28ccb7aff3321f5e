/*
 * Extends the shared base response type and carries one page of read books as its data.
 */
package com.garreno.readability.starsandbadges.model

import com.garreno.readability.infra.apiservices.basemodel.BaseResponseModel
import java.io.Serializable

data class ReadBooksResponseModel(val data: ReadBooksModel) :
    BaseResponseModel(), Serializable
