/*
 * Starts the program on a fresh profile and checks that the workspace manager holds a single child
 * containing the node with id key1.
 */
package com.oe.jca;

import static com.oe.jca.AppHarness.fx;
import static org.junit.Assert.assertTrue;

import com.oe.common.framework.workspace.WorkspaceManager;

import javafx.scene.Node;

import org.junit.Test;

public class LaunchTest {

    @Test
    public void freshProfileStartsOnTheLicenceKeyScreen() throws Exception {
        WorkspaceManager<String> wsm = AppHarness.start();
        assertTrue(fx(() -> wsm.getChildren().size() == 1 && wsm.lookup("#key1") != null));
    }
}
