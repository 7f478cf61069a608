/*
 * Keeps two property entries, an encrypted licence session answer and a failed-check counter, and
 * saves the property service after each change. saveLocalLicenseInfo writes only answers whose
 * licence status is active, and resets the counter when it does. The readers return null or zero
 * for missing or unreadable values instead of throwing.
 */
package com.oe.common.util;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.oe.common.services.IPropertyService;

/**
 * Local licence info and the count of failed licence checks, kept in the properties.
 * The licence info is the last session answer in which the server confirmed the licence; it is
 * written only from such an answer.
 */
public class LoginTaskUtil {

    private static final Logger log = LoggerFactory.getLogger(LoginTaskUtil.class);

    private static final String INFO = "license.info";
    private static final String FAILED = "license.checks.failed";

    private LoginTaskUtil() {
    }

    public static int getFailedLicenseChecks() {
        try {
            // A missing entry counts as 0, and so does an entry that is not a number.
            return Integer.parseInt(props().getOrDefault(FAILED, "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static void incFailedLicenseChecks() {
        // Starting from a missing or unreadable entry, this stores 1.
        store(FAILED, String.valueOf(getFailedLicenseChecks() + 1));
    }

    /** The stored session answer of the last confirmed licence, or null. */
    public static JSONObject getLocalLicenseInfo() {
        String text = props().get(INFO);
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            // Decryption and JSON parsing both fail with runtime exceptions, so an entry that
            // cannot be read is logged and treated as no info.
            return new JSONObject(EncDec.decrypt(text));
        } catch (RuntimeException e) {
            log.warn("Unreadable local license info: {}", e.toString());
            return null;
        }
    }

    /**
     * Stores a session answer of the server as local licence info when it confirms an active
     * licence, and resets the failed-check count.
     */
    public static void saveLocalLicenseInfo(JSONObject session) {
        JSONObject license = session.optJSONObject("license");
        // A missing licence object, or any status other than license_active, leaves the stored
        // info and the counter untouched.
        if (license == null || !"license_active".equals(license.optString("status"))) {
            return;
        }
        // The reset is only put here; the save inside store below writes it together with the
        // info.
        props().put(FAILED, "0");
        store(INFO, EncDec.encrypt(session.toString()));
    }

    /** Drops the session token from the local licence info, so the next start asks for a login. */
    public static void clearSessionToken() {
        JSONObject info = getLocalLicenseInfo();
        // When there is no stored info, or the info has no token, nothing is written.
        if (info != null && info.has("token")) {
            info.remove("token");
            store(INFO, EncDec.encrypt(info.toString()));
        }
    }

    public static void clearLocalLicenseInfo() {
        // getLocalLicenseInfo reads an empty value as no info.
        store(INFO, "");
    }

    private static void store(String key, String value) {
        IPropertyService props = props();
        props.put(key, value);
        props.save();
    }

    private static IPropertyService props() {
        return ServiceUtil.get(IPropertyService.class);
    }
}
