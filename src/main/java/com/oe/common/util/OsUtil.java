/*
 * Detects the operating system from the os.name property, provides a per-application temporary
 * folder and opens addresses in the system's handler. openBrowser prefers the HostServices
 * instance registered in ServiceUtil and falls back to AWT Desktop.
 */
package com.oe.common.util;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;

import javafx.application.HostServices;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Operating system helpers.
 */
public class OsUtil {
    private static final Logger log = LoggerFactory.getLogger(OsUtil.class);

    /**
     * Read and lower-cased once at class load, so the prefix checks ignore case; a missing
     * property gives an empty name, and both checks then return false.
     */
    private static final String osName = System.getProperty("os.name", "").toLowerCase();

    public static boolean isWindows() {
        return osName.startsWith("windows");
    }

    public static boolean isMac() {
        return osName.startsWith("mac");
    }

    /** The application's temporary folder, created if needed. */
    public static File getAppTmp() {
        File tmp = new File(System.getProperty("java.io.tmpdir"), "oe-app");
        // A failed mkdirs is only logged; the path is returned even when the folder does not
        // exist.
        if (!tmp.exists() && !tmp.mkdirs()) {
            log.error("Can't create temporary folder {}", tmp);
        }
        return tmp;
    }

    /** Opens the address in the system browser (or the application registered for it). */
    public static void openBrowser(String url) {
        HostServices hostServices = ServiceUtil.get(HostServices.class);
        if (hostServices != null) {
            hostServices.showDocument(url);
            return;
        }
        try {
            // Desktop failures, including an unsupported browse action, are caught and logged
            // instead of thrown.
            Desktop.getDesktop().browse(URI.create(url));
        } catch (Exception e) {
            log.error("Can't open " + url, e);
        }
    }
}
