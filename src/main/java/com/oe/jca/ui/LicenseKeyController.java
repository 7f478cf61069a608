/*
 * Collects a licence key typed or pasted into five four-character fields, checks it and stores it,
 * then moves on to either the agreement pane or the login pane. Each field gets a key filter that
 * limits it to four allowed characters and turns Enter into a move to the next field. It also gets
 * a text listener that moves focus on when the field is full and spreads a whole pasted key across
 * all five. OK verifies the joined key, saves it in the property store and clears local licence
 * data. It then picks the next pane by whether an agreement acceptance time has been stored.
 */
package com.oe.jca.ui;

import com.oe.common.framework.workspace.DefaultWorkspaceController;
import com.oe.common.services.IPropertyService;
import com.oe.common.services.VersionService;
import com.oe.common.util.LicenseKeyUtil;
import com.oe.common.util.LoginTaskUtil;
import com.oe.common.util.Message;
import com.oe.common.util.ServiceUtil;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.services.JCAAppControlService;

import java.util.Calendar;
import java.util.Locale;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Pane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseKeyController extends DefaultWorkspaceController<String> {
	
	private static final Logger log = LoggerFactory.getLogger(LicenseKeyController.class);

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
	private Label lblVersion;
	@FXML
	private TextField key1;
	@FXML
	private TextField key2;
	@FXML
	private TextField key3;
	@FXML
	private TextField key4;
	@FXML
	private TextField key5;
	@FXML
	private ImageView imgLogo;

	private boolean didInit = false;
	private JCAAppControlService appControlService;

	private final IPropertyService prop = ServiceUtil.get(IPropertyService.class);
	private final VersionService versionService = ServiceUtil.get(VersionService.class);

	@Override
	public void onBeforeLoad() {
		if (didInit) {
			return;
		}
		didInit = true;

		appControlService = ServiceUtil.get(JCAAppControlService.class);
		
		// Chains the fields in order; the last one has no successor, so filling it or pressing
		// Enter there moves focus nowhere.
		installSegmentBehavior(key1, key2);
		installSegmentBehavior(key2, key3);
		installSegmentBehavior(key3, key4);
		installSegmentBehavior(key4, key5);
		installSegmentBehavior(key5, null);
		
		Calendar now = Calendar.getInstance();
		int year = now.get(Calendar.YEAR);
		String copy = String.format(JcaRes.get("footer.copyright"), Integer.toString(year));
		copyright.setText(copy);
		lblVersion.setText(versionService.getVersionString());
		lnkAcademy.setOnAction(event -> appControlService.showAcademy());
		lnkHelp.setOnAction(event -> appControlService.showHelp());
		imgLogo.setImage(new Image(JcaRes.get("home.logo.url")));
	}
	
	private void setAllEnabled(boolean enabled) {
		getParent().getScene().setCursor(enabled ? Cursor.DEFAULT : Cursor.WAIT);
		btnCancel.setDisable(!enabled);
		btnOK.setDisable(!enabled);
		key1.setDisable(!enabled);
		key2.setDisable(!enabled);
		key3.setDisable(!enabled);
		key4.setDisable(!enabled);
		key5.setDisable(!enabled);
	}

	@Override
	public void onAfterLoad(Pane pane) {
		Platform.runLater(() -> key1.requestFocus());
	}

	@FXML
	private void onOK() {
		// Joining the segments in field order and upper-casing gives, for example, "ab12" then
		// "CD34" as "AB12CD34" at the start of the key; the fixed locale keeps case mapping
		// independent of the user's language settings.
		String key = key1.getText() + key2.getText() + key3.getText() + key4.getText() + key5.getText();
		key = key.toUpperCase(Locale.US);
		
		if (!LicenseKeyUtil.verify(key)) {
			Message.error(JcaRes.get("message.type.input.error"),
				JcaRes.get("license.key.bad.header"),
				JcaRes.get("license.key.bad.message"));
			key1.selectAll();
			key1.requestFocus();
			return;
		}
		
		IPropertyService propertyService = ServiceUtil.get(IPropertyService.class);
		propertyService.put("license.key", key);
		propertyService.save();
		LoginTaskUtil.clearLocalLicenseInfo();
		
		// look up the eula date
		long eulaTime = 0;
		try {
			// A missing or non-numeric value throws and is treated as 0, which sends the user to
			// the agreement pane.
			eulaTime = Long.parseLong(prop.get("eula.accepted"));
		} catch (Exception e) {
			eulaTime = 0;
		}
		if (eulaTime > 0) {
			getManager().show("LoginInitial");
		} else {
			getManager().show("Eula");
		}
	}

	@FXML
	private void onCancel() {
		key1.setText("");
		key2.setText("");
		key3.setText("");
		key4.setText("");
		key5.setText("");
		key1.requestFocus();
	}
	
	private void installSegmentBehavior(TextField tf1, TextField tf2) {
		// The allowed set covers letters except O, the digits 1 to 9, and the characters '#' and
		// '&'.
		tf1.addEventFilter(KeyEvent.KEY_TYPED, new LengthFilter(tf1, tf2, 4, "abcdefghijklmnpqrstuvwxyzABCDEFGHIJKLMNPQRSTUVWXYZ123456789#&"));
		tf1.textProperty().addListener((observable, oldValue, newValue) -> {
			// Trimmed so surrounding spaces do not count toward the four- or twenty-character
			// thresholds.
			newValue = newValue.trim();
			// Lengths from 5 to 19 match neither branch and leave focus where it is.
			if (newValue.length() == 4) {
				if (tf2 != null) {
					tf2.requestFocus();
				}
			} else if (newValue.length() >= 20) {
				// a whole key was pasted into one field: spread it over all fields
				try {
					// The clipboard is read rather than the field text because the paste filled
					// only this field; a clipboard with no text makes getString return null, and
					// the resulting exception is logged.
					String trimmed = Clipboard.getSystemClipboard().getString().trim();
					if (trimmed.length() >= 20) {
						// Deferred so the five fields are not rewritten from inside this field's
						// own text listener.
						Platform.runLater(() -> setWholeText(trimmed));
					}
				}
				catch (Exception ex) {
					log.error(ex.getMessage(), ex);
				}
			}
		});
	}
	
	/**
	 * Needs at least 20 characters; anything past the twentieth is dropped.
	 */
	private void setWholeText(String newValue) {
		key1.setText(newValue.substring(0, 4));
		key2.setText(newValue.substring(4, 8));
		key3.setText(newValue.substring(8, 12));
		key4.setText(newValue.substring(12, 16));
		key5.setText(newValue.substring(16, 20));
	}
	
	/**
	 * Key-typed filter for one segment field; consuming an event stops its character from being
	 * inserted.
	 */
	private class LengthFilter implements EventHandler<KeyEvent> {
		
		TextField textField;
		TextField next;
		int maxLength;
		String allowed;
		
		LengthFilter(TextField textField, TextField next, int maxLength, String allowed) {
			this.textField = textField;
			this.next = next;
			this.maxLength = maxLength;
			this.allowed = allowed;
		}

		@Override
		public void handle(KeyEvent event) {
			// Enter moves to the next field instead of being typed. A KEY_TYPED event has no key
			// code, so Enter is told by its character.
			if (event.getCharacter().equals("\r")) {
				if (next != null) {
					next.requestFocus();
				}
				event.consume();
			} else if (!allowed.contains(event.getCharacter())) {
				event.consume();
			} else if (textField.getLength() >= maxLength && textField.getSelectedText().isEmpty()) {
				event.consume();
			}
		}
		
	}

}
