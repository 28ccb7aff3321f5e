/*
 * Lists the message states of the comprehension tooltip, each pairing a background color resource
 * with a text color resource; ComprehensionTopView resolves both through ContextCompat and also
 * uses the state to pick visible sections and the mascot animation.
 */
package com.garreno.readability.reading.comprehension.view

import com.garreno.readability.R

enum class ComprehensionMessage(
    val backgroundColor: Int,
    val textColor: Int,
) {
    QUESTION(R.color.white, R.color.new_novel_black),
    QUESTION_HELP(R.color.white, R.color.new_novel_black),
    CORRECT_ANSWER(R.color.light_vibrant_blue, R.color.vibrant_blue),
    /**
     * Every WRONG_ variant shares this yellow pair; ComprehensionTopView tells them apart by the
     * help buttons and by the mascot animation, where WRONG_WITH_ANSWER gets the default one.
     */
    WRONG_ANSWER(R.color.light_yellow, R.color.blazing_yellow),
    WRONG_WITH_HELP(R.color.light_yellow, R.color.blazing_yellow),
    WRONG_NEXT_WITH_ANSWER(R.color.light_yellow, R.color.blazing_yellow),
    WRONG_WITH_END(R.color.light_yellow, R.color.blazing_yellow),
    WRONG_WITH_ANSWER(R.color.light_yellow, R.color.blazing_yellow),
}
