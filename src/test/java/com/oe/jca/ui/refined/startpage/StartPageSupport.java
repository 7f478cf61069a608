package com.oe.jca.ui.refined.startpage;

import static com.oe.jca.AppHarness.fx;
import static com.oe.jca.AppHarness.waitFor;

import com.oe.common.services.IPropertyService;
import com.oe.common.services.RestClient;
import com.oe.common.util.ServiceUtil;
import com.oe.jca.ui.refined.AssessmentManager;

import com.sun.javafx.application.HostServicesDelegate;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.HostServices;
import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Window;

import org.json.JSONObject;

/** Test helpers for the start page jobs: back-end stand-in, recorded browser, dialogs, clicks. */
final class StartPageSupport {
    static final String TOKEN = "test-licence-session";
    /** Addresses handed to the desktop (browser, mail client) since {@link #recordBrowser()}. */
    static final List<String> opened = new CopyOnWriteArrayList<>();

    private StartPageSupport() {
    }

    /** stubs/server/backend.py as a subprocess on a free port. */
    static final class StandIn implements Closeable {
        private final Process process;
        private final StringBuffer log = new StringBuffer();
        final String url;

        StandIn(String... args) throws Exception {
            int port;
            try (ServerSocket s = new ServerSocket(0)) {
                port = s.getLocalPort();
            }
            url = "http://localhost:" + port;
            List<String> cmd = new ArrayList<>(Arrays.asList("python3", "stubs/server/backend.py", "--port", "" + port,
                    "--test-token", TOKEN));
            cmd.addAll(Arrays.asList(args));
            process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(process.getInputStream()))
                    .lines().forEach(line -> log.append(line).append('\n')));
            reader.setDaemon(true);
            reader.start();
            waitFor(() -> log.indexOf("Back-end stand-in on") >= 0, 20);
            // user settings win over conf/application.properties
            ServiceUtil.get(IPropertyService.class).put("api.url", url + "/api/v1");
        }

        String log() {
            return log.toString();
        }

        int count(String text) {
            return log().split(java.util.regex.Pattern.quote(text), -1).length - 1;
        }

        /** A fresh session of the stand-in's user Ann; the client then uses its token. */
        JSONObject login() throws Exception {
            RestClient.getInstance().setToken(TOKEN);
            JSONObject session = RestClient.getInstance().post("login", new JSONObject()
                    .put("email", "ann.lee@example.test").put("password", "ann-password-1").put("product", "jca"));
            RestClient.getInstance().setToken(session.getString("token"));
            return session;
        }

        @Override
        public void close() {
            process.destroy();
        }
    }

    /** Replaces the desktop side of the program's HostServices with one that records the address. */
    static void recordBrowser() throws Exception {
        Field delegate = HostServices.class.getDeclaredField("delegate");
        delegate.setAccessible(true);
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
        return fx(() -> (T) parent.lookup("#" + id));
    }

    /** Fires later, so a modal dialog the action opens doesn't block the test thread. */
    static void fire(ButtonBase button) {
        Platform.runLater(button::fire);
    }

    static void click(Node node) {
        Platform.runLater(() -> Event.fireEvent(node, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0,
                MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, true, false, false, null)));
    }

    /** Runs on the FX thread, also when called there. */
    static <T> T onFx(Callable<T> job) {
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
            Node root = window.isShowing() && window.getScene() != null ? window.getScene().getRoot() : null;
            if (root instanceof DialogPane
                    && (((DialogPane) root).getHeaderText() + " " + ((DialogPane) root).getContentText()).contains(text)) {
                return (DialogPane) root;
            }
        }
        return null;
    }

    /** Waits for the dialog with the text, presses the button and returns the dialog's text. */
    static String answer(String text, ButtonType button) throws InterruptedException {
        waitFor(() -> dialog(text) != null, 20);
        return fx(() -> {
            DialogPane pane = find(text);
            String shown = pane.getHeaderText() + " | " + pane.getContentText();
            ((ButtonBase) pane.lookupButton(button)).fire();
            return shown;
        });
    }
}
