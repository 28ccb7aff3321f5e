/*
 * Error code and message carried by ResultCallback's Error and AuthError.
 */
package com.garreno.readability.infra.refactoredrepo

data class ResponseError(
  val errorCode: Int,
  val errorMessage: String,
)
