/*
 * Investigation step of the workflow: it loads its view from an FXML file, ties six text areas
 * two-way to the investigation part of the current assessment, and moves the workflow to the
 * neighbouring stages. Each area grows to fit its text as it changes. When an area gains focus,
 * the help context switches to that area's key and every other area shrinks back to the standard
 * height, so only the focused area stays expanded. The WorkflowPage constructor calls loadFXML,
 * and initUI must run after loading because it reads the injected fields.
 */
package com.oe.jca.ui.refined;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXTextArea;
import com.oe.common.util.FxmlHelper;
import com.oe.common.util.UiUtil;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.model.AssessmentData;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.text.Text;

public class InvestigationDetails extends WorkflowPage {
	/**
	 * Collapsed height of an unfocused area, and the lowest height a grown area may take.
	 */
	private final int standardHeight=50;
	/**
	 * Has no initializer on purpose: loadFXML fills it from the superclass constructor, before
	 * this class's field initializers run, so an initializer here would reset the array.
	 */
	private JFXTextArea[] areas;

    @FXML private JFXTextArea whatHappened;

    @FXML private JFXTextArea whatNHappens;

    @FXML private JFXTextArea whatReq;

    @FXML private JFXTextArea whyHappen;

    @FXML private JFXTextArea howManage;

    @FXML private JFXTextArea addComments;
    
    @FXML private JFXButton butSave;

    @Override
    protected void loadFXML() {
        new FxmlHelper(this, "/views/refined/investigation.fxml")
                .root(this).controller(this).resources(JcaRes.getBundle())
                .load();
        initUI();
    }

	private void initUI() {
		areas = new JFXTextArea[] { whatHappened, whatNHappens, whatReq, whyHappen, howManage, addComments };
		for (JFXTextArea area : areas) {
			UiUtil.installTabNextBehavior(area);
			// Re-measures the area on every text change, including changes pushed in through the
			// bindings while the area is unfocused.
			area.textProperty().addListener((observable, oldValue, newValue) -> updateAreaHeight(area));
		}

		// The string is the help key handed to the manager when that area gains focus.
		whatHappened.focusedProperty().addListener(new FocusListener("whatHappened", whatHappened));
		whatNHappens.focusedProperty().addListener(new FocusListener("usual", whatNHappens));
		whatReq.focusedProperty().addListener(new FocusListener("whatRequired", whatReq));
		whyHappen.focusedProperty().addListener(new FocusListener("whyHappened", whyHappen));
		howManage.focusedProperty().addListener(new FocusListener("howManaged", howManage));
		addComments.focusedProperty().addListener(new FocusListener("comments", addComments));
	}

    @Override
    protected void bindControls(AssessmentData oldValue, AssessmentData newValue) {
        // Unbinding first stops edits in these areas from still writing into the previous
        // assessment's investigation once a new one is bound.
        if (oldValue != null) {
            whatHappened.textProperty().unbindBidirectional(oldValue.getInvestigation().actualProperty());
            whatNHappens.textProperty().unbindBidirectional(oldValue.getInvestigation().expectProperty());
            whatReq.textProperty().unbindBidirectional(oldValue.getInvestigation().requiredProperty());
            whyHappen.textProperty().unbindBidirectional(oldValue.getInvestigation().explainProperty());
            howManage.textProperty().unbindBidirectional(oldValue.getInvestigation().respondProperty());
            addComments.textProperty().unbindBidirectional(oldValue.getInvestigation().additionalCommentsProperty());
        }
        if (newValue != null) {
            whatHappened.textProperty().bindBidirectional(newValue.getInvestigation().actualProperty());
            whatNHappens.textProperty().bindBidirectional(newValue.getInvestigation().expectProperty());
            whatReq.textProperty().bindBidirectional(newValue.getInvestigation().requiredProperty());
            whyHappen.textProperty().bindBidirectional(newValue.getInvestigation().explainProperty());
            howManage.textProperty().bindBidirectional(newValue.getInvestigation().respondProperty());
            addComments.textProperty().bindBidirectional(newValue.getInvestigation().additionalCommentsProperty());
        }
    }

    ////////////////////////////// action handlers ///////////////////////////

    @FXML
    void doNext(ActionEvent event) {
        // Next goes forward to the breach step.
        AssessmentManager.inst().setCurrentStage(Stage.BREACH);
    }

    @FXML
    void doPrev(ActionEvent event) {
        // Previous goes back to the event details step.
        AssessmentManager.inst().setCurrentStage(Stage.EVENT_DETAILS);
    }

    @Override
    public void onActivate() {
        super.onActivate();
        // The focus request is deferred to a later turn of the FX thread so that it runs after the
        // activation currently in progress.
        Platform.runLater(() -> whatHappened.requestFocus());
    }

    
    ////////////////////////////////////// private methods ///////////////////////////////////

    private void updateAreasHeight() {
		for (JFXTextArea area : areas) {
			// The focused area is measured to fit its text, and every other area is forced back to
			// 50.
			if (area.isFocused()) {
				updateAreaHeight(area);
			} else {
				area.setPrefHeight(standardHeight);
			}
		}
	}

	// Grows the area to fit the height of its rendered text, never below the standard height.
	private void updateAreaHeight(JFXTextArea textArea) {
		// Forces the skin to lay out so that the inner Text node exists and its bounds reflect the
		// current text.
		textArea.layout();
		Text t = (Text) textArea.lookup(".text");
		// Before the skin exists there is no Text node, and the height is left as it is.
		if (t == null) return;
		double height = t.getBoundsInLocal().getHeight();
		// Adds 15 to the measured text height: text 120 high gives 135, while text 20 high gives
		// 35, which is raised to 50.
		textArea.setPrefHeight(Math.max(height + 15, standardHeight));
	}
	
    private class FocusListener implements ChangeListener<Boolean> {
		private final String id;
		private final JFXTextArea textArea;

		private FocusListener(String id, JFXTextArea textArea) {
			this.id = id;
			this.textArea = textArea;
		}

		@Override
		public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue,
				Boolean newValue) {
			// Acts only on gaining focus. The area that lost focus is collapsed when another area
			// gains focus, so moving focus outside the areas leaves the last one expanded.
			if (newValue) {
				AssessmentManager.inst().setHelpContext(id);
				updateAreasHeight();
			}
		}
	}
}
