// Stands in for the Talsano surveys SDK's event listener (com.talsano.surveys), which no registry
// serves here. The stand-in never displays a survey, so none of these is called by it.
package com.talsano.surveys

abstract class TalsanoEventListener {
    open fun onSurveyDisplayed(surveyId: String) {}

    open fun onQuestionAnswered(surveyId: String, questionId: Long, answer: TalsanoAnswer) {}

    open fun onSurveyClosed(surveyId: String) {}

    open fun onSurveyCompleted(surveyId: String) {}
}
