/*
 * Eagerly created singleton that stores the current user's role for the session and logs each
 * change.
 */
package com.oe.jca.auth;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the application role of the logged-in user for the session.
 */
public class AuthenticationManager {

    private static final Logger log = LoggerFactory.getLogger(AuthenticationManager.class);
    private static final AuthenticationManager instance = new AuthenticationManager();

    /**
     * Null until setCurrentUserRole is called, and replaced on each call.
     */
    private UserRole currentUserRole;

    private AuthenticationManager() {
    }

    public static AuthenticationManager inst() {
        return instance;
    }

    public void setCurrentUserRole(UserRole role) {
        currentUserRole = role;
        log.info("Current user role: {}", currentUserRole);
    }
}
