/*
 * Wraps a Honeybadger notice reporter whose target address may be overridden from the property
 * service before the reporter is built. report sends one throwable and turns the result into a
 * notice id string, or null on failure, logging in both cases.
 */
package com.oe.common.framework;

import com.oe.common.services.IPropertyService;
import com.oe.common.util.ServiceUtil;

import io.honeybadger.reporter.HoneybadgerReporter;
import io.honeybadger.reporter.NoticeReportResult;
import io.honeybadger.reporter.NoticeReporter;
import io.honeybadger.reporter.config.StandardConfigContext;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends errors to the Honeybadger error tracker. The notice address comes from the property
 * {@code honeybadger.url} when it is set, otherwise from the configuration given.
 */
public class UncaughtExceptionReporter {
    private static final Logger log = LoggerFactory.getLogger(UncaughtExceptionReporter.class);

    private final NoticeReporter reporter;

    public UncaughtExceptionReporter(StandardConfigContext config) {
        // When the property service is not registered, or the property is missing or blank, the
        // config keeps the address it came with.
        IPropertyService prop = ServiceUtil.get(IPropertyService.class);
        String url = prop == null ? null : prop.get("honeybadger.url");
        if (url != null && !url.trim().isEmpty()) {
            config.setHoneybadgerUrl(URI.create(url.trim()));
        }
        // The override must be applied before this line, because the reporter is built from the
        // config as it stands now.
        reporter = new HoneybadgerReporter(config);
    }

    /**
     * Sends the error and returns the notice id, or null when the notice could not be sent.
     */
    public String report(Throwable error) {
        NoticeReportResult result = reporter.reportError(error);
        // A missing result or a missing id counts as not sent, and the error itself is then logged
        // locally instead.
        if (result == null || result.getId() == null) {
            log.error("Error report could not be sent", error);
            return null;
        }
        log.info("Error report sent, notice id {}", result.getId());
        return result.getId().toString();
    }
}
