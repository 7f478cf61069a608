/*
 * Keeps one process-wide product name for the logged-in user in an eagerly created singleton
 * reached through inst(). loginUser records the name only after LoginContext confirms a login, and
 * logs the user's email with it.
 */
package com.oe.common.project;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.oe.common.model.LoginContext;
import com.oe.common.services.NotLoggedInException;

/**
 * Holds the product the logged-in user works with.
 */
public class ProjectManager {

    private static final Logger log = LoggerFactory.getLogger(ProjectManager.class);
    private static final ProjectManager instance = new ProjectManager();

    private String productName;

    private ProjectManager() {
    }

    public static ProjectManager inst() {
        return instance;
    }

    /** Binds the logged-in user to a product; fails when nobody is logged in. */
    public void loginUser(String productName) throws NotLoggedInException {
        // The check runs before the assignment, so a failed call leaves any earlier product name
        // in place.
        if (!LoginContext.inst().isLoggedIn()) {
            throw new NotLoggedInException("No user is logged in");
        }
        this.productName = productName;
        log.info("User {} works with {}", LoginContext.inst().getAuthUser().getUser().getEmail(), this.productName);
    }
}
