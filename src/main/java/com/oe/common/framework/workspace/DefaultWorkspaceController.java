/*
 * Gives workspace controllers no-op lifecycle hooks and stores the manager and root node that
 * WorkspaceManager.cache hands over. The manager is typed to the subclass's key type K.
 */
package com.oe.common.framework.workspace;

import com.oe.common.framework.Concerns;

import javafx.scene.Parent;
import javafx.scene.layout.Pane;

/**
 * Base of FXML workspace controllers. Keeps the manager and root it is given; the lifecycle hooks
 * do nothing unless overridden.
 */
public abstract class DefaultWorkspaceController<K> implements IWorkspaceController {

    private WorkspaceManager<K> manager;
    private Parent parent;

    @SuppressWarnings("unchecked")
    @Override
    public void setManager(WorkspaceManager<?> manager) {
        // This cast is unchecked, because the key type is erased at runtime. The subclass must
        // declare a K that matches the manager that caches it.
        this.manager = (WorkspaceManager<K>) manager;
    }

    public WorkspaceManager<K> getManager() {
        return manager;
    }

    @Override
    public void setRoot(Parent root) {
        // WorkspaceManager calls this only when the cached root is a Parent. Otherwise getParent
        // stays null.
        this.parent = root;
    }

    /** The root node of this workspace. */
    public Parent getParent() {
        return parent;
    }

    @Override
    public void onBeforeLoad() {
    }

    @Override
    public void onAfterLoad(Pane pane) {
    }

    @Override
    public void onBeforeUnload() throws CantUnloadPaneException {
    }

    @Override
    public void onAfterUnload() {
    }

    @Override
    public void reset() {
    }

    @Override
    public void verify(Concerns concerns) {
    }
}
