/*
 * Connects an editable combo box to a reference service. The converter shows each reference by its
 * service name and turns typed text into a matching or newly created reference, and flushReference
 * persists such a new one. Until setService runs, the converter yields empty text and null values.
 */
package com.oe.common.ui.components;

import com.jfoenix.controls.JFXComboBox;
import com.oe.common.services.references.IReferenceService;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.util.StringConverter;

/**
 * An editable combo box listing the references of an {@link IReferenceService}. A typed name that matches
 * no reference becomes a new reference, which {@link #flushReference()} hands to the service.
 */
public class JFXReferenceComboBox<T> extends JFXComboBox<T> {
    /**
     * Null until setService is called; the converter and flushReference then do nothing.
     */
    private IReferenceService<T> service;

    public JFXReferenceComboBox() {
        setEditable(true);
        setConverter(new StringConverter<T>() {
            @Override
            public String toString(T reference) {
                return reference == null || service == null ? "" : service.getName(reference);
            }

            @Override
            public T fromString(String text) {
                if (text == null || text.trim().isEmpty() || service == null) {
                    return null;
                }
                String name = text.trim();
                // Names are compared ignoring case after the typed text is trimmed, so " acme "
                // picks an existing "ACME". Only when nothing matches does the service create a
                // reference, which is not yet added to the service or to the list.
                return getItems().stream().filter(r -> service.getName(r).equalsIgnoreCase(name))
                        .findFirst().orElseGet(() -> service.create(name));
            }
        });
    }

    /** Loads the references of the service and selects current. */
    public void setService(IReferenceService<T> service, T current) {
        this.service = service;
        silently(() -> {
            getItems().setAll(service.getAll());
            setValue(current);
        });
    }

    /** Empties the list, the selection and the typed text. */
    public void clear() {
        silently(() -> {
            getItems().clear();
            setValue(null);
            getEditor().clear();
        });
    }

    /**
     * Commits the typed text as the value; a new reference is kept by the service and added to the list.
     */
    public void flushReference() {
        commitValue();
        T value = getValue();
        // The check runs against the service's own list, not the combo items, so a reference the
        // service already holds is not added a second time.
        if (value != null && service != null && service.getAll().stream()
                .noneMatch(r -> service.getName(r).equalsIgnoreCase(service.getName(value)))) {
            service.add(value);
            getItems().add(value);
        }
    }

    /** Runs a programmatic change without firing the action handler, as the user did not choose. */
    private void silently(Runnable change) {
        // Setting items or the value makes a combo box fire an action event. The handler is
        // detached around the change so the change is not taken as a user choice, then put back.
        EventHandler<ActionEvent> onAction = getOnAction();
        setOnAction(null);
        change.run();
        setOnAction(onAction);
    }
}
