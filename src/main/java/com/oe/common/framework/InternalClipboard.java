/*
 * Keeps one process-wide holder for a single IClipboardable plus a cut flag, apart from the system
 * clipboard. The item sits in an observable property, so views can react when it changes.
 */
package com.oe.common.framework;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

/**
 * Application-internal clipboard, separate from the system clipboard.
 */
public class InternalClipboard {

    private static final InternalClipboard instance = new InternalClipboard();

    private final ObjectProperty<IClipboardable> value = new SimpleObjectProperty<>();
    /**
     * This is a plain field, so changing it notifies no listeners. set and setWantCut work
     * independently, and only clear resets both the item and the flag.
     */
    private boolean wantCut = false;

    public static InternalClipboard inst() {
        return instance;
    }

    public void set(IClipboardable item) {
        value.set(item);
    }

    public IClipboardable get() {
        return value.get();
    }

    public ObjectProperty<IClipboardable> valueProperty() {
        return value;
    }

    public void setWantCut(boolean wantCut) {
        this.wantCut = wantCut;
    }

    public boolean isWantCut() {
        return wantCut;
    }

    public void clear() {
        value.set(null);
        wantCut = false;
    }
}
