/*
 * Logs in with the stored licence key pair and product name, then installs the returned session
 * token on the shared RestClient. It must finish before the requests that rely on that token.
 * Missing credentials fail before any network call is made.
 */
package com.oe.common.tasks;

import java.io.IOException;

import org.json.JSONObject;

import com.oe.common.services.RestClient;

/**
 * Opens a licence-level session with the server. Later user-state, password and login
 * requests run in this session.
 */
public class LoginUnauthenticatedTask extends CommonTask<Void> {

    private final String username;
    private final String password;
    private final String productName;

    public LoginUnauthenticatedTask(String username, String password, String productName) {
        super("login", "unauthenticated");
        this.username = username;
        this.password = password;
        this.productName = productName;
    }

    @Override
    protected Void call() throws Exception {
        if (username == null || password == null) {
            throw new IOException("No licence key is stored");
        }
        RestClient rest = RestClient.getInstance();
        // The old token is cleared first so the login post carries none. If the answer holds no
        // token, getString throws and the client is left with no token at all.
        rest.setToken(null);
        JSONObject answer = rest.post("login/unauthenticated", new JSONObject()
                .put("email", username).put("password", password).put("product", productName));
        rest.setToken(answer.getString("token"));
        return null;
    }
}
