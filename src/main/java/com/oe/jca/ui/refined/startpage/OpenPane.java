/*
 * Start page for reopening work. It lists recently opened files that still exist, filtered live by
 * the search field. A name field, whose Create button or Enter key starts a new file, hands the
 * name to AssessmentManager.createNewFile. More passes file picking to
 * AssessmentManager.selectFile.
 */
package com.oe.jca.ui.refined.startpage;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXTextField;
import com.oe.common.Const;
import com.oe.common.ui.Forms;
import com.oe.common.util.FxmlHelper;
import com.oe.common.util.ServiceUtil;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.services.JCAConstService;
import com.oe.jca.ui.refined.AssessmentManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;

public class OpenPane extends CommonStartPage {
	private JCAConstService constService;
	@FXML private JFXTextField txtNewFileName;
	@FXML JFXButton butCreate;
	@FXML private VBox hbRecentFiles;
	@FXML private Label lblMore;
	@FXML private JFXTextField txtSearch;
	
	private ObjectProperty<RecentFileItem> selectedItem = new SimpleObjectProperty<RecentFileItem>();
	
	public OpenPane() {
		super();
		this.constService = ServiceUtil.get(JCAConstService.class);
		
		new FxmlHelper(this, "/views/refined/startpage/openPane.fxml").root(this).controller(this).resources(JcaRes.getBundle()).load();
		
		txtNewFileName.textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
			}});
		
		txtSearch.textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				loadRecentFiles(newValue);
			}});
		Forms.installFilenameFilter(txtNewFileName);
		// Enter fires butCreate, so the button's own handler runs, and nothing happens while the
		// button is disabled.
		txtNewFileName.setOnKeyPressed(event -> { if (event.getCode().equals(KeyCode.ENTER)) butCreate.fire(); });
	}

	@Override
	public void OnActivate() {
		super.OnActivate();
		
		loadRecentFiles("");
		
		// Deferred with runLater so focus is requested after activation finishes rather than
		// during it.
		Platform.runLater(() -> txtNewFileName.requestFocus());
	}

	private void loadRecentFiles(String filter) {
		hbRecentFiles.getChildren().clear();
		// A one-element array gives the lambda a row counter it can change, since captured locals
		// must be effectively final.
		int[] row = new int[]{0};
		// A no-argument RecentFileItem is always added as the first row, even when no file
		// matches.
		hbRecentFiles.getChildren().add(new RecentFileItem());
		// Missing files are dropped and the filter is applied before limit, so the cap counts only
		// existing, matching entries. The filter is a case-sensitive substring test on the path,
		// and an empty filter keeps every entry.
		AssessmentManager.inst().lastFilesOpened(true)
			.filter(entry -> Files.exists(Paths.get(entry.getKey())))
			.filter(entry -> filter.isEmpty() || entry.getKey().contains(filter))
			.limit(Const.LAST_OPENED_FILES_LIST_SIZE)
			.forEachOrdered(entry -> {
				RecentFileItem item = new RecentFileItem(new File(entry.getKey()), entry.getValue(), this::selectItem);
				hbRecentFiles.getChildren().add(item);
				item.getStyleClass().add(row[0]++ % 2 == 0 ? "light" : "dark");
			});
	}
	
	private RecentFileItem getSelectedItem() {
		return selectedItem.get();
	}

	private void setSelectedItem(RecentFileItem selectedItem) {
		this.selectedItem.set(selectedItem);
	}

	/**
	 * The old item loses the selected style class, and the clicked one gains it. Passing null
	 * clears the selection.
	 */
	private void selectItem(RecentFileItem clickedItem) {
		if (getSelectedItem() != null)
			getSelectedItem().getStyleClass().removeAll("selected");

		if (clickedItem != null)
			clickedItem.getStyleClass().add("selected");

		setSelectedItem(clickedItem);
	}

	private void loadAssessment() {
	}
	
	@FXML private void doCreate(ActionEvent event) {
		AssessmentManager.inst().createNewFile(getScene().getWindow(), txtNewFileName.getText());
		// The field is cleared after the call, whatever createNewFile did with the name.
		txtNewFileName.clear();
	}

	@FXML void doMore(MouseEvent event) {
		AssessmentManager.inst().selectFile(getScene().getWindow());
	}
}
