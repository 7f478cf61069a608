/*
 * Formats and parses LocalDate values in the localized medium date style for JavaFX controls. It
 * also turns epoch milliseconds into a local date-time in the system time zone.
 */
package com.oe.common.util;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.FormatStyle;

import javafx.util.StringConverter;

/**
 * Converts dates to and from text in the default locale's medium date format.
 */
public class LocalDateConverter extends StringConverter<LocalDate> {

    /**
     * The formatter takes the default locale when the converter is created, and keeps that format
     * after a later locale change.
     */
    private final DateTimeFormatter formatter = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM);

    @Override
    public String toString(LocalDate date) {
        return date == null ? "" : formatter.format(date);
    }

    /** @return the date, or null for empty or unreadable text */
    @Override
    public LocalDate fromString(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            // Parsing expects the same medium style, so text in another layout yields null rather
            // than an error.
            return LocalDate.parse(text.trim(), formatter);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    public static LocalDateTime getLocalDateTimeFromLong(long epochMillis) {
        // The system zone sets the clock time: millisecond 0 reads as midnight in a UTC zone but
        // an hour later in a UTC+1 zone.
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(epochMillis), ZoneId.systemDefault());
    }
}
