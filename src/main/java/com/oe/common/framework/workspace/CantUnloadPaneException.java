/*
 * A checked exception that a workspace controller throws from onBeforeUnload to keep its workspace
 * shown.
 */
package com.oe.common.framework.workspace;

/**
 * Thrown by a workspace controller that refuses to be unloaded.
 */
public class CantUnloadPaneException extends Exception {

    public CantUnloadPaneException(String message) {
        super(message);
    }
}
