/*
 * Wraps the earned-star list in a base response; data defaults to an empty list but may be null.
 */
package com.garreno.readability.starsandbadges.starsearned

import com.garreno.readability.infra.apiservices.basemodel.BaseResponseModel
import java.io.Serializable

data class EarnedStarsResponseModel(
    var data: ArrayList<EarnedStarModel>? = arrayListOf()
): BaseResponseModel(), Serializable
