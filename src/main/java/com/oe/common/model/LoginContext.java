/*
 * Holds the process-wide login state: login data, email, account state and identity provider.
 * Being logged in also needs a token on the shared RestClient, and clear drops that token together
 * with the stored session. Credentials for a licence-level account are derived from the
 * license.key property without any server call.
 */
package com.oe.common.model;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Locale;

import com.oe.common.services.IPropertyService;
import com.oe.common.services.RestClient;
import com.oe.common.util.LoginTaskUtil;
import com.oe.common.util.ServiceUtil;

/**
 * Session and login state of the client.
 */
public class LoginContext {

    private static final LoginContext instance = new LoginContext();

    /**
     * Volatile, so a user set on one thread is visible to isLoggedIn on other threads.
     */
    private volatile LoginData authUser;
    private String email;
    private UserState userState;
    private AuthService authService;

    private LoginContext() {
    }

    public static LoginContext inst() {
        return instance;
    }

    public LoginData getAuthUser() {
        return authUser;
    }

    public void setAuthUser(LoginData authUser) {
        this.authUser = authUser;
    }

    /** True when a user is set and the server session of that user is open. */
    public boolean isLoggedIn() {
        // Both conditions are required, so login data without an open token still counts as logged
        // out.
        return authUser != null && RestClient.getInstance().getToken() != null;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setUserState(UserState userState) {
        this.userState = userState;
    }

    public AuthService getAuthService() {
        return authService;
    }

    public void setAuthService(AuthService authService) {
        this.authService = authService;
    }

    /** Forgets the user, the login state and the server session (also the stored one). */
    public void clear() {
        authUser = null;
        email = null;
        userState = null;
        authService = null;
        // The in-memory token is dropped first, and then clearSessionToken removes the persisted
        // copy.
        RestClient.getInstance().setToken(null);
        LoginTaskUtil.clearSessionToken();
    }

    /** Login name of the licence-level user, derived from the stored licence key; null without a key. */
    public String calcUnauthenticatedUserEmail() {
        String key = licenseKey();
        return key == null ? null : key.toLowerCase(Locale.US) + "@license.key";
    }

    /** Password of the licence-level user, derived from the stored licence key; null without a key. */
    public String calcUnauthenticatedUserPassword() {
        String key = licenseKey();
        if (key == null) {
            return null;
        }
        try {
            // Hashes the UTF-8 text license: followed by the trimmed key with SHA-256 and renders
            // it as 64 lower-case hex characters. Unlike in the email, the key is not lower-cased
            // here.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(("license:" + key).getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(hash);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must support SHA-256, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    private static String licenseKey() {
        IPropertyService props = ServiceUtil.get(IPropertyService.class);
        String key = props == null ? null : props.get("license.key");
        // A blank value counts as absent, so a key of only whitespace gives null credentials from
        // both calc methods.
        return key == null || key.isBlank() ? null : key.trim();
    }
}
