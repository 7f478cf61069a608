/*
 * Location entry whose name constructor serves as the service factory; deepCopy keeps both id and
 * name.
 */
package com.oe.jca.model.references;

/**
 * A work location of an employee.
 */
public class Location extends Reference {

    public Location() {
    }

    public Location(String name) {
        setName(name);
    }

    public Location deepCopy() {
        Location copy = new Location(getName());
        copy.setId(getId());
        return copy;
    }
}
