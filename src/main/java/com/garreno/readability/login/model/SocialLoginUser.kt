/*
 * Response type extending BaseResponseModel with a nullable User payload in data.
 */
package com.garreno.readability.login.model

import com.garreno.readability.core.data.models.datamodels.User
import com.garreno.readability.infra.apiservices.basemodel.BaseResponseModel

data class SocialLoginUser(
    val data: User?
) : BaseResponseModel()
