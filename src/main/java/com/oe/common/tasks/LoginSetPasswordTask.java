/*
 * Sends the reset token, e-mail address and new password to the server's password/set endpoint.
 * The task returns nothing, so success means only that the post came back without an exception.
 */
package com.oe.common.tasks;

import org.json.JSONObject;

import com.oe.common.services.RestClient;

/**
 * Sets a new password with the token the server e-mailed.
 */
public class LoginSetPasswordTask extends CommonTask<Void> {

    private final String authToken;
    private final String email;
    private final String newPassword;

    public LoginSetPasswordTask(String authToken, String email, String newPassword) {
        super("password", "set");
        this.authToken = authToken;
        this.email = email;
        this.newPassword = newPassword;
    }

    @Override
    protected Void call() throws Exception {
        // Only the token is trimmed, so spaces around it are dropped. E-mail and password go out
        // exactly as entered, and a null token throws NullPointerException here.
        RestClient.getInstance().post("password/set", new JSONObject()
                .put("token", authToken.trim()).put("email", email).put("password", newPassword));
        return null;
    }
}
