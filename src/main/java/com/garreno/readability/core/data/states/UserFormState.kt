package com.garreno.readability.core.data.states

/**
 * Validation state of the user form
 */
data class UserFormState(
    val firstNameError: Int? = null,
    val lastNameError: Int? = null,
    val usernameError: Int? = null,
    val passwordError: Int? = null,
    val isDataValid: Boolean = false
)
