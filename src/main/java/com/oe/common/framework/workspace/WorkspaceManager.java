/*
 * A StackPane that caches workspaces by key, each a root node with its controller, and shows
 * exactly one at a time as its sole child. cache wires the controller to this manager and to its
 * root, either from given objects or by loading an FXML file. show looks up the target first and
 * then asks the current controller to unload. The load hooks run around the child swap, so a
 * refused unload or an unknown key leaves the screen unchanged.
 */
package com.oe.common.framework.workspace;

import com.oe.common.util.FxmlHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.layout.StackPane;
import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A pane that caches workspaces (root node and controller) by key and shows one at a time,
 * running the controllers' lifecycle hooks on every switch.
 */
public class WorkspaceManager<K> extends StackPane {
    private static final Logger log = LoggerFactory.getLogger(WorkspaceManager.class);

    private static class Workspace {
        final Node root;
        final IWorkspaceController controller;

        Workspace(Node root, IWorkspaceController controller) {
            this.root = root;
            this.controller = controller;
        }
    }

    /** Window the workspaces are shown in. */
    private final Window owner;
    /**
     * Keys need consistent equals and hashCode. Caching again under an existing key replaces the
     * entry without unloading it, and if that entry was current, current still points at the old
     * one.
     */
    private final Map<K, Workspace> workspaces = new HashMap<>();
    /**
     * Null before the first show and after a successful unload.
     */
    private Workspace current;

    public WorkspaceManager(Window owner) {
        this.owner = owner;
    }

    public void cache(K key, Node root, IWorkspaceController controller) {
        controller.setManager(this);
        // Only Parent roots are passed to setRoot. Other node types are still shown, but their
        // controller gets no root.
        if (root instanceof Parent) {
            controller.setRoot((Parent) root);
        }
        workspaces.put(key, new Workspace(root, controller));
    }

    /**
     * Loads the FXML file (relative to base) with the bundle; its fx:controller must be an
     * IWorkspaceController.
     */
    public void cache(Class<?> base, K key, String fxml, ResourceBundle res) {
        FxmlHelper helper = new FxmlHelper(base, fxml).resources(res);
        Parent root = helper.load();
        // The cast throws ClassCastException when the FXML controller does not implement
        // IWorkspaceController, and in that case nothing is cached.
        cache(key, root, (IWorkspaceController) helper.getController());
    }

    /**
     * Unloads the current workspace and shows the one cached under key. An unknown key, or a
     * current controller that refuses to unload, leaves the current workspace shown.
     */
    public void show(K key) {
        Workspace next = workspaces.get(key);
        if (next == null) {
            log.error("No workspace cached under '{}', staying on the current one", key);
            return;
        }
        // Unloading runs only after the key is known to exist, so an unknown key never tears down
        // the current workspace.
        if (!unloadCurrentController()) {
            return;
        }
        next.controller.onBeforeLoad();
        // setAll replaces every child, so only one workspace is ever attached. Showing the current
        // key again runs its unload hooks and then its load hooks.
        getChildren().setAll(next.root);
        // current is set before onAfterLoad, so a show or unload started from inside that hook
        // treats this workspace as current.
        current = next;
        next.controller.onAfterLoad(this);
    }

    /**
     * Runs the unload hooks of the current controller.
     *
     * @return false if the controller refused to be unloaded
     */
    public boolean unloadCurrentController() {
        if (current == null) {
            return true;
        }
        try {
            current.controller.onBeforeUnload();
        } catch (CantUnloadPaneException e) {
            log.info("Workspace can't be unloaded: {}", e.getMessage());
            return false;
        }
        current.controller.onAfterUnload();
        // After this, current is null, but the old root stays the visible child until a later show
        // replaces it.
        current = null;
        return true;
    }
}
