/*
 * SSML input whose text is normalized before conversion. Newlines become spaces, the ends are
 * trimmed and runs of spaces collapse to one, so "a\n  b " becomes "a b" before StringFormatUtil
 * converts it.
 */
package com.garreno.readability.ui.tts.core.models.requestmodels.ttsaudio;

import com.garreno.readability.ui.utils.StringFormatUtil;

public class SsmlInput extends BaseInput {
    private String ssml;

    public SsmlInput(String ssml) {
        // Remove extra spaces

        this.ssml = StringFormatUtil.INSTANCE.convertToSsml(ssml.replaceAll("\n", " ").trim().replaceAll(" +", " "));
    }
}
