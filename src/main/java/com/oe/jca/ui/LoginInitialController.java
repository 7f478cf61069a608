/*
 * Runs the first login screen: it takes an email, normalises and checks it, then runs two
 * background tasks in a chain and picks the next screen from the result. The first task is an
 * unauthenticated login with credentials computed by LoginContext, and the second looks up the
 * user state for the typed email. The lookup's email, state and auth service go into the
 * LoginContext singleton, where the password, OAuth and set-password screens can read them.
 * onBeforeLoad wires handlers and footer text once, and onAfterLoad moves focus to the email field
 * on every show.
 */
package com.oe.jca.ui;

import com.oe.common.framework.workspace.DefaultWorkspaceController;
import com.oe.common.model.AuthService;
import com.oe.common.model.LoginContext;
import com.oe.common.model.UserState;
import com.oe.common.services.IPropertyService;
import com.oe.common.services.VersionService;
import com.oe.common.tasks.GetUserStateTask;
import com.oe.common.tasks.LoginUnauthenticatedTask;
import com.oe.common.util.Message;
import com.oe.common.util.ServiceUtil;
import com.oe.common.util.TaskUtil;
import com.oe.common.util.TextUtil;
import com.oe.jca.JcaConst;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.services.JCAAppControlService;

import java.util.Calendar;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

@SuppressWarnings("WeakerAccess")
public class LoginInitialController extends DefaultWorkspaceController<String> {

    @FXML
    private VBox content;
    @FXML
    private Button btnNext;
    @SuppressWarnings("unused")
    @FXML
    private Hyperlink lnkHelp;
    @SuppressWarnings("unused")
    @FXML
    private Hyperlink lnkAcademy;
    @FXML
    private TextField txtEmail;
    @FXML
    private Hyperlink copyright;
    @FXML
    private Label lblVersion;
    @FXML
    private ImageView imgLogo;

    /**
     * Set by the first onBeforeLoad, so listeners, labels and the logo are not attached again when
     * the workspace shows this screen a second time.
     */
    private boolean didInit = false;
    private JCAAppControlService appControlService;

    /**
     * Looked up in the constructor, so onBeforeLoad can read the saved email and the version
     * string without a further lookup.
     */
    private final IPropertyService prop;
    private final VersionService versionService;


    public LoginInitialController() {
        prop = ServiceUtil.get(IPropertyService.class);
        versionService = ServiceUtil.get(VersionService.class);
    }

    @Override
    public void onBeforeLoad() {
        if (didInit) return;
        didInit = true;
        appControlService = ServiceUtil.get(JCAAppControlService.class);

        // Prefills the address that an earlier successful lookup saved under last.login; the field
        // stays as it is when nothing was saved.
        String last = prop.get("last.login");
        if (last != null) txtEmail.setText(last);

        // Enter in the email field fires btnNext as if it were clicked, so keyboard and mouse take
        // the same path.
        txtEmail.setOnKeyPressed(event -> {
            if (event.getCode().equals(KeyCode.ENTER)) {
                btnNext.fire();
            }
        });
        // Ctrl+Alt+R opens the license key screen
        content.setOnKeyPressed(event -> {
            if (event.getCode().equals(KeyCode.R) && event.isAltDown() && event.isControlDown()) {
                getManager().show("LicenseKey");
            }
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
    private void onNext() {
        txtEmail.setText(txtEmail.getText().trim().toLowerCase());
        if (txtEmail.getText().isEmpty()) return;

        // For an invalid address it shows an error and selects the text so the user can retype it
        // at once; no task is started.
        if (!TextUtil.isValidEmail(txtEmail.getText())) {
            String title = JcaRes.get("message.type.input.error");
            String header = JcaRes.get("login.bad.email.header");
            String msg = JcaRes.get("login.bad.email.message");
            Message.error(title, header, msg);
            txtEmail.selectAll();
            txtEmail.requestFocus();
            return;
        }

        // Created here but started only from contextTask's success handler below. Its handlers
        // read txtEmail again, which is disabled while the tasks run, so the text cannot change in
        // between.
        GetUserStateTask task = new GetUserStateTask(txtEmail.getText(), JcaConst.productName);
        task.setOnRunning(wse -> setAllEnabled(false));
        // The email, state and auth service go into LoginContext before branching, so the screen
        // shown next can read them.
        task.setOnSucceeded(wse -> {
            LoginContext.inst().setEmail(txtEmail.getText());
            LoginContext.inst().setUserState(task.getValue());
            LoginContext.inst().setAuthService(task.getAuthService());

            setAllEnabled(true);
            // Only an existing user has the email remembered under last.login. With AuthService.OE
            // the user goes to the password screen, and with any other auth service to the OAuth
            // screen.
            if (task.getValue() == UserState.UserExists) {
                IPropertyService propertyService = ServiceUtil.get(IPropertyService.class);
                propertyService.put("last.login", txtEmail.getText());
                propertyService.save();

                if (task.getAuthService() == AuthService.OE) {
                    getManager().show("LoginPassword");
                } else {
                    getManager().show("LoginOauth");
                }
            } else if (task.getValue() == UserState.PasswordReset) {
                getManager().show("LoginSetPassword");
            } else if (task.getValue() == UserState.AwaitingApprovals) {
                Message.info(
                        JcaRes.get("message.type.info"),
                        JcaRes.get("login.awaiting.approval.header"),
                        JcaRes.get("login.awaiting.approval.message")
                );
            } else if (task.getValue() == UserState.Rejected) {
                getManager().show("LoginRejected");
            } else if (task.getValue() == UserState.Deactivated) {
                Message.info(
                        JcaRes.get("message.type.info"),
                        JcaRes.get("login.deactivated.header"),
                        JcaRes.get("login.deactivated.message")
                );
            } else {
                // Any other state, null included, is treated as an unknown user. Focus is
                // requested through runLater, so it runs after the current event handling ends.
                String header = JcaRes.get("login.bad.username.header");
                String msg = String.format(JcaRes.get("login.bad.username.message"), txtEmail.getText());
                Message.info(header, msg);
                Platform.runLater(() -> txtEmail.requestFocus());
            }
        });
        // On lookup failure the controls are re-enabled and the error is shown with the email
        // formatted into the message.
        task.setOnFailed(wse -> {
            setAllEnabled(true);
            String msg = String.format(JcaRes.get("login.userstate.failed"), txtEmail.getText());
            Message.error(task, msg);
        });

        // The user state lookup runs only after the unauthenticated login has succeeded
        String username = LoginContext.inst().calcUnauthenticatedUserEmail();
        String password = LoginContext.inst().calcUnauthenticatedUserPassword();
        // Both credentials come from LoginContext, not from what the user typed.
        LoginUnauthenticatedTask contextTask = new LoginUnauthenticatedTask(username, password, JcaConst.productName);
        contextTask.setOnRunning(wse -> setAllEnabled(false));
        // Both tasks disable the controls when they start running, so the controls stay disabled
        // across the gap between them. Only the failure handlers and the lookup's success handler
        // enable them again.
        contextTask.setOnSucceeded(wse -> TaskUtil.start(task));
        contextTask.setOnFailed(wse -> {
            setAllEnabled(true);
            Message.error(contextTask, JcaRes.get("login.initial.login.failed"));
        });

        TaskUtil.start(contextTask);
    }

    /**
     * Checks parent and scene because the pane may not be attached when a handler runs; the cursor
     * change is then skipped, but the controls still toggle.
     */
    private void setAllEnabled(boolean enabled) {
        if (getParent() != null && getParent().getScene() != null) {
            getParent().getScene().setCursor(enabled ? Cursor.DEFAULT : Cursor.WAIT);
        }
        txtEmail.setDisable(!enabled);
        btnNext.setDisable(!enabled);
    }

    @Override
    public void onAfterLoad(Pane pane) {
        // Runs on every show, unlike onBeforeLoad, so the email field gets focus each time the
        // screen appears.
        Platform.runLater(() -> txtEmail.requestFocus());
    }

}
