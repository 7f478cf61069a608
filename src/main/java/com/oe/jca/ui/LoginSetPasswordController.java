package com.oe.jca.ui;

import com.oe.common.framework.workspace.DefaultWorkspaceController;
import com.oe.common.model.LoginContext;
import com.oe.common.services.IPropertyService;
import com.oe.common.tasks.LoginAuthenticatedTask;
import com.oe.common.tasks.LoginSetPasswordTask;
import com.oe.common.util.Message;
import com.oe.common.util.ServiceUtil;
import com.oe.common.util.TaskUtil;
import com.oe.jca.JcaConst;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.services.JCAAppControlService;
import com.oe.jca.services.ServerPropertiesService;

import java.util.Calendar;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.Pane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginSetPasswordController extends DefaultWorkspaceController<String> {
	
    private static final Logger log = LoggerFactory.getLogger(LoginSetPasswordController.class);
    
    @FXML private Button btnOK;
    @FXML private Button btnCancel;
    @FXML private Hyperlink lnkHelp;
    @FXML private Hyperlink lnkAcademy;
    @FXML private Hyperlink copyright;
    @FXML private TextField txtEmail;
    @FXML private TextField authToken;
    @FXML private PasswordField passwordValue;
    @FXML private PasswordField confirmValue;
    @FXML private ImageView imgLogo;

    private boolean didInit = false;
    private JCAAppControlService appControlService;
    private final IPropertyService prop = ServiceUtil.get(IPropertyService.class);
    
	/** 
	 * This workspace controller is registered with the workspace manager as a JavaFX controller 
	 * and is loaded once and cached. This method is called each time this page is loaded.
	 */
	@Override
	public void onBeforeLoad() {
		
	    // The email is refreshed on every load, before the didInit check, so a cached page shows
	    // the current login email rather than the one from its first load.
	    txtEmail.setText(LoginContext.inst().getEmail());
		/** If we have previously loaded this page, then no need for further initialization */
	    if (didInit) return;
		// The controller is cached, so the key handlers, footer and logo are set up only once;
		// without this flag each reload would add them again.
		didInit = true;
			
        this.appControlService = ServiceUtil.get(JCAAppControlService.class);

		/** Get the login email address and set it on the txtEmail text field */
		txtEmail.setText(LoginContext.inst().getEmail());

		/** We set an event handler that is fired every time a key is pressed when the 
		 *  password value field has focus. If the key is 'Enter', we move the focus to the confirm field */
		passwordValue.setOnKeyPressed(event -> {
			if(event.getCode().equals(KeyCode.ENTER)) {
			    confirmValue.requestFocus();
			}
		});

		confirmValue.setOnKeyPressed(event -> {
		    if(event.getCode().equals(KeyCode.ENTER)) {
			    btnOK.fire();
			}
		});

		Calendar now = Calendar.getInstance();
		int year = now.get(Calendar.YEAR);
		String copy = String.format(JcaRes.get("footer.copyright"), Integer.toString(year));
		copyright.setText(copy);
		lnkAcademy.setOnAction(ae -> appControlService.showAcademy());
		lnkHelp.setOnAction(ae -> appControlService.showHelp());
		
	    /** The logo is taken from the "home.logo.url" resource. */
		imgLogo.setImage(new Image(JcaRes.get("home.logo.url")));
		
	}

	private void setAllEnabled(boolean enabled) {
		// Also switches the scene cursor: a wait cursor while disabled and the default cursor when
		// enabled again.
		getParent().getScene().setCursor(enabled ? Cursor.DEFAULT : Cursor.WAIT);
		txtEmail.setDisable(!enabled);
		btnOK.setDisable(!enabled);
		btnCancel.setDisable(!enabled);
		passwordValue.setDisable(!enabled);
		confirmValue.setDisable(!enabled);
	}

	/**
	 * This workspace controller is registered with the workspace manager as a JavaFX controller 
	 * and is loaded once and cached. This method is called every time this page is loaded.
	 * This method clears any previous token and passwords and focuses on the auth token field.
	 */
	@Override
	public void onAfterLoad(Pane parent) {
		
		// The reset is deferred to the FX thread's queue so it runs after the page is shown. The
		// inner runLater queues the focus request behind this runnable, so it runs after the
		// fields are cleared.
		Platform.runLater(() -> {
			
			/** Reset the token and passwords */
			passwordValue.setText("");
			confirmValue.setText("");
			authToken.setText("");
			
			/** Focus on the auth token field */
			Platform.runLater(() -> authToken.requestFocus());
			
		});
	}
		
	@FXML private void onOK() {
		
		// Trimmed values are written back, so the checks below and the task both see the same
		// text. A whitespace-only entry counts as empty.
		authToken.setText(authToken.getText().trim());
		passwordValue.setText(passwordValue.getText().trim());
		confirmValue.setText(confirmValue.getText().trim());
		if (authToken.getText().isEmpty()) {
			Message.error(
					JcaRes.get("message.type.input.error"),
					JcaRes.get("login.auth.token.missing.header"),
					JcaRes.get("login.auth.token.missing.message"));
            return;			
		}
		if (passwordValue.getText().isEmpty() || confirmValue.getText().isEmpty()) {
			Message.error(
					JcaRes.get("message.type.input.error"),
					JcaRes.get("login.empty.passwords.header"),
					JcaRes.get("login.empty.passwords.message"));
			return;
		}
		// On a mismatch both password fields are cleared, but the token is kept so the user only
		// retypes the passwords.
		if (!passwordValue.getText().equals(confirmValue.getText())) {
			Message.error(
					JcaRes.get("message.type.input.error"),
					JcaRes.get("login.match.passwords.header"),
					JcaRes.get("login.match.passwords.message"));
			passwordValue.setText("");
			confirmValue.setText("");
			return;
		}
		// The minimum length applies after trimming. For example, " abc1234 " becomes "abc1234",
		// which has 7 characters and is rejected.
		if (passwordValue.getText().length() < 8) {
			Message.error(
					JcaRes.get("message.type.input.error"),
					JcaRes.get("login.short.password.header"),
					JcaRes.get("login.short.password.message"));
			passwordValue.setText("");
		    confirmValue.setText("");
			return;
		}
		LoginSetPasswordTask task = new LoginSetPasswordTask(authToken.getText(),
				txtEmail.getText(), passwordValue.getText());
		task.setOnRunning(wse -> { setAllEnabled(false); });
		// After the password is set, this logs in at once with the same email and new password.
		// The controls stay disabled between the two tasks, because only the login handlers
		// re-enable them.
		task.setOnSucceeded(wse -> {
			LoginAuthenticatedTask loginTask = new LoginAuthenticatedTask(
					txtEmail.getText(), passwordValue.getText(), JcaConst.productName);
					loginTask.setOnRunning(event -> { setAllEnabled(false); });
			loginTask.setOnSucceeded(event -> {
				setAllEnabled(true);
				// The last login email is saved only after a successful login, never after setting
				// the password alone.
				prop.put("last.login", txtEmail.getText());
				prop.save();
				ServerPropertiesService serverPropertiesService = ServiceUtil.get(ServerPropertiesService.class);
				serverPropertiesService.refresh();
				appControlService.showScreen("main");
			});
			loginTask.setOnFailed(event -> {
				setAllEnabled(true);
				log.error(JcaRes.get("login.login.failed"), loginTask.getException().getMessage());
				Message.error(loginTask, JcaRes.get("login.login.failed"));
			});
			TaskUtil.start(loginTask);		
		});
		// A set-password failure is shown as info rather than an error. The fields are re-enabled
		// so the user can try again.
		task.setOnFailed(wse -> {
			Message.info(
					JcaRes.get("message.type.info"),
					JcaRes.get("login.set.password.fail.header"),
					JcaRes.get("login.set.password.fail.message"));
			setAllEnabled(true);
		});
		TaskUtil.start(task);
	}

	@FXML private void onCancel() {
		getManager().show("LoginInitial");
	}
	
	@FXML private void onSendAgain() {
		getManager().show("LoginForgot");
	}
	
}
