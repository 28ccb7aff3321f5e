/*
 * Shares one lazily made instance of the library's diff class. getInstance is synchronized, so
 * racing first calls still create only one.
 */
package com.garreno.readability.core.utils;

/**
 * The diff-match-patch algorithms (diff_main, diff_cleanupSemantic, Diff, Operation) of the
 * com.sksamuel.diff library, as one shared instance for the recognizer modes.
 */
public class DiffMatchPatch extends com.sksamuel.diffpatch.DiffMatchPatch {

    private static DiffMatchPatch instance;

    public static synchronized DiffMatchPatch getInstance() {
        if (instance == null) {
            instance = new DiffMatchPatch();
        }
        return instance;
    }
}
