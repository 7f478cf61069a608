/*
 * Supplies separate cut and copy values, and removes itself once a cut completes.
 */
package com.oe.common.framework;

/**
 * An item that can be held by the {@link InternalClipboard}.
 */
public interface IClipboardable {

    void removeAfterCut();

    Object getValueForCut();

    Object getValueForCopy();
}
