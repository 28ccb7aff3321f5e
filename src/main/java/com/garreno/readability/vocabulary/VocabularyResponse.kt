/*
 * Response wrapper holding an optional vocabulary container under data.
 */
package com.garreno.readability.vocabulary

import com.garreno.readability.infra.apiservices.basemodel.BaseResponseModel

data class VocabularyResponse(
    val data: VocabularyResponseContainer?
) : BaseResponseModel()
