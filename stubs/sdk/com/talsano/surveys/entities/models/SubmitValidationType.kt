// Stands in for the Talsano surveys SDK's submit validation kinds (com.talsano.surveys), which no
// registry serves here: what the submit button does while the answer is not yet valid.
package com.talsano.surveys.entities.models

enum class SubmitValidationType {
    HIDDEN,
    DISABLED
}
