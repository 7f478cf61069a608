/*
 * Identity providers of an account, named as the server names them.
 */
package com.oe.common.model;

/**
 * Identity provider of a user account, as named by the server.
 */
public enum AuthService {
    OE, Google, GitHub
}
