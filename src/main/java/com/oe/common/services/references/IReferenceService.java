package com.oe.common.services.references;

import java.util.List;

/**
 * A source of reference data (organisations, locations, roles ...) for selection lists such as
 * {@link com.oe.common.ui.components.JFXReferenceComboBox}.
 */
public interface IReferenceService<T> {
    /** All references known to the service. */
    List<T> getAll();

    /** The text shown for a reference. */
    String getName(T reference);

    /** A new reference with this name; the service does not keep it until {@link #add(Object)}. */
    T create(String name);

    /** Keeps a reference made with {@link #create(String)}, so {@link #getAll()} includes it. */
    void add(T reference);
}
