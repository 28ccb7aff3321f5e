/*
 * Lists the reading screen walkthrough, which the dialog shows in declaration order on a white
 * background.
 */
package com.garreno.readability.onboarding.dialogonboarding

import com.garreno.readability.R

enum class ReadingFlowSteps(override val iconResource: Int, override val description: String) :
    DialogSteps {
    READING_SETTINGS(R.drawable.ic_settings_novel_black,"Tap on the gear icon to adjust A.I or Comprehension settings."),
    SPEAKER(R.drawable.audio_2, "Tap on the speaker to have the highlighted words read to you."),
    /**
     * Dropped in read-to-me mode, which shifts each later page down one index, e.g. NEXT_PAGE from
     * 3 to 2.
     */
    MICROPHONE(R.drawable.microphone_50, "Tap the microphone to pause or resume reading. "),
    NEXT_PAGE(R.drawable.ic_next_page, "Swipe or tap the right arrow to go to the next page. Please note, you can only go to the next page once the current page has been read."),
    PREVIOUS_PAGE(R.drawable.ic_previous_page, "Swipe or tap the left arrow to go to the previous page."),
    REREAD(R.drawable.ic_reread, "Tap the Redo button to read the Page again."),
    /**
     * VOCABULARY is last in both variants, so its page is where the arrow dismisses.
     */
    VOCABULARY(R.drawable.ic_vocab_step, "Tap on any word to hear it's pronunciation. Long-tap to learn it's meaning and add it to your vocabulary list.")
}
