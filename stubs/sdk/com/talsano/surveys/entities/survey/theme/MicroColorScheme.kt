// Stands in for the Talsano surveys SDK's survey colours (com.talsano.surveys), which no registry
// serves here: ARGB colours of the survey background, its question text and its accent.
package com.talsano.surveys.entities.survey.theme

data class MicroColorScheme(val background: Int, val question: Int, val accent: Int)
