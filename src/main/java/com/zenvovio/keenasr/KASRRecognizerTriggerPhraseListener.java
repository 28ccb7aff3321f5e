/*
 * A single callback that carries only the recognizer; no result is passed.
 */
package com.zenvovio.keenasr;

/**
 * Told when the trigger phrase of a graph made by
 * KASRDecodingGraph.createDecodingGraphFromSentencesWithTriggerPhrase is heard.
 */
public interface KASRRecognizerTriggerPhraseListener {

    void onTriggerPhrase(KASRRecognizer recognizer);
}
