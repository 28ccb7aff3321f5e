// Stands in for the Talsano surveys SDK's user trait (com.talsano.surveys.traits), which no
// registry serves here: a named value describing the user to the surveys.
package com.talsano.surveys.traits

open class UserTrait(val key: String, val value: String) {
    class Email(email: String) : UserTrait("email", email)
}
