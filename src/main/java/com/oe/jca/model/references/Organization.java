/*
 * Organization entry whose name constructor serves as the service factory; deepCopy keeps both id
 * and name.
 */
package com.oe.jca.model.references;

/**
 * The organisation of an employee.
 */
public class Organization extends Reference {

    public Organization() {
    }

    public Organization(String name) {
        setName(name);
    }

    public Organization deepCopy() {
        Organization copy = new Organization(getName());
        copy.setId(getId());
        return copy;
    }
}
