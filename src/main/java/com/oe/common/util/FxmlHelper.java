/*
 * Resolves an FXML resource against a class or object and wraps an FXMLLoader for it. The caller
 * sets root, controller and resources on that loader, and load comes last because the settings
 * take effect only when loading.
 */
package com.oe.common.util;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXMLLoader;

/**
 * Fluent wrapper around {@link FXMLLoader}:
 * {@code new FxmlHelper(this, "/views/x.fxml").root(this).controller(this).resources(bundle).load()}.
 */
public class FxmlHelper {

    private final String path;
    private final FXMLLoader loader;

    /**
     * @param owner the object (or class) the FXML path is resolved against
     * @param path  absolute, or relative to the owner's package
     */
    public FxmlHelper(Object owner, String path) {
        // A Class is used as given, and any other object resolves against its runtime class, so
        // for a subclass in another package relative paths resolve against that subclass's
        // package.
        Class<?> base = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        URL url = base.getResource(path);
        if (url == null) {
            // A missing file fails here, before any loading, with the path in the message.
            throw new IllegalArgumentException("FXML not found: " + path);
        }
        this.path = path;
        this.loader = new FXMLLoader(url);
    }

    public FxmlHelper root(Object root) {
        loader.setRoot(root);
        return this;
    }

    public FxmlHelper controller(Object controller) {
        loader.setController(controller);
        return this;
    }

    public FxmlHelper resources(ResourceBundle resources) {
        loader.setResources(resources);
        return this;
    }

    /** Loads the FXML and returns its root. */
    public <T> T load() {
        try {
            // The root's type is not checked, so a wrong T shows up as ClassCastException at the
            // caller. An IOException is wrapped in an unchecked exception that names the path.
            return loader.load();
        } catch (IOException e) {
            throw new IllegalStateException("Can't load FXML " + path, e);
        }
    }

    public <T> T getController() {
        // Gives a result only after load, which creates the controller when the FXML names one and
        // none was set.
        return loader.getController();
    }
}
