/*
 * Department entry whose name constructor serves as the service factory; deepCopy keeps both id
 * and name.
 */
package com.oe.jca.model.references;

/**
 * A department of an employee.
 */
public class Department extends Reference {

    public Department() {
    }

    public Department(String name) {
        setName(name);
    }

    public Department deepCopy() {
        Department copy = new Department(getName());
        copy.setId(getId());
        return copy;
    }
}
