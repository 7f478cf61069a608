/*
 * A named, typed document property holding an observable boolean value that starts false. BOOLEAN
 * is the only type.
 */
package com.oe.common.model;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

/**
 * A typed property of a document that is kept on the server beside the document.
 */
public class ServerFileProperty {

    public enum FilePropertyType {
        BOOLEAN
    }

    private final String name;
    private final FilePropertyType type;
    /**
     * Exposed as a JavaFX property so controls can bind to it. getBooleanValue returns the current
     * value boxed.
     */
    private final BooleanProperty booleanValue = new SimpleBooleanProperty(false);

    public ServerFileProperty(String name, FilePropertyType type) {
        this.name = name;
        this.type = type;
    }

    @Override
    public String toString() {
        // For example, name locked, type BOOLEAN and value true give "locked (BOOLEAN) = true".
        return name + " (" + type + ") = " + booleanValue.get();
    }

    public Boolean getBooleanValue() {
        return booleanValue.get();
    }

    public BooleanProperty booleanValueProperty() {
        return booleanValue;
    }
}
