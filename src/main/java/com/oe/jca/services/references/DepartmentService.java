/*
 * Ties the file-backed reference service to departments: departments.xml, built from a typed name,
 * named by getName.
 */
package com.oe.jca.services.references;

import com.oe.jca.model.references.Department;

/**
 * The departments known to this client.
 */
public class DepartmentService extends LocalReferenceService<Department> {

    public DepartmentService() {
        super("departments.xml", Department::new, Department::getName);
    }
}
