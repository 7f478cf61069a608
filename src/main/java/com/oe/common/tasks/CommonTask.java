/*
 * Adds a name, an optional prerequisite task and an error text to a JavaFX Task. awaitDependency
 * blocks, so it belongs in call on the worker thread and not on the JavaFX thread. failed logs the
 * name and action with the same text that getErrorMessage gives.
 */
package com.oe.common.tasks;

import javafx.concurrent.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the background tasks: named by subject and action, may depend on another task that
 * must succeed first, and carries an error message for handled failures.
 */
public abstract class CommonTask<V> extends Task<V> {

    private static final Logger log = LoggerFactory.getLogger(CommonTask.class);

    private final String name;
    private final String action;
    private CommonTask<?> dependency;
    private String errorMessage;

    public CommonTask(String name, String action) {
        this.name = name;
        this.action = action;
    }

    /** The task that must have succeeded before this one starts, or null. */
    public CommonTask<?> getDependency() {
        return dependency;
    }

    public void setDependency(CommonTask<?> dependency) {
        this.dependency = dependency;
    }

    /** Waits until the dependency has finished; fails when it failed. */
    protected void awaitDependency() throws Exception {
        if (dependency != null) {
            // Task.get blocks until the dependency ends and throws ExecutionException when it
            // failed, or CancellationException when it was cancelled, so this task then fails too.
            dependency.get();
        }
    }

    /** The message of a handled error, else the message of the exception the task failed with. */
    public String getErrorMessage() {
        if (errorMessage != null) {
            return errorMessage;
        }
        Throwable e = getException();
        // An exception without a message, such as a bare NullPointerException, falls back to
        // toString; the result is null only when there is neither a handled message nor an
        // exception.
        return e == null ? null : (e.getMessage() != null ? e.getMessage() : e.toString());
    }

    protected void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @Override
    protected void failed() {
        log.warn("Task '{}' ({}) failed: {}", name, action, getErrorMessage());
    }
}
