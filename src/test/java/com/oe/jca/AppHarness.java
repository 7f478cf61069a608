/*
 * Launches the program once per JVM, through App.main on a daemon thread, after deleting the
 * user.home directory, and polls until the workspace manager's window is showing. startLoggedIn
 * puts a hand-built login with a write privilege and an active licence into LoginContext, then
 * shows the main screen. fx runs work on the JavaFX application thread and waits for its result,
 * and waitFor polls a condition every 100 ms. recordBrowser swaps HostServices' private delegate
 * so that opened addresses are collected in a list.
 */
package com.oe.jca;

import com.oe.common.framework.workspace.WorkspaceManager;
import com.oe.common.model.LoginContext;
import com.oe.common.model.LoginData;

import com.oe.common.util.ServiceUtil;
import com.sun.javafx.application.HostServicesDelegate;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.HostServices;
import javafx.application.Platform;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

/**
 * Starts the program once per test JVM through App.main on a fresh user profile (it stops at the
 * licence-key screen) and lets tests begin behind the licence check with a logged-in user.
 */
public final class AppHarness {
    /**
     * Read and set only inside the synchronized start, so concurrent tests launch the program
     * once.
     */
    private static boolean started;

    private AppHarness() {
    }

    public static synchronized WorkspaceManager<String> start() throws Exception {
        if (!started) {
            started = true;
            // Deletes the whole directory that user.home names, so tests must run with that
            // property pointing at a throwaway location.
            FileUtils.deleteDirectory(new File(System.getProperty("user.home")));
            Thread main = new Thread(() -> App.main(new String[0]), "app-main");
            // Daemon thread, so a blocked App.main does not keep the test JVM alive.
            main.setDaemon(true);
            main.start();
            // The scene and window checks run on the FX thread through fx; up to 60 seconds are
            // allowed for the first start.
            waitFor(() -> App.getCurrentWorkspaceManager() != null && fx(() -> App.getCurrentWorkspaceManager().getScene() != null
                    && App.getCurrentWorkspaceManager().getScene().getWindow().isShowing()), 60);
        }
        return App.getCurrentWorkspaceManager();
    }

    /** Behind the licence check: a logged-in user and the main screen shown. */
    public static WorkspaceManager<String> startLoggedIn() throws Exception {
        WorkspaceManager<String> wsm = start();
        // expiresAt is the current time plus 90 days in milliseconds, 86400000 being one day, so
        // the licence reads as active for the whole run.
        LoginContext.inst().setAuthUser(new LoginData(new JSONObject(
                "{user:{id:'7',email:'ann@example.com',firstName:'Ann',lastName:'Lee',person:{id:42}},"
                + "role:{privileges:[{subject:'jca',action:'write',scope:'ORGANIZATION'}]},"
                + "license:{status:'license_active',expiresAt:" + (System.currentTimeMillis() + 86400000L * 90) + "}}")));
        fx(() -> wsm.show("main"));
        return wsm;
    }

    /** Replaces the desktop side of the program's HostServices with one that records the addresses it opens. */
    public static void recordBrowser(List<String> opened) throws Exception {
        Field delegate = HostServices.class.getDeclaredField("delegate");
        delegate.setAccessible(true);
        // Reflection reaches the delegate of the HostServices instance registered in ServiceUtil;
        // showDocument then appends each address to the given list instead of opening it.
        delegate.set(ServiceUtil.get(HostServices.class), new HostServicesDelegate() {
            @Override
            public String getCodeBase() {
                return "";
            }

            @Override
            public String getDocumentBase() {
                return "";
            }

            @Override
            public void showDocument(String uri) {
                opened.add(uri);
            }
        });
    }

    public static <T> T fx(Callable<T> job) {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                // Any Throwable, errors included, completes the future exceptionally, so the
                // waiting test sees the failure instead of hanging.
                result.complete(job.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        try {
            // Waits up to 30 seconds and rethrows a timeout, interruption or job failure as
            // IllegalStateException. It must not be called from the FX thread itself, where the
            // queued job could not run until the wait ended.
            return result.get(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void fx(Runnable job) {
        // Wraps the Runnable as a Callable returning null so that both forms share the same wait
        // and error handling.
        fx(() -> {
            job.run();
            return null;
        });
    }

    public static void waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
        // The condition is checked before the deadline, so one already true returns at once.
        // Otherwise it is retried every 100 ms, and an AssertionError is thrown once seconds have
        // passed.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(100);
        }
    }
}
