/*
 * Gathers messages in the order they are added, keeping duplicates, and joins them with the
 * platform line separator for display.
 */
package com.oe.common.framework;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects validation concerns that keep the application from logging out or exiting.
 */
public class Concerns {

    private final List<String> concerns = new ArrayList<>();

    public void add(String concern) {
        concerns.add(concern);
    }

    public boolean isEmpty() {
        return concerns.isEmpty();
    }

    /** One concern per line. */
    public String format() {
        // With no concerns added, this yields an empty string.
        return String.join(System.lineSeparator(), concerns);
    }
}
