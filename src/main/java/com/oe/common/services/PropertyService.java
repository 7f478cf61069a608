/*
 * Loads two properties files once at construction into separate in-memory sets. get consults the
 * user set, then the application set, and every typed getter goes through get. Only the user set
 * ever changes: put updates it in memory and save writes it back whole.
 */
package com.oe.common.services;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * Settings from two files: the writable user properties file and the read-only application properties,
 * which hold the defaults. Lookups read the user value first.
 */
public class PropertyService implements IPropertyService {
    private static final Logger log = LoggerFactory.getLogger(PropertyService.class);

    private final Path userPropsPath;
    private final Properties userProps = new Properties();
    private final Properties appProps = new Properties();

    public PropertyService(String userPropsPath, String appPropsPath) {
        this.userPropsPath = Paths.get(userPropsPath);
        load(userProps, this.userPropsPath);
        load(appProps, Paths.get(appPropsPath));
    }

    /**
     * A missing or unreadable file is only logged and leaves that set empty, so the service still
     * starts and lookups fall back to the other file or to the caller's default.
     */
    private static void load(Properties props, Path path) {
        if (!Files.isRegularFile(path)) {
            log.warn("Properties file " + path + " not found");
            return;
        }
        try (InputStream in = Files.newInputStream(path)) {
            props.load(in);
        } catch (IOException e) {
            log.error("Cannot read properties file " + path, e);
        }
    }

    @Override
    public String get(String key) {
        String value = userProps.getProperty(key);
        return value != null ? value : appProps.getProperty(key);
    }

    @Override
    public String getOrDefault(String key, String defaultValue) {
        String value = get(key);
        return value != null ? value : defaultValue;
    }

    @Override
    public int getOrDefault(String key, int defaultValue) {
        String value = get(key);
        // The value is trimmed before parsing, so " 42 " gives 42; a non-numeric value throws
        // NumberFormatException instead of falling back to the default.
        return value != null ? Integer.parseInt(value.trim()) : defaultValue;
    }

    @Override
    public boolean isTrue(String key) {
        // parseBoolean returns false for null, so an unset key counts as false.
        return Boolean.parseBoolean(get(key));
    }

    @Override
    public void put(String key, String value) {
        userProps.setProperty(key, value);
    }

    @Override
    public void save() {
        // newOutputStream truncates the file, so the written set replaces all earlier user values
        // in it.
        try (OutputStream out = Files.newOutputStream(userPropsPath)) {
            userProps.store(out, null);
        } catch (IOException e) {
            log.error("Cannot save properties file " + userPropsPath, e);
        }
    }
}
