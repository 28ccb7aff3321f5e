/*
 * Request body for postVttIssue; every field except issuedesc has a default.
 */
package com.garreno.readability.infra.api

data class VttIssueInfos(
    val pid: Long = 0L,
    val chid: Long = 0L,
    val bid: Long = 0L,
    val bcid: Long = 0L,
    val issuetype: String = "novtt",
    val issuedesc: String
)
