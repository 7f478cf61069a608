/*
 * Keeps generated report files in one folder under the application's temporary folder. init()
 * creates the folder, createBaseName and the create*File methods name the Word and PDF files in
 * it, and cleanup() empties it. The folder is a static field fixed at class load and shared by all
 * services and by ReportBuilder's PDF export.
 */
package com.oe.common.reports;

import com.oe.common.util.OsUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base report service: owns the temporary folder where report files are written and removes
 * them at cleanup. Subclasses implement generate.
 */
public abstract class DefaultReportService implements IReportService {

    private static final Logger log = LoggerFactory.getLogger(DefaultReportService.class);

    /** The report folder; the PDF export also writes its images here. */
    public static final File reportDir = new File(OsUtil.getAppTmp(), "reports");

    public void init() {
        // A failure is only logged, and init returns normally.
        if (!reportDir.exists() && !reportDir.mkdirs()) {
            log.error("Could not create report folder: " + reportDir.getAbsolutePath());
        }
    }

    /**
     * The name is derived from the document content and the report type, so equal content maps
     * to the same files.
     */
    protected String createBaseName(String xml, ReportType type) throws Exception {
        // Example: for SUMMARY the name is "summary-" plus the first 12 digest bytes as 24 hex
        // digits, 32 characters in all; %02x prints a negative byte as its two unsigned hex
        // digits, so each byte gives exactly two.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(xml.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder(type.name().toLowerCase()).append('-');
        for (int i = 0; i < 12; i++) {
            sb.append(String.format("%02x", hash[i]));
        }
        return sb.toString();
    }

    protected File createWordFile(String baseName) {
        return new File(reportDir, baseName + ".docx");
    }

    protected File createPdfFile(String baseName) {
        return new File(reportDir, baseName + ".pdf");
    }

    @Override
    public void cleanup() {
        // Only regular files directly in the folder are deleted and subfolders stay; a missing
        // folder makes listFiles return null.
        File[] files = reportDir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isFile() && !f.delete()) {
                log.warn("Could not delete temporary report file: " + f.getAbsolutePath());
            }
        }
    }
}
