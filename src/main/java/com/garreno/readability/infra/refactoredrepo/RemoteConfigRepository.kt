/*
 * Exposes get, set and delete of remote config as suspend calls. Each one hands its apiService
 * request as a lambda to NewApiHelper.safeApiCall, along with the class the reply should be read
 * as, and returns the resulting ResultCallback.
 */
package com.garreno.readability.infra.refactoredrepo

import com.garreno.readability.infra.apiservices.basemodel.BaseResponseModel
import com.garreno.readability.infra.apiservices.basemodel.DummyObject
import com.garreno.readability.infra.repository.BaseRepository
import com.garreno.readability.tracking.RemoteConfigModel

/**
 * A singleton object, so every caller shares this one BaseRepository instance.
 */
object RemoteConfigRepository : BaseRepository() {
  /**
   * Unlike set and delete, this call passes withoutData = true and expects RemoteConfigModel
   * instead of BaseResponseModel.
   */
  suspend fun getRemoteConfig(): ResultCallback<*> = NewApiHelper.safeApiCall(
    call = {
      NewApiHelper.apiService.getRemoteConfig(
        DummyObject()
      )
    },
    type = RemoteConfigModel::class.java,
    withoutData = true
  )

  /**
   * Passes the caller's RemoteConfigModel straight to the service, but reads the reply only as
   * BaseResponseModel.
   */
  suspend fun setRemoteConfig(
    data:RemoteConfigModel
  ): ResultCallback<*> = NewApiHelper.safeApiCall(
    call = {
      NewApiHelper.apiService.setRemoteConfig(
       data
      )
    },
    type = BaseResponseModel::class.java
  )
  /**
   * Like getRemoteConfig, sends a fresh DummyObject rather than caller data.
   */
  suspend fun deleteRemoteConfig(): ResultCallback<*> = NewApiHelper.safeApiCall(
    call = {
      NewApiHelper.apiService.deleteRemoteConfig(
        DummyObject()
      )
    },
    type = BaseResponseModel::class.java
  )
}
