/*
 * Mutable holder for a login code and PIN, both empty by default.
 */
package com.garreno.readability.login.model

data class SchoolLoginModel(var logincode: String="", var pin: String = "")
