/*
 * Observable note on a decision-tree node, which Simple XML stores with date and author as
 * attributes and the text as an element. A new note is stamped with the current time and the
 * system user name. Reading a saved note replaces both stamps with the stored values.
 */
package com.oe.jca.model;

import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;

/**
 * A free-text note on a decision-tree node, stamped with its creation time and author.
 */
@Order(attributes = {"date", "author"})
public class AnnoNote {
    // Milliseconds since the epoch at construction.
    private LongProperty date = new SimpleLongProperty(System.currentTimeMillis());
    // Null when the user.name system property is not set.
    private StringProperty author = new SimpleStringProperty(System.getProperty("user.name"));
    private StringProperty value = new SimpleStringProperty("");

    // A required attribute: reading a note without a date fails, while author and value may be
    // absent.
    @Attribute
    public long getDate() { return date.get(); }
    public LongProperty dateProperty() { return date; }
    @Attribute
    public void setDate(long date) { this.date.set(date); }

    @Attribute(required = false)
    public String getAuthor() { return author.get(); }
    public StringProperty authorProperty() { return author; }
    @Attribute(required = false)
    public void setAuthor(String author) { this.author.set(author); }

    @Element(required = false)
    public String getValue() { return value.get(); }
    public StringProperty valueProperty() { return value; }
    @Element(required = false)
    public void setValue(String value) { this.value.set(value); }

    public AnnoNote deepCopy() {
        AnnoNote copy = new AnnoNote();
        // Overwrites the new instance's own stamps, so the copy keeps the original date and author
        // and equals its source.
        copy.setDate(getDate());
        copy.setAuthor(getAuthor());
        copy.setValue(getValue());
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AnnoNote that = (AnnoNote) o;
        return new EqualsBuilder()
                .append(getDate(), that.getDate())
                .append(getAuthor(), that.getAuthor())
                .append(getValue(), that.getValue())
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .append(getDate())
                .append(getAuthor())
                .append(getValue())
                .toHashCode();
    }
}
