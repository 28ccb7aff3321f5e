/*
 * Adds a LevelUpgradeModel payload, as data, to the fields of BaseResponseModel.
 */
package com.garreno.readability.reading.model

import com.garreno.readability.infra.apiservices.basemodel.BaseResponseModel

data class LogDataResponse(
    val data:LevelUpgradeModel

):BaseResponseModel()
