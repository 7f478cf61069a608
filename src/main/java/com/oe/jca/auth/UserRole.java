/*
 * The two roles a user can hold in the application.
 */
package com.oe.jca.auth;

/**
 * Role of the user in the application.
 */
public enum UserRole {
    USER, ADMIN
}
