/*
 * Response wrapper whose nullable data holds subscription expiration details on top of
 * BaseResponseModel.
 */
package com.garreno.readability.settings.subscription.model

import com.garreno.readability.infra.apiservices.basemodel.BaseResponseModel

data class PaymentStatusModel(
    val data: SubscriptionExpirationModel?

) : BaseResponseModel()
