/*
 * Describes a file attachment with an author, a timestamp, a file name and an optional
 * description, each held in a JavaFX property that views can bind to. Simple XML maps the
 * annotated getter and setter pairs, writing the file name as an element and the rest as
 * attributes in the order date, author, description. equals, hashCode and deepCopy all work over
 * the same four values.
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

@Order(attributes = {"date", "author", "description"})
public class AnnoAttach {
    private StringProperty author;
    private LongProperty date;
    private StringProperty filename;
    private StringProperty description;

    // The no-argument form still stamps the current time and user; any setter calls made after
    // construction replace those values.
    public AnnoAttach() {
        this("");
    }

    public AnnoAttach(String filename) {
        this.author = new SimpleStringProperty("");
        this.date = new SimpleLongProperty(0L);
        this.filename = new SimpleStringProperty("");
        this.description = new SimpleStringProperty("");

        this.filename.set(filename);
        // New attachments get the current time in epoch milliseconds as the date and the JVM's
        // user.name property as the author.
        date.set(System.currentTimeMillis());
        author.set(System.getProperty("user.name"));
    }

    // Optional in the XML, unlike author and date, which are required.
    @Attribute(required = false)
    public String getDescription() {
        return description.get();
    }

    public StringProperty descriptionProperty() {
        return description;
    }

    @Attribute(required = false)
    public void setDescription(String description) {
        this.description.set(description);
    }

    @Attribute
    public String getAuthor() {
        return author.get();
    }

    public StringProperty authorProperty() {
        return author;
    }

    @Attribute
    public void setAuthor(String author) {
        this.author.set(author);
    }

    @Attribute
    public long getDate() {
        return date.get();
    }

    public LongProperty dateProperty() {
        return date;
    }

    @Attribute
    public void setDate(long date) {
        this.date.set(date);
    }

    @Element
    public String getFilename() {
        return filename.get();
    }

    public StringProperty filenameProperty() {
        return filename;
    }

    @Element
    public void setFilename(String filename) {
        this.filename.set(filename);
    }

    public AnnoAttach deepCopy() {
        // The constructor stamps the current time and user, so date and author are copied back
        // over them, and the copy then equals the original.
        AnnoAttach annoAttach =  new AnnoAttach(filename.get());
        annoAttach.setDate(date.get());
        annoAttach.setAuthor(author.get());
        annoAttach.setDescription(description.get());
        return annoAttach;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AnnoAttach annoAttach = (AnnoAttach) o;
        return new EqualsBuilder()
                .append(getFilename(), annoAttach.getFilename())
                .append(getDate(), annoAttach.getDate())
                .append(getAuthor(), annoAttach.getAuthor())
                .append(getDescription(), annoAttach.getDescription())
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals. Because they are mutable, changing one while the
        // object is in a hash-based collection stops it from being found there.
        return new HashCodeBuilder(17, 37)
                .append(getFilename())
                .append(getDate())
                .append(getAuthor())
                .append(getDescription())
                .toHashCode();
    }

}
