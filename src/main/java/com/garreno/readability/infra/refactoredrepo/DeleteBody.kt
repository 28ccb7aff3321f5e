/*
 * Immutable remark and description pair, marked Serializable for Java serialization.
 */
package com.garreno.readability.infra.refactoredrepo

import java.io.Serializable

data class DeleteBody(
    val remark: String,
    val description: String,
) : Serializable
