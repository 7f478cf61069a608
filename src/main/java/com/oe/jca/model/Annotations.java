/*
 * Observable, XML-serialised bundle of notes, tag ids and attachments for one decision-tree node,
 * plus the answer chosen below it. Simple XML fills it through annotated getter and setter pairs.
 * Every list starts as an empty observable list, so callers can add to it without null checks.
 * deepCopy builds fully separate lists, and equals and hashCode cover all five values.
 */
package com.oe.jca.model;

import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Order;

/**
 * Notes, tags and attachments of one decision-tree node (key), with the answer taken below it
 * (next). Without a key it serves the whole assessment or its analysis.
 */
@Order(elements = {"key", "next", "notes", "tags", "attachments"})
public class Annotations {
    // Null when the annotations belong to the whole assessment or its analysis and not to a node.
    private ObjectProperty<JcaId> key = new SimpleObjectProperty<>(null);
    private StringProperty next = new SimpleStringProperty("");
    private ListProperty<AnnoNote> notes = new SimpleListProperty<>(FXCollections.observableArrayList());
    // Tags are held as Long ids.
    private ListProperty<Long> tags = new SimpleListProperty<>(FXCollections.observableArrayList());
    private ListProperty<AnnoAttach> attachments = new SimpleListProperty<>(FXCollections.observableArrayList());

    @Element(required = false)
    public JcaId getKey() { return key.get(); }
    public ObjectProperty<JcaId> keyProperty() { return key; }
    @Element(required = false)
    public void setKey(JcaId key) { this.key.set(key); }

    @Element(required = false)
    public String getNext() { return next.get(); }
    public StringProperty nextProperty() { return next; }
    @Element(required = false)
    public void setNext(String next) { this.next.set(next); }

    @ElementList(required = false)
    public ObservableList<AnnoNote> getNotes() { return notes.get(); }
    public ListProperty<AnnoNote> notesProperty() { return notes; }
    // The setter replaces the list inside the property: listeners on the property follow the new
    // list, while listeners added directly to the old list stay with it.
    @ElementList(required = false)
    public void setNotes(ObservableList<AnnoNote> notes) { this.notes.set(notes); }

    @ElementList(required = false)
    public ObservableList<Long> getTags() { return tags.get(); }
    public ListProperty<Long> tagsProperty() { return tags; }
    @ElementList(required = false)
    public void setTags(ObservableList<Long> tags) { this.tags.set(tags); }

    @ElementList(required = false)
    public ObservableList<AnnoAttach> getAttachments() { return attachments.get(); }
    public ListProperty<AnnoAttach> attachmentsProperty() { return attachments; }
    @ElementList(required = false)
    public void setAttachments(ObservableList<AnnoAttach> attachments) { this.attachments.set(attachments); }

    public Annotations deepCopy() {
        Annotations copy = new Annotations();
        setPersistent(copy);
        return copy;
    }

    private void setPersistent(Annotations dest) {
        // The key is copied through JcaId's copy constructor; a null key stays null.
        dest.setKey(getKey() == null ? null : new JcaId(getKey()));
        dest.setNext(getNext());
        for (AnnoNote note : getNotes()) {
            // Each note is copied, so the two lists share no mutable note.
            dest.getNotes().add(note.deepCopy());
        }
        // Long values are immutable, so copying the references is enough.
        dest.getTags().addAll(getTags());
        for (AnnoAttach attach : getAttachments()) {
            dest.getAttachments().add(attach.deepCopy());
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Annotations that = (Annotations) o;
        // Lists are compared element by element in order, so the same notes in a different order
        // are not equal.
        return new EqualsBuilder()
                .append(getKey(), that.getKey())
                .append(getNext(), that.getNext())
                .append(getNotes(), that.getNotes())
                .append(getTags(), that.getTags())
                .append(getAttachments(), that.getAttachments())
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Hashes the same values that equals compares, so equal annotations always hash alike.
        return new HashCodeBuilder(17, 37)
                .append(getKey())
                .append(getNext())
                .append(getNotes())
                .append(getTags())
                .append(getAttachments())
                .toHashCode();
    }
}
