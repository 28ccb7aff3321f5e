// Stand-in for the native decoding-graph builder of the KeenASR SDK: see the class comment.
package com.garreno.readability.shadows;

import com.zenvovio.keenasr.KASRDecodingGraph;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stands in for the native graph builder of the KeenASR SDK behind
 * com.zenvovio.keenasr.KASRDecodingGraph: a Robolectric shadow of its natives. A "graph" is a
 * directory holding the files that KASRDecodingGraph.decodingGraphExistsAtPath looks for: CREATED,
 * HCLG.fst (here the sentences, one a line) and words.txt (the vocabulary, "word id" a line), which
 * ShadowKASRRecognizer reads back when the graph is prepared for listening.
 */
@Implements(KASRDecodingGraph.class)
public class ShadowKASRDecodingGraph {

    @Implementation
    protected static boolean jniCreateDecodingGraph(String decodingGraphPath, String[] sentences, String asrBundlePath) {
        return write(decodingGraphPath, sentences, asrBundlePath);
    }

    @Implementation
    protected static boolean jniCreateDecodingGraph(String decodingGraphPath, String[] sentences, String asrBundlePath,
                                                    int speakingTask, Object[] words, Object[] pronunciations, Object[] tags) {
        // The speaking task and the custom words, pronunciations and tags are ignored here, so the
        // graph takes only the sentences, whereas the KeenASR SDK also puts the given
        // pronunciations into the graph.
        return write(decodingGraphPath, sentences, asrBundlePath);
    }

    @Implementation
    protected static boolean jniCreateDecodingGraphWithTriggerPhrase(String decodingGraphPath, String[] sentences,
                                                                     String triggerPhrase, String asrBundlePath) {
        // The trigger phrase is never written here, so the graph holds only the sentences, while
        // the KeenASR SDK builds a graph that also listens for that phrase.
        return write(decodingGraphPath, sentences, asrBundlePath);
    }

    @Implementation
    protected static boolean jniCreateContextualDecodingGraph(String decodingGraphPath, Object[] sentences,
                                                              int[] startIndices, String asrBundlePath, int speakingTask,
                                                              Object[] words, Object[] pronunciations, Object[] tags) {
        String[] all = new String[sentences.length];
        for (int i = 0; i < sentences.length; i++) all[i] = String.valueOf(sentences[i]);
        return write(decodingGraphPath, all, asrBundlePath);
    }

    @Implementation
    protected static boolean jniValidatePronunciation(String pronunciation, String asrBundlePath) {
        return pronunciation != null && !pronunciation.isEmpty()
                && pronunciation.equals(pronunciation.trim()) && !pronunciation.contains("  ");
    }

    private static boolean write(String path, String[] sentences, String asrBundlePath) {
        if (path == null || sentences == null || asrBundlePath == null || !new File(asrBundlePath).isDirectory()) {
            return false;
        }
        Set<String> vocabulary = new LinkedHashSet<>();
        List<String> lines = new ArrayList<>();
        for (String sentence : sentences) {
            if (sentence == null) continue;
            lines.add(sentence);
            for (String raw : sentence.trim().split("\\s+")) {
                String word = ShadowKASRRecognizer.normalize(raw);
                if (!word.isEmpty()) vocabulary.add(word);
            }
        }
        if (vocabulary.isEmpty()) return false;
        File dir = new File(path);
        if (!dir.isDirectory() && !dir.mkdirs()) return false;
        List<String> words = new ArrayList<>();
        int id = 1;
        for (String word : vocabulary) words.add(word + " " + id++);
        try {
            Files.write(new File(dir, "HCLG.fst").toPath(), lines, StandardCharsets.UTF_8);
            Files.write(new File(dir, "words.txt").toPath(), words, StandardCharsets.UTF_8);
            Files.write(new File(dir, "CREATED").toPath(),
                    String.valueOf(System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The vocabulary of the graph at this path, or null when there is no complete graph there. */
    static List<String> readGraphWords(String path) {
        File dir = new File(path);
        File words = new File(dir, "words.txt");
        if (!new File(dir, "CREATED").exists() || !new File(dir, "HCLG.fst").exists() || !words.exists()) return null;
        try {
            List<String> result = new ArrayList<>();
            for (String line : Files.readAllLines(words.toPath(), StandardCharsets.UTF_8)) {
                int space = line.lastIndexOf(' ');
                if (space > 0) result.add(line.substring(0, space));
            }
            return result;
        } catch (IOException e) {
            return null;
        }
    }
}
