/*
 * Holds framework-wide constants and one process-wide local-mode flag that any thread can set and
 * read.
 */
package com.oe.common;

import java.text.Format;
import java.text.SimpleDateFormat;

/**
 * Framework-wide constants and flags.
 */
public class Const {

    /** Date format for dates shown as text; formats epoch milliseconds or a {@link java.util.Date}. */
    public static final Format UNIV_DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd");

    /** Number of entries shown in the recent-files list. */
    public static final int LAST_OPENED_FILES_LIST_SIZE = 10;

    /** Suffix of the hash file written beside a saved document. */
    public static final String SHA_SUFFIX = ".sha";

    /**
     * The field is volatile, so a value set through setLocalMode on one thread is seen by
     * isLocalMode on every other thread. It is false until something sets it.
     */
    private static volatile boolean localMode = false;

    public static void setLocalMode(boolean localMode) {
        Const.localMode = localMode;
    }

    public static boolean isLocalMode() {
        return localMode;
    }
}
