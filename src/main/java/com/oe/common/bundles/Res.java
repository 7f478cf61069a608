/*
 * Loads one resource bundle for the default locale on the first lookup and serves every later
 * string from it.
 */
package com.oe.common.bundles;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Access to the framework's own resource bundle, loaded on first use for the default locale.
 */
public class Res {

    private static final String BASE_NAME = "com.oe.common.bundles.text";
    private static ResourceBundle bundle;

    /**
     * Synchronized, so concurrent first calls load the bundle only once. The locale is read only
     * at that point, so a later change of the default locale is not picked up.
     */
    private static synchronized ResourceBundle bundle() {
        if (bundle == null) {
            bundle = ResourceBundle.getBundle(BASE_NAME, Locale.getDefault());
        }
        return bundle;
    }

    public static String get(String key) {
        return bundle().getString(key);
    }
}
