/*
 * Gives each onboarding step an icon drawable resource and a description text.
 */
package com.garreno.readability.onboarding.dialogonboarding

interface DialogSteps {
    val iconResource: Int
    val description: String
}
