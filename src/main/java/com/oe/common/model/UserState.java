package com.oe.common.model;

/**
 * State of a user account, as named by the server.
 */
public enum UserState {
    UserExists, NoUser, PasswordReset, AwaitingApprovals, Rejected, Deactivated
}
