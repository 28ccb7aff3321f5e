/*
 * Wraps an optional dashboard payload under data, serializable for passing along.
 */
package com.garreno.readability.parentmode.model

import java.io.Serializable

data class CustomReportModel(
    val data: Dashboard?
) : Serializable
