/*
 * Observable, XML-serialised header of an assessment, holding the event name and its author as two
 * text elements. Both start empty and stay empty when the document lacks them. deepCopy copies the
 * two strings into a new instance, and equals and hashCode use exactly these two values.
 */
package com.oe.jca.model;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;

/**
 * Document header: the event title (name) and the author who created the assessment.
 */
@Order(elements = {"name", "author"})
public class Doc {
    private StringProperty name = new SimpleStringProperty("");
    private StringProperty author = new SimpleStringProperty("");

    // With required = false, a missing element keeps the empty default, never null from the
    // reader.
    @Element(required = false)
    public String getName() { return name.get(); }
    public StringProperty nameProperty() { return name; }
    @Element(required = false)
    public void setName(String name) { this.name.set(name); }

    @Element(required = false)
    public String getAuthor() { return author.get(); }
    public StringProperty authorProperty() { return author; }
    @Element(required = false)
    public void setAuthor(String author) { this.author.set(author); }

    public Doc deepCopy() {
        Doc copy = new Doc();
        setPersistent(copy);
        return copy;
    }

    private void setPersistent(Doc dest) {
        dest.setName(getName());
        dest.setAuthor(getAuthor());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Doc that = (Doc) o;
        // Compares values, not properties, so a deep copy equals its source until either side is
        // edited.
        return new EqualsBuilder()
                .append(getName(), that.getName())
                .append(getAuthor(), that.getAuthor())
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .append(getName())
                .append(getAuthor())
                .toHashCode();
    }
}
