/*
 * Reads documents from files and writes them to XML text with Simple XML, through a shared
 * registry of value transforms. registerTransform binds each type at most once in a static
 * matcher. Every read or write then builds a new Persister over that matcher and the shared
 * format, so it sees all bindings made so far.
 */
package com.oe.common.framework;

import java.io.File;
import java.io.StringWriter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.stream.Format;
import org.simpleframework.xml.transform.RegistryMatcher;
import org.simpleframework.xml.transform.Transform;

/**
 * XML (de)serialisation of documents with Simple XML. Value transforms registered with
 * {@link #registerTransform(Class, Transform)} are used by every later read and write.
 */
public class IO {

    private static final RegistryMatcher matcher = new RegistryMatcher();
    private static final Map<Class<?>, Transform<?>> transforms = new ConcurrentHashMap<>();
    /**
     * Indents nested elements by four spaces and writes the given XML declaration at the top of
     * each document.
     */
    private static final Format format = new Format(4, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>");

    public static void registerTransform(Class<?> type, Transform<?> transform) {
        // putIfAbsent keeps the first transform registered for a type, and a later registration
        // for the same type is ignored. The matcher is therefore bound once per type and never
        // rebound.
        if (transforms.putIfAbsent(type, transform) == null) {
            synchronized (matcher) {
                matcher.bind(type, transform);
            }
        }
    }

    private static Persister persister() {
        // A fresh persister per call, so transforms registered after an earlier call are honoured.
        return new Persister(matcher, format);
    }

    public static <T> T read(Class<T> type, File file) throws Exception {
        return persister().read(type, file);
    }

    public static String writeToText(Object doc) throws Exception {
        StringWriter writer = new StringWriter();
        persister().write(doc, writer);
        return writer.toString();
    }
}
