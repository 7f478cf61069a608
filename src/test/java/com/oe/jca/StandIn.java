/*
 * Runs the Python back-end script as a subprocess on a free local port, copies its combined output
 * into a log buffer from a daemon reader thread, and waits for its startup line. It then points
 * the program's api.url setting at that process. Tests read the output with log, count and
 * waitLog; login obtains a session token for the client; close destroys the process.
 */
package com.oe.jca;

import com.oe.common.services.IPropertyService;
import com.oe.common.services.RestClient;
import com.oe.common.util.ServiceUtil;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** The back-end stand-in (stubs/server/backend.py) as a subprocess on a free port; api.url points at it. */
public final class StandIn implements Closeable {
    /** Licence-level bearer token the stand-in accepts in tests (its --test-token). */
    public static final String TOKEN = "test-licence-session";

    private final Process process;
    /**
     * StringBuffer because the reader thread appends while test threads read.
     */
    private final StringBuffer log = new StringBuffer();
    public final String url;

    public StandIn(String... args) throws Exception {
        int port;
        // Binding port 0 lets the OS choose a free port; the socket is closed at once so the
        // subprocess can bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        url = "http://localhost:" + port;
        List<String> cmd = new ArrayList<>(Arrays.asList("python3", "stubs/server/backend.py", "--port", "" + port,
                "--test-token", TOKEN));
        cmd.addAll(Arrays.asList(args));
        // stderr is merged into stdout, so error output also lands in the log and one reader
        // drains the single pipe.
        process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(process.getInputStream()))
                .lines().forEach(line -> log.append(line).append('\n')));
        reader.setDaemon(true);
        reader.start();
        // Waits up to 20 seconds for the startup line before any request is made.
        AppHarness.waitFor(() -> log.indexOf("Back-end stand-in on") >= 0, 20);
        // user settings win over conf/application.properties (no settings yet before the program starts)
        IPropertyService props = ServiceUtil.get(IPropertyService.class);
        // props is null until the program registers its property service, and then nothing is set
        // here.
        if (props != null) {
            props.put("api.url", url + "/api/v1");
        }
    }

    public String log() {
        return log.toString();
    }

    public int count(String text) {
        // Pattern.quote makes the text literal, and limit -1 keeps trailing empty pieces, so n
        // matches always give n+1 pieces: "a,b," split on "," gives 3 pieces, count 2.
        return log().split(Pattern.quote(text), -1).length - 1;
    }

    /** Waits until the log has a match of the pattern and returns the first group, or the match. */
    public String waitLog(String regex) throws InterruptedException {
        Pattern pattern = Pattern.compile(regex);
        // Waits up to 10 seconds, then matches again here, because the matcher inside the lambda
        // is not kept.
        AppHarness.waitFor(() -> pattern.matcher(log).find(), 10);
        Matcher m = pattern.matcher(log);
        m.find();
        return m.groupCount() > 0 ? m.group(1) : m.group();
    }

    /** A fresh session of the stand-in's user Ann; the client then uses its token. */
    public JSONObject login() throws Exception {
        // The fixed TOKEN authorises the login call itself; the session token in the answer then
        // replaces it for later requests.
        RestClient.getInstance().setToken(TOKEN);
        JSONObject session = RestClient.getInstance().post("login", new JSONObject()
                .put("email", "ann.lee@example.test").put("password", "ann-password-1").put("product", "jca"));
        RestClient.getInstance().setToken(session.getString("token"));
        return session;
    }

    @Override
    public void close() {
        // destroy asks the process to end and does not wait for it to exit.
        process.destroy();
    }
}
