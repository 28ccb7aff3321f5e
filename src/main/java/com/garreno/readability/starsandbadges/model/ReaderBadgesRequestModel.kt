/*
 * Request body that holds a single reader id, which Gson writes under the key readerId.
 */
package com.garreno.readability.starsandbadges.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class ReaderBadgesRequestModel (@SerializedName("readerId")
                              val readerId: Int
): Serializable
