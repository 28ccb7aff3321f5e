/*
 * Wraps an optional RemoteConfiguration payload in the shared BaseResponseModel response type.
 */
package com.garreno.readability.tracking

import com.garreno.readability.infra.apiservices.basemodel.BaseResponseModel

data class RemoteConfigModel(
    val data: RemoteConfiguration?
): BaseResponseModel()
