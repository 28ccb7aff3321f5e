package com.zenvovio.keenasr;

/**
 * The KASRPhone class contains a phone along with the timing information and
 * pronunciation score for the resulted phone.
 */

public class KASRPhone {
    private String text;
    private float startTime;
    private float duration;
    private float pronunciationScore;

    /**
     * The constructor is protected, so outside this package only subclasses can create phones.
     */
    protected KASRPhone(String text, float startTime, float duration, float pronunciationScore) {
        this.text = text;
        this.startTime = startTime;
        this.duration = duration;
        this.pronunciationScore = pronunciationScore;
    }

    /*!
     * Returns the phone as a string
     *
     * @return phone string
     */
    public String getText() {
        return text;
    }

    /*!
     * Returns the starting offset of the phone within the entire utterance
     *
     * @return phone start time
     */
    public float getStartTime() {
        return startTime;
    }

    /*!
     * Returns the phone duration within the entire utterance
     *
     * @return phone duration
     */
    public float getDuration() {
        // Measured in the same units as getStartTime.
        return duration;
    }

    /*!
     * Returns the pronunciation score of the phone for phone-level
     * pronunciation scoring scenarios.
     *
     * @return phone pronunciation score
     */

    public float getPronunciationScore() {
        return pronunciationScore;
    }

    /*!
     * Returns a string representation of the object
     *
     * @return object as a string
     */
    @Override
    public String toString() {
        // Fields are joined with "/". Example: "AH", 0.5f, 0.12f, 0.8f give "AH/0.5/0.12/0.8".
        return text + "/" + startTime + "/" + duration + "/" + pronunciationScore;
    }
}
