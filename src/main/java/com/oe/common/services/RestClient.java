/*
 * Wraps one shared JAX-RS client behind a lazily created singleton. Every verb method goes through
 * send, which reads the server address from settings, adds the bearer token when one is set and
 * returns the raw body. json then turns that body into a JSONObject. The token is shared state:
 * login and licence tasks set it, and every later request from any thread picks up the current
 * value.
 */
package com.oe.common.services;

import java.io.IOException;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientResponseContext;
import javax.ws.rs.client.ClientResponseFilter;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.oe.common.util.ServiceUtil;

/**
 * HTTP client of the server API at the {@code api.url} setting. After a login it sends the
 * session token as a bearer token with every request.
 */
public class RestClient {

    private static final Logger log = LoggerFactory.getLogger(RestClient.class);
    private static RestClient instance;

    private final Client client;
    /**
     * volatile because tasks set it on background threads while other threads send requests.
     */
    private volatile String token;

    /** Logs every answer of the server; failures as warnings. */
    public static class LoggingClientResponseFilter implements ClientResponseFilter {
        @Override
        public void filter(ClientRequestContext request, ClientResponseContext response) {
            if (response.getStatus() >= 400) {
                log.warn("{} {} -> {}", request.getMethod(), request.getUri(), response.getStatus());
            } else {
                log.debug("{} {} -> {}", request.getMethod(), request.getUri(), response.getStatus());
            }
        }
    }

    private RestClient() {
        client = ClientBuilder.newBuilder().withConfig(new RestClientConfig())
                .register(new LoggingClientResponseFilter()).build();
    }

    /**
     * synchronized so that two threads calling first at the same time cannot build two clients.
     */
    public static synchronized RestClient getInstance() {
        if (instance == null) {
            instance = new RestClient();
        }
        return instance;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public JSONObject get(String path) throws IOException {
        return json(send("GET", path, null));
    }

    public JSONObject post(String path, JSONObject body) throws IOException {
        return json(send("POST", path, Entity.entity(body.toString(), MediaType.APPLICATION_JSON_TYPE)));
    }

    public JSONObject put(String path, JSONObject body) throws IOException {
        return json(send("PUT", path, Entity.entity(body.toString(), MediaType.APPLICATION_JSON_TYPE)));
    }

    public JSONObject delete(String path) throws IOException {
        return json(send("DELETE", path, null));
    }

    /**
     * Sends one request and returns the body of a 2xx answer. Any other answer raises an
     * IOException with the server's {@code error} text.
     */
    private String send(String method, String path, Entity<?> entity) throws IOException {
        IPropertyService props = ServiceUtil.get(IPropertyService.class);
        String apiUrl = props == null ? null : props.get("api.url");
        // Read on every call, so a changed api.url takes effect without rebuilding the client; a
        // missing property service also ends here.
        if (apiUrl == null || apiUrl.isBlank()) {
            throw new IOException("No server address (api.url) is set");
        }
        Invocation.Builder request = client.target(apiUrl).path(path).request();
        // Copied to a local once, so the null check and the header use the same value even if
        // another thread clears the token in between.
        String t = token;
        if (t != null) {
            request.header(HttpHeaders.AUTHORIZATION, "Bearer " + t);
        }
        // try-with-resources closes the Response, releasing the connection, on both the success
        // and the error path.
        try (Response response = entity == null ? request.method(method) : request.method(method, entity)) {
            String body = response.hasEntity() ? response.readEntity(String.class) : "";
            if (response.getStatusInfo().getFamily() != Response.Status.Family.SUCCESSFUL) {
                throw new IOException(errorText(response, body));
            }
            return body;
        }
    }

    /**
     * Expects an error body like {"error":"Wrong password"}; an empty or non-JSON body, or one
     * without error, makes org.json throw JSONException, and the text becomes for example "HTTP
     * 404 Not Found".
     */
    private static String errorText(Response response, String body) {
        try {
            return new JSONObject(body).getString("error");
        } catch (JSONException e) {
            return "HTTP " + response.getStatus() + " " + response.getStatusInfo().getReasonPhrase();
        }
    }

    private static JSONObject json(String body) {
        // A blank body, such as that of a 204 answer, becomes an empty object rather than an
        // error; a non-JSON 2xx body makes the JSONObject constructor throw JSONException.
        return body == null || body.isBlank() ? new JSONObject() : new JSONObject(body);
    }
}
