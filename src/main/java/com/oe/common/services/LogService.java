/*
 * Finds the log folder by asking log4j's root logger for its first file appender that has a file
 * name.
 */
package com.oe.common.services;

import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.LogManager;

import java.io.File;
import java.util.Collections;

/**
 * Where the application's log files are written.
 */
public class LogService {

    /**
     * The folder of the root logger's log file (the "logs" folder in the user data folder; the demo mode
     * moves it), or "logs" in the working folder when no file appender is configured.
     */
    public String getLogsFolder() {
        // Appenders are checked in configuration order and the first FileAppender with a file
        // wins; console and other appenders are skipped.
        for (Object obj : Collections.list(LogManager.getRootLogger().getAllAppenders())) {
            Appender appender = (Appender) obj;
            if (appender instanceof FileAppender && ((FileAppender) appender).getFile() != null) {
                // getAbsoluteFile comes first so that a bare name such as app.log, whose getParent
                // is null, resolves to the working folder.
                return new File(((FileAppender) appender).getFile()).getAbsoluteFile().getParent();
            }
        }
        return new File("logs").getAbsolutePath();
    }
}
