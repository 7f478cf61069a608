/*
 * Builds a mailto address for the support mailbox from a subject and a body, then hands it to the
 * desktop mail client on a background daemon thread. The recipient comes from the property service
 * registered in ServiceUtil. When AWT cannot send mail, the address goes to OsUtil.openBrowser
 * instead, and any failure is only logged.
 */
package com.oe.common.util;

import com.oe.common.services.IPropertyService;

import java.awt.Desktop;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens the user's mail client with a message to support.
 */
public class MailUtils {
    private static final Logger log = LoggerFactory.getLogger(MailUtils.class);

    /** The support address is the property {@code support.email}. */
    public static void sendMailToSupport(String subject, String body) {
        IPropertyService prop = ServiceUtil.get(IPropertyService.class);
        // With no property service registered, the recipient is left empty; otherwise the property
        // value or the built-in default is used.
        String address = prop == null ? "" : prop.getOrDefault("support.email", "support@vendor.example");
        String uri = "mailto:" + address + "?subject=" + encode(subject) + "&body=" + encode(body);
        // AWT's desktop calls may never return on the FX thread, so they run on a thread of their own.
        Thread mailer = new Thread(() -> {
            try {
                if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.MAIL)) {
                    Desktop.getDesktop().mail(URI.create(uri));
                } else {
                    OsUtil.openBrowser(uri);
                }
            } catch (Exception e) {
                log.error("Can't open the mail client for " + uri, e);
            }
        }, "mail-to-support");
        // The thread is a daemon, so a mail call that never returns cannot keep the JVM alive at
        // exit.
        mailer.setDaemon(true);
        mailer.start();
    }

    private static String encode(String text) {
        // URLEncoder uses form encoding, which turns a space into '+', and mail clients read '+'
        // literally, so it is swapped for %20: "Login fails" becomes Login%20fails. A literal plus
        // is already %2B, so only spaces change, and null text encodes as empty.
        return URLEncoder.encode(text == null ? "" : text, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
