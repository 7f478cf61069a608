/*
 * Drives the Google or GitHub sign-in screen through a local AuthServer. After each load a daemon
 * timer waits 3000 ms. It then picks a provider from LoginContext's auth service, starts the
 * server's getCode on its own daemon thread, and re-enables the buttons on the FX thread. When a
 * code arrives, MyAuthorizeHandler packs it into username and password strings for a
 * LoginAuthenticatedTask, and success refreshes the server properties and shows the main screen.
 * Try again stops the current server and repeats the delayed start, while cancel stops it and
 * returns to the initial screen.
 */
package com.oe.jca.ui;

import com.github.scribejava.core.model.OAuth2AccessToken;
import com.oe.common.framework.workspace.DefaultWorkspaceController;
import com.oe.common.model.AuthService;
import com.oe.common.model.LoginContext;
import com.oe.common.oauth.AuthServer;
import com.oe.common.oauth.GitHubProvider;
import com.oe.common.oauth.GoogleProvider;
import com.oe.common.oauth.OAuthProvider;
import com.oe.common.tasks.LoginAuthenticatedTask;
import com.oe.common.util.Message;
import com.oe.common.util.ServiceUtil;
import com.oe.common.util.TaskUtil;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.services.JCAAppControlService;
import com.oe.jca.services.ServerPropertiesService;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class LoginOauthController extends DefaultWorkspaceController<String> {

    @FXML
    private Button btnCancel;
    @SuppressWarnings("unused")
    @FXML
    Button btnTryAgain;
    @SuppressWarnings("unused")
    @FXML
    private Hyperlink lnkHelp;
    @SuppressWarnings("unused")
    @FXML
    private Hyperlink lnkAcademy;
    @FXML
    private Hyperlink copyright;
    @FXML
    private ImageView imgLogo;

    /**
     * Set by the first onBeforeLoad, so footer, links and logo are set up once.
     */
    private boolean didInit = false;
    private JCAAppControlService appControlService;
    /**
     * Volatile because the timer thread writes it and the FX thread reads and clears it in
     * onCancel and doTryAgain.
     */
    private volatile AuthServer authServer;
    /**
     * Holds the latest delayed-start timer, so a new request can cancel one still pending.
     */
    private Timer timer;

    @Override
    public void onBeforeLoad() {
        if (didInit) return;
        didInit = true;
        appControlService = ServiceUtil.get(JCAAppControlService.class);

        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        String copy = String.format(JcaRes.get("footer.copyright"), Integer.toString(year));
        copyright.setText(copy);

        lnkAcademy.setOnAction(ae -> appControlService.showAcademy());
        lnkHelp.setOnAction(ae -> appControlService.showHelp());

        imgLogo.setImage(new Image(JcaRes.get("home.logo.url")));
    }

    @SuppressWarnings("unused")
    @FXML
    private void onCancel() {
        // Acts only once a server exists. During the 3000 ms delay authServer is still null, so a
        // click then neither stops anything nor navigates.
        if (authServer != null) {
            authServer.stopServer();
            authServer = null;
            getManager().show("LoginInitial");
        }
    }

    @Override
    public void onAfterLoad(Pane pane) {
        // Runs on each show, so every visit schedules a fresh server start.
        delayStartLocalServer();
    }

    private void startLocalServer() {
        OAuthProvider provider;
        // Any auth service other than Google, OE included, selects GitHub.
        if (LoginContext.inst().getAuthService() == AuthService.Google) {
            provider = new GoogleProvider();
        } else {
            provider = new GitHubProvider();
        }
        authServer = new AuthServer(provider);
        // getCode runs on a separate daemon thread, so the timer thread can go on and the JVM is
        // not kept alive by it on exit.
        Thread thread = new Thread(() -> authServer.getCode(new MyAuthorizeHandler()));
        thread.setDaemon(true);
        thread.start();
    }

    private class MyAuthorizeHandler implements AuthServer.AuthorizeHandler {

        @Override
        public void onAuthorized(OAuth2AccessToken accessToken, JSONObject profile) {
        }

        @Override
        public void onCodeReceived(String code, String redirectUri) {
            // Username names the provider: "provider: google_oauth2" for Google, else "provider:
            // github". The password packs code and redirect URI, e.g. code abc and URI R give
            // "code:abc; redirect_uri: R".
            String username = "provider: " + (LoginContext.inst().getAuthService() == AuthService.Google ? "google_oauth2" :
                    "github");
            String password = "code:" + code + "; redirect_uri: " + redirectUri;
            LoginAuthenticatedTask task = new LoginAuthenticatedTask(username, password);
            // Server properties are refreshed before the main screen is shown.
            task.setOnSucceeded(wse -> {
                ServerPropertiesService serverPropertiesService = ServiceUtil.get(ServerPropertiesService.class);
                serverPropertiesService.refresh();
                getManager().show("main");
            });
            task.setOnFailed(wse -> Message.error(
                    task,
                    JcaRes.get("login.login.failed")
            ));
            TaskUtil.start(task);
        }

        @Override
        public void onFailed() {
            // Shows the failure only; the screen stays, so Try again is the way to start a new
            // server.
            Message.error(JcaRes.get("login.login.failed"));
        }
    }

    private void delayStartLocalServer() {
        // The timer thread is a daemon. startLocalServer runs on it, and only the re-enable step
        // is sent to the FX thread. A start still waiting is cancelled, so only one server starts.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer("TryAgain", true);
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                startLocalServer();
                Platform.runLater(() -> setAllEnabled(true));
            }
        };
        // The start happens 3000 ms after scheduling; until then the buttons keep whatever state
        // the caller left them in.
        timer.schedule(task, 3000L);
    }

    @FXML
    private void doTryAgain() {
        // Buttons are disabled first and enabled again only by the scheduled task, after the new
        // server has been started.
        setAllEnabled(false);
        if (authServer != null) {
            authServer.stopServer();
            authServer = null;
        }
        delayStartLocalServer();
    }

    private void setAllEnabled(boolean enabled) {
        btnCancel.setDisable(!enabled);
        btnTryAgain.setDisable(!enabled);
    }

}
