/*
 * Shows the licence agreement text and makes going on depend on a checkbox. When it is ticked, the
 * button stores the acceptance time in the property store and switches the workspace to the
 * "LoginInitial" pane; when it is not, the button asks the application to exit. One-time setup in
 * onBeforeLoad fills the footer texts, logo and agreement text and wires the help links. A
 * checkbox listener keeps the button label in step with the box.
 */
package com.oe.jca.ui;

import com.oe.common.framework.workspace.DefaultWorkspaceController;
import com.oe.common.services.IPropertyService;
import com.oe.common.services.VersionService;
import com.oe.common.util.ServiceUtil;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.services.JCAAppControlService;

import java.util.Calendar;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;

public class EulaController extends DefaultWorkspaceController<String> {

	@FXML
	private TextArea eulaTextarea;
	@FXML
	private CheckBox cbAgree;
	@FXML
	private Button btnNext;
	@FXML
	private Hyperlink lnkHelp;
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

	private boolean didInit = false;
	private JCAAppControlService appControlService;

	private final IPropertyService prop = ServiceUtil.get(IPropertyService.class);
	private final VersionService versionService = ServiceUtil.get(VersionService.class);

	@Override
	public void onBeforeLoad() {
		// The flag keeps this setup to a single run per controller, so loading the pane again does
		// not add a second checkbox listener.
		if (didInit) {
			return;
		}
		didInit = true;

		appControlService = ServiceUtil.get(JCAAppControlService.class);

		Calendar now = Calendar.getInstance();
		int year = now.get(Calendar.YEAR);
		String copy = String.format(JcaRes.get("footer.copyright"), Integer.toString(year));
		copyright.setText(copy);
		lblVersion.setText(versionService.getVersionString());
		lnkAcademy.setOnAction(event -> appControlService.showAcademy());
		lnkHelp.setOnAction(event -> appControlService.showHelp());
		imgLogo.setImage(new Image(JcaRes.get("home.logo.url")));
		String eula = JcaRes.get("eula.text");
		eulaTextarea.setText(eula);
		// Every change of the checkbox relabels the button to match the action onNext will take.
		cbAgree.selectedProperty().addListener((observable, oldValue, newValue) -> {
			updateButton();
		});
	}

	private void updateButton() {
		String key = cbAgree.isSelected() ? "eula.next" : "eula.exit";
		btnNext.setText(JcaRes.get(key));
	}

	@FXML
	private void onNext() {
		if (cbAgree.isSelected()) {
			// The value is the acceptance time in milliseconds; LicenseKeyController.onOK treats
			// any positive number under this key as an accepted agreement.
			prop.put("eula.accepted", Long.toString(System.currentTimeMillis()));
			prop.save();
			getManager().show("LoginInitial");
		} else {
			// exit
			JCAAppControlService jcaAppControlService = ServiceUtil.get(JCAAppControlService.class);
			jcaAppControlService.requestExit();
		}
	}

	@Override
	public void onAfterLoad(Pane pane) {
		Platform.runLater(() -> cbAgree.requestFocus());
	}

}
