package com.zenvovio.keenasr;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;

/**
 * This class is the main entry point of the KeenASR SDK.
 * <p>
 * To use this class, you have to first call <i>initWithASRBundleAtPath:andContext</>, which will create the
 * shared instance of the object and load the required models into memory.
 * <p>
 * Once created, the methods on this class will allow you to
 * activate the device's audio stack and control when the recognizer should start/stop listening.
 * <p>
 * Every {@link KASRDecodingGraph} extends a basic ASR bundle. Before you can start listening, you have
 * to prepare the recognizer to listen in a given context (i.e. load the corresponding {@link KASRDecodingGraph}
 * into memory). The reason why you can have different {@link com.zenvovio.keenasr.KASRDecodingGraph}
 * cached on the device is that depending on the ASR context, you
 * may want to allow the user to speak different queries. For instance, in a voice command context, the user could
 * say anything from "turn on the lights" to "play music" to "turn the alarm off". At the same time,
 * in a dictation context the recognizer would have to be able to recognize a much wider range of
 * possible queries.
 */
public class KASRRecognizer {

    /**
     * Every log line of this class uses this tag, which evaluates to "KeenASR.KASRRecognizer".
     */
    private static String LOG_TAG = "KeenASR." + KASRRecognizer.class.getSimpleName();

    // singleton to be used across the app
    private static KASRRecognizer sharedInstance = null;

    /**
     * This field is static and outlives any one instance. initWithASRBundleAtPath sets it, and
     * teardown leaves it as it is. The name-based prepare methods, startListening and
     * getAppContext all read it.
     */
    private static Context appContext = null;

    // bundle path for currently initialized ASR Bundle
    private String asrBundlePath;

    //name of current ASR bundle
    private String asrBundleName;

    //Wake lock to keep CPU on while doing speech recognition
    private PowerManager.WakeLock wakeLock;

    /**
     * This is the tag passed to PowerManager.newWakeLock when startListening first creates the
     * lock.
     */
    private static String WAKELOCK_TAG = "KeenASR:StartListeningWakeLock";
    
    /**
     * This value lives only on the Java side. It starts as null, and only setRescore and
     * getRescore touch it.
     */
    private Boolean rescore;
    
    /**
     * Enum representing the state in which the ASR recognizer can be
     * <p>
     * <b>KASRRecognizerStateNeedsDecodingGraph</b>: no speech decoding graph/ASR context has been loaded yet.
     * Calling <b>startListening</b> in this state would result in an error
     * <p>
     * <b>KASRRecognizerStateReadyToListen</b>: a speech decoding graph/ASR context has been loaded. The recognizer can
     * be in this state because a new ASR bundle has just been initialized, in which case a generic speech decoding
     * graph will have automatically been loaded, or the user explicitely loaded a speech decoding graph via
     * one call to one of
     * {@link com.zenvovio.keenasr.KASRRecognizer#prepareForListeningWithCustomDecodingGraphWithName},
     * {@link com.zenvovio.keenasr.KASRRecognizer#prepareForListeningWithCustomDecodingGraphAtPath},
     * {@link com.zenvovio.keenasr.KASRRecognizer#prepareForListeningWithContextualDecodingGraphWithName},
     * {@link com.zenvovio.keenasr.KASRRecognizer#prepareForListeningWithContextualDecodingGraphAtPath}
     * <p>
     * <b>KASRRecognizerStateListening</b>: the recognizer is listening/processing new audoi
     * <p>
     * <b>KASRRecognizerStateFinalProcessing</b>: <i>stopListening</i> has already been called while the recognizer is
     * processing the final portion of the audio
     * <p>
     */
    public enum KASRRecognizerState {

        /**
         * no speech decoding graph/ASR context has been loaded yet. Calling <b>startListening</b> in this state would result in an error
         */
        KASRRecognizerStateNeedsDecodingGraph(0),

        /**
         * a speech decoding graph/ASR context has been loaded. The recognizer can
         * be in this state because a new ASR bundle has just been initialized, in which case a generic speech decoding
         * graph will have automatically been loaded, or the user explicitely loaded a speech decoding graph via
         * one call to one of
         * {@link com.zenvovio.keenasr.KASRRecognizer#prepareForListeningWithCustomDecodingGraphWithName},
         * {@link com.zenvovio.keenasr.KASRRecognizer#prepareForListeningWithCustomDecodingGraphAtPath},
         * {@link com.zenvovio.keenasr.KASRRecognizer#prepareForListeningWithContextualDecodingGraphWithName},
         * {@link com.zenvovio.keenasr.KASRRecognizer#prepareForListeningWithContextualDecodingGraphAtPath}
         */
        KASRRecognizerStateReadyToListen(1),

        /**
         * the recognizer is listening/processing new audio
         */
        KASRRecognizerStateListening(2),

        /**
         * <i>stopListening</i> has already been called while the recognizer is
         * processing the final portion of the audio
         * <p>
         */
        KASRRecognizerStateFinalProcessing(3);

        /**
         * The value must match the integer that jniGetRecognizerState returns. getRecognizerState
         * maps 0 to 3 by hand, so renumbering these constants also means editing that switch.
         */
        private final int value;

        private KASRRecognizerState(int newValue) {
            value = newValue;
        }

        public int intValue() {
            return value;
        }
    }

    public enum KASRRecognizerLogLevel {

        /**
         * The value goes to jniSetLogLevel unchanged. Levels 0 and 1 are not exposed here.
         */
        KASRRecognizerLogLevelDebug(2),
        KASRRecognizerLogLevelInfo(3),
        KASRRecognizerLogLevelWarning(4);

        private int value;

        private KASRRecognizerLogLevel(int newValue) {
            this.value = newValue;
        }

        public int intValue() {
            return value;
        }
    }

    public enum KASRVadParameter {
        /**
         * intValue is the parameter index handed to jniSetVADParameter. Each constant must keep
         * its number.
         */
        KASRVadTimeoutForNoSpeech(0),
        KASRVadTimeoutEndSilenceForGoodMatch(1),
        KASRVadTimeoutEndSilenceForAnyMatch(2),
        KASRVadTimeoutMaxDuration(3);

        private final int value;

        private KASRVadParameter(int newValue) {
            this.value = newValue;
        }

        public int intValue() {
            return this.value;
        }

    }
    // Final JNI methods to interact with native code

    // private, native methods used JNI to init/teardown KeenASR SDK

    private static native void jniSetStdErrLogger();

    private static native void jniSetPackageName(String packageName);

    private static native boolean jniSetTempDirPath(String path);

    /**
     * This returns false when the bundle cannot be loaded. initWithASRBundleAtPath then returns
     * before any shared instance exists.
     */
    private static native boolean jniInitialize(String asrBundleRootDirectory);

    private static native boolean jniTeardown();

    /**
     * The object registered here receives the private onPartialResult, onFinalResult and
     * onTriggerPhrase calls.
     */
    private static native void jniRegisterCallback(Object recognizerObj);

    private static native void jniAdaptToSpeakerWithName(String speakerName);

    private static native String jniGetSpeakerProfilesDir();

    private static native void jniResetSpeakerAdaptation();

    private static native void jniSaveSpeakerAdaptation();

    private static native void jniSetCreateRecordings(boolean createRecordings);

    private static native boolean jniGetCreateRecordings();

    /**
     * The type selects the directory: 0 is recordings and 1 is speaker profiles, as used in
     * initWithASRBundleAtPath and getRecordingsDir.
     */
    private static native boolean jniSetDirectory(int type, String path);

    private static native String jniGetRecordingsDirectory(int type);

    private static native String jniGetLastRecordingFilename();

    // private, native methods used by JNI to interact with input audio stack

    private static native boolean jniActivateAudioStack();

    private static native boolean jniDeactivateAudioStack();

    // private, native methods used JNI to setup "listening mode"

    private static native boolean jniPrepareForListening(String decodingGraphPath, String asrBundlePath);

    /**
     * listIndex is a primitive int here. The Integer passed by the public methods is unboxed, so a
     * null index throws NullPointerException.
     */
    private static native boolean jniPrepareForListeningWithContextualGraph(String decodingGraphPath, int listIndex, String asrBundlePath);

    private static native boolean jniStartListening();

    private static native void jniStopListening();

    private static native KASRResult jniStopListeningAndReturnFinalResult();

    // private, native methods used by JNI to interact with state of the recognizer

    private static native int jniGetRecognizerState();

    private static native String jniGetDecodingGraphName();

    private static native float jniGetInputPeakLevel();

    // private, native methods used by JNI to interact with echo cancellation

    private static native boolean jniIsEchoCancellationAvailable();

    private static native boolean jniPerformEchoCancellation(boolean perform);

    private static native void jniSetLogLevel(int level);

    // private, native methods for VAD control

    private static native void jniSetVADGating(boolean gating);

    private static native void jniSetVADParameter(int parameter, float value);

    static {
        // This runs once, when the class is first initialized, before any native method can be
        // called. c++_shared is loaded first so that keenasr-jni can link against it. The stderr
        // logger is set up only after both libraries are loaded.
        Log.i(LOG_TAG, "Loading shared libraries");
        System.loadLibrary("c++_shared");
        System.loadLibrary("keenasr-jni");
        Log.i(LOG_TAG, "Loaded shared libraries");

        // setup the logging framework of the SDK to
        // write to standard error
        jniSetStdErrLogger();
    }

    // private constructor
    private KASRRecognizer(String initialASRBundlePath) {
        // The bundle name is the last path component. For example, "/sdcard/asr/bundleA" and
        // "/sdcard/asr/bundleA/" both give "bundleA".
        asrBundlePath = initialASRBundlePath;
        asrBundleName = new File(asrBundlePath).getName();
    }

    /**
     * Get the shared instance
     * @return {@link KASRRecognizer}
     */
    public static KASRRecognizer sharedInstance() {
        // This is null before a successful initWithASRBundleAtPath and again after teardown.
        return sharedInstance;
    }

    /**
     * Static method to initialize the KeenASR SDK with a given ASR Bundle.
     * <p>
     * Loads a KeenASRBundle into memory. Once an ASR bundle is loaded, a new "shared instance" is created for this
     * class, and you can start listening to audio from the user's microphone.
     * @param asrBundleFullPath absolute path of the ASR bundle
     * @param context android Context (can be obtained from an activity)
     * @return boolean YES if the SDK was initialized correctly
     */
    public static boolean initWithASRBundleAtPath(String asrBundleFullPath, Context context) {

        // Only one bundle can be loaded at a time. To switch bundles, call teardown first.
        if (sharedInstance != null) {
            // There is already a shared instance.
            Log.w(LOG_TAG, "KeenASR SDK has already been initialized, ignoring this call");
            return false;
        }

        if (asrBundleFullPath == null || asrBundleFullPath.length() == 0) {
            Log.e(LOG_TAG, "Cannot pass null or empty pathToASRBundle to initWithASRBundleAtPath");
            return false;
        }

        if (context == null) {
            Log.e(LOG_TAG, "Cannot pass null context to initWithASRBundleAtPath");
            return false;
        }

        // let's store the app context for later use
        appContext = context;

        // From here on appContext is set, even if a later step fails and this method returns
        // false. The package name reaches native code before the temp directory is set and before
        // the bundle is initialized.
        String package_name = appContext.getPackageName();
        Log.i(LOG_TAG, "package name: " + package_name);
        jniSetPackageName(package_name);

        // let's make sure we can access the given ASR Bundle
        File asrBundleRootDirectory = new File(asrBundleFullPath);
        // Only readability is checked here. Whether the path holds a usable bundle is left to
        // jniInitialize.
        if (! asrBundleRootDirectory.canRead()) {
            Log.e(LOG_TAG, String.format("asrBundle path %s is not readable", asrBundleFullPath));
            return false;
        }
        asrBundleRootDirectory.getName();

        // initialize tmp folder for this application
        String tmpDirPath = appContext.getCacheDir().getAbsolutePath() + "/keenasr-tmp";
        // The temp directory is the app cache dir plus "/keenasr-tmp", for example
        // "/data/user/0/<pkg>/cache/keenasr-tmp". Failure here aborts initialization before
        // jniInitialize runs, even though it is only logged as a warning.
        boolean result = jniSetTempDirPath(tmpDirPath);
        if (!result) {
            Log.w(LOG_TAG, "Unable to set tmp directory for KeenASR SDK");
            return false;
        }

        Log.i(LOG_TAG, "Initializing KeenASR SDK version " + KASRVersion.getVersion());

        result = jniInitialize(asrBundleFullPath);
        if (!result) {
            Log.e(LOG_TAG, "Unable to initialize KeenASR SDK");
            return false;
        }

        int priority = android.os.Process.getThreadPriority(android.os.Process.myTid());
        Log.i(LOG_TAG, "Priority is " + String.valueOf(priority));

        // The instance is created only after native initialization succeeds. Failures in the two
        // directory steps below are non-fatal, and the method still returns true.
        sharedInstance = new KASRRecognizer(asrBundleFullPath);

        String recordingsDirPath = appContext.getFilesDir().getAbsolutePath() + "/keenasr-recordings/";
        // Type 0 is the recordings directory. The path ends in "/", unlike the temp directory
        // path.
        result = jniSetDirectory(0, recordingsDirPath);
        if (!result) {
            Log.w(LOG_TAG, "Unable to set recordings directory for KeenASR SDK. " +
                    "ASR will work but audio recordings may not be stored");
        }

        // setup the directory where to store speech adaptation profiles
        String speakerProfilesDirPath = appContext.getFilesDir().getAbsolutePath() + "/keenasr-speaker-profiles/";
        // Type 1 is the speaker profiles directory. removeAllSpeakerAdaptationProfiles and
        // removeSpeakerAdaptationProfiles later read it back through jniGetSpeakerProfilesDir.
        result = jniSetDirectory(1, speakerProfilesDirPath);
        if (!result) {
            // we won't be able to store speaker adaptation profiles, very unfortunate
            Log.w(LOG_TAG, "Unable to set speaker profiles directory for KeenASR SDK. ASR will work but speaker " +
                    "adaptation profiles won't persist across sessions");
        }

        // Registration happens last, once sharedInstance exists, so native callbacks always have
        // an instance to call.
        jniRegisterCallback(sharedInstance);

        return true;
    }


    /**
     * Teardown the KeenASR SDK.
     * <p>
     * Sets sharedInstance to null and releases the native resources.
     * @return boolean True if the SDK is able to tear down its resources, false otherwise
     */
    public static boolean teardown() {
        Log.i(LOG_TAG, "Attempting to teardown the recognizer");
        // The shared instance is cleared before native teardown and stays null even if jniTeardown
        // returns false. Callers that kept a reference to the old instance still hold it.
        sharedInstance = null;
        return jniTeardown();
    }

    /**
     * Method to prepare the input audio stack, data is stored into sharedInstance
     * @return boolean YES if input audio stack was properly activated
     */
    public boolean activateAudioStack() {
        return jniActivateAudioStack();
    }

    /**
     * Method to deactivate the input audio stack
     * @return boolean YES if input audio stack was properly deactivated
     */
    public boolean deactivateAudioStack() {
        return jniDeactivateAudioStack();
    }

    /**
     * Load into memory a {@link com.zenvovio.keenasr.KASRDecodingGraph} with the given
     * name.
     * <p>
     * Use this method when you are trying to load a decoding graph into the KeenASR SDK that corresponds to
     * a {@link com.zenvovio.keenasr.KASRDecodingGraph} that extends whatever basic ASR bundle you are
     * currently using (not sure? Have you called {@link com.zenvovio.keenasr.KASRRecognizer#initWithASRBundleAtPath} yet?).
     * <p>
     * Once this new decoding graph has been loaded into memory, the recognizer will be in {@link KASRRecognizerState#KASRRecognizerStateReadyToListen}
     * mode, meaning you should be able to call one of
     * {@link com.zenvovio.keenasr.KASRRecognizer#startListening} to start capturing the audio from the microphone
     * in order to feed the recognizer.
     * <p>
     * <b>Note:</b> this method is *synchronous* and won't return until the decoding graph has been loaded into
     * memory.
     * @param graphName graph name representing a KASRDecodingGraph that extends the current basic ASR bundle
     * @return boolean true if the decoding graph has been loaded into memory
     */
    public boolean prepareForListeningWithCustomDecodingGraphWithName(String graphName) {
        // The name is resolved to a path under the decoding graph root of appContext. This
        // requires a prior successful initWithASRBundleAtPath.
        String graph_path = KASRDecodingGraph.getDecodingGraphPath(KASRDecodingGraph.getDecodingGraphRootPath(appContext), graphName, this);

        return prepareForListeningWithCustomDecodingGraphAtPath(graph_path);
    }


    /**
     * Load into memory a {@link com.zenvovio.keenasr.KASRDecodingGraph} with the given
     * full path.
     * <p>
     * Use this method when you are trying to load {@link com.zenvovio.keenasr.KASRDecodingGraph} into
     * the KeenASR SDK that corresponds to a decoding graph that is not going to be loaded into memory
     * with {@link com.zenvovio.keenasr.KASRRecognizer#initWithASRBundleAtPath}. For instance, some apps have the
     * capability of loading a new decoding graph at runtime that didn't come pre-packaged with the app,
     * this method is appropriate whenever you are trying to load that into the SDK.
     * <p>
     * Once this new decoding graph has been loaded into memory, the recognizer will be in {@link KASRRecognizerState#KASRRecognizerStateReadyToListen}
     * mode, meaning you should be able to call one of
     * {@link com.zenvovio.keenasr.KASRRecognizer#startListening} to start capturing the audio from the microphone
     * in order to feed the recognizer.
     * <p>
     * <b>Note:</b> this method is *synchronous* and won't return until the decoding graph has been loaded into
     * memory.
     * @param decodingGraphFullPath absolute path to a KASRDecodingGraph stored in secondary storage
     * @return boolean true if the decoding graph has been loaded into memory
     */
    public boolean prepareForListeningWithCustomDecodingGraphAtPath(String decodingGraphFullPath) {
        // Every graph is loaded together with the bundle path captured at initialization. There is
        // no way to pair a graph with a different bundle without teardown and re-initialization.
        return jniPrepareForListening(decodingGraphFullPath, asrBundlePath);
    }


    /**
     * Load into memory a {@link com.zenvovio.keenasr.KASRDecodingGraph} with the given
     * name.
     * <p>
     * Use this method when you are trying to load a decoding graph into the KeenASR SDK that corresponds to
     * a {@link com.zenvovio.keenasr.KASRDecodingGraph} that extends whatever basic ASR bundle you are
     * currently using.
     *
     * @param graphName graph name representing a KASRDecodingGraph that extends the current basic ASR bundle
     * @param listIndex the index of the contextual grammar that should be loaded
     * @return boolean true if the decoding graph has been loaded into memory
     */
    public boolean prepareForListeningWithContextualDecodingGraphWithName(String graphName, Integer listIndex) {
        // The name is resolved the same way as in
        // prepareForListeningWithCustomDecodingGraphWithName, so appContext must already be set.
        String graph_path = KASRDecodingGraph.getDecodingGraphPath(KASRDecodingGraph.getDecodingGraphRootPath(appContext), graphName, this);

        return prepareForListeningWithContextualDecodingGraphAtPath(graph_path, listIndex);
    }


    /**
     * Load into memory a {@link com.zenvovio.keenasr.KASRDecodingGraph} with the given
     * full path.
     *
     * @param decodingGraphFullPath absolute path to a KASRDecodingGraph stored in secondary storage
     * @param listIndex the index of the contextual grammar that should be loaded
     * @return boolean true if the decoding graph has been loaded into memory
     */
    public boolean prepareForListeningWithContextualDecodingGraphAtPath(String decodingGraphFullPath, Integer listIndex) {
        // listIndex is unboxed for the native call, so it must not be null.
        return jniPrepareForListeningWithContextualGraph(decodingGraphFullPath, listIndex, asrBundlePath);
    }

    
    /***
     * Set rescoring option for the ASR.
     * @param rescore new value of the rescore option
     */
    public void setRescore(Boolean rescore) {
        this.rescore = rescore;
    }

    /**
     * Get current value of rescore option for the ASR
     * @return current value of the rescore option
     */
    public Boolean getRescore() {
    	return rescore;
    }
    
    /**
     * Start listening to audio from the microphone.
     * <p>
     * Once this method is called, the recognizer will start processing the audio being fed from the microphone
     * and the specified callbacks will be fired.
     * <p>
     * This method could only be called when the recognizer is in <i>KASRRecognizerStateReadyToListen</> mode.
     * @return boolean true if the SDK was able to start listening, false otherwise
     */
    public boolean startListening() {
    	// The wake lock is created once and reused across sessions. Because it is not
    	// reference-counted, one release undoes any number of acquires. A release while it is not
    	// held does nothing on Android.
    	if (wakeLock == null) {
    		Log.i(LOG_TAG, "Creating wakeLock");
    		PowerManager powerManager = (PowerManager)appContext.getSystemService(Context.POWER_SERVICE);
    		// A partial wake lock keeps the CPU running while the screen may turn off, so audio
    		// processing continues.
    		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_TAG);
    		wakeLock.setReferenceCounted(false);
    	}
    	// The lock is acquired before native listening starts. It stays held until stopListening,
    	// stopListeningAndReturnFinalResult or onFinalResult releases it, or until native start fails.
    	wakeLock.acquire();
    	boolean started = jniStartListening();
    	if (!started) {
    		wakeLock.release();
    	}
    	return started;
    }

    /**
     * Stop listening to audio from the microphone.
     * <p>
     * Once this method is called, and once the recognizer has processed all the audio, the recognizer will fire
     * the onFinalResult callback.
     * <p>
     * This method could be called when the recognizer is in <i>KASRRecognizerStateListening</> mode.
     */
    public void stopListening() {
    	// Releasing here and again in onFinalResult is harmless because the lock is not
    	// reference-counted.
    	if (wakeLock != null) {
    		wakeLock.release();
    	}
        jniStopListening();
    }

    /**
     * Stop listening to the audio, and return the final result.
     * <p>
     * This method could be called when the recognizer is in <i>KASRRecognizerStateListening</> mode.
     * @return {@link KASRResult} the final ASR result
     */
    public KASRResult stopListeningAndReturnFinalResult() {
    	// The lock is released before the blocking native call that produces the final result.
    	if (wakeLock != null) {
    		wakeLock.release();
    	}
        return jniStopListeningAndReturnFinalResult();
    }

    /**
     * Method to return the state in which the ASR recognizer can be
     * <p>
     * <b>KASRRecognizerStateNeedsDecodingGraph</b>: no speech decoding graph/ASR context has been loaded yet.
     * Calling <b>startListening</b> in this state would result in an error
     * <p>
     * <b>KASRRecognizerStateReadyToListen</b>: a speech decoding graph/ASR context has been loaded. The recognizer can
     * be in this state because a new ASR bundle has just been initialized, in which case a generic speech decoding
     * graph will have automatically been loaded, or the user explicitely loaded a speech decoding graph via
     * one call to one of
     * {@link com.zenvovio.keenasr.KASRRecognizer#prepareForListeningWithCustomDecodingGraphWithName},
     * {@link com.zenvovio.keenasr.KASRRecognizer#prepareForListeningWithCustomDecodingGraphAtPath},
     * {@link com.zenvovio.keenasr.KASRRecognizer#prepareForListeningWithContextualDecodingGraphWithName},
     * {@link com.zenvovio.keenasr.KASRRecognizer#prepareForListeningWithContextualDecodingGraphAtPath}
     * <p>
     * <b>KASRRecognizerStateListening</b>: the recognizer is listening/processing new audoi
     * <p>
     * <b>KASRRecognizerStateFinalProcessing</b>: <i>stopListening</i> has already been called while the recognizer is
     * processing the final portion of the audio
     * <p>
     * @return {@link KASRRecognizerState} returns the current state of the KeenASR recognizer
     */
    public KASRRecognizerState GetRecognizerState() {
        // This is a capitalized alias with the same result as getRecognizerState.
        return this.getRecognizerState();
    }

    /**
     * Method to return the state in which the ASR recognizer can be
     * <p>
     * <b>KASRRecognizerStateNeedsDecodingGraph</b>: no speech decoding graph/ASR context has been loaded yet.
     * Calling <b>startListening</b> in this state would result in an error
     * <p>
     * <b>KASRRecognizerStateReadyToListen</b>: a speech decoding graph/ASR context has been loaded. The recognizer can
     * be in this state because a new ASR bundle has just been initialized, in which case a generic speech decoding
     * graph will have automatically been loaded, or the user explicitely loaded a speech decoding graph via
     * one call to one of
     * {@link com.zenvovio.keenasr.KASRRecognizer#prepareForListeningWithCustomDecodingGraphWithName},
     * {@link com.zenvovio.keenasr.KASRRecognizer#prepareForListeningWithCustomDecodingGraphAtPath},
     * {@link com.zenvovio.keenasr.KASRRecognizer#prepareForListeningWithContextualDecodingGraphWithName},
     * {@link com.zenvovio.keenasr.KASRRecognizer#prepareForListeningWithContextualDecodingGraphAtPath}
     * <p>
     * <b>KASRRecognizerStateListening</b>: the recognizer is listening/processing new audoi
     * <p>
     * <b>KASRRecognizerStateFinalProcessing</b>: <i>stopListening</i> has already been called while the recognizer is
     * processing the final portion of the audio
     * <p>
     * @return {@link KASRRecognizerState} returns the current state of the KeenASR recognizer
     */
    public KASRRecognizerState getRecognizerState() {
        int value = jniGetRecognizerState();
        // NeedsDecodingGraph is the default. It covers native value 0 and also any value outside 0
        // to 3, which is only logged.
        KASRRecognizerState newState = KASRRecognizerState.KASRRecognizerStateNeedsDecodingGraph;
        switch (value) {
            case 0:
                // state is already correct, nop
                break;
            case 1:
                newState = KASRRecognizerState.KASRRecognizerStateReadyToListen;
                break;
            case 2:
                newState = KASRRecognizerState.KASRRecognizerStateListening;
                break;
            case 3:
                newState = KASRRecognizerState.KASRRecognizerStateFinalProcessing;
                break;
            default:
                Log.w(LOG_TAG, "Unknown recognizer state (" + value + ")");
                break;
        }

        return newState;
    }

    /**
     * Returns the name the last decoding graph that was loaded into the recognizer.
     * @return The name of the last decoding graph that was loaded into the recognizer
     */
    public String getDecodingGraphName() {
        return jniGetDecodingGraphName();
    }

    // add, remove listeners

    /**
     * Method to register a KASRRecognizerListener, the listener methods will be called when the
     * recognizer receives input audio and returns final or partial results.
     *
     * @param newListener the new listener
     */
    public void addListener(KASRRecognizerListener newListener) {
        // Rejecting null here means the callback loops never meet a null listener.
        if (newListener == null) {
            Log.w(LOG_TAG, "Ignoring null listener");
            return;
        }

        // The set is a HashSet, so adding the same listener twice registers it once.
        synchronized (listeners) {
            listeners.add(newListener);
        }
    } // addListener


    /**
     * Unregister a KASRRecognizerListener
     *
     * @param listener the listener to be unregistered
     */
    public void removeListener(KASRRecognizerListener listener) {
        synchronized (listeners) {
            // Removing a listener that was never added leaves the set unchanged.
            listeners.remove(listener);
        }
    }

    /**
     * This follows the same rules as addListener: null is ignored and duplicates are stored once.
     */
    public void addTriggerPhraseListener(KASRRecognizerTriggerPhraseListener newListener) {
        if (newListener == null) {
            Log.w(LOG_TAG, "Ignoring null listener");
            return;
        }

        synchronized (triggerPhraselisteners) {
            triggerPhraselisteners.add(newListener);
        }
    }

    public void removeTriggerPhraseListener(KASRRecognizerTriggerPhraseListener listener) {
        synchronized (triggerPhraselisteners) {
            triggerPhraselisteners.remove(listener);
        }
    }


    // Called from native code
    private void onPartialResult(KASRResult result) {
        // Every listener receives the same KASRResult object. Call order follows HashSet
        // iteration, not registration order.
        Collection<KASRRecognizerListener> snapshot;
        synchronized (listeners) {
            snapshot = new HashSet<KASRRecognizerListener>(listeners);
        }
        for (KASRRecognizerListener listener : snapshot) {
            listener.onPartialResult(this, result);
        }
    }

    private void onFinalResult(KASRResult result) {
    	// A final result ends the listening session. The wake lock is released before any listener
    	// runs.
    	if (wakeLock != null) {
    		wakeLock.release();
    	}

        Collection<KASRRecognizerListener> snapshot;
        synchronized (listeners) {
            snapshot = new HashSet<KASRRecognizerListener>(listeners);
        }
        for (KASRRecognizerListener listener : snapshot) {
            listener.onFinalResult(this, result);
        }
    }

    /**
     * Trigger phrase listeners receive only the recognizer, not a result.
     */
    private void onTriggerPhrase() {
        Collection<KASRRecognizerTriggerPhraseListener> snapshot;
        synchronized (triggerPhraselisteners) {
            snapshot = new HashSet<KASRRecognizerTriggerPhraseListener>(triggerPhraselisteners);
        }
        for (KASRRecognizerTriggerPhraseListener listener : snapshot) {
            listener.onTriggerPhrase(this);
        }

    }

    /**
     * Absolute path of the ASR bundle loaded into the KeenASR SDK.
     * <p>
     * Note that the boolean method {@link com.zenvovio.keenasr.KASRRecognizer#initWithASRBundleAtPath} has
     * to be called before a valid path will be returned.
     *
     * @return bundle path
     */
    public String getAsrBundlePath() {
        // The path is set once in the constructor. Loading a different decoding graph never
        // changes it.
        return asrBundlePath;
    }


    /**
     * Name of the ASR bundle loaded into the KeenASR SDK.
     * <p>
     * Note that the boolean method {@link com.zenvovio.keenasr.KASRRecognizer#initWithASRBundleAtPath} has
     * to be called before a valid name will be returned.
     *
     * @return name of ASR bundle
     */
    public String getASRBundleName() {
        return asrBundleName;
    }


    /**
     * Setter for controlling whether user speech recognition should be stored on file for future
     * analysis.
     *
     * @param createAudioRecordings new value for the setting.
     */
    public void setCreateAudioRecordings(Boolean createAudioRecordings) {
        // The Boolean is unboxed for the native call, so null throws NullPointerException.
        jniSetCreateRecordings(createAudioRecordings);
    }


    /**
     * Get the current value for the audio recordings setting.
     *
     * @return Boolean current value for the setting
     */
    public Boolean getCreateAudioRecordings() {
        return jniGetCreateRecordings();
    }


    /**
     * Get the absolute path on flash of the directory where the KeenASR library
     * will store the audio recordings fed into the recognizer, if applicable.
     *
     * @return String
     */
    public String getRecordingsDir() {
        // Type 0 is the same recordings directory set during initWithASRBundleAtPath.
        return jniGetRecordingsDirectory(0);
    }


    /**
     * Get the name (not full path) of the last audio recording that your app streamed
     * into the recognizer.
     *
     * @return String with the name (not full path) of the last audio recording
     */
    public String getLastRecordingFilename() {
        return jniGetLastRecordingFilename();
    }


    /**
     * Trigger speech adaptation for a speaker with the given name
     * <p>
     * Adapt your system to a speaker with name speakerName to improve speech recognition performance.
     * In order to get good results the speaker name has to be consistent.
     * <p>
     * If you don't save speech adaptation artifacts on disk using {@link com.zenvovio.keenasr.KASRRecognizer#saveSpeakerAdaptation},
     * the new speech adaptation data will only be used for the duration of the ASR session.
     * <p>
     * This method is a no-op and logs a warning if its argument is null or empty.
     * @param speakerName a string that uniquely identifies that will be recognized during the ASR session
     */
    public void adaptToSpeakerWithName(String speakerName) {
        // Null and empty names are rejected before reaching native code. The adaptation state
        // stays as it was.
        if (speakerName == null || speakerName.length() == 0) {
            Log.w(LOG_TAG, "Can't call adaptToSpeakerWithName with null or empty speaker name");
            return;
        }

        jniAdaptToSpeakerWithName(speakerName);
    }


    /**
     * Reset any speech adaptation that has happened so far, back to the SI baseline models.
     */
    public void resetSpeakerAdaptation() {
        jniResetSpeakerAdaptation();
    }


    /**
     * Save current adaptation artifacts on disk.
     * <p>
     * Current speech adaptation statistics will be saved in the <i>speakerProfiles</> directory.
     */
    public void saveSpeakerAdaptation() {
        jniSaveSpeakerAdaptation();
    }


    /**
     * Remove all speaker adaptation profiles from the device's persistent storage.
     * <p>
     * You should only call this method when the {@link com.zenvovio.keenasr.KASRRecognizer} is not in
     * <i>KASRRecognizerStateListening</i> or <i>KASRRecognizerStateFinalProcessing</i> states.
     * <p>
     * @return boolean YES if all profiles were successfully deleted, NO otherwise
     */
    public boolean removeAllSpeakerAdaptationProfiles() {
        // The state is read from native code on each comparison rather than cached.
        if ((this.getRecognizerState() == KASRRecognizerState.KASRRecognizerStateListening) ||
                (this.getRecognizerState() == KASRRecognizerState.KASRRecognizerStateFinalProcessing)) {
            Log.w(LOG_TAG, "Can't remove adaptation profiles while KASRRecognizer is in listening or final processing state");
            return false;
        }

        Log.i(LOG_TAG, "Attempting to remove all adaptation profiles");
        // An empty or null answer means no profiles directory is known, and nothing is deleted.
        String profilesDirectory = jniGetSpeakerProfilesDir();
        if (profilesDirectory == null || profilesDirectory.length() == 0) {
            Log.w(LOG_TAG, "Unabled to obtain speaker profiles dir");
            return false;
        }

        File speakerProfilesDir = new File(profilesDirectory);
        // Only regular files are deleted; subdirectories are left alone. The loop stops at the
        // first failed delete, and files deleted before that stay deleted.
        for (File speakerProfile : speakerProfilesDir.listFiles()) {
            if (speakerProfile.isFile()) {
                Log.i(LOG_TAG, "Removing profile " + speakerProfile.getName());
                if (! speakerProfile.delete()) {
                    Log.w(LOG_TAG, "Unable to delete file " + speakerProfile.getAbsolutePath());
                    return false;
                }
            }
        }
        return true;
    }



    /**
     * Remove all adaptation profiles associated with a given speaker name
     * <p>
     * You should only call this method when the {@link com.zenvovio.keenasr.KASRRecognizer} is not in
     * <i>KASRRecognizerStateListening</i> or <i>KASRRecognizerStateFinalProcessing</i> states.
     * <p>
     * @param speakerName a string that may be empty but should not be null
     * @return boolean YES if all speaker adaptation profiles associated with speakerName were successfully deleted from storage, NO otherwise
     */
    public boolean removeSpeakerAdaptationProfiles(String speakerName) {
        if ((this.getRecognizerState() == KASRRecognizerState.KASRRecognizerStateListening) ||
                (this.getRecognizerState() == KASRRecognizerState.KASRRecognizerStateFinalProcessing)) {
            Log.w(LOG_TAG, "Can't remove adaptation profiles for speaker ' " + speakerName +
                    "' while KASRRecognizer is in listening or final processing state");
            return false;
        }

        Log.i(LOG_TAG, "Attempting to remove adaptation profiles for speaker " + speakerName);
        String profilesDirectory = jniGetSpeakerProfilesDir();
        if (profilesDirectory == null || profilesDirectory.length() == 0) {
            Log.w(LOG_TAG, "Unabled to obtain speaker profiles dir");
            return false;
        }

        File speakerProfilesDir = new File(profilesDirectory);
        for (File speakerProfile : speakerProfilesDir.listFiles()) {
            // A profile matches when its name starts with speakerName followed by "-". For
            // example, "ann" matches "ann-1" but not "anna-1". An empty name matches every file
            // starting with "-", and a null name is concatenated as "null-".
            if (speakerProfile.isFile() && speakerProfile.getName().startsWith(speakerName + "-")) {
                Log.i(LOG_TAG, "Removing profile " + speakerProfile.getName());
                if (! speakerProfile.delete()) {
                    Log.w(LOG_TAG, "Unable to delete file " + speakerProfile.getAbsolutePath());
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * This method is static and can be called before initWithASRBundleAtPath, since the libraries
     * load with the class.
     */
    public static void setLogLevel(KASRRecognizerLogLevel logLevel) {
        Log.i(LOG_TAG, "Setting KeenASR log level to " + logLevel);
        jniSetLogLevel(logLevel.intValue());
    }

    public void setVADGating(boolean gating) {
        Log.i(LOG_TAG, "Setting VAD gating " + gating);
        jniSetVADGating(gating);
    }

    /**
     * The parameter's intValue is the index sent to native code. A null vadParameter throws
     * NullPointerException.
     */
    public void setVADParameter(KASRVadParameter vadParameter, float value) {
        Log.i(LOG_TAG, "Setting parameter " + vadParameter + " to value " + value);
        jniSetVADParameter(vadParameter.intValue(), value);
    }

    /**
     * returns the current peak level of the input audio
     *
     * @return float, current peak input audio level
     */
    public float getInputLevel() {
        return jniGetInputPeakLevel();
    }

    /**
     * helper method to detect if echo cancellation is possible on this device
     *
     * @return boolean YES if echo cancellation is possible on this device
     */
    public boolean isEchoCancellationAvailable() {
        // The answer comes from the platform's AcousticEchoCanceler, not from native code.
        return android.media.audiofx.AcousticEchoCanceler.isAvailable();
    }


    /**
     * helper method to turn echo cancellation on/off on the current device
     *
     * @param perform true to turn echo cancellation on, false to turn it off
     * @return boolean true if setting echo cancellation on/off succeeded
     */
    public boolean performEchoCancellation(boolean perform) {
        return jniPerformEchoCancellation(perform);
    }


    public String version() {
        return KASRVersion.getVersion();
    }

    /*
     * Protected methods to be used by KeenASR basic classes to interact with data in sharedInstance
     */
    protected Context getAppContext() {
        // This returns the same static context for every instance. It is null until
        // initWithASRBundleAtPath has been called.
        return appContext;
    }
   

    /**
     * Adds and removes synchronize on the set itself. Being a HashSet, it holds no duplicates and
     * keeps no order.
     */
    private final Collection<KASRRecognizerListener> listeners = new HashSet<KASRRecognizerListener>();

    private final Collection<KASRRecognizerTriggerPhraseListener> triggerPhraselisteners = new HashSet<KASRRecognizerTriggerPhraseListener>();

    // end of KASRRecognizer
}
