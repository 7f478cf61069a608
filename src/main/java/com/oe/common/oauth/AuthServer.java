/*
 * Runs the browser leg of an OAuth 2 authorization-code flow. getCode starts a JDK HTTP server on
 * a free loopback port and opens the provider's authorize URL with a random state. It then waits
 * up to ten minutes on a latch that the redirect handler or stopServer releases. The redirect
 * handler records the code only when the returned state matches, answers the browser with a short
 * page and releases the latch. After the wait the server is stopped, and the handler receives the
 * code, or a failure unless the flow was cancelled.
 */
package com.oe.common.oauth;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.github.scribejava.core.model.OAuth2AccessToken;
import com.github.scribejava.core.oauth.OAuth20Service;
import com.oe.common.util.OsUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Receives the OAuth redirect on a local port. {@link #getCode} opens the browser on the
 * provider's authorize page and blocks until the code arrives, the user cancels
 * ({@link #stopServer}) or the wait times out.
 */
public class AuthServer {

    private static final Logger log = LoggerFactory.getLogger(AuthServer.class);
    private static final long WAIT_MINUTES = 10;

    public interface AuthorizeHandler {
        void onAuthorized(OAuth2AccessToken token, JSONObject profile);

        void onCodeReceived(String code, String redirectUri);

        void onFailed();
    }

    private final OAuthProvider provider;
    /**
     * Has a count of one, so the first release, by redirect or by stopServer, ends the wait, and
     * later countDowns do nothing.
     */
    private final CountDownLatch finished = new CountDownLatch(1);
    /**
     * Random per instance, so a redirect carrying a different state is refused and never records a
     * code.
     */
    private final String state = UUID.randomUUID().toString();
    private HttpServer server;
    /**
     * Volatile because stopServer may run on another thread while getCode reads the flag after the
     * wait.
     */
    private volatile boolean stopped;
    /**
     * Written on the HTTP server's thread and read by getCode after the latch, with volatile
     * making the write visible.
     */
    private volatile String code;

    public AuthServer(OAuthProvider provider) {
        this.provider = provider;
    }

    /** Blocks; calls the handler on this thread. */
    public void getCode(AuthorizeHandler handler) {
        String redirectUri;
        try {
            // Checked under the same lock as stopServer. A stop before this point ends the flow
            // before any server starts, and a stop after it finds the server to shut down.
            synchronized (this) {
                if (stopped) {
                    return;
                }
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
                server.createContext("/callback", this::onRedirect);
                server.start();
            }
            redirectUri = "http://localhost:" + server.getAddress().getPort() + "/callback";
            OAuth20Service service = provider.createService(redirectUri);
            OsUtil.openBrowser(service.getAuthorizationUrl(state));
            // The timeout result of await is ignored. A timeout simply leaves code null, which
            // leads to onFailed below.
            finished.await(WAIT_MINUTES, TimeUnit.MINUTES);
        } catch (Exception e) {
            log.error("OAuth authorization with " + provider.getName() + " failed", e);
            // stopped is read before stopServer sets it, so it tells whether someone else
            // cancelled. Only a failure that was not cancelled is reported.
            boolean cancelled = stopped;
            stopServer();
            if (!cancelled) {
                handler.onFailed();
            }
            return;
        }
        // Read before stopServer for the same reason as in the catch block.
        boolean cancelled = stopped;
        stopServer();
        // A received code takes priority, even if a cancel arrived after it.
        if (code != null) {
            handler.onCodeReceived(code, redirectUri);
        } else if (!cancelled) {
            handler.onFailed();
        }
    }

    public synchronized void stopServer() {
        stopped = true;
        finished.countDown();
        if (server != null) {
            // Waits up to one second for exchanges still in progress, such as a page being
            // written, before closing.
            server.stop(1);
            server = null;
        }
    }

    private void onRedirect(HttpExchange exchange) throws IOException {
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        // Both a matching state and a code are required. A provider error reply arrives without a
        // code and is only logged.
        boolean ok = state.equals(query.get("state")) && query.get("code") != null;
        if (ok) {
            code = query.get("code");
        } else {
            log.warn("OAuth redirect without code: {}", query.get("error"));
        }
        byte[] page = ("<html><body><p>" + (ok ? "Signed in. You can close this window and return to the application."
                : "Sign-in failed. Please return to the application.") + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        // Status 200 with the exact body length is sent either way, so only the page text tells
        // the user the outcome.
        exchange.sendResponseHeaders(200, page.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(page);
        }
        // Released only after the response is written, so getCode does not stop the server before
        // the browser has its page.
        finished.countDown();
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> map = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                // Pairs without = or with an empty name are skipped, and for a repeated name the
                // last value wins. Both halves are URL-decoded as UTF-8, so code=a%2Fb&state=x
                // gives code a/b and state x.
                if (eq > 0) {
                    map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }
}
