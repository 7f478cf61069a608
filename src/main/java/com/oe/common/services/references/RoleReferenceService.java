/*
 * Supplies at most one role, read from the current login on every getAll call; creating or adding
 * a role always throws UnsupportedOperationException.
 */
package com.oe.common.services.references;

import com.oe.common.model.LoginContext;
import com.oe.common.model.LoginData;
import com.oe.common.model.Role;

import java.util.Collections;
import java.util.List;

/**
 * Roles known to the client: the role of the logged-in user. Roles are defined on the server, so the client
 * cannot make new ones.
 */
public class RoleReferenceService implements IReferenceService<Role> {

    @Override
    public List<Role> getAll() {
        // With no logged-in user, or a user without a role, the list is empty and a selection list
        // offers no choices.
        LoginData authUser = LoginContext.inst().getAuthUser();
        return authUser == null || authUser.getRole() == null
                ? Collections.emptyList() : Collections.singletonList(authUser.getRole());
    }

    @Override
    public String getName(Role reference) {
        // String.valueOf shows a null role as the text "null" instead of throwing.
        return String.valueOf(reference);
    }

    @Override
    public Role create(String name) {
        throw new UnsupportedOperationException("Roles are defined on the server");
    }

    @Override
    public void add(Role reference) {
        throw new UnsupportedOperationException("Roles are defined on the server");
    }
}
