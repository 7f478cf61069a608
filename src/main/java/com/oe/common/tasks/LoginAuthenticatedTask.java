/*
 * Builds the login body from either credential form, posts it, and on a session answer updates the
 * shared login state. A refused login makes the post throw and fails the task before any state
 * changes.
 */
package com.oe.common.tasks;

import org.json.JSONObject;

import com.oe.common.model.LoginContext;
import com.oe.common.model.LoginData;
import com.oe.common.services.RestClient;
import com.oe.common.util.LoginTaskUtil;

/**
 * Logs a user in, with email and password or with an OAuth code ("provider: &lt;id&gt;" as user
 * name and "code:&lt;code&gt;; redirect_uri: &lt;uri&gt;" as password). On success the user is set
 * in LoginContext, the session token in RestClient, and the licence the server confirmed is
 * stored as local licence info.
 */
public class LoginAuthenticatedTask extends CommonTask<LoginData> {

    private static final String PROVIDER = "provider:";

    private final String username;
    private final String password;
    private final String productName;

    public LoginAuthenticatedTask(String username, String password, String productName) {
        super("login", "authenticated");
        this.username = username;
        this.password = password;
        this.productName = productName;
    }

    public LoginAuthenticatedTask(String username, String password) {
        this(username, password, null);
    }

    @Override
    protected LoginData call() throws Exception {
        JSONObject body = new JSONObject();
        // Example: user name "provider: p1" with password "code:abc; redirect_uri: x" gives
        // {"provider":"p1","code":"abc","redirectUri":"x"}.
        if (username.startsWith(PROVIDER)) {
            body.put("provider", username.substring(PROVIDER.length()).trim());
            for (String part : password.split(";")) {
                // Each part must contain a colon, or substring(0, -1) throws and the task fails;
                // any name other than code is stored as redirectUri.
                int colon = part.indexOf(':');
                String name = part.substring(0, colon).trim();
                body.put("code".equals(name) ? "code" : "redirectUri", part.substring(colon + 1).trim());
            }
        } else {
            body.put("email", username).put("password", password);
        }
        // The product is left out of the body when the two-argument constructor was used.
        if (productName != null) {
            body.put("product", productName);
        }
        JSONObject session = RestClient.getInstance().post("login", body);
        LoginData loginData = new LoginData(session);
        // A session without a token throws here, after LoginData is built but before the token,
        // LoginContext or stored licence info change.
        RestClient.getInstance().setToken(session.getString("token"));
        LoginContext.inst().setAuthUser(loginData);
        LoginTaskUtil.saveLocalLicenseInfo(session);
        return loginData;
    }
}
