/*
 * A sealed result, so callers can match every case: typed data, a BaseModel, a general error or an
 * auth error.
 */
package com.garreno.readability.infra.refactoredrepo

import com.garreno.readability.core.data.models.responsemodels.BaseModel

sealed class ResultCallback<out T> {
  data class Success<out T: Any>(val data: T) : ResultCallback<T>()

  data class SuccessBase<out T>(val data: BaseModel) : ResultCallback<T>()

  /**
   * With out variance, Nothing lets this fit any ResultCallback<T>.
   */
  data class Error(val exception: ResponseError) : ResultCallback<Nothing>()

  data class AuthError(val error: ResponseError) : ResultCallback<Nothing>()
}
