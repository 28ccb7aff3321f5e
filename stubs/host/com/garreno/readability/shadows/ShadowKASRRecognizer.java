// Stand-in for the native library (libkeenasr-jni) of the KeenASR speech recognizer: see the class comment.
package com.garreno.readability.shadows;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.zenvovio.keenasr.KASRPhone;
import com.zenvovio.keenasr.KASRRecognizer;
import com.zenvovio.keenasr.KASRResult;
import com.zenvovio.keenasr.KASRWord;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Stands in for the native library of the KeenASR speech recognizer (libkeenasr-jni) behind
 * com.zenvovio.keenasr.KASRRecognizer: a Robolectric shadow of its natives. It hears no microphone;
 * {@link #say(String)} is the child speaking. While listening, the words come back word by word
 * through the SDK's own private onPartialResult, and onFinalResult follows when the VAD's end
 * silence (or no-speech / max-duration) timeout passes on the main looper's clock, or on
 * stopListening. Words of the loaded decoding graph are heard with high confidence and phone scores,
 * other words with low ones. Recordings, when on, are written as silent 16 kHz mono WAV files.
 */
@Implements(KASRRecognizer.class)
public class ShadowKASRRecognizer {

    static final int STATE_NEEDS_GRAPH = 0;
    static final int STATE_READY = 1;
    static final int STATE_LISTENING = 2;
    static final int STATE_FINAL_PROCESSING = 3;

    private static final int SAMPLE_RATE = 16000;
    private static final long MAX_RECORDING_MS = 5000;
    private static final float LEVEL_SILENCE = -70f;
    private static final float LEVEL_SPEECH = -25f;

    private static String packageName;
    private static String tempDir;
    private static String bundleDir;
    private static Object callbackObject;
    private static String speakerName;
    private static boolean createRecordings;
    private static String recordingsDir;
    private static String speakerProfilesDir;
    private static String lastRecordingFilename;
    private static String graphName;
    private static final Set<String> graphWords = new HashSet<>();
    private static int state = STATE_NEEDS_GRAPH;
    private static int logLevel;
    private static boolean vadGating;
    private static boolean echoCancellation;
    /** Seconds, indexed by KASRVadParameter.intValue(): no speech, end silence good/any match, max. */
    private static final float[] vad = {10f, 1f, 1f, 20f};

    private static final List<String> heard = new ArrayList<>();
    private static long listeningSince;
    private static long lastSpeechAt = -1;
    private static Handler handler;
    private static final Runnable vadTimeout = ShadowKASRRecognizer::endOfSpeech;

    // ---- the entry point for the start's `say` command and for tests ----

    /**
     * The child says these words. Heard only while the recognizer is listening: each word is added
     * to the hypothesis and reported through onPartialResult, and the end-silence timeout starts
     * again. Returns false when nobody listens.
     */
    public static boolean say(String words) {
        if (words == null) return false;
        boolean any = false;
        for (String raw : words.trim().split("\\s+")) {
            String word = normalize(raw);
            if (word.isEmpty()) continue;
            KASRResult partial;
            synchronized (ShadowKASRRecognizer.class) {
                if (state != STATE_LISTENING) return any;
                heard.add(word);
                lastSpeechAt = SystemClock.uptimeMillis();
                scheduleVad();
                partial = buildResult();
            }
            any = true;
            callback("onPartialResult", partial);
        }
        return any;
    }

    /** For tests: whether the microphone is open. */
    public static synchronized boolean listening() {
        return state == STATE_LISTENING;
    }

    /** For the start and tests: when (uptime ms) the open session ends by itself, by its VAD timeouts; -1 when not listening. */
    public static synchronized long endsAt() {
        return state == STATE_LISTENING ? dueTime() : -1;
    }

    /** For tests: a session that an earlier test left listening ends, as when the app's process stops. */
    public static synchronized void reset() {
        if (state == STATE_LISTENING || state == STATE_FINAL_PROCESSING) state = STATE_READY;
        heard.clear();
        lastSpeechAt = -1;
        handler = null;
        System.arraycopy(new float[] {10f, 1f, 1f, 20f}, 0, vad, 0, vad.length);
        if (callbackObject != null) ((Set<?>) ReflectionHelpers.getField(callbackObject, "listeners")).clear();
    }

    // ---- natives ----

    @Implementation
    protected static void jniSetStdErrLogger() {
    }

    @Implementation
    protected static void jniSetPackageName(String name) {
        packageName = name;
    }

    @Implementation
    protected static boolean jniSetTempDirPath(String path) {
        tempDir = path;
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }

    @Implementation
    protected static synchronized boolean jniInitialize(String asrBundleRootDirectory) {
        File dir = new File(asrBundleRootDirectory);
        if (!dir.isDirectory()) return false;
        bundleDir = asrBundleRootDirectory;
        state = STATE_NEEDS_GRAPH;
        return true;
    }

    @Implementation
    protected static synchronized boolean jniTeardown() {
        cancelVad();
        bundleDir = null;
        callbackObject = null;
        graphName = null;
        graphWords.clear();
        heard.clear();
        state = STATE_NEEDS_GRAPH;
        return true;
    }

    @Implementation
    protected static synchronized void jniRegisterCallback(Object recognizerObj) {
        callbackObject = recognizerObj;
    }

    @Implementation
    protected static void jniAdaptToSpeakerWithName(String name) {
        speakerName = name;
    }

    @Implementation
    protected static String jniGetSpeakerProfilesDir() {
        return speakerProfilesDir;
    }

    @Implementation
    protected static void jniResetSpeakerAdaptation() {
    }

    @Implementation
    protected static void jniSaveSpeakerAdaptation() {
        if (speakerProfilesDir == null || speakerName == null) return;
        File profile = new File(speakerProfilesDir, speakerName + "-" + new File(bundleDir).getName());
        try {
            // The profile written here holds only the speaker's name. The SDK's saved profile
            // holds the adaptation learned for that speaker.
            Files.write(profile.toPath(), speakerName.getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
        }
    }

    @Implementation
    protected static void jniSetCreateRecordings(boolean create) {
        createRecordings = create;
    }

    @Implementation
    protected static boolean jniGetCreateRecordings() {
        return createRecordings;
    }

    @Implementation
    protected static boolean jniSetDirectory(int type, String path) {
        File dir = new File(path);
        if (!dir.isDirectory() && !dir.mkdirs()) return false;
        if (type == 0) recordingsDir = path;
        else if (type == 1) speakerProfilesDir = path;
        else return false;
        return true;
    }

    @Implementation
    protected static String jniGetRecordingsDirectory(int type) {
        return type == 0 ? recordingsDir : speakerProfilesDir;
    }

    @Implementation
    protected static synchronized String jniGetLastRecordingFilename() {
        return lastRecordingFilename;
    }

    @Implementation
    protected static boolean jniActivateAudioStack() {
        return true;
    }

    @Implementation
    protected static boolean jniDeactivateAudioStack() {
        return true;
    }

    @Implementation
    protected static synchronized boolean jniPrepareForListening(String decodingGraphPath, String asrBundlePath) {
        if (bundleDir == null) return false;
        if (state == STATE_LISTENING) finishSession(); // the new graph replaces the one being listened with
        List<String> words = ShadowKASRDecodingGraph.readGraphWords(decodingGraphPath);
        if (words == null) return false;
        graphWords.clear();
        graphWords.addAll(words);
        String dirName = new File(decodingGraphPath).getName();
        String suffix = "-" + new File(asrBundlePath).getName();
        graphName = dirName.endsWith(suffix) ? dirName.substring(0, dirName.length() - suffix.length()) : dirName;
        state = STATE_READY;
        return true;
    }

    @Implementation
    protected static synchronized boolean jniPrepareForListeningWithContextualGraph(String decodingGraphPath, int listIndex, String asrBundlePath) {
        return jniPrepareForListening(decodingGraphPath, asrBundlePath);
    }

    @Implementation
    protected static synchronized boolean jniStartListening() {
        if (state != STATE_READY) return false;
        state = STATE_LISTENING;
        heard.clear();
        listeningSince = SystemClock.uptimeMillis();
        lastSpeechAt = -1;
        scheduleVad();
        return true;
    }

    /** The final result of the audio heard so far follows on the main looper, as from the native thread. */
    @Implementation
    protected static synchronized void jniStopListening() {
        if (state != STATE_LISTENING) return;
        KASRResult result = finishSession();
        state = STATE_FINAL_PROCESSING;
        handler().post(() -> {
            synchronized (ShadowKASRRecognizer.class) {
                if (state == STATE_FINAL_PROCESSING) state = STATE_READY;
            }
            if (result.getWords().length > 0) callback("onFinalResult", result);
        });
    }

    @Implementation
    protected static synchronized KASRResult jniStopListeningAndReturnFinalResult() {
        if (state != STATE_LISTENING) return null;
        return finishSession();
    }

    @Implementation
    protected static synchronized int jniGetRecognizerState() {
        return state;
    }

    @Implementation
    protected static synchronized String jniGetDecodingGraphName() {
        return graphName;
    }

    @Implementation
    protected static synchronized float jniGetInputPeakLevel() {
        if (state != STATE_LISTENING) return LEVEL_SILENCE;
        boolean speaking = lastSpeechAt >= 0 && SystemClock.uptimeMillis() - lastSpeechAt < 1000;
        // The level is one of two fixed values: speech for 1 s after the last say, silence
        // otherwise. The native library reports the peak of the live microphone input.
        return speaking ? LEVEL_SPEECH : LEVEL_SILENCE;
    }

    @Implementation
    protected static boolean jniIsEchoCancellationAvailable() {
        return false;
    }

    @Implementation
    protected static boolean jniPerformEchoCancellation(boolean perform) {
        echoCancellation = perform;
        return !perform;
    }

    @Implementation
    protected static void jniSetLogLevel(int level) {
        logLevel = level;
    }

    @Implementation
    protected static void jniSetVADGating(boolean gating) {
        vadGating = gating;
    }

    @Implementation
    protected static synchronized void jniSetVADParameter(int parameter, float value) {
        if (parameter >= 0 && parameter < vad.length) vad[parameter] = value;
    }

    // ---- the session ----

    /** A VAD timeout passed on the main looper: the session ends with a final result. */
    private static void endOfSpeech() {
        KASRResult result;
        synchronized (ShadowKASRRecognizer.class) {
            if (state != STATE_LISTENING) return;
            long now = SystemClock.uptimeMillis();
            long due = dueTime();
            if (now < due) {
                handler().postAtTime(vadTimeout, due);
                return;
            }
            result = finishSession();
        }
        callback("onFinalResult", result);
    }

    /** When the current session ends by itself: end silence after speech, else no speech, capped by max duration. */
    private static long dueTime() {
        long max = listeningSince + (long) (vad[3] * 1000);
        long end = lastSpeechAt < 0
                ? listeningSince + (long) (vad[0] * 1000)
                : lastSpeechAt + (long) (Math.max(vad[1], vad[2]) * 1000);
        return Math.min(max, end);
    }

    private static void scheduleVad() {
        handler().removeCallbacks(vadTimeout);
        handler().postAtTime(vadTimeout, dueTime());
    }

    private static void cancelVad() {
        if (handler != null) handler.removeCallbacks(vadTimeout);
    }

    private static Handler handler() {
        if (handler == null) handler = new Handler(Looper.getMainLooper());
        return handler;
    }

    /** Ends listening: the state goes back to ready, the recording is written, the result built. */
    private static KASRResult finishSession() {
        cancelVad();
        state = STATE_FINAL_PROCESSING;
        KASRResult result = buildResult();
        if (createRecordings && recordingsDir != null) writeRecording();
        state = STATE_READY;
        return result;
    }

    private static void writeRecording() {
        long ms = Math.min(MAX_RECORDING_MS, Math.max(100, SystemClock.uptimeMillis() - listeningSince));
        int samples = (int) (SAMPLE_RATE * ms / 1000);
        String name = (graphName == null ? "recording" : graphName) + "-" + System.currentTimeMillis() + ".wav";
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2)
                .put("WAVE".getBytes(StandardCharsets.US_ASCII))
                .put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        try (FileOutputStream out = new FileOutputStream(new File(recordingsDir, name))) {
            out.write(header.array());
            out.write(new byte[samples * 2]);
            lastRecordingFilename = name;
        } catch (IOException ignored) {
        }
    }

    /** The hypothesis so far as a KASRResult with its KASRWords and KASRPhones. */
    private static KASRResult buildResult() {
        String text = String.join(" ", heard);
        KASRWord[] words = new KASRWord[heard.size()];
        float total = 0f;
        StringBuilder json = new StringBuilder("{\"text\":\"").append(text).append("\",\"words\":[");
        for (int i = 0; i < heard.size(); i++) {
            String w = heard.get(i);
            boolean known = graphWords.contains(w);
            // Confidence depends only on whether the word is in the loaded graph, giving 0.95 or
            // 0.35. A real recognizer scores each word from the audio.
            float confidence = known ? 0.95f : 0.35f;
            // Words are placed 0.4 s apart and are each 0.35 s long, whatever the timing of the
            // say calls. The SDK's word times come from the audio.
            float start = i * 0.4f;
            float duration = 0.35f;
            words[i] = ReflectionHelpers.callConstructor(KASRWord.class,
                    ClassParameter.from(String.class, w), ClassParameter.from(float.class, confidence),
                    ClassParameter.from(float.class, start), ClassParameter.from(float.class, duration));
            String letters = w.replaceAll("[^a-z0-9]", "");
            if (letters.isEmpty()) letters = w;
            KASRPhone[] phones = new KASRPhone[letters.length()];
            for (int p = 0; p < phones.length; p++) {
                float score = known ? 0.9f : 0.3f;
                phones[p] = ReflectionHelpers.callConstructor(KASRPhone.class,
                        ClassParameter.from(String.class, String.valueOf(letters.charAt(p)).toUpperCase(Locale.US)),
                        ClassParameter.from(float.class, start + p * duration / phones.length),
                        ClassParameter.from(float.class, duration / phones.length),
                        ClassParameter.from(float.class, score));
            }
            ReflectionHelpers.callInstanceMethod(words[i], "setPhones", ClassParameter.from(KASRPhone[].class, phones));
            total += confidence;
            json.append(i == 0 ? "" : ",").append("{\"text\":\"").append(w).append("\",\"confidence\":").append(confidence).append('}');
        }
        float confidence = heard.isEmpty() ? 0f : total / heard.size();
        json.append("],\"confidence\":").append(confidence).append('}');
        KASRResult result = ReflectionHelpers.callConstructor(KASRResult.class,
                ClassParameter.from(String.class, text), ClassParameter.from(String.class, text),
                ClassParameter.from(float.class, confidence), ClassParameter.from(String.class, json.toString()));
        ReflectionHelpers.callInstanceMethod(result, "setWords", ClassParameter.from(KASRWord[].class, words));
        return result;
    }

    /** Calls the SDK's private callback on the registered recognizer object, as native code does. */
    private static void callback(String method, KASRResult result) {
        Object target = callbackObject;
        if (target == null) return;
        ReflectionHelpers.callInstanceMethod(target, method, ClassParameter.from(KASRResult.class, result));
    }

    /** Lower case, punctuation dropped but for inner apostrophes and hyphens. */
    static String normalize(String raw) {
        String w = raw.toLowerCase(Locale.US).replace('\u2019', '\'');
        w = w.replaceAll("[^a-z0-9'\\-]", "");
        return w.replaceAll("^['\\-]+|['\\-]+$", "");
    }
}
