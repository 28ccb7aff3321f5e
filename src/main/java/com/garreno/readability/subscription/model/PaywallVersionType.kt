/*
 * Lists three paywall variants, each paired with its short version string.
 */
package com.garreno.readability.subscription.model

enum class PaywallVersionType(val version: String) {
    VERSION_1("V1"),
    VERSION_2("V2"),
    VERSION_3("V3")
}
