/*
 * Checked exception signalling that an action was attempted with no user logged in.
 */
package com.oe.common.services;

/**
 * Thrown when an action needs a logged-in user and there is none.
 */
public class NotLoggedInException extends Exception {

    public NotLoggedInException(String message) {
        super(message);
    }
}
