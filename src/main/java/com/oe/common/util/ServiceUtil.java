/*
 * Holds one service instance per exact class key in a concurrent map shared by the whole process;
 * put replaces any earlier instance for the same key.
 */
package com.oe.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Global registry of services, keyed by class.
 */
public class ServiceUtil {

    private static final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

    public static <T> void put(Class<T> type, T instance) {
        services.put(type, instance);
    }

    /** @return the service registered for type, or null if there is none */
    public static <T> T get(Class<T> type) {
        // Lookup is by exact class, so an instance put under an interface is found only through
        // that interface, and ConcurrentHashMap rejects a null instance in put.
        return type.cast(services.get(type));
    }
}
