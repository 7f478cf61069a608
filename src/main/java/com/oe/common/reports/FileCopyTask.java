/*
 * Copies one file to another in 64 KiB chunks on a task thread, publishing the running byte count
 * both to the caller's LongProperty and to the task's progress. Failures in opening, reading or
 * writing are caught, logged and turned into a false result with an error message instead of an
 * exception.
 */
package com.oe.common.reports;

import com.oe.common.tasks.CommonTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javafx.beans.property.LongProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Copies a file, counting the bytes copied. The value is false when the copy failed; see
 * getErrorMessage().
 */
public class FileCopyTask extends CommonTask<Boolean> {

    private static final Logger log = LoggerFactory.getLogger(FileCopyTask.class);

    private final LongProperty bytesCopied;
    private final File source;
    private final File destination;

    public FileCopyTask(LongProperty bytesCopied, File source, File destination) {
        super("report", "copy");
        this.bytesCopied = bytesCopied;
        this.source = source;
        this.destination = destination;
    }

    @Override
    protected Boolean call() throws Exception {
        // The total is read before copying; e.g. a 200 KiB file reports 64, 128, 192 and then 200
        // KiB.
        long total = source.length();
        long copied = 0;
        // FileOutputStream truncates an existing destination; a missing source raises
        // FileNotFoundException, which is an IOException, and so yields false.
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(destination)) {
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                copied += n;
                bytesCopied.set(copied);
                updateProgress(copied, total);
            }
            return true;
        } catch (IOException e) {
            log.error("Could not copy " + source + " to " + destination, e);
            setErrorMessage(e.getLocalizedMessage());
            return false;
        }
    }
}
