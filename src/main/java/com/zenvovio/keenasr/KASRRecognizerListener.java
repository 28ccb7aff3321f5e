/*
 * Each callback receives the recognizer along with the result, so one listener can serve several
 * recognizers.
 */
package com.zenvovio.keenasr;

/**
 * Receives the recognizer's results. KASRRecognizer calls these from its private onPartialResult
 * and onFinalResult, on the thread that delivers the results.
 */
public interface KASRRecognizerListener {

    void onPartialResult(KASRRecognizer recognizer, KASRResult result);

    void onFinalResult(KASRRecognizer recognizer, KASRResult result);
}
