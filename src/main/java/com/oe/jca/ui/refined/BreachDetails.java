/*
 * A wizard page where the user picks one of five breach types and fills in the text areas that
 * type needs. setBreach binds the name field and the four text areas both ways to the chosen
 * BreachData, so typing writes straight into the model, and updateBreachControls then shows only
 * the areas relevant to the breach's start type. Choosing a different type in doSelectBreach
 * discards the current breach and creates a fresh one through AssessmentManager. Next stays
 * disabled until a type exists, and Next and Previous move the workflow to the algorithm and
 * investigation stages.
 */
package com.oe.jca.ui.refined;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXTextArea;
import com.jfoenix.controls.JFXTextField;
import com.oe.common.bundles.Res;
import com.oe.common.util.FxmlHelper;
import com.oe.common.util.Message;
import com.oe.common.util.UiUtil;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.model.AssessmentData;
import com.oe.jca.model.BreachData;
import com.oe.jca.model.JcaId;

import java.util.Arrays;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class BreachDetails extends WorkflowPage
{
	@FXML
	private JFXTextField txtName;
	@FXML
	private JFXButton breachA, breachB, breachC, breachD, breachE;
	@FXML
	private VBox detailsBox;
	@FXML
	private Label lblDetailsTitle;
	@FXML private JFXTextArea conduct, encroached, expectation, harm;
	@FXML
	private HBox saveBox;
	@FXML
	private JFXButton butNext;
	private List<JFXButton> breachButtons = Arrays.asList(breachA, breachB, breachC, breachD, breachE);
	
	private AssessmentData assessmentData;
	private BreachData currentBreach;
	
	public BreachDetails()
	{
		// Each button carries its type's path string, which doSelectBreach and
		// updateBreachControls compare with the breach's start path.
		breachA.setUserData(JcaId.A.getPath());
		breachB.setUserData(JcaId.B.getPath());
		breachC.setUserData(JcaId.C.getPath());
		breachD.setUserData(JcaId.D.getPath());
		breachE.setUserData(JcaId.E.getPath());
		initUI();
	}
	
	/**
	 * Hides the four text areas and takes them out of layout until a type is chosen, and caps the
	 * breach name at 80 characters.
	 */
	private void initUI()
	{
		conduct.setVisible(false);
		conduct.setManaged(false);
		encroached.setVisible(false);
		encroached.setManaged(false);
		expectation.setVisible(false);
		expectation.setManaged(false);
		harm.setVisible(false);
		harm.setManaged(false);
		lblDetailsTitle.setText(JcaRes.get("sequence.breach.subtitle.notype"));
		lblDetailsTitle.setVisible(false);
		UiUtil.installMaxLengthOfTextField(txtName, 80);
	}
	
	@Override
	protected void loadFXML() {
		new FxmlHelper(this, "/views/refined/breachDetails.fxml").root(this).controller(this).resources(JcaRes.getBundle()).load();		
	}
	
	@Override
	public void onActivate()
	{
		super.onActivate();
		if (currentBreach != null)
		{
			// The help key is "breachType" followed by the start path, the same key doSelectBreach
			// sets.
			AssessmentManager.inst().setHelpContext("breachType" + currentBreach.getStart().getPath());			
			updateBreachControls(currentBreach);
		}
		else
		{
			butNext.setDisable(true);
		}
	}

	@Override
	protected void bindControls(AssessmentData oldValue, AssessmentData newValue)
	{
		assessmentData = newValue;
	}

	@Override
	public void setBreach(BreachData oldValue, BreachData newValue) 
	{
		// Unbinding must happen before clear(); otherwise the bidirectional bindings would carry
		// the empty strings into the old breach and wipe its saved text.
		super.setBreach(oldValue, newValue);
		currentBreach = newValue;
		for (JFXButton button : breachButtons)
		{
			button.getStyleClass().remove("selected");
		}
		if (oldValue != null)
		{
			txtName.textProperty().unbindBidirectional(oldValue.nameProperty());
			conduct.textProperty().unbindBidirectional(oldValue.descriptionProperty());
			encroached.textProperty().unbindBidirectional(oldValue.encroachedProperty());
			expectation.textProperty().unbindBidirectional(oldValue.expectationProperty());
			harm.textProperty().unbindBidirectional(oldValue.harmProperty());
			txtName.clear();
			conduct.clear();
			encroached.clear();
			expectation.clear();
			harm.clear();
		}
		if (newValue != null)
		{
			// bindBidirectional first copies the breach's values into the controls, so the fields
			// show the new breach's stored text.
			txtName.textProperty().bindBidirectional(newValue.nameProperty());
			conduct.textProperty().bindBidirectional(newValue.descriptionProperty());
			encroached.textProperty().bindBidirectional(newValue.encroachedProperty());
			expectation.textProperty().bindBidirectional(newValue.expectationProperty());
			harm.textProperty().bindBidirectional(newValue.harmProperty());
		}
		updateBreachControls(newValue);
	}
	
	/**
	 * Resets the title and button highlights first, then rebuilds them from the breach, so no
	 * stale state survives a switch. A null breach falls back to JcaId.byPath(""), which keeps
	 * Next disabled and hides every text area.
	 */
	private void updateBreachControls(BreachData newValue)
	{
		lblDetailsTitle.setText(JcaRes.get("sequence.breach.subtitle.notype"));
		lblDetailsTitle.setVisible(false);
		for (JFXButton button : breachButtons)
		{
			button.getStyleClass().removeAll("selected");
		}
		if (newValue != null)
		{			
			for (JFXButton button : breachButtons)
			{
				if(button.getUserData().equals(newValue.getStart().getPath()))
				{
					button.getStyleClass().add("selected");
				}
			}
			lblDetailsTitle.setText(JcaRes.get("sequence.breach.subtitle"));
			lblDetailsTitle.setVisible(true);
		}
		// Visibility by type: conduct shows for any type, encroached and harm only for A,
		// expectation for B or C, so D and E show conduct alone.
		JcaId path = (newValue != null ? newValue.getStart() : JcaId.byPath(""));
		butNext.setDisable(path.getPath().isEmpty());
		conduct.setVisible(newValue != null);
		encroached.setVisible(newValue != null && path.equals(JcaId.A));
		expectation.setVisible(newValue != null && (path.equals(JcaId.B) || path.equals(JcaId.C)));
		harm.setVisible(newValue != null && path.equals(JcaId.A));
		// Managed follows visible so hidden areas leave no gap in the layout.
		conduct.setManaged(conduct.isVisible());
		encroached.setManaged(encroached.isVisible());
		expectation.setManaged(expectation.isVisible());
		harm.setManaged(harm.isVisible());
		// Each prompt first tries a type-specific key (base key plus "." and path) and falls back
		// to the generic base key.
		conduct.setPromptText(JcaRes.getOrDefault("breacheditor.label.conduct." + path.getPath(), JcaRes.get("breacheditor.label.conduct")));
		encroached.setPromptText(JcaRes.getOrDefault("breacheditor.label.value.encroached." + path.getPath(), JcaRes.get("breacheditor.label.value.encroached")));
		expectation.setPromptText(JcaRes.getOrDefault("breacheditor.label.expectation." + path.getPath(), JcaRes.get("breacheditor.label.expectation")));
		harm.setPromptText(JcaRes.getOrDefault("breacheditor.label.potential.harm." + path.getPath(), JcaRes.get("breacheditor.label.potential.harm")));
	}

	@FXML
	void doSelectBreach(ActionEvent event)
	{
		// The name is captured before the breach is replaced so it can be restored when the user
		// had typed a name before picking any type.
		String name = txtName.getText();
		boolean wasNoType = currentBreach == null;
		// Clicking the button of the type already chosen changes nothing.
		if (currentBreach != null && ((JFXButton)event.getSource()).getUserData().toString().equals(currentBreach.getStart().getPath())) return;
		// Entered text counts as work to lose: any non-empty area, or a name that is not the
		// default breach name followed by a space and digits. The user is asked to confirm only
		// when a breach already exists, and declining leaves everything as it was.
		if(!conduct.getText().isEmpty() || !encroached.getText().isEmpty() || !expectation.getText().isEmpty() || !harm.getText().isEmpty() ||
			(!txtName.getText().isEmpty() && !txtName.getText().matches(JcaRes.get("default.breach.name") + " [0-9]*")))
		{
			if (currentBreach != null && !Message.confirm(Res.get("message.type.confirm"), JcaRes.get("sequence.breach.type.confirm"))) return;
		} 
		// Delete old breach
		AssessmentManager.inst().deleteBreach(currentBreach);
		// Create a new breach
		currentBreach = AssessmentManager.inst().createNewBreach();
		AssessmentManager.inst().setCurrentBreach(currentBreach);
		// The type is applied by replacing the breach: the old one is deleted and a new one is
		// created, made current and given the clicked button's start path.
		currentBreach.setStart(JcaId.byPath(((JFXButton)event.getSource()).getUserData().toString()));
		updateBreachControls(currentBreach);
		AssessmentManager.inst().setHelpContext("breachType" + currentBreach.getStart().getPath());
		if (wasNoType) txtName.setText(name);		
	}

	@FXML
	void doNext(ActionEvent event) {
		AssessmentManager.inst().setCurrentStage(Stage.ALGORITHM);
	}

	@FXML
	void doPrev(ActionEvent event) {
		AssessmentManager.inst().setCurrentStage(Stage.INVESTIGATION);
	}
}
