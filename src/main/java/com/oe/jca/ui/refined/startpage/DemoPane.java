/*
 * Lists every file under the home path, descending into subfolders, as rows in alternating styles
 * with single selection. Open loads the selected file as an assessment and is enabled only while a
 * row is selected.
 */
package com.oe.jca.ui.refined.startpage;

import com.jfoenix.controls.JFXButton;
import com.oe.common.util.FxmlHelper;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.ui.refined.AssessmentManager;
import com.oe.jca.ui.refined.filemanager.DBManager;

import java.nio.file.Path;
import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.layout.VBox;

public class DemoPane extends CommonStartPage {
	@FXML private VBox vbFiles;
	@FXML private JFXButton butOpen;
	private ObjectProperty<RecentFileItem> selectedItem = new SimpleObjectProperty<RecentFileItem>();
	
	private RecentFileItem getSelectedItem() {
		return selectedItem.get();
	}

	private void setSelectedItem(RecentFileItem selectedItem) {
		this.selectedItem.set(selectedItem);
	}

	public DemoPane() {
		new FxmlHelper(this, "/views/refined/startpage/demoPane.fxml").root(this).controller(this).resources(JcaRes.getBundle()).load();
		
		butOpen.disableProperty().bind(selectedItem.isNull());
	}

	@Override
	public void OnActivate() {
		super.OnActivate();
		vbFiles.getChildren().clear();
		// The list is rebuilt on each activation and the selection is reset, so Open starts
		// disabled.
		prepareFilesList(DBManager.getHomePath(true));
		setSelectedItem(null);
	}

	private int row = 0;
	/**
	 * Works depth-first: each file becomes a row in loadLocalFiles order, and each other path is
	 * recursed into. A subfolder's files therefore appear where that folder was listed.
	 */
	private void prepareFilesList(Path rootFolder) {
		List<Path> paths = DBManager.inst().loadLocalFiles(rootFolder);

		for (Path path : paths) 
			if (path.toFile().isFile()) {
				RecentFileItem item = new RecentFileItem(path.toFile(), null, this::selectItem);
				vbFiles.getChildren().add(item);
				// row is a field, so the count carries through recursive calls: rows 0, 2 and 4
				// get light, and rows 1 and 3 get dark.
				item.getStyleClass().add(row++ % 2 == 0 ? "light" : "dark");
			} else prepareFilesList(path);
				
	}
	
	/**
	 * Moves the selected style class from the old item to the clicked one; passing null clears the
	 * selection.
	 */
	private void selectItem(RecentFileItem clickedItem) {
		if (getSelectedItem() != null)
			getSelectedItem().getStyleClass().removeAll("selected");

		if (clickedItem != null)
			clickedItem.getStyleClass().add("selected");

		setSelectedItem(clickedItem);
	}
	
	@FXML void doOpen(ActionEvent event) {
		// The selection is non-null here because butOpen is disabled while it is null.
		AssessmentManager.inst().loadAssessment(getSelectedItem().getFile(), true);
	}
}
