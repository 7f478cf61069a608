/*
 * Holds six free-text answers as JavaFX string properties, so form fields can bind to them. Simple
 * XML reads and writes the same values through the annotated getters and setters, in the order
 * that @Order fixes. Every field starts as an empty string, so a new or partly read record still
 * yields text. deepCopy builds a new instance and copies the plain string values across, so the
 * copy shares no property objects with the original. equals and hashCode compare the six current
 * string values, so two instances with the same text are equal even though their property objects
 * differ.
 */
package com.oe.jca.model;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;

/**
 * The answers of the investigation stage: what happened, what was expected and required, why it
 * happened, how it is managed, and further comments.
 */
@Order(elements = {"actual", "expect", "required", "explain", "respond", "additionalComments"})
public class Investigation {
    // Each property is created once and never replaced; setters change only the value, so bindings
    // made through the property accessors stay attached.
    private StringProperty actual = new SimpleStringProperty("");
    private StringProperty expect = new SimpleStringProperty("");
    private StringProperty required = new SimpleStringProperty("");
    private StringProperty explain = new SimpleStringProperty("");
    private StringProperty respond = new SimpleStringProperty("");
    private StringProperty additionalComments = new SimpleStringProperty("");

    // Getter and setter both carry @Element with required=false, so a document without this
    // element still loads and the field keeps its empty default.
    @Element(required = false)
    public String getActual() { return actual.get(); }
    public StringProperty actualProperty() { return actual; }
    @Element(required = false)
    public void setActual(String actual) { this.actual.set(actual); }

    @Element(required = false)
    public String getExpect() { return expect.get(); }
    public StringProperty expectProperty() { return expect; }
    @Element(required = false)
    public void setExpect(String expect) { this.expect.set(expect); }

    @Element(required = false)
    public String getRequired() { return required.get(); }
    public StringProperty requiredProperty() { return required; }
    @Element(required = false)
    public void setRequired(String required) { this.required.set(required); }

    @Element(required = false)
    public String getExplain() { return explain.get(); }
    public StringProperty explainProperty() { return explain; }
    @Element(required = false)
    public void setExplain(String explain) { this.explain.set(explain); }

    @Element(required = false)
    public String getRespond() { return respond.get(); }
    public StringProperty respondProperty() { return respond; }
    @Element(required = false)
    public void setRespond(String respond) { this.respond.set(respond); }

    @Element(required = false)
    public String getAdditionalComments() { return additionalComments.get(); }
    public StringProperty additionalCommentsProperty() { return additionalComments; }
    @Element(required = false)
    public void setAdditionalComments(String additionalComments) { this.additionalComments.set(additionalComments); }

    // The copy gets its own properties; bindings or listeners on one instance never see changes
    // made to the other.
    public Investigation deepCopy() {
        Investigation copy = new Investigation();
        setPersistent(copy);
        return copy;
    }

    // Values go through the public setters, so listeners on dest fire once per field. A new field
    // must be added here and in equals, hashCode and @Order to be copied, compared and stored.
    private void setPersistent(Investigation dest) {
        dest.setActual(getActual());
        dest.setExpect(getExpect());
        dest.setRequired(getRequired());
        dest.setExplain(getExplain());
        dest.setRespond(getRespond());
        dest.setAdditionalComments(getAdditionalComments());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Investigation that = (Investigation) o;
        // EqualsBuilder handles null on either side, so a field set to null equals only another
        // null.
        return new EqualsBuilder()
                .append(getActual(), that.getActual())
                .append(getExpect(), that.getExpect())
                .append(getRequired(), that.getRequired())
                .append(getExplain(), that.getExplain())
                .append(getRespond(), that.getRespond())
                .append(getAdditionalComments(), that.getAdditionalComments())
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Uses the same six values as equals, so equal instances hash alike; HashCodeBuilder needs
        // odd seed and multiplier values such as 17 and 37.
        return new HashCodeBuilder(17, 37)
                .append(getActual())
                .append(getExpect())
                .append(getRequired())
                .append(getExplain())
                .append(getRespond())
                .append(getAdditionalComments())
                .toHashCode();
    }
}
