/*
 * Shared helpers for the start page tests. They read UI state on the JavaFX thread through
 * AppHarness.fx and deliver user actions through Platform.runLater. Actions are queued rather than
 * run directly, so a modal dialog they open cannot hold up the test thread. Tests then poll with
 * waitFor and handle the dialog with answer, which finds it among the showing windows by its text.
 * The opened list collects desktop addresses once recordBrowser has been called.
 */
package com.oe.jca.ui.refined.startpage;

import static com.oe.jca.AppHarness.fx;
import static com.oe.jca.AppHarness.waitFor;

import com.oe.jca.AppHarness;
import com.oe.jca.ui.refined.AssessmentManager;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Window;

/** Test helpers for the start page tests: recorded browser, dialogs, clicks. */
final class StartPageSupport {
    /** Addresses handed to the desktop (browser, mail client) since {@link #recordBrowser()}. */
    static final List<String> opened = new CopyOnWriteArrayList<>();

    private StartPageSupport() {
    }

    /** Replaces the desktop side of the program's HostServices with one that records the address. */
    static void recordBrowser() throws Exception {
        AppHarness.recordBrowser(opened);
    }

    /**
     * Sets the assessment to the start page stage and that page to the requested screen, all in
     * one FX-thread call, and returns the screen's pane.
     */
    static CommonStartPage screen(StartPage.Screens screen) {
        return fx(() -> {
            AssessmentManager.inst().setCurrentStage(com.oe.jca.ui.refined.Stage.START_PAGE);
            ((StartPage) com.oe.jca.ui.refined.Stage.START_PAGE.getPane()).setCurrentScreen(screen);
            screen.getPane().applyCss();   // skins, so lookups reach into the scroll pane
            return screen.getPane();
        });
    }

    @SuppressWarnings("unchecked")
    static <T extends Node> T node(Node parent, String id) {
        // The cast is unchecked, so a wrong T fails only where the caller uses the result; an
        // unknown id gives null.
        return fx(() -> (T) parent.lookup("#" + id));
    }

    /** Fires later, so a modal dialog the action opens doesn't block the test thread. */
    static void fire(ButtonBase button) {
        Platform.runLater(button::fire);
    }

    static void click(Node node) {
        // A synthetic single primary-button click fired straight at the node, so the zero
        // coordinates and the null pick result never go through hit testing.
        Platform.runLater(() -> Event.fireEvent(node, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0,
                MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, true, false, false, null)));
    }

    /** Runs on the FX thread, also when called there. */
    static <T> T onFx(Callable<T> job) {
        // Runs the job directly when already on the FX thread, so dialog works both from the test
        // thread and inside fx blocks. Checked exceptions come back wrapped in
        // IllegalStateException.
        if (!Platform.isFxApplicationThread()) {
            return fx(job);
        }
        try {
            return job.call();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The showing dialog whose header or text contains the text, or null. */
    static DialogPane dialog(String text) {
        return onFx(() -> find(text));
    }

    private static DialogPane find(String text) {
        for (Window window : Window.getWindows()) {
            // Hidden windows and windows without a scene are skipped.
            Node root = window.isShowing() && window.getScene() != null ? window.getScene().getRoot() : null;
            // Header and content are joined with a space so the text may be in either; a missing
            // header or content turns into the word null in the searched string.
            if (root instanceof DialogPane
                    && (((DialogPane) root).getHeaderText() + " " + ((DialogPane) root).getContentText()).contains(text)) {
                return (DialogPane) root;
            }
        }
        return null;
    }

    /** Waits for the dialog with the text, presses the button and returns the dialog's text. */
    static String answer(String text, ButtonType button) throws InterruptedException {
        // The dialog found during the wait is not kept, so find runs again on the FX thread.
        // lookupButton gives null if the dialog has no such button, which fails with a
        // NullPointerException.
        waitFor(() -> dialog(text) != null, 20);
        return fx(() -> {
            DialogPane pane = find(text);
            // A dialog without a header yields a string that starts with "null | ", which is what
            // the tests compare against.
            String shown = pane.getHeaderText() + " | " + pane.getContentText();
            ((ButtonBase) pane.lookupButton(button)).fire();
            return shown;
        });
    }
}
