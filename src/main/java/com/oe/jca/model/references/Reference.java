/*
 * Base for named entries identified by a long id and a name, both held as JavaFX properties and
 * stored by Simple XML as optional attributes, id first. The defaults are id 0 and an empty name,
 * so an element without attributes reads as an unsaved, unnamed entry. toString returns the name
 * for display, and equality needs the same concrete class, id and name.
 */
package com.oe.jca.model.references;

import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Order;

/**
 * Reference data of an employee (organisation, location, department): id 0 = not yet known to the server.
 */
@Order(attributes = {"id", "name"})
public abstract class Reference {
    private LongProperty id = new SimpleLongProperty(0);
    private StringProperty name = new SimpleStringProperty("");

    // Attribute is optional on read, so a missing id leaves 0.
    @Attribute(required = false)
    public long getId() { return id.get(); }
    public LongProperty idProperty() { return id; }
    @Attribute(required = false)
    public void setId(long id) { this.id.set(id); }

    @Attribute(required = false)
    public String getName() { return name.get(); }
    public StringProperty nameProperty() { return name; }
    @Attribute(required = false)
    public void setName(String name) { this.name.set(name); }

    /** The name, as shown by the combo boxes. */
    @Override
    public String toString() {
        return getName();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass rather than instanceof keeps a Department and a Location with the same id and
        // name unequal.
        if (o == null || getClass() != o.getClass()) return false;
        Reference that = (Reference) o;
        return new EqualsBuilder()
                .append(getId(), that.getId())
                .append(getName(), that.getName())
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Hashes the same id and name that equals compares, keeping the two consistent.
        return new HashCodeBuilder(17, 37)
                .append(getId())
                .append(getName())
                .toHashCode();
    }
}
