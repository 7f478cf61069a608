/*
 * Observable, XML-serialised record of the assessed employee: identifiers, names, contact and hire
 * data, and links to an organisation, locations, departments and managers. Simple XML reads and
 * writes it through annotated getter and setter pairs in the @Order sequence, and each value sits
 * in a JavaFX property for binding. deepCopy copies nested references and managers recursively;
 * equals compares every field, while hashCode uses only some of them. The hire date is stored as
 * epoch milliseconds, and helpers convert it to and from LocalDate in the system zone.
 */
package com.oe.jca.model;

import com.oe.jca.model.references.Department;
import com.oe.jca.model.references.Location;
import com.oe.jca.model.references.Organization;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.UUID;

import javafx.beans.property.ListProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleLongProperty;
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
 * The employee whose conduct is assessed. The server id is 0 for an employee the server does not
 * know yet; the client id identifies the employee locally (a fresh UUID until one is loaded).
 */
@Order(elements = {"id", "clientID", "firstName", "lastName", "title", "email", "number", "dateHired",
                   "organization", "locations", "departments", "managers"})
public class EmployeeInfo {
    // Stays 0 until a server id is set; a saved record without the element also keeps 0.
    private LongProperty id = new SimpleLongProperty(0);
    // Each new instance gets its own random UUID, so two fresh records are never equal until a
    // client id is loaded or copied into them.
    private StringProperty clientID = new SimpleStringProperty(UUID.randomUUID().toString());
    private StringProperty firstName = new SimpleStringProperty("");
    private StringProperty lastName = new SimpleStringProperty("");
    private StringProperty title = new SimpleStringProperty("");
    private StringProperty email = new SimpleStringProperty("");
    private StringProperty number = new SimpleStringProperty("");
    /** Hire date in epoch milliseconds, 0 = unset. */
    private LongProperty dateHired = new SimpleLongProperty(0);
    private ObjectProperty<Organization> organization = new SimpleObjectProperty<>(null);
    private ListProperty<Location> locations = new SimpleListProperty<>(FXCollections.observableArrayList());
    private ListProperty<Department> departments = new SimpleListProperty<>(FXCollections.observableArrayList());
    // Managers are full EmployeeInfo records, nested in the XML and copied and compared
    // recursively.
    private ListProperty<EmployeeInfo> managers = new SimpleListProperty<>(FXCollections.observableArrayList());

    // Every element is optional: a missing one leaves the field at its default, such as 0, an
    // empty string or an empty list.
    @Element(required = false)
    public long getId() { return id.get(); }
    public LongProperty idProperty() { return id; }
    @Element(required = false)
    public void setId(long id) { this.id.set(id); }

    @Element(required = false)
    public String getClientID() { return clientID.get(); }
    public StringProperty clientIDProperty() { return clientID; }
    @Element(required = false)
    public void setClientID(String clientID) { this.clientID.set(clientID); }

    @Element(required = false)
    public String getFirstName() { return firstName.get(); }
    public StringProperty firstNameProperty() { return firstName; }
    @Element(required = false)
    public void setFirstName(String firstName) { this.firstName.set(firstName); }

    @Element(required = false)
    public String getLastName() { return lastName.get(); }
    public StringProperty lastNameProperty() { return lastName; }
    @Element(required = false)
    public void setLastName(String lastName) { this.lastName.set(lastName); }

    /** First and last name separated by a space, without surrounding blanks. */
    public String getFullName() {
        // Blank parts drop out at the ends: a first name of "" and a last name of "Doe" give
        // "Doe", not " Doe".
        return (getFirstName() + " " + getLastName()).trim();
    }

    @Element(required = false)
    public String getTitle() { return title.get(); }
    public StringProperty titleProperty() { return title; }
    @Element(required = false)
    public void setTitle(String title) { this.title.set(title); }

    @Element(required = false)
    public String getEmail() { return email.get(); }
    public StringProperty emailProperty() { return email; }
    @Element(required = false)
    public void setEmail(String email) { this.email.set(email); }

    @Element(required = false)
    public String getNumber() { return number.get(); }
    public StringProperty numberProperty() { return number; }
    @Element(required = false)
    public void setNumber(String number) { this.number.set(number); }

    @Element(required = false)
    public long getDateHired() { return dateHired.get(); }
    public LongProperty dateHiredProperty() { return dateHired; }
    @Element(required = false)
    public void setDateHired(long dateHired) { this.dateHired.set(dateHired); }

    /** @return the hire date in the default zone, or null when it is not set. */
    public LocalDate getDateHiredAsLocalDate() {
        // Zero means unset, so a stored instant of exactly the epoch also reads as no date.
        if (getDateHired() == 0) {
            return null;
        }
        // The day depends on the default zone, so the same millisecond value can map to different
        // days on machines in different zones.
        return Instant.ofEpochMilli(getDateHired()).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /** Stores midnight of the given day in the default zone; null clears the date. */
    public void setDateHiredAsLocalDate(LocalDate date) {
        // Stores midnight at the start of the day in the default zone, so reading it back in the
        // same zone gives the same date.
        setDateHired(date == null ? 0 : date.atTime(LocalTime.MIDNIGHT).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
    }

    @Element(required = false)
    public Organization getOrganization() { return organization.get(); }
    public ObjectProperty<Organization> organizationProperty() { return organization; }
    @Element(required = false)
    public void setOrganization(Organization organization) { this.organization.set(organization); }

    @ElementList(required = false)
    public ObservableList<Location> getLocations() { return locations.get(); }
    public ListProperty<Location> locationsProperty() { return locations; }
    // The setter replaces the list inside the property: listeners on the property follow the new
    // list, while listeners added directly to the old list do not.
    @ElementList(required = false)
    public void setLocations(ObservableList<Location> locations) { this.locations.set(locations); }

    @ElementList(required = false)
    public ObservableList<Department> getDepartments() { return departments.get(); }
    public ListProperty<Department> departmentsProperty() { return departments; }
    @ElementList(required = false)
    public void setDepartments(ObservableList<Department> departments) { this.departments.set(departments); }

    @ElementList(required = false)
    public ObservableList<EmployeeInfo> getManagers() { return managers.get(); }
    public ListProperty<EmployeeInfo> managersProperty() { return managers; }
    @ElementList(required = false)
    public void setManagers(ObservableList<EmployeeInfo> managers) { this.managers.set(managers); }

    public EmployeeInfo deepCopy() {
        EmployeeInfo copy = new EmployeeInfo();
        setPersistent(copy);
        return copy;
    }

    private void setPersistent(EmployeeInfo dest) {
        dest.setId(getId());
        // The client id is copied too, so the copy equals the original and does not keep its own
        // random id.
        dest.setClientID(getClientID());
        dest.setFirstName(getFirstName());
        dest.setLastName(getLastName());
        dest.setTitle(getTitle());
        dest.setEmail(getEmail());
        dest.setNumber(getNumber());
        dest.setDateHired(getDateHired());
        // The organisation and each location are copied through their own deepCopy, and null
        // entries stay null.
        dest.setOrganization(getOrganization() == null ? null : getOrganization().deepCopy());
        for (Location location : getLocations()) {
            dest.getLocations().add(location == null ? null : location.deepCopy());
        }
        for (Department department : getDepartments()) {
            // Departments are copied without a null check, so every entry must be non-null.
            dest.getDepartments().add(department.deepCopy());
        }
        for (EmployeeInfo manager : getManagers()) {
            // Copies each manager together with that manager's own managers; the manager links
            // must not form a cycle, or the copy recurses without end.
            dest.getManagers().add(manager.deepCopy());
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        EmployeeInfo that = (EmployeeInfo) o;
        // Compares all twelve values, lists in order, and the managers comparison recurses into
        // each manager's equals.
        return new EqualsBuilder()
                .append(getId(), that.getId())
                .append(getClientID(), that.getClientID())
                .append(getFirstName(), that.getFirstName())
                .append(getLastName(), that.getLastName())
                .append(getTitle(), that.getTitle())
                .append(getEmail(), that.getEmail())
                .append(getNumber(), that.getNumber())
                .append(getDateHired(), that.getDateHired())
                .append(getOrganization(), that.getOrganization())
                .append(getLocations(), that.getLocations())
                .append(getDepartments(), that.getDepartments())
                .append(getManagers(), that.getManagers())
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Hashes only the id, client id, names, email and hire date; all of these are part of
        // equals, so equal records still hash alike, while title, number and references leave the
        // hash unchanged. Changing a hashed field while the record sits in a hash-based collection
        // changes its hash.
        return new HashCodeBuilder(17, 37)
                .append(getId())
                .append(getClientID())
                .append(getFirstName())
                .append(getLastName())
                .append(getEmail())
                .append(getDateHired())
                .toHashCode();
    }
}
