package com.zenvovio.keenasr;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

/**
 * The KASRDecodingGraph class contains APIs for creating and managing
 * decoding graphs for a given KASRRecognizer instance. Decoding graphs are used
 * to create speech recognition grammars from lists of sentences, limiting the
 * speech recognition process to within the created grammars.
 *
 */
public class KASRDecodingGraph {

    private static String LOG_TAG = "KeenASR." + KASRDecodingGraph.class.getSimpleName();
    private static native boolean jniCreateDecodingGraph(String decodingGraphPath, String[] sentences,
                                                      String asrBundlePath);

    /*!
     * The KASRSpeakingTask enum represents the speaking task to which the decoding graph corresponds.
     * Various tasks can correspond to different pronunciation scoring setups and alternative
     * pronunciations.
     */
    public enum KASRSpeakingTask {
        /**
         * Native code receives intValue(), not the ordinal, so these numbers define the task on
         * the native side.
         */
        KASRSpeakingTaskDefault(0),
        KASRSpeakingTaskOralReading(1);

        private int value;

        private KASRSpeakingTask(int value) {
            this.value = value;
        }

        public int intValue() {
            return value;
        }
    }
    /*!
     * JNI call to create and store a decoding graph with the provided name from the provided list of sentences.
     * Additionally, a speaking task for the decoding graph can be provided. See KASRSpeakingTask for details
     * on speaking tasks.
     *
     * @param   decodingGraphPath   - a path where the new decoding graph should be created
     * @param   sentences           - an array of strings where each element contains a sentence that
     *                                  will be used to create the grammar for the decoding graph
     * @param   asrBundlePath       - path where ASR Bundle is located
     * @param   speakingTask        - speaking task for the decoding graph (see KASRSpeakingTask enum)
     * @param   jAlternativePronunciationWords           - list of alternative pronunciation words
     * @param   jAlternativePronunciationsPronunciations - list of alternative pronunciations
     * @param   jAlternativePronunciationsTags           - list of alternative pronunciation tags
     */
    private static native boolean jniCreateDecodingGraph(String decodingGraphPath, String[] sentences,
                                                      String asrBundlePath,
                                                      int speakingTask,
                                                      Object[] jAlternativePronunciationWords,
                                                      Object[] jAlternativePronunciationsPronunciations,
                                                      Object[] jAlternativePronunciationsTags);

    /*!
     * JNI call to create and store a decoding graph from the provided list of sentences and trigger phrase.
     */
    private static native boolean jniCreateDecodingGraphWithTriggerPhrase(String decodingGraphPath,
                                                                   String[] sentences,
                                                                   String triggerPhrase,
                                                                   String asrBundlePath);

    /**
     * sentences is the flattened list of all groups. sentencesCoverageStartIndices[i] is the
     * position in it where group i begins.
     */
    private static native boolean jniCreateContextualDecodingGraph(
            String decodingGraphPath, Object[] sentences, int[] sentencesCoverageStartIndices,
            String asrBundlePath, int speakingTask,
            Object[] jAlternativePronunciationWords,
            Object[] jAlternativePronunciationsPronunciations,
            Object[] jAlternativePronunciationsTags);

    private static native boolean jniValidatePronunciation(String pronunciation, String asrBundlePath);

    /*!
     * Checks if pronunciation valid per provided recognizer.
     *
     * A pronunciation is considered valid if all its phones exist in the acoustic model and the
     * pronunciation does not have leading/trailing whitespaces or repeated consecutive spaces.
     *
     * @param   pronunciation   - pronunciation to validate, whitespaces, used as phone separators
     * @param   recognizer      - KASRRecognizer instance
     * @return  true if pronunciation valid and false otherwise
     */
    public static boolean isValidPronunciation(String pronunciation, KASRRecognizer recognizer) {
        // Needs a non-null recognizer; its ASR bundle path decides which phones are accepted.
        return jniValidatePronunciation(pronunciation, recognizer.getAsrBundlePath());
    }

    /*!
     * Creates and stores a decoding graph from the provided list of sentences and provided
     * KASRRecognizer instance. When a decoding graph is created, it is associated with the
     * provided KASRRecognizer instance. When the specified KASRRecognizer instance is later
     * used to listen for new ASR results, the results will be limited to the corresponding
     * entries in the created decoding graph.
     *
     * @param   sentences   - an array of strings where each element is a sentence that will be
     *                          used to create grammar for the decoding graph. If the list of
     *                          sentences is too large, it can prevent the decoding graph from
     *                          being created.
     * @param   recognizer  - KASRRecognizer instance for which the decoding graph will be used
     * @param   dgName      - name for the decoding graph to be created, can be any string that
     *                          can be used in a file path, for instance: Question1, Lesson1, etc.
     * @return  true if grammar successfully created
     */
    public static boolean createDecodingGraphFromSentences(String[] sentences, KASRRecognizer recognizer, String dgName) {
        // Delegates with no alternative pronunciations and the default speaking task.
        return createDecodingGraphFromSentences(sentences, recognizer, null, KASRSpeakingTask.KASRSpeakingTaskDefault, dgName);
    }

    /*!
     * Creates and stores a decoding graph from the provided list of sentences and trigger phrase.
     * A decoding graph created in this way will enable Keyword Spotting: if the recognizer is
     * configured to listen for custom sentences from the decoding graph, the provided trigger phrase
     * will be recognized when uttered during streaming ASR.
     *
     * @param  sentences        - an array of strings where each element contains a sentence that
     *                              will be used to create the grammar for the decoding graph
     * @param  triggerPhrase    - a phrase that triggers ASR in Keyword Spotting mode. Needs to
     *                              align with a sequence of words in at least one sentence from
     *                              the provided array of sentences.
     * @param  recognizer  - a KASRRecognizer instance for which the decoding graph will be created
     * @param  dgName      - name for the decoding graph to be created
     */
    public static boolean createDecodingGraphFromSentencesWithTriggerPhrase(
            String[] sentences, String triggerPhrase, KASRRecognizer recognizer, String dgName) {

        // The recognizer and its context are checked before the trigger phrase, so a null
        // recognizer is reported even when the phrase is also missing.
        if(recognizer==null) {
            Log.w(LOG_TAG, "Can't create decoding graph with name '"+dgName+"' for null recognizer");
            return false;
        }

        Context context = recognizer.getAppContext();

        if(context==null) {
            Log.w(LOG_TAG, "Unable to create decoding graph. Context does not appear to be set in recognizer");
            return false;
        }

        // A null or empty trigger phrase returns false without touching any graph already on disk.
        if (triggerPhrase != null && !triggerPhrase.isEmpty()) {
            String decodingGraphUserDir = getDecodingGraphRootPath(context);
            String decodingGraphPath = getDecodingGraphPath(decodingGraphUserDir, dgName, recognizer);

            // Only a graph that passes decodingGraphExistsAtPath is deleted first. See that method
            // for what counts as complete.
            if (decodingGraphExistsAtPath(decodingGraphPath)) {
                Log.w(LOG_TAG, "Deleting existing decoding graph at path " + decodingGraphPath);
                File f = new File(decodingGraphPath);
                deleteRecursive(f);
            }
            Log.i(LOG_TAG,
                    "Creating decoding graph with trigger phrase '" + triggerPhrase + "'. It will be stored at " + decodingGraphPath);
            // The graph is written to a path that includes the bundle name, so it matches only
            // recognizers using the same bundle.
            return jniCreateDecodingGraphWithTriggerPhrase(decodingGraphPath, sentences, triggerPhrase, recognizer.getAsrBundlePath());
        } else {
            Log.w(LOG_TAG, "Unable to create decoding graph with an empty trigger phrase");
            return false;
        }
    }

    /*!
     * Creates and stores a decoding graph from the provided list of sentences and provided
     * KASRRecognizer instance. When a decoding graph is created, it is associated with the
     * provided KASRRecognizer instance. When the specified KASRRecognizer instance is later
     * used to listen for new ASR results, the results will be limited to the corresponding
     * entries in the created decoding graph.
     *
     * @param   sentences   - an array of strings where each element is a sentence that will be
     *                          used to create grammar for the decoding graph. If the list of
     *                          sentences is too large, it can prevent the decoding graph from
     *                          being created.
     * @param   recognizer  - KASRRecognizer instance for which the decoding graph will be used
     * @param   alternativePronunciations - list of objects of class KASRAlternativePronunciation
     * @param   speakingTask - speaking task for the decoding graph (see KASRSpeakingTask enum)
     * @param   dgName      - name for the decoding graph to be created, can be any string that
     *                          can be used in a file path, for instance: Question1, Lesson1, etc.
     * @return  true if grammar successfully created
     */

    public static boolean createDecodingGraphFromSentences(String[] sentences,
                                                        KASRRecognizer recognizer,
                                                        ArrayList<KASRAlternativePronunciation> alternativePronunciations,
                                                        KASRSpeakingTask speakingTask,
                                                        String dgName) {
        if(recognizer==null) {
            Log.w(LOG_TAG, "Can't create decoding graph with name '"+dgName+"' for null recognizer");
            return false;
        }

        Context context = recognizer.getAppContext();

        if(context==null) {
            Log.w(LOG_TAG, "Unable to create decoding graph. Context does not appear to be set in recognizer");
            return false;
        }

        // The target path depends on the recognizer's bundle name, so the same dgName under
        // another bundle is a separate graph.
        String decodingGraphUserDir = getDecodingGraphRootPath(context);
        String decodingGraphPath = getDecodingGraphPath(decodingGraphUserDir, dgName, recognizer);

        if (decodingGraphExistsAtPath(decodingGraphPath)) {
            Log.w(LOG_TAG, "Deleting existing decoding graph at path " + decodingGraphPath);
            File f = new File(decodingGraphPath);
            deleteRecursive(f);
        }
        // These stay null when no alternative pronunciations are given, and native code then
        // receives null arrays. An empty list instead yields three empty arrays.
        ArrayList<String> jAlternativePronunciationWords = null,
                          jAlternativePronunciationsPronunciations = null,
                          jAlternativePronunciationsTags = null;

        if(alternativePronunciations!=null) {
            Log.i(LOG_TAG, "Using " + alternativePronunciations.size() + " alternative pronunciations");
            jAlternativePronunciationWords = new ArrayList<String>();
            jAlternativePronunciationsPronunciations = new ArrayList<String>();
            jAlternativePronunciationsTags = new ArrayList<String>();

            // The three lists grow together, so they always have equal length and index i in each
            // describes the same pronunciation.
            for (KASRAlternativePronunciation alternativePronunciation : alternativePronunciations) {
                jAlternativePronunciationWords.add(alternativePronunciation.getWord());
                jAlternativePronunciationsPronunciations.add(alternativePronunciation.getPronunciation());
                jAlternativePronunciationsTags.add(alternativePronunciation.getTag());
            }
        }
        // speakingTask must be non-null, because intValue() is called on it.
        return jniCreateDecodingGraph(decodingGraphPath, sentences, recognizer.getAsrBundlePath(),
                speakingTask.intValue(),
                jAlternativePronunciationWords != null ? jAlternativePronunciationWords.toArray() : null,
                jAlternativePronunciationsPronunciations != null ? jAlternativePronunciationsPronunciations.toArray() : null,
                jAlternativePronunciationsTags != null ? jAlternativePronunciationsTags.toArray() : null);
    }

    /**
     * Builds one graph from groups of sentences, passing the native side each group's start offset
     * within a single flattened list.
     */
    public static boolean createContextualDecodingGraphFromSentences(
            ArrayList<ArrayList<String>> sentenceGroups, KASRRecognizer recognizer,
            ArrayList<KASRAlternativePronunciation> alternativePronunciations,
            KASRSpeakingTask speakingTask, String dgName) {
        if(recognizer==null) {
            Log.w(LOG_TAG, "Can't create decoding graph with name '"+dgName+"' for null recognizer");
            return false;
        }

        Context context = recognizer.getAppContext();

        if(context==null) {
            Log.w(LOG_TAG, "Unable to create decoding graph. Context does not appear to be set in recognizer");
            return false;
        }

        String decodingGraphUserDir = getDecodingGraphRootPath(context);
        String decodingGraphPath = getDecodingGraphPath(decodingGraphUserDir, dgName, recognizer);

        if (decodingGraphExistsAtPath(decodingGraphPath)) {
            Log.w(LOG_TAG, "Deleting existing decoding graph at path " + decodingGraphPath);
            File f = new File(decodingGraphPath);
            deleteRecursive(f);
        }
        // Same null-versus-empty rule as in createDecodingGraphFromSentences: no list gives null
        // arrays, an empty list gives empty arrays.
        ArrayList<String> jAlternativePronunciationWords = null,
                jAlternativePronunciationsPronunciations = null,
                          jAlternativePronunciationsTags = null;
        if(alternativePronunciations!=null) {
            Log.i(LOG_TAG, "Using " + alternativePronunciations.size() + " alternative pronunciations");
            jAlternativePronunciationWords = new ArrayList<String>();
            jAlternativePronunciationsPronunciations = new ArrayList<String>();
            jAlternativePronunciationsTags = new ArrayList<String>();

            for (KASRAlternativePronunciation alternativePronunciation : alternativePronunciations) {
                jAlternativePronunciationWords.add(alternativePronunciation.getWord());
                jAlternativePronunciationsPronunciations.add(alternativePronunciation.getPronunciation());
                jAlternativePronunciationsTags.add(alternativePronunciation.getTag());
            }
        }

        // The first pass only counts sentences, so the flattened list is allocated once at its
        // final size. sentenceGroups and each group in it must be non-null.
        int groupCount = 0, totalSentenceCount = 0;
        for (ArrayList<String> sentenceGroup : sentenceGroups) {
            totalSentenceCount += sentenceGroup.size();
        }
        ArrayList<String> sentences = new ArrayList<>(totalSentenceCount);
        // start index of each group within the flattened sentence list
        int sentencesCoverageStartIndices[] = new int[sentenceGroups.size()];

        // Reset so the second pass can reuse the counter as the running offset.
        totalSentenceCount = 0;
        for (ArrayList<String> sentenceGroup : sentenceGroups) {
            sentences.addAll(sentenceGroup);
            // The offset is recorded before this group's size is added, so it points at the
            // group's first sentence. Example: groups of sizes 3, 0, 2 give indices [0, 3, 3] and
            // 5 sentences; an empty group shares the next group's start.
            sentencesCoverageStartIndices[groupCount] = totalSentenceCount;
            groupCount++;
            totalSentenceCount += sentenceGroup.size();
        }

        Log.i(LOG_TAG, "Creating decoding graph at " + decodingGraphPath);

        return jniCreateContextualDecodingGraph(
                decodingGraphPath,
                sentences.toArray(),
                sentencesCoverageStartIndices,
                recognizer.getAsrBundlePath(),
                speakingTask.intValue(),
                jAlternativePronunciationWords != null ? jAlternativePronunciationWords.toArray() : null,
                jAlternativePronunciationsPronunciations != null ? jAlternativePronunciationsPronunciations.toArray() : null,
                jAlternativePronunciationsTags != null ? jAlternativePronunciationsTags.toArray() : null
        );
    }

    /*!
     * Checks whether or not a decoding graph corresponding to the provided name and KASRRecognizer
     * instance exists. This can be used to determine whether there exists a decoding graph
     * for use with the provided KASRRecognizer instance.
     *
     * @param   dgName      - name of the decoding graph
     * @param   recognizer  - KASRRecognizer for which the decoding graph was provided
     * @return  true if a decoding graph exists
     */
    public static boolean decodingGraphWithNameExists(String dgName, KASRRecognizer recognizer) {
        // Null or empty names are rejected before any path is built.
        if(dgName==null || dgName.length()==0) {
            Log.w(LOG_TAG, "Unable to check decoding graph creation date. Passed dgName is null or empty");
            return false;
        }
        if(recognizer==null) {
            Log.w(LOG_TAG, "Unable to check decoding graph creation date. Passed recognizer is null");
            return false;
        }

        Context context = recognizer.getAppContext();

        if(context==null) {
            Log.w(LOG_TAG, "Unable to create decoding graph. Context does not appear to be set in recognizer");
            return false;
        }

        String decodingGraphRootPath = getDecodingGraphRootPath(context);
        String decodingGraphPath = getDecodingGraphPath(decodingGraphRootPath, dgName, recognizer);

        // True only for a complete graph, not merely an existing directory.
        return decodingGraphExistsAtPath(decodingGraphPath);
    }

    /*!
     * Given the decoding graph path, determine whether the decoding graph exists or not.
     *
     * @param   decodingGraphPath
     * @return  - true if the decoding graph exists
     */
    public static boolean decodingGraphExistsAtPath(String decodingGraphPath) {
        // A graph counts as present only when the directory and the CREATED, HCLG.fst and
        // words.txt files all exist. Checking stops at the first missing item and logs which one
        // it was.
        File decodingGraphDirectoryFile = new File(decodingGraphPath);
        if(!decodingGraphDirectoryFile.exists()) {
            Log.w(LOG_TAG, "Incomplete decoding graph: directory doesn't exist (path: " + decodingGraphPath + ")");
            return false;
        }


        // getDecodingGraphPath ends in "/", so this yields a doubled separator such as
        // "R/Lesson1-X//CREATED". java.io.File collapses it, so the lookup is unaffected.
        String createdTimestampPath = decodingGraphPath + "/CREATED";
        File createdTimestampFile = new File(createdTimestampPath);
        if(!createdTimestampFile.exists()) {
            Log.w(LOG_TAG, "Incomplete decoding graph: CREATED file doesn't exist (path: " + createdTimestampPath + ")");
            return false;
        }

        String graphPath = decodingGraphPath + "/HCLG.fst";
        File graphFile = new File(graphPath);
        if(!graphFile.exists()) {
            Log.w(LOG_TAG, "Incomplete decoding graph: HCLG file doesn't exist (path: " + graphPath + ")");
            return false;
        }


        String wordsPath = decodingGraphPath + "/words.txt";
        File wordsFile = new File(wordsPath);
        if(!wordsFile.exists()) {
            Log.w(LOG_TAG, "Incomplete decoding graph: words.txt file doesn't exist (path: " + wordsPath + ")");
            return false;
        }

        return true;
    }

    /*!
     * Returns the creation date of a decoding graph associated with the given dgName and recognizer.
     * An example of when this might be used is when an application provides updates to the
     * recognizer which is being used and an application wants to check whether grammars potentially
     * can be out of date.
     *
     * Note that this only applies to programmatically generated decoding graphs and the date
     * returned is based on the provided timestamp of the created grammar.
     *
     * @param   dgName      - name of the decoding graph for which to retrieve the creation date
     * @param   recognizer  - KASRRecognizer for which the grammar is associated
     * @return  date at which the grammar was created or null if grammar does not exist or the date
     *          can otherwise not be retrieved
     */
    public static Date getDecodingGraphCreationDate(String dgName, KASRRecognizer recognizer) {
        if(dgName==null || dgName.length()==0) {
            Log.w(LOG_TAG, "Unable to check decoding graph creation date. Passed dgName is null or empty");
            return null;
        }
        if(recognizer==null) {
            Log.w(LOG_TAG, "Unable to check decoding graph creation date. Passed recognizer is null");
            return null;
        }

        Context context = recognizer.getAppContext();

        if(context==null) {
            Log.w(LOG_TAG, "Unable to check decoding graph creation date. Context does not appear to be set in recognizer");
            return null;
        }

        String decodingGraphRootPath = getDecodingGraphRootPath(context);
        String decodingGraphPath = getDecodingGraphPath(decodingGraphRootPath, dgName, recognizer);


        // Only the directory is checked here, so a graph that decodingGraphWithNameExists would
        // reject as incomplete still gets a date.
        File decodingGraphFile = new File(decodingGraphPath);
        if(!decodingGraphFile.exists()) {
            Log.i(LOG_TAG, "Decoding graph doesn't exist at path: " + decodingGraphPath);
            return null;
        }

        // The date is the directory's last-modified time, not anything read from CREATED. It moves
        // whenever an entry directly inside the directory is added or removed.
        long timeStamp = decodingGraphFile.lastModified();
        return new Date(timeStamp);
    }

    /*!
     * Returns the path used internally to store a decoding graph with provided name
     * for the provided recognizer.
     *
     * @return a path where the decoding graph will be (or was) stored
     * @param   rootPath    - the root path where the decoding grapsh are stored
     * @param   name        - the name of the decoding graph, such as Lesson1, Question1, etc.
     * @param   recognizer  - the KASRRecognizer instance to which the decoding graph corresponds
     */
    static String getDecodingGraphPath(String rootPath, String name, KASRRecognizer recognizer) {
        // Including the bundle name keeps graphs with the same name for different ASR bundles
        // apart. Example: rootPath "R", name "Lesson1", bundle "X" give "R/Lesson1-X/", with a
        // trailing slash.
        String asrBundleName = recognizer.getASRBundleName();
        return rootPath + "/" + name + "-" + asrBundleName + "/";
    }

    /*!
     * Returns the root path where all the decoding graphs are stored on the device.
     *
     * @return  - path where all decoding graphs are stored
     */
    static String getDecodingGraphRootPath(Context context) {
        // Graphs are stored directly in the app's private data directory, next to its other
        // top-level directories.
        return context.getApplicationInfo().dataDir;
    }

    /**
     * Children are removed before their directory, because File.delete does not remove a non-empty
     * directory. Return values of delete are not checked.
     */
    private static void deleteRecursive(File rootDirectory) {
        if (rootDirectory.isDirectory())
            for (File file : rootDirectory.listFiles())
                deleteRecursive(file);

        rootDirectory.delete();
    }
}
