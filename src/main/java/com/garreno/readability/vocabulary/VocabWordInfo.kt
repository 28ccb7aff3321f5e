/*
 * Serializable wrapper pairing a VocabWords payload with a message and status code.
 */
package com.garreno.readability.vocabulary

import java.io.Serializable

data class VocabWordInfo(
    var data: VocabWords?,
    var message: String = "",
    var statuscode: Int = -1

) : Serializable
