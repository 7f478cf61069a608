/*
 * Sets the Jersey client timeouts in milliseconds: 10 seconds to connect and 30 seconds to wait
 * for data.
 */
package com.oe.common.services;

import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.ClientProperties;

/**
 * Jersey client configuration of the REST clients: connect and read timeouts.
 */
public class RestClientConfig extends ClientConfig {

    public RestClientConfig() {
        property(ClientProperties.CONNECT_TIMEOUT, 10_000);
        property(ClientProperties.READ_TIMEOUT, 30_000);
    }
}
