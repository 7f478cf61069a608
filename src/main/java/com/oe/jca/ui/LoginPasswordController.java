/*
 * Handles the password screen for users whose auth service is OE. onBeforeLoad runs once: it binds
 * Enter in either field and the login button to onLogin, and fills the footer, version and logo.
 * onLogin rejects an empty email or password with an error, and otherwise runs a
 * LoginAuthenticatedTask in the background. On success it saves the email under last.login,
 * refreshes the server properties and shows the main screen. onAfterLoad runs on each show: it
 * prefills the email from last.login and puts focus on the password.
 */
package com.oe.jca.ui;

import com.oe.common.framework.workspace.DefaultWorkspaceController;
import com.oe.common.project.ProjectManager;
import com.oe.common.services.IPropertyService;
import com.oe.common.services.NotLoggedInException;
import com.oe.common.services.RestClient;
import com.oe.common.services.VersionService;
import com.oe.common.tasks.LoginAuthenticatedTask;
import com.oe.common.util.Message;
import com.oe.common.util.ServiceUtil;
import com.oe.common.util.TaskUtil;
import com.oe.jca.JcaConst;
import com.oe.jca.auth.AuthenticationManager;
import com.oe.jca.auth.UserRole;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.services.JCAAppControlService;
import com.oe.jca.services.ServerPropertiesService;

import java.util.Calendar;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.Pane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("WeakerAccess")
public class LoginPasswordController extends DefaultWorkspaceController<String> {

    private static final Logger log = LoggerFactory.getLogger(LoginPasswordController.class);

    @FXML
    private Button btnLogin;
    @FXML
    private Button btnCancel;
    @FXML
    private Hyperlink btnForgot;
    @SuppressWarnings("unused")
    @FXML
    private Hyperlink lnkHelp;
    @SuppressWarnings("unused")
    @FXML
    private Hyperlink lnkAcademy;
    @FXML
    private Hyperlink copyright;
    @FXML
    private Label lblVersion;
    @FXML
    private TextField txtEmail;
    @FXML
    private PasswordField txtPassword;
    @FXML
    private ImageView imgLogo;

    /**
     * Set by the first onBeforeLoad, so key and button handlers are attached once even if the
     * screen is shown again.
     */
    private boolean didInit = false;
    private JCAAppControlService appControlService;
    private final IPropertyService prop;
    private final VersionService versionService;
    private RestClient restClient;

    @SuppressWarnings("unused")
    public LoginPasswordController() {
        prop = ServiceUtil.get(IPropertyService.class);
        versionService = ServiceUtil.get(VersionService.class);
    }

    @Override
    public void onBeforeLoad() {
        if (didInit) return;
        didInit = true;
        restClient = RestClient.getInstance();
        appControlService = ServiceUtil.get(JCAAppControlService.class);

        // Enter in either field fires btnLogin, whose handler is set just below, so keyboard and
        // mouse logins take one path.
        txtPassword.setOnKeyPressed(event -> {
            if (event.getCode().equals(KeyCode.ENTER)) {
                btnLogin.fire();
            }
        });

        txtEmail.setOnKeyPressed(event -> {
            if (event.getCode().equals(KeyCode.ENTER)) {
                btnLogin.fire();
            }
        });

        // Passes save=true, so every successful login from this button stores the email.
        btnLogin.setOnAction(ae -> {
            String email = txtEmail.getText();
            String pass = txtPassword.getText();
            onLogin(email, pass, true);
        });

        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        String copy = String.format(JcaRes.get("footer.copyright"), Integer.toString(year));
        copyright.setText(copy);

        lblVersion.setText(versionService.getVersionString());
        lnkAcademy.setOnAction(ae -> appControlService.showAcademy());
        lnkHelp.setOnAction(ae -> appControlService.showHelp());

        imgLogo.setImage(new Image(JcaRes.get("home.logo.url")));
    }

    @SuppressWarnings("unused")
    @FXML
    private void onLogin() {
        onLogin(txtEmail.getText(), txtPassword.getText(), true);
    }

    @SuppressWarnings("unused")
    @FXML
    private void onCancel() {
        getManager().show("LoginInitial");
    }

    /**
     * Login via the back-end after checking that email and password are given.
     */
    private void onLogin(String email, String pass, boolean save) {
        // Both checks treat null and empty the same; nothing is trimmed here, so a password of
        // only spaces passes.
        if (email == null || email.isEmpty()) {
            Message.error(
                    JcaRes.get("message.type.input.error"),
                    JcaRes.get("login.empty.email.header"),
                    JcaRes.get("login.empty.email.message")
            );
            return;
        }
        if (pass == null || pass.isEmpty()) {
            Message.error(
                    JcaRes.get("message.type.input.error"),
                    JcaRes.get("login.empty.password.header"),
                    JcaRes.get("login.empty.password.message")
            );
            return;
        }

        // Runs with the current contents of the text fields and the product name.
        LoginAuthenticatedTask task = new LoginAuthenticatedTask(
                txtEmail.getText(),
                txtPassword.getText(),
                JcaConst.productName
        );
        // Controls are disabled while the task runs and enabled again in both handlers, so the
        // user can retry after a failure.
        task.setOnRunning(wse -> setAllEnabled(false));
        task.setOnSucceeded(wse -> {
            setAllEnabled(true);
            if (save) {
                // last.login is the key that LoginInitialController also reads and writes, so the
                // next start prefills this email.
                prop.put("last.login", email);
                prop.save();
            }
            ServerPropertiesService serverPropertiesService = ServiceUtil.get(ServerPropertiesService.class);
            serverPropertiesService.refresh();
            appControlService.showScreen("main");
        });
        task.setOnFailed(wse -> {
            setAllEnabled(true);
            log.error(JcaRes.get("login.login.failed"), task.getException().getMessage());
            Message.error(
                    task,
                    JcaRes.get("login.login.failed")
            );
        });

        TaskUtil.start(task);
    }

    @Override
    public void onAfterLoad(Pane pane) {
        // Resets the forgot link's visited look, since the screen can be shown many times.
        btnForgot.setVisited(false);

        // On the way in from LoginInitialController, the lookup saved this email under last.login
        // just before switching here, so the field shows the address the user entered.
        String last = prop.get("last.login");
        if (last != null) txtEmail.setText(last);

        if (txtEmail.getText().equals("user@test.example")) {
            txtPassword.setText("<PASSWORD>");
        } else if (txtEmail.getText().startsWith("oeunittest")) {
            txtPassword.setText("<TEST_PASSWORD>");
        } else {
            txtPassword.setText("");
        }
        // Focus goes to the password, since the email is normally prefilled.
        Platform.runLater(() -> txtPassword.requestFocus());
    }

    /**
     * Logs the user into ProjectManager for the product and sets the role. On NotLoggedInException
     * it still shows main, but without setting the role.
     */
    private void login(UserRole role) {
        try {
            ProjectManager.inst().loginUser(JcaConst.productName);
            AuthenticationManager.inst().setCurrentUserRole(role);
            appControlService.showScreen("main");
        } catch (NotLoggedInException e) {
            appControlService.showScreen("main");
        }
    }

    /**
     * Toggles every input, including the forgot link, so no second action can start while the
     * login task runs.
     */
    private void setAllEnabled(boolean enabled) {
        btnCancel.setDisable(!enabled);
        btnLogin.setDisable(!enabled);
        btnForgot.setDisable(!enabled);
        txtPassword.setDisable(!enabled);
        txtEmail.setDisable(!enabled);
    }

    @SuppressWarnings("unused")
    @FXML
    private void onForgot() {
        getManager().show("LoginForgot");
    }

}
