/*
 * Sends the email and product to user/state with the token already held by RestClient, and returns
 * two enums read from the answer.
 */
package com.oe.common.tasks;

import org.json.JSONObject;

import com.oe.common.model.AuthService;
import com.oe.common.model.UserState;
import com.oe.common.services.RestClient;

/**
 * Asks the server for the state of an account and the service the account logs in with.
 * Needs the licence-level session.
 */
public class GetUserStateTask extends CommonTask<UserState> {

    private final String email;
    private final String productName;
    /**
     * Written on the worker thread before call returns and read afterwards from another thread,
     * hence volatile.
     */
    private volatile AuthService authService;

    public GetUserStateTask(String email, String productName) {
        super("user state", "get");
        this.email = email;
        this.productName = productName;
    }

    public AuthService getAuthService() {
        return authService;
    }

    @Override
    protected UserState call() throws Exception {
        JSONObject answer = RestClient.getInstance().post("user/state",
                new JSONObject().put("email", email).put("product", productName));
        // optEnum without a default gives null when the field is missing or not a constant name,
        // so both the state and getAuthService can be null.
        authService = answer.optEnum(AuthService.class, "authService");
        return answer.optEnum(UserState.class, "state");
    }
}
