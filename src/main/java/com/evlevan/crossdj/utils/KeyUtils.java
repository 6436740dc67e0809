package com.evlevan.crossdj.utils;

import java.util.Arrays;
import java.util.List;

/**
 * Harmonic keys in Camelot notation, as the analyser returns them. The collection stores a key as its index in
 * CamelotKeys (-1 when unknown).
 */
public class KeyUtils {

    public static final List<String> CamelotKeys = Arrays.asList(
            "1A", "1B", "2A", "2B", "3A", "3B", "4A", "4B", "5A", "5B", "6A", "6B",
            "7A", "7B", "8A", "8B", "9A", "9B", "10A", "10B", "11A", "11B", "12A", "12B");

    /**
     * The key for a stored index, or "" for -1 (unknown) and any other index out of the list.
     */
    public static String getKeyFromIndex(int index) {
        return index >= 0 && index < CamelotKeys.size() ? CamelotKeys.get(index) : "";
    }
}
