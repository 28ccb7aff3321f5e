/*
 * Response wrapper whose nullable data holds a JourneySummaryModel, which defaults to a new
 * instance rather than null.
 */
package com.garreno.readability.starsandbadges.model

import com.garreno.readability.infra.apiservices.basemodel.BaseResponseModel
import java.io.Serializable

data class JourneyDataModel(
    var data: JourneySummaryModel? = JourneySummaryModel()
) : BaseResponseModel(), Serializable
