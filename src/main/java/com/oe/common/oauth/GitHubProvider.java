/*
 * Describes the GitHub OAuth 2 provider by its fixed name, endpoints and requested scopes.
 */
package com.oe.common.oauth;

public class GitHubProvider extends OAuthProvider {

    public GitHubProvider() {
        super("github", "https://github.com/login/oauth/authorize", "https://github.com/login/oauth/access_token",
                "read:user user:email");
    }
}
