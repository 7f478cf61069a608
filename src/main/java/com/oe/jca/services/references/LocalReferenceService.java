/*
 * Keeps a list of reference entries in one XML file in the references folder under the home path
 * that DBManager reports, using Simple XML's Persister in both directions. Subclasses supply the
 * file name, a factory from a typed name to an entry, and a function from an entry back to its
 * name. getAll rereads the file on every call and returns an empty mutable list when the file is
 * missing or unreadable. add reads the current list, appends the entry and rewrites the whole file
 * wrapped in References.
 */
package com.oe.jca.services.references;

import com.oe.common.services.references.IReferenceService;
import com.oe.jca.ui.refined.filemanager.DBManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Persister;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reference data kept in an XML file of the "references" folder in the home path. References
 * typed by the user are added to the file.
 */
public abstract class LocalReferenceService<T> implements IReferenceService<T> {
    private static final Logger log = LoggerFactory.getLogger(LocalReferenceService.class);

    private final String fileName;
    private final Function<String, T> factory;
    private final Function<T, String> namer;

    protected LocalReferenceService(String fileName, Function<String, T> factory, Function<T, String> namer) {
        this.fileName = fileName;
        this.factory = factory;
        this.namer = namer;
    }

    /** Read from the file each time, so a changed home path is followed. */
    @Override
    public List<T> getAll() {
        File file = getFile();
        if (file.exists()) {
            try {
                // Read errors are logged, not thrown, so callers see a corrupt file the same way
                // as an empty one.
                return new Persister().read(References.class, file).getItems();
            } catch (Exception e) {
                log.error("Error reading references " + file, e);
            }
        }
        return new ArrayList<>();
    }

    @Override
    public String getName(T reference) {
        return namer.apply(reference);
    }

    @Override
    public T create(String name) {
        return factory.apply(name);
    }

    @Override
    public void add(T reference) {
        // Starts from a fresh read of the file rather than a cached list.
        List<T> all = getAll();
        all.add(reference);
        File file = getFile();
        try {
            // Creates the references folder on first write; when it already exists, mkdirs changes
            // nothing.
            file.getParentFile().mkdirs();
            new Persister().write(new References<>(all), file);
        } catch (Exception e) {
            // Write failures are only logged, so the caller cannot tell whether the entry was
            // stored.
            log.error("Error writing references " + file, e);
        }
    }

    private File getFile() {
        return DBManager.getHomePath().resolve("references").resolve(fileName).toFile();
    }

    /**
     * Root wrapper Simple XML needs around the list; inline=true writes each item as a reference
     * element directly under references, with no extra list element.
     */
    @Root(name = "references")
    public static class References<T> {
        private List<T> items;

        public References() {
            this(new ArrayList<>());
        }

        public References(List<T> items) {
            this.items = items;
        }

        @ElementList(entry = "reference", inline = true, required = false)
        public List<T> getItems() { return items; }
        @ElementList(entry = "reference", inline = true, required = false)
        public void setItems(List<T> items) { this.items = items; }
    }
}
