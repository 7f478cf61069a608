/*
 * Posts the user's e-mail and the product name to password/reset. The token mailed as a result is
 * what LoginSetPasswordTask later sends back.
 */
package com.oe.common.tasks;

import org.json.JSONObject;

import com.oe.common.services.RestClient;

/**
 * Asks the server to e-mail a password-reset token to the user.
 */
public class RequestNewPasswordTask extends CommonTask<Void> {

    private final String email;
    private final String productName;

    public RequestNewPasswordTask(String email, String productName) {
        super("password", "reset");
        this.email = email;
        this.productName = productName;
    }

    @Override
    protected Void call() throws Exception {
        // No part of the answer is read; the task only completes or fails.
        RestClient.getInstance().post("password/reset", new JSONObject().put("email", email).put("product", productName));
        return null;
    }
}
