/*
 * Runs JavaFX tasks on a shared cached pool of daemon threads, either one at a time or as an
 * ordered batch on a single pool thread. The batch runner executes each task synchronously and
 * records those that failed or were cancelled. It then reports the outcome once, on the FX thread.
 */
package com.oe.common.util;

import com.oe.common.tasks.CommonTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs background tasks on daemon threads. May be called from any thread.
 */
public class TaskUtil {
    private static final Logger log = LoggerFactory.getLogger(TaskUtil.class);

    /**
     * The cached pool reuses idle threads and creates new ones on demand; because the threads are
     * daemons, they never hold the JVM open.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "task");
        t.setDaemon(true);
        return t;
    });

    public static void start(Task<?> task) {
        executor.execute(task);
    }

    /**
     * Runs the tasks one after another in list order (a task's dependency is always listed before
     * it), then calls onAllSucceeded, or onErrors with the failed tasks, on the FX thread.
     */
    @SuppressWarnings("rawtypes")
    public static void startAllTasks(ObservableList<CommonTask> tasks, Runnable onAllSucceeded, Consumer<List<CommonTask>> onErrors) {
        // A snapshot of the list, so later changes to the observable list do not affect the
        // running batch.
        List<CommonTask> all = new ArrayList<>(tasks);
        executor.execute(() -> {
            List<CommonTask> failed = new ArrayList<>();
            for (CommonTask task : all) {
                // run executes the task on this pool thread, so by the next line it has finished,
                // and get returns at once or throws.
                task.run();
                try {
                    task.get();
                } catch (ExecutionException | CancellationException e) {
                    // A failed or cancelled task is recorded, and the loop goes on with the next
                    // one.
                    failed.add(task);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    failed.add(task);
                    // On interruption the current task counts as failed, and the remaining tasks
                    // are not run.
                    break;
                }
            }
            // Queued behind the tasks' own state updates, so getException() is set by then.
            Platform.runLater(() -> {
                if (failed.isEmpty()) {
                    onAllSucceeded.run();
                } else {
                    onErrors.accept(failed);
                }
            });
        });
    }

    /** Ends the application. */
    public static void stopApp() {
        log.info("Stopping application");
        Platform.exit();
        // System.exit ends the JVM even if non-daemon threads remain after the FX toolkit shuts
        // down.
        System.exit(0);
    }
}
