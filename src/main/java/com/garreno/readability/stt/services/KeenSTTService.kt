/*
 * Wraps the shared KASRRecognizer from the keenasr library in a single process-wide object and
 * turns its recognition callbacks into calls on one SpeechResultsListener. loadGraph must run
 * first. It records the mode and the listener, installs the ASR bundle and initializes the engine
 * when none exists yet, then sets VAD timeouts and builds a decoding graph from the given phrases,
 * giving up after three failed attempts. After speechInitialized, startSttService opens the mic,
 * and partial and final results flow back through the callbacks. The listener and the
 * comprehension flag are shared mutable state that each loadGraph call overwrites.
 */
package com.garreno.readability.stt.services

import android.content.Context
import com.garreno.readability.infra.preferences.PrefsConfig
import com.zenvovio.keenasr.KASRBundle
import com.zenvovio.keenasr.KASRDecodingGraph
import com.zenvovio.keenasr.KASRRecognizer
import com.zenvovio.keenasr.KASRRecognizerListener
import com.zenvovio.keenasr.KASRResult
import java.io.IOException
import java.util.Calendar
import timber.log.Timber

class KeenSTTService private constructor() : KASRRecognizerListener {
    private var listener: SpeechResultsListener? = null

    companion object {
        @Volatile
        private var instance: KeenSTTService? = null

        fun getInstance() =
                instance ?: synchronized(this) {
                    instance ?: KeenSTTService().also { instance = it }
                }
    }

    /**
     * Set by loadGraph. It chooses the VAD timeouts, the decoding graph name suffix, and whether a
     * final result stops the mic or resumes listening.
     */
    private var isComprehension = false

    fun setResultsListener(newListener: SpeechResultsListener?) {
        listener = newListener
    }

    /**
     * Partial hypotheses are forwarded with isFinal = false, and a null partial result is dropped.
     */
    override fun onPartialResult(recognizer: KASRRecognizer?, partialResult: KASRResult?) {
        partialResult?.let {
            listener?.onResults(false, it.cleanText)
        }
    }

    /**
     * A null final result is ignored and does not restart listening. Otherwise reading mode
     * resumes listening after every utterance, so recognition continues until it is stopped
     * explicitly, while comprehension mode asks the listener to stop the mic.
     */
    override fun onFinalResult(recognizer: KASRRecognizer?, result: KASRResult?) {
        val finalResult = result ?: return
        listener?.onResults(true, finalResult.cleanText)
        if(isComprehension) listener?.stopMic()
        else startListening()
    }

    /**
     * The listener receives recognizerWasStopped before onResultWithAccuracy, and listening is
     * restarted in between. No accuracy callback is made if the recognizer is missing or returns
     * no result.
     */
    fun stopAndReturnResults(){
        val result = KASRRecognizer.sharedInstance()?.stopListeningAndReturnFinalResult()
        listener?.recognizerWasStopped()
        startSttService()
        result?.let{ listener?.onResultWithAccuracy(it) }
    }

    /**
     * bookId and pageId are used only to build the decoding graph name, so the defaults of 0 just
     * produce names ending in _0.
     */
    fun loadGraph(
        context: Context?,
        listener: SpeechResultsListener?,
        phrases: Array<String>,
        bookId: Int = 0,
        pageId: Int = 0,
        isForComprehension: Boolean = false
    ) {
        isComprehension = isForComprehension
        setResultsListener(listener)
        setRecognizer(context, phrases, bookId, pageId)
    }

    /**
     * The bundle install and engine init run only while no shared recognizer exists. Later calls
     * reuse the initialized engine and only build a new decoding graph for the new phrases.
     */
    private fun setRecognizer(context: Context?, phrases: Array<String>, bookId: Int, pageId: Int) {
        Timber.e("setting recognizer")
        listener?.speechInitializing()
        if (context == null) {
            listener?.speechInitializationFailed("Something went wrong!")
            return
        }
        val recognizer = KASRRecognizer.sharedInstance()
        if (recognizer == null) {
            val bundlePath: String
            val assetDirName = "keenAK1mPron3-nnet3chain-en-us"
            val bundleFileList =
                arrayListOf(
                    "$assetDirName/decode.conf",
                    "$assetDirName/final.dubm",
                    "$assetDirName/final.ie",
                    "$assetDirName/final.mat",
                    "$assetDirName/final.mdl",
                    "$assetDirName/global_cmvn.stats",
                    "$assetDirName/ivector_extractor.conf",
                    "$assetDirName/mfcc.conf",
                    "$assetDirName/online_cmvn.conf",
                    "$assetDirName/splice.conf",
                    "$assetDirName/splice_opts",
                    "$assetDirName/wordBoundaries.int",
                    "$assetDirName/words.txt",
                    "$assetDirName/lang/lexicon.txt",
                    "$assetDirName/lang/phones.txt",
                    "$assetDirName/lang/tree",
                    "$assetDirName/lang/unk_inv.fst",
                    "$assetDirName/phone_bigram_graph_no_spn/HCLG.fst",
                    "$assetDirName/phone_bigram_graph_no_spn/phones.txt",
                    "$assetDirName/phone_bigram_graph_no_spn/phones-pure.txt",
                    "$assetDirName/phone_bigram_graph_no_spn/words.txt",
                    "$assetDirName/phone_bigram_graph_no_spn/phone-to-pure-phone.int"
                )
            val dataDir = context.applicationInfo?.dataDir
            // Points at the asset directory inside the app data dir, which is where
            // installASRBundle places the copied files.
            bundlePath = dataDir.plus("/$assetDirName")
            val asrBundle = KASRBundle(context)
            try {
                // assets are copied into the data dir, keeping their relative paths
                asrBundle.installASRBundle(bundleFileList, dataDir)
            } catch (exception: IOException) {
                listener?.speechInitializationFailed("Error occurred when installing ASR bundle$exception")
                Timber.e("Error occurred when installing ASR bundle$exception")
                // Returning here keeps setRecogniserIntent from running against an engine whose
                // files were never installed.
                return
            }
            // The init result is not checked here. setRecogniserIntent reports the failure if
            // sharedInstance is still null afterwards.
            KASRRecognizer.initWithASRBundleAtPath(bundlePath, context)
            Timber.e("recognizer is initialized")
        }

        setRecogniserIntent(phrases, bookId, pageId)
    }

    private fun setRecogniserIntent(phrases: Array<String>, bookId: Int, pageId: Int) {
        Timber.e("decoding graph building")
        val recognizer = KASRRecognizer.sharedInstance()
        if (recognizer != null) {
            Timber.e("Adding listener")
            PrefsConfig.setString("comprehension", recognizer.version())
            // This service registers itself so that onPartialResult and onFinalResult receive the
            // engine's results.
            recognizer.addListener(this)
            setVADParams(recognizer, isComprehension)

            recognizer.setCreateAudioRecordings(true)
            recognizer.adaptToSpeakerWithName("test")
        } else {
            listener?.speechInitializationFailed("Recognizer wasn't initialized properly")
            Timber.e("Recognizer wasn't initialized properly")
        }

        if (recognizer != null) {
            // The graph name is the current time in millis plus the book id, for example
            // <millis>_5 for book 5. Comprehension appends _comp, and reading appends the page id,
            // giving <millis>_5_12 for page 12.
            var dgName = Calendar.getInstance().timeInMillis.toString() + "_$bookId"
            if (isComprehension) {
                dgName += "_comp"
                dgName?.let {
                    // create decoding graph and prepare recognizer for the first listening
                    var ret = 0
                    var preparedForListening = false
                    listener?.onNewRecognizerLog(recognizer.recognizerState?.toString() ?: "")
                    while (!preparedForListening) {
                        preparedForListening =
                            createAndPrepareDecodingGraph(dgName, phrases, recognizer)
                        listener?.onNewRecognizerLog(
                            "PrepareListening->$preparedForListening"
                        )
                        listener?.onNewRecognizerLog(
                            recognizer.recognizerState?.toString() ?: ""
                        )
                        // An attempt counts as failed when prepare returned false or the engine
                        // still needs a decoding graph. With three failures ret reaches 3, which
                        // exceeds 2 and aborts. A successful prepare ends the loop even if the
                        // attempt was counted.
                        if (!preparedForListening ||
                                recognizer.recognizerState ==
                                    KASRRecognizer.KASRRecognizerState
                                        .KASRRecognizerStateNeedsDecodingGraph
                        ) {
                            ret++
                        }
                        if (ret > 2) {
                            listener?.speechInitializationFailed(
                                    "Unable to prepare book for reading."
                            )
                            return
                        }
                    }
                    Timber.e("decoding graph is built")
                    listener?.speechInitialized()
                }
                // This return keeps the comprehension path from also appending the page suffix and
                // running the reading-mode loop below.
                return
            }
            dgName += "_$pageId"
            // create decoding graph and prepare recognizer for the first listening
            var ret = 0
            var preparedForListening = false
            listener?.onNewRecognizerLog(recognizer.recognizerState?.toString() ?: "")
            while (!preparedForListening) {
                preparedForListening = createAndPrepareDecodingGraph(dgName, phrases, recognizer)
                listener?.onNewRecognizerLog("PrepareListening->$preparedForListening")

                listener?.onNewRecognizerLog(recognizer.recognizerState?.toString() ?: "")
                if (!preparedForListening ||
                    recognizer.recognizerState ==
                    KASRRecognizer.KASRRecognizerState
                        .KASRRecognizerStateNeedsDecodingGraph
                ) {
                    ret++
                }
                if (ret > 2) {
                    listener?.speechInitializationFailed("Unable to prepare book for reading.")
                    return
                } // could not build decoding graph in 3 attempts
            }
            Timber.e("decoding graph is built")
            listener?.speechInitialized()
        } else {
            listener?.speechInitializationFailed("Unable to retrieve recognizer")
            Timber.e("Unable to retrieve recognizer")
        }
    }

    /**
     * Prepare is skipped when graph creation fails, so false here means either that creation
     * failed or that prepareForListeningWithCustomDecodingGraphWithName reported failure.
     */
    private fun createAndPrepareDecodingGraph(
        dgName: String,
        phrases: Array<String>,
        recognizer: KASRRecognizer
    ): Boolean {
        val dgSuccessfullyCreated =
            KASRDecodingGraph.createDecodingGraphFromSentences(
                phrases,
                recognizer,
                null,
                KASRDecodingGraph.KASRSpeakingTask.KASRSpeakingTaskOralReading,
                dgName
            )
        listener?.onNewRecognizerLog("CreateDecoding->$dgSuccessfullyCreated")
        listener?.onNewRecognizerLog(recognizer.recognizerState?.toString() ?: "")
        return if (!dgSuccessfullyCreated) {
            false
        } else {
            recognizer.prepareForListeningWithCustomDecodingGraphWithName(dgName)
        }
    }

    private fun setVADParams(recognizer: KASRRecognizer, comprehension: Boolean) {
        if (comprehension) {
            // Use pauses to stop listening and send final result
            recognizer.setVADParameter(
                KASRRecognizer.KASRVadParameter.KASRVadTimeoutEndSilenceForGoodMatch,
                2f
            )
            recognizer.setVADParameter(KASRRecognizer.KASRVadParameter.KASRVadTimeoutEndSilenceForAnyMatch, 2f)
            recognizer.setVADParameter(KASRRecognizer.KASRVadParameter.KASRVadTimeoutMaxDuration, 10f)
            recognizer.setVADParameter(KASRRecognizer.KASRVadParameter.KASRVadTimeoutForNoSpeech, 5f)
        } else {
            // Reading mode uses much longer timeouts than comprehension: 15 for end silence and no
            // speech, and 60 for max duration instead of 2, 5 and 10. Pauses while reading a page
            // therefore do not end recognition early.
            recognizer.setVADParameter(
                KASRRecognizer.KASRVadParameter.KASRVadTimeoutEndSilenceForGoodMatch,
                15f
            )
            recognizer.setVADParameter(KASRRecognizer.KASRVadParameter.KASRVadTimeoutEndSilenceForAnyMatch, 15f)
            recognizer.setVADParameter(KASRRecognizer.KASRVadParameter.KASRVadTimeoutMaxDuration, 60f)
            recognizer.setVADParameter(KASRRecognizer.KASRVadParameter.KASRVadTimeoutForNoSpeech, 15f)
        }
    }

    internal fun startSttService() {
        val recognizer = KASRRecognizer.sharedInstance() ?: return
        // The boolean from startListening is only logged, and a failed start is not reported to
        // the listener as an error.
        val micStarted = recognizer.startListening()
        listener?.onNewRecognizerLog("MicStarted->$micStarted")
        Timber.e("start service")
    }

    internal fun stopSttService() {
        // This stops without fetching a final result. The listener is told the recognizer stopped
        // even when no shared recognizer exists.
        val recognizer = KASRRecognizer.sharedInstance()
        recognizer?.stopListening()
        listener?.recognizerWasStopped()
        Timber.e("stop service")
    }

    private fun startListening() {
        // Used by onFinalResult to resume in reading mode, without the logging that
        // startSttService does.
        val recognizer = KASRRecognizer.sharedInstance() ?: return
        recognizer.startListening()
    }

    /**
     * The pending final result is discarded, and clearing the listener means later callbacks reach
     * nobody. The singleton instance itself is kept for reuse by the next loadGraph.
     */
    internal fun destroy() {
        KASRRecognizer.sharedInstance()?.stopListeningAndReturnFinalResult()
        KASRRecognizer.sharedInstance()?.removeListener(this)
        listener = null
    }

    interface SpeechResultsListener {
        fun speechInitializing()
        fun speechInitialized()
        fun speechInitializationFailed(error: String)
        fun onResults(isFinal: Boolean, result: String)
        fun onResultWithAccuracy(result: KASRResult)
        fun recognizerWasStopped()
        fun onNewRecognizerLog(log: String)
        fun stopMic()
    }
}
