/*
 * Observable model of an assessment's closing analysis, which Simple XML reads and writes through
 * its annotated getter and setter pairs in the order set by @Order. Each value sits in a JavaFX
 * property so views can bind to it. deepCopy gives an independent copy, and equals and hashCode
 * use the same three values.
 */
package com.oe.jca.model;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;

/**
 * The closing analysis of an assessment: conclusion, the employee's response and its annotations.
 */
@Order(elements = {"conclusion", "employeeResponse", "annotations"})
public class Analysis {
    private StringProperty conclusion = new SimpleStringProperty("");
    private StringProperty employeeResponse = new SimpleStringProperty("");
    // Starts with an empty Annotations, so a new Analysis always has one to copy and compare.
    private ObjectProperty<Annotations> annotations = new SimpleObjectProperty<>(new Annotations());

    // With required = false, a document without this element leaves the default empty string.
    @Element(required = false)
    public String getConclusion() { return conclusion.get(); }
    public StringProperty conclusionProperty() { return conclusion; }
    @Element(required = false)
    public void setConclusion(String conclusion) { this.conclusion.set(conclusion); }

    @Element(required = false)
    public String getEmployeeResponse() { return employeeResponse.get(); }
    public StringProperty employeeResponseProperty() { return employeeResponse; }
    @Element(required = false)
    public void setEmployeeResponse(String employeeResponse) { this.employeeResponse.set(employeeResponse); }

    @Element(required = false)
    public Annotations getAnnotations() { return annotations.get(); }
    public ObjectProperty<Annotations> annotationsProperty() { return annotations; }
    @Element(required = false)
    public void setAnnotations(Annotations annotations) { this.annotations.set(annotations); }

    public Analysis deepCopy() {
        Analysis copy = new Analysis();
        setPersistent(copy);
        return copy;
    }

    private void setPersistent(Analysis dest) {
        dest.setConclusion(getConclusion());
        dest.setEmployeeResponse(getEmployeeResponse());
        // The annotations are deep-copied, so edits to the copy's notes or tags never reach the
        // original; getAnnotations() must be non-null here.
        dest.setAnnotations(getAnnotations().deepCopy());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Analysis that = (Analysis) o;
        // EqualsBuilder compares by equals and handles nulls, so two analyses with the same texts
        // and equal annotations are equal even as distinct objects.
        return new EqualsBuilder()
                .append(getConclusion(), that.getConclusion())
                .append(getEmployeeResponse(), that.getEmployeeResponse())
                .append(getAnnotations(), that.getAnnotations())
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .append(getConclusion())
                .append(getEmployeeResponse())
                .append(getAnnotations())
                .toHashCode();
    }
}
