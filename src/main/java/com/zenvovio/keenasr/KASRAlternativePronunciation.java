package com.zenvovio.keenasr;

/**
 * The KASRAlternativePronunciation class represents a combination of
 * a word and an "alternative" pronunciation, along with an
 * optional tag which can be used for distinguishing among different
 * groups of alternative pronunciations
 */
public class KASRAlternativePronunciation {
    private String word;
    private String pronunciation;
    private String tag;

    /**
     * Any field may be null. The decoding graph builders forward each value unchanged,
     * index-aligned with the other two fields.
     */
    public KASRAlternativePronunciation(String word, String pronunciation, String tag) {
        this.word = word;
        this.pronunciation = pronunciation;
        this.tag = tag;
    }

    public final String getWord() {
        return word;
    }

    public final String getPronunciation() {
        return pronunciation;
    }

    public final String getTag() {
        return tag;
    }
}
