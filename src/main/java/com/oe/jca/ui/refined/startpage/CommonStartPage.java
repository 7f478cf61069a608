/*
 * Base class for the start pages. It puts a right-aligned row at the top with a button that
 * returns to the event details stage, and shows the row only while an assessment is loaded.
 */
package com.oe.jca.ui.refined.startpage;

import com.jfoenix.controls.JFXButton;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.ui.refined.AssessmentManager;

import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

public abstract class CommonStartPage extends VBox {
	protected HBox hbReturn = new HBox();
	protected JFXButton butReturnToAssessment;

	/**
	 * Runs as the controller's initialize hook when a subclass loads its FXML with itself as
	 * controller.
	 */
	@FXML
	public void initialize() {
		setBackground(new Background(new BackgroundFill(Color.valueOf("#f5f5f5"), null, null)));
		
		ImageView image = new ImageView("image/right_btn.png");
		image.setFitWidth(32);
		image.setPreserveRatio(true);
		image.setSmooth(true);
		
		butReturnToAssessment = new JFXButton(JcaRes.get("sequence.home.return_to_assessment"), image);
		butReturnToAssessment.setOnAction(event -> AssessmentManager.inst().setCurrentStage(com.oe.jca.ui.refined.Stage.EVENT_DETAILS));

		hbReturn.setAlignment(Pos.CENTER_RIGHT);
		hbReturn.setPrefWidth(0);
		hbReturn.setBackground(new Background(new BackgroundFill(Color.valueOf("#f5f5f5"), null, null)));
		hbReturn.getChildren().add(butReturnToAssessment);
		butReturnToAssessment.getStyleClass().add("return-to-assessment-button");

		// Index 0 places the return row above the content the subclass's FXML has already added.
		getChildren().add(0,hbReturn);
	}

	public void OnActivate() {
		// Setting managed along with visible keeps the hidden row from taking layout space.
		// Subclasses call this first from their own OnActivate.
		hbReturn.setVisible(AssessmentManager.inst().getAssessmentData() != null);
		hbReturn.setManaged(AssessmentManager.inst().getAssessmentData() != null);
	}

	public void OnDeactivate() {
	};

}
