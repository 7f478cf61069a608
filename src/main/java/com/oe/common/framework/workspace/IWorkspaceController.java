/*
 * The lifecycle contract a WorkspaceManager drives. setManager and setRoot are called once at
 * caching, onBeforeLoad and onAfterLoad on each show, and onBeforeUnload and onAfterUnload when
 * the workspace is replaced.
 */
package com.oe.common.framework.workspace;

import com.oe.common.framework.Concerns;

import javafx.scene.Parent;
import javafx.scene.layout.Pane;

/**
 * Controller of a workspace (screen) managed by a {@link WorkspaceManager}.
 */
public interface IWorkspaceController {

    default IWorkspaceController getWorkspaceController() {
        return this;
    }

    void setManager(WorkspaceManager<?> manager);

    void setRoot(Parent root);

    /** Called before the workspace's root is shown. */
    void onBeforeLoad();

    /** Called after the workspace's root has been put into the manager. */
    void onAfterLoad(Pane pane);

    /** Called before the workspace is taken away; throw to stay on it. */
    void onBeforeUnload() throws CantUnloadPaneException;

    /**
     * Called only after onBeforeUnload returned without throwing. After this call the manager no
     * longer treats the workspace as current.
     */
    void onAfterUnload();

    void reset();

    void verify(Concerns concerns);
}
