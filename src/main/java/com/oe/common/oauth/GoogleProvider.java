/*
 * Describes the Google OAuth 2 provider by its fixed name, endpoints and OpenID scopes.
 */
package com.oe.common.oauth;

public class GoogleProvider extends OAuthProvider {

    public GoogleProvider() {
        super("google", "https://accounts.google.com/o/oauth2/v2/auth", "https://oauth2.googleapis.com/token",
                "openid email profile");
    }
}
