/*
 * Describes an OAuth 2 provider by name, authorize address, token address and scope, and turns it
 * into a scribejava OAuth20Service on demand. Subclasses only pass fixed values to the
 * constructor. createService looks up settings through IPropertyService on every call, so changed
 * settings apply to the next service built.
 */
package com.oe.common.oauth;

import com.github.scribejava.core.builder.ServiceBuilder;
import com.github.scribejava.core.builder.api.DefaultApi20;
import com.github.scribejava.core.oauth.OAuth20Service;
import com.oe.common.services.IPropertyService;
import com.oe.common.util.ServiceUtil;

/**
 * An OAuth 2 identity provider. The client id and the authorize address come from the settings
 * {@code oauth.<name>.client.id} and {@code oauth.<name>.authorize.url} (default: the provider's
 * own). The code is exchanged for a token by the server, not here.
 */
public abstract class OAuthProvider {

    private final String name;
    private final String authorizeUrl;
    private final String tokenUrl;
    private final String scope;

    protected OAuthProvider(String name, String authorizeUrl, String tokenUrl, String scope) {
        this.name = name;
        this.authorizeUrl = authorizeUrl;
        this.tokenUrl = tokenUrl;
        this.scope = scope;
    }

    public String getName() {
        return name;
    }

    /** A scribejava service that sends the browser back to the given address. */
    public OAuth20Service createService(String callback) {
        IPropertyService props = ServiceUtil.get(IPropertyService.class);
        // Only the authorize address can be overridden by a setting; the token address always
        // comes from the constructor.
        String authorize = props.getOrDefault("oauth." + name + ".authorize.url", authorizeUrl);
        DefaultApi20 api = new DefaultApi20() {
            @Override
            public String getAccessTokenEndpoint() {
                return tokenUrl;
            }

            @Override
            protected String getAuthorizationBaseUrl() {
                return authorize;
            }
        };
        // The client id is read with get and has no fallback, unlike the authorize address; the
        // builder receives only the client id, callback and scope.
        return new ServiceBuilder(props.get("oauth." + name + ".client.id")).callback(callback).defaultScope(scope).build(api);
    }
}
