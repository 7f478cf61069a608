/*
 * Ties the file-backed reference service to organizations: organizations.xml, built from a typed
 * name.
 */
package com.oe.jca.services.references;

import com.oe.jca.model.references.Organization;

/**
 * The organizations known to this client.
 */
public class OrganizationService extends LocalReferenceService<Organization> {

    public OrganizationService() {
        super("organizations.xml", Organization::new, Organization::getName);
    }
}
