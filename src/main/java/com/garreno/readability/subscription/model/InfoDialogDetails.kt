/*
 * Carries dialog header, bullet and footer text, each defaulting to empty.
 */
package com.garreno.readability.subscription.model

import java.io.Serializable

data class InfoDialogDetails(
  val header: String = "",
  val bullets: String = "",
  val footer: String = ""
) : Serializable
