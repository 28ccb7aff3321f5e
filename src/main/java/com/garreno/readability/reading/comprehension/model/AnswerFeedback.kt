/*
 * Enumerates outcomes of answering a comprehension question, each carrying a fixed status string.
 */
package com.garreno.readability.reading.comprehension.model

enum class AnswerFeedback(val status: String) {

    REPEAT_WRONG("repeat_q_wrong_answer"),
    NEXT_WRONG("next_q_wrong_answer"),
    END_WRONG("end_wrong_answer"),
    NEXT_CORRECT("next_q_correct_answer"),
    PRESENT_HELP("present_help_wrong_answer"),
    END_CORRECT("end_correct_answer")

}
