/*
 * Key-value settings lookup in which a user value hides the application default for the same key;
 * changes made with put stay in memory until save writes them.
 */
package com.oe.common.services;

/**
 * Application settings: user values over application defaults.
 */
public interface IPropertyService {

    /** The value of the key, or null when it is not set. */
    String get(String key);

    String getOrDefault(String key, String defaultValue);

    int getOrDefault(String key, int defaultValue);

    /** True only when the key is set to "true" (case ignored). */
    boolean isTrue(String key);

    /** Sets a user value; {@link #save()} writes it. */
    void put(String key, String value);

    /** Writes the user values to the user properties file. */
    void save();
}
