package com.garreno.readability.core.data.states

/**
 * Validation state of the reader edit form
 */
data class EditReaderFormState(
    val errorFirstName: Int? = null,
    val errorAge: Int? = null,
    val errorGrade: Int? = null,
    val errorLevel: Int? = null,
    val errorParentConfirmation: Boolean = true
) {
    /**
     * Returns true when no field has an error and the parent confirmation is set.
     */
    fun isFormDataValid(): Boolean {
        // Parent confirmation defaults to true, so a default state is valid until a field gets an
        // error.
        return errorFirstName == null && errorAge == null && errorGrade == null && errorLevel == null && errorParentConfirmation
    }
}
