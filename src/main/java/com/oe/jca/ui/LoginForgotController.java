/*
 * Requests a password reset for an email address. OK first asks the server for that user's state
 * and, only if a user exists, starts a second task that requests the new password. Both tasks are
 * started through TaskUtil, and their handlers re-enable the form and report the result. On
 * success, or when the request fails, they return to the "LoginInitial" pane. The shared
 * LoginContext supplies the email shown on entry and receives the email and user state looked up
 * here.
 */
package com.oe.jca.ui;

import com.oe.common.bundles.Res;
import com.oe.common.framework.workspace.DefaultWorkspaceController;
import com.oe.common.model.LoginContext;
import com.oe.common.model.UserState;
import com.oe.common.services.IPropertyService;
import com.oe.common.tasks.GetUserStateTask;
import com.oe.common.tasks.RequestNewPasswordTask;
import com.oe.common.util.Message;
import com.oe.common.util.ServiceUtil;
import com.oe.common.util.TaskUtil;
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
import javafx.scene.layout.Pane;

public class LoginForgotController extends DefaultWorkspaceController<String> {

	@FXML
	private Label hint;
	@FXML
	private Button btnOK;
	@FXML
	private Button btnCancel;
	@FXML
	private Hyperlink lnkHelp;
	@FXML
	private Hyperlink lnkAcademy;
	@FXML
	private Hyperlink copyright;
	@FXML
	private TextField txtEmail;
	@FXML
	private ImageView imgLogo;

	private boolean didInit = false;
	private JCAAppControlService appControlService;

	private final IPropertyService prop = ServiceUtil.get(IPropertyService.class);

	@Override
	public void onBeforeLoad() {
		// Placed before the one-time guard so the field is refilled from the login context on
		// every load, not just the first.
		txtEmail.setText(LoginContext.inst().getEmail());

		if (didInit) {
			return;
		}
		didInit = true;

		appControlService = ServiceUtil.get(JCAAppControlService.class);
		
		Calendar now = Calendar.getInstance();
		int year = now.get(Calendar.YEAR);
		String copy = String.format(JcaRes.get("footer.copyright"), Integer.toString(year));
		copyright.setText(copy);
		lnkAcademy.setOnAction(event -> appControlService.showAcademy());
		lnkHelp.setOnAction(event -> appControlService.showHelp());
		imgLogo.setImage(new Image(JcaRes.get("home.logo.url")));
	}

	@FXML
	private void onOK() {
		GetUserStateTask task = new GetUserStateTask(txtEmail.getText(), JcaConst.productName);
		// The form stays disabled from here until a handler re-enables it; if the user exists,
		// that happens only when the reset request finishes.
		task.setOnRunning(event -> setAllEnabled(false));
		task.setOnSucceeded(event -> {
			LoginContext.inst().setEmail(txtEmail.getText());
			LoginContext.inst().setUserState(task.getValue());
			// NoUser keeps the user on this pane with the address editable for another try.
			if (task.getValue() == UserState.NoUser) {
				Message.error(JcaRes.get("message.type.input.error"),
					JcaRes.get("login.bad.email.header"));
				setAllEnabled(true);
			} else {
				RequestNewPasswordTask requestTask = new RequestNewPasswordTask(txtEmail.getText(), JcaConst.productName);
				requestTask.setOnSucceeded(evt -> {
					setAllEnabled(true);
					Message.info(JcaRes.get("message.type.info"),
						JcaRes.get("login.password.reset.sent.header"),
						JcaRes.get("login.password.reset.sent.message"));
					getManager().show("LoginInitial");
				});
				requestTask.setOnFailed(evt -> {
					setAllEnabled(true);
					// A failed reset request also leaves this pane, because onCancel shows the
					// login pane.
					Message.error(requestTask, JcaRes.get("login.password.reset.fail"));
					onCancel();
				});
				TaskUtil.start(requestTask);
			}
		});
		task.setOnFailed(event -> {
			setAllEnabled(true);
			String msg = String.format(Res.get("task.userstate.failed"), txtEmail.getText());
			Message.error(task, msg);
		});
		TaskUtil.start(task);
	}

	@FXML
	private void onCancel() {
		getManager().show("LoginInitial");
	}

	private void setAllEnabled(boolean enabled) {
		// Requires this pane to be attached to a scene, as the cursor is set on the scene.
		getParent().getScene().setCursor(enabled ? Cursor.DEFAULT : Cursor.WAIT);
		btnOK.setDisable(!enabled);
		btnCancel.setDisable(!enabled);
		txtEmail.setDisable(!enabled);
	}

	@Override
	public void onAfterLoad(Pane pane) {
		Platform.runLater(() -> txtEmail.requestFocus());
	}

}
