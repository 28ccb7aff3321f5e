/*
 * Carries a list of badges as the data payload of a BaseResponseModel, also Java-serializable.
 */
package com.garreno.readability.starsandbadges.model

import com.garreno.readability.infra.apiservices.basemodel.BaseResponseModel
import java.io.Serializable

data class BadgeResponseModel (
    val data : List<BadgeModel>
): BaseResponseModel(), Serializable
