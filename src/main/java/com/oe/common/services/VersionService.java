/*
 * Reads the running version text once in the constructor and splits it into three numbers that the
 * getters and the update check share. checkVersion fetches the server's latest version on a
 * background JavaFX Task, parses it the same way and compares the two arrays part by part.
 */
package com.oe.common.services;

import com.oe.common.bundles.Res;
import com.oe.common.util.Message;
import com.oe.common.util.TaskUtil;
import javafx.concurrent.Task;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The application version, read from the resource /version.properties (filled in from the build's version),
 * and the check for a newer version on the server.
 */
public class VersionService {
    private static final Logger log = LoggerFactory.getLogger(VersionService.class);
    private static final Pattern NUMBER = Pattern.compile("\\d+");

    private final String version;
    private final int[] parts;

    public VersionService() {
        Properties props = new Properties();
        try (InputStream in = VersionService.class.getResourceAsStream("/version.properties")) {
            if (in != null) {
                props.load(in);
            } else {
                log.error("Resource /version.properties not found");
            }
        } catch (IOException e) {
            log.error("Cannot read /version.properties", e);
        }
        // With no resource or no version key the text is empty and all three parts are 0, so any
        // server version compares as newer.
        version = props.getProperty("version", "").trim();
        parts = parse(version);
    }

    /** major, minor and build number of a version text such as "2.5.13" or "2.5.13-SNAPSHOT". */
    private static int[] parse(String text) {
        int[] result = new int[3];
        Matcher m = NUMBER.matcher(text);
        for (int i = 0; i < result.length && m.find(); i++) {
            result[i] = Integer.parseInt(m.group());
        }
        return result;
    }

    public String getVersionString() {
        return version;
    }

    public int getMajor() {
        return parts[0];
    }

    public int getMinor() {
        return parts[1];
    }

    public int getBuild() {
        return parts[2];
    }

    /**
     * Asks the server for the latest version ({@code GET version/latest}, answer {@code {"version": "x.y.z"}})
     * in the background and tells the user whether it is newer than
     * this one.
     */
    public void checkVersion() {
        Task<String> task = new Task<String>() {
            @Override
            protected String call() throws Exception {
                // Runs on the worker thread; a failed request or a missing version field throws
                // and sends the task to the failure handler.
                return RestClient.getInstance().get("version/latest").getString("version").trim();
            }
        };
        // JavaFX runs the succeeded and failed handlers on the application thread, so they may
        // touch the UI.
        task.setOnSucceeded(event -> {
            String latest = task.getValue();
            log.info("Latest version is " + latest + ", running " + version);
            // Example: latest "2.6.0" against running 2.5.13 is decided at the minor part, 6 > 5,
            // so the newer-version message is shown; an equal or older version gives the
            // up-to-date message.
            if (compare(parse(latest), parts) > 0) {
                Message.info(Res.get("version.check.title"), String.format(Res.get("version.check.available"), latest, version));
            } else {
                Message.info(Res.get("version.check.title"), String.format(Res.get("version.check.uptodate"), version));
            }
        });
        task.setOnFailed(event -> {
            log.error("Version check failed", task.getException());
            Message.error(task, Res.get("version.check.failed"));
        });
        TaskUtil.start(task);
    }

    /**
     * Both arrays come from parse and have three entries; the first differing part decides, and 0
     * means all parts are equal.
     */
    private static int compare(int[] a, int[] b) {
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) {
                return Integer.compare(a[i], b[i]);
            }
        }
        return 0;
    }
}
