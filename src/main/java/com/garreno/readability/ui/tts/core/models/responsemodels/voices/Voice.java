/*
 * Read-only description of one listed voice: its language codes, name, SSML gender and natural
 * sample rate. No constructor or setter assigns the fields, so they stay null unless filled
 * reflectively, for example by JSON parsing. The getters return the stored objects directly, so
 * callers share the same list.
 */
package com.garreno.readability.ui.tts.core.models.responsemodels.voices;

import java.util.ArrayList;

public class Voice {
    private ArrayList<String> languageCodes;
    private String name;
    private String ssmlGender;
    private Long naturalSampleRateHertz;

    public ArrayList<String> getLanguageCodes() {
        return languageCodes;
    }

    public String getName() {
        return name;
    }

    public Long getNaturalSampleRateHertz() {
        return naturalSampleRateHertz;
    }

    public String getSsmlGender() {
        return ssmlGender;
    }
}
