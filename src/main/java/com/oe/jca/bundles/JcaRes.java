/*
 * Holds one process-wide resource bundle for the chosen locale. init must run before get,
 * getOrDefault or getBundle return anything useful, and calling it again replaces the bundle for
 * every caller.
 */
package com.oe.jca.bundles;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class JcaRes {
    private static ResourceBundle bundle;
    private static Locale currentLocale;

    /**
     * Throws MissingResourceException for an unknown key; getOrDefault falls back to a default
     * instead.
     */
    public static String get(String key) {
        return bundle.getString(key);
    }

    public static String getOrDefault(String key, String def) {
        try {
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            return def;
        }
    }

    public static ResourceBundle getBundle() {
        return bundle;
    }

    public static void init(Locale locale) {
        currentLocale = locale;
        bundle = ResourceBundle.getBundle("com.oe.jca.bundles.text", locale);
    }

    public static Locale getCurrentLocale() {
        return currentLocale;
    }
}
