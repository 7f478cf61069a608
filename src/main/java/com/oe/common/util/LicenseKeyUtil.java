/*
 * Checks only the shape of a licence key: exactly 20 characters, each from a fixed alphabet.
 */
package com.oe.common.util;

/**
 * Offline check of the form of a licence key. Whether a key is valid only the server decides.
 */
public class LicenseKeyUtil {

    /** Characters of a key (no O and no 0, which are easily confused). */
    private static final String ALPHABET = "ABCDEFGHIJKLMNPQRSTUVWXYZ123456789#&";
    private static final int LENGTH = 20;

    private LicenseKeyUtil() {
    }

    /** True when the key has 20 characters, all from the key alphabet. */
    public static boolean verify(String key) {
        // Case matters: lower-case letters are not in the alphabet, so a key typed in lower case
        // fails. A null key fails too.
        return key != null && key.length() == LENGTH && key.chars().allMatch(c -> ALPHABET.indexOf(c) >= 0);
    }
}
