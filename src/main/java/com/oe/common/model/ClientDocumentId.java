/*
 * A value object wrapping a string id, whose equality, hash and text form all follow the wrapped
 * string.
 */
package com.oe.common.model;

import java.util.Objects;

/**
 * Identifies a document loaded in the client.
 */
public class ClientDocumentId {

    private final String value;

    public ClientDocumentId(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        // Two ids holding null compare equal. Subclass instances also count as equal, because
        // instanceof is used.
        return o instanceof ClientDocumentId && Objects.equals(value, ((ClientDocumentId) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return value;
    }
}
