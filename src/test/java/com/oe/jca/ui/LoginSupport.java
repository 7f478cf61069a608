/*
 * Static helpers shared by the login tests. They cover three areas: one StandIn server per test
 * class, held in a static field; lookup and editing of nodes in the current workspace manager; and
 * polling for screens, dialogs and server log lines. Scene reads and edits go through
 * AppHarness.fx, while button presses are queued with Platform.runLater, so a modal dialog they
 * open leaves the test thread free to find and answer it with answer. startServer must run before
 * baseUrl, useServer, serverLog or waitLog, which all read the static server.
 */
package com.oe.jca.ui;

import static com.oe.jca.AppHarness.fx;

import com.oe.common.services.IPropertyService;
import com.oe.common.ui.MaskablePane;
import com.oe.common.util.ServiceUtil;
import com.oe.jca.App;
import com.oe.jca.AppHarness;
import com.oe.jca.StandIn;


import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextInputControl;
import javafx.stage.Window;

/**
 * Test helpers for the licence and login tests: the back-end stand-in (stubs/server/backend.py) as a
 * subprocess, the shown screen, and the modal dialogs.
 */
public final class LoginSupport {

    /** Licence-level bearer token the stand-in accepts in tests (its --test-token). */
    public static final String TOKEN = StandIn.TOKEN;
    /** A well-formed key; the stand-in refuses every key. */
    public static final String KEY = "ABCDEFGHJKLMNPQRSTUV";

    private static StandIn server;

    private LoginSupport() {
    }

    /** Starts the stand-in on a free port; stop it with {@link #stopServer} at the end of the class. */
    public static void startServer() throws Exception {
        // Replaces the static reference, so every helper below uses the most recently started
        // server.
        server = new StandIn();
    }

    public static String baseUrl() {
        return server.url;
    }

    /** Points the registered settings at the stand-in (user settings win over application.properties). */
    public static void useServer() {
        IPropertyService props = ServiceUtil.get(IPropertyService.class);
        // The API address and both OAuth authorize addresses all come from one base URL, e.g. base
        // plus "/api/v1".
        props.put("api.url", baseUrl() + "/api/v1");
        props.put("oauth.google.authorize.url", baseUrl() + "/oauth/google/authorize");
        props.put("oauth.github.authorize.url", baseUrl() + "/oauth/github/authorize");
    }

    public static String serverLog() {
        return server.log();
    }

    /** Waits until the stand-in's log has a match of the pattern and returns the first group, or the match. */
    public static String waitLog(String regex) throws InterruptedException {
        return server.waitLog(regex);
    }

    public static void stopServer() {
        // The null check lets tearDown run even when startServer was never reached or threw.
        if (server != null) {
            server.close();
        }
    }

    @SuppressWarnings("unchecked")
    public static <T extends Node> T node(String id) {
        // On the FX thread the lookup runs in place, so node also works inside fx lambdas as well
        // as from the test thread.
        if (Platform.isFxApplicationThread()) {
            // lookup takes a CSS selector, hence the "#" before the id; the cast is unchecked, so
            // a wrong type only fails at the caller's assignment.
            return (T) App.getCurrentWorkspaceManager().lookup("#" + id);
        }
        return fx(() -> (T) App.getCurrentWorkspaceManager().lookup("#" + id));
    }

    public static void setText(String id, String text) {
        fx(() -> ((TextInputControl) App.getCurrentWorkspaceManager().lookup("#" + id)).setText(text));
    }

    /** Fires the button later, so a dialog it opens does not block the test thread. */
    public static void fire(String id) {
        fire((ButtonBase) node(id));
    }

    public static void fire(ButtonBase button) {
        Platform.runLater(button::fire);
    }

    /** The screen shown by the top-level workspace manager, told by a node only it has. */
    public static String screen() {
        return fx(() -> {
            // Only the first child of the workspace manager decides; with no children the result
            // is "none".
            Node root = App.getCurrentWorkspaceManager().getChildren().isEmpty() ? null
                    : App.getCurrentWorkspaceManager().getChildren().get(0);
            if (root == null) {
                return "none";
            }
            if (root instanceof MaskablePane) {
                return "main";
            }
            // The first id found wins, so btnNext, which the Eula screen and others also have, is
            // checked last.
            String[][] marks = {{"key1", "LicenseKey"}, {"cbAgree", "Eula"}, {"txtPassword", "LoginPassword"},
                    {"btnTryAgain", "LoginOauth"}, {"authToken", "LoginSetPassword"}, {"hint", "LoginForgot"},
                    {"btnExit", "LoginRejected"}, {"btnNext", "LoginInitial"}};
            for (String[] mark : marks) {
                if (root.lookup("#" + mark[0]) != null) {
                    return mark[1];
                }
            }
            return "other";
        });
    }

    public static void waitScreen(String name) throws InterruptedException {
        AppHarness.waitFor(() -> name.equals(screen()), 20);
    }

    /** Waits for a modal dialog, presses its button of the given type and returns its header and text. */
    public static String answer(ButtonType button) throws InterruptedException {
        // Polls until a showing dialog with that button exists, then reads the dialog and presses
        // the button in one FX call so it cannot change in between.
        AppHarness.waitFor(() -> fx(() -> dialog(button) != null), 20);
        return fx(() -> {
            DialogPane pane = dialog(button);
            // Header and content are joined with " | ", e.g. "Login failed. | Wrong email or
            // password"; a null header shows as "null".
            String text = pane.getHeaderText() + " | " + pane.getContentText();
            ((ButtonBase) pane.lookupButton(button)).fire();
            return text;
        });
    }

    private static DialogPane dialog(ButtonType button) {
        for (Window window : Window.getWindows()) {
            // Hidden windows and windows without a scene are skipped; the first showing dialog
            // pane that has the requested button is returned.
            Node pane = window.isShowing() && window.getScene() != null ? window.getScene().getRoot().lookup(".dialog-pane") : null;
            if (pane instanceof DialogPane && ((DialogPane) pane).lookupButton(button) != null) {
                return (DialogPane) pane;
            }
        }
        return null;
    }
}
