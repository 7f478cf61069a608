/*
 * A workflow page for the selected breach, showing a plan chart, the behavior determined by the
 * breach's path outcome, and the recommended system and employee actions. setBreach moves
 * listeners and bindings from the old breach to the new one. Changes to the start point rebuild
 * the plan pane on the FX thread, and path changes refresh the outcome texts. The static calc
 * methods turn the terminal type and the first letter of the start path into resource keys. The
 * title is edited in place by switching between a view box and an edit box.
 */
package com.oe.jca.ui.refined;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXTextField;
import com.oe.common.util.FxmlHelper;
import com.oe.common.util.UiUtil;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.model.AssessmentData;
import com.oe.jca.model.BreachData;
import com.oe.jca.model.JcaId;
import com.oe.jca.model.TerminalType;
import com.oe.jca.ui.refined.chart.RefinedPlanPane;

import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class ActionDetails extends WorkflowPage {

	@FXML
	private HBox hbViewTitle;

	@FXML
	private Label lblTitle;

	@FXML
	private Label butEditTitle;

	@FXML
	private HBox hbEditTitle;

	@FXML
	private JFXTextField txtBreachTitle;

	@FXML
	private Label butTitleOk;

	@FXML
	private Label butTitleCancel;
	@FXML
	private VBox conductBox;
	@FXML
	private Label determinedBehavior;
	@FXML
	private VBox encBox;
	@FXML
	private Label recActionsSystem;
	@FXML
	private Label recActionsEmployee;
	@FXML
	private TextArea systemActionDetails;
	@FXML
	private TextArea employeeActionDetails;
	@FXML
	private VBox planBox;
	@FXML
	private HBox saveBox;
	@FXML
	private JFXButton butSave;

	private BreachData currentBreach;
	/**
	 * Kept as fields so the very same listener instances can be removed from a breach that is
	 * replaced.
	 */
	private ChangeListener<JcaId> startListener;
	private ChangeListener<JcaId> pathListener;
	/**
	 * Null until the first deferred rebuild in updateBreachControls has run.
	 */
	private RefinedPlanPane planPane;
	/**
	 * Set true after the first activation completes.
	 */
	private boolean wasActivated = false; // true after first activation
	private boolean editTitleMode = false;
	private AssessmentData assessmentData;

	/**
	 * Public c'tor
	 */
	public ActionDetails() {
		super();
		initUI();
		startListener = (observable, oldValue, newValue) -> updateBreachControls();
		pathListener = (observable, oldValue, newValue) -> updatePathControls();
	}

	private void initUI() {
		UiUtil.installTabNextBehavior(systemActionDetails);
		UiUtil.installTabNextBehavior(employeeActionDetails);
		butEditTitle.setText("\ue031 "+ JcaRes.get("button.edit"));
		butTitleOk.setText("\ue207");
		butTitleCancel.setText("\ue208");
		setEditTitleMode(false);
	}

	/**
	 * Sets title edit mode on/off.
	 */
	private void setEditTitleMode(boolean edit) {
		editTitleMode = edit;
		// Managed is switched along with visibility so the hidden box takes no layout space;
		// exactly one of the two boxes is shown.
		hbEditTitle.setVisible(edit);
		hbEditTitle.setManaged(edit);
		hbViewTitle.setVisible(!edit);
		hbViewTitle.setManaged(!edit);
	}

	@Override
	protected void loadFXML() {
		new FxmlHelper(this, "/views/refined/actionDetails.fxml")
				.root(this)
				.controller(this)
				.resources(JcaRes.getBundle())
				.load();
	}

	@Override
	public void onActivate() {
		super.onActivate();
		// Only the first activation rebuilds the plan here; later activations just refresh the
		// path controls.
		if (!wasActivated) {
			updateBreachControls(); // first activation of UI, so update the UI of breach information
		}
		doLayout();
		wasActivated = true;
		// Runs after isActive is set by super.onActivate(), so a path that still ends on a
		// question sends the user back to the algorithm page.
		updatePathControls();
	}

	@Override
	public void onDeactivate() {
		super.onDeactivate();
		// Leaving the page drops any title edit that was not committed.
		setEditTitleMode(false);
	}

	/**
	 * Triggers layout calculations on the subcontrols.
	 */
	private void doLayout() {
		// runLater tasks run in the order they are queued, so this layout request comes after any
		// plan rebuild queued earlier by updateBreachControls.
		Platform.runLater(() -> {
			if (planPane != null)
				planPane.requestLayout();
			this.requestLayout();
		});
	}

	/** Stores the new assessment data. */
	@Override
	protected void bindControls(AssessmentData oldValue, AssessmentData newValue) {
		// Only stored, for building later plan panes; no controls are bound to it.
		this.assessmentData = newValue;
	}

	@Override
	public void setBreach(BreachData oldValue, BreachData newValue) {
		super.setBreach(oldValue, newValue);

		// disconnect property changes from old breach
		if (oldValue != null) {
			// The old breach must lose the listeners and bindings, or its later changes would
			// still drive this page.
			oldValue.startProperty().removeListener(startListener);
			oldValue.pathProperty().removeListener(pathListener);
			systemActionDetails.textProperty().unbindBidirectional(oldValue.systemActionProperty());
			employeeActionDetails.textProperty().unbindBidirectional(oldValue.employeeActionProperty());
			lblTitle.textProperty().unbind();
		}

		currentBreach = newValue;

		// connect property changes to new breach
		if (newValue != null) {
			newValue.startProperty().addListener(startListener);
			newValue.pathProperty().addListener(pathListener);
			// Bidirectional binding writes text typed in the areas straight into the breach's
			// action properties.
			systemActionDetails.textProperty().bindBidirectional(newValue.systemActionProperty());
			employeeActionDetails.textProperty().bindBidirectional(newValue.employeeActionProperty());
			// The title label follows the breach name, so commitEditTitle only needs to call
			// setName.
			lblTitle.textProperty().bind(newValue.nameProperty());
		}

		updateBreachControls();
	}

	/**
	 * Updates breach information UI elements based on new breach information.
	 */
	private void updateBreachControls() {
		// update plan pane
		if (currentBreach != null) {
			// Deferred, so currentBreach is read when the task runs and may already be a later
			// breach than the one that queued it.
			Platform.runLater(() -> {
				// The breach may have been cleared before this runs.
				if (currentBreach == null) {
					return;
				}
				JcaId start = currentBreach.getStart();
				// A new plan pane is built on every call, from the breach's current start.
				planPane = RefinedPlanPane.buildPlanPane(assessmentData, start, planBox);
				planPane.setBreachData(currentBreach, null);
				updatePathControls();
			});
		} else {
			// With no breach the plan is cleared, but planPane keeps its old value;
			// updatePathControls still returns early because currentBreach is null.
			planBox.getChildren().clear();
		}
	}

	/**
	 * Updated based on new path details.
	 */
	private void updatePathControls() {
		// Nothing to update before the first plan pane has been built, or without a breach.
		if (planPane == null || currentBreach == null) {
			return;
		}
		planPane.updateBreachData(currentBreach);
		determinedBehavior.setText("");
		determinedBehavior.setGraphic(null);
		// An empty result means the path has no "out" text, and the behavior line then stays blank
		// with no symbol.
		if (!calcDeterminedBehavior(currentBreach).isEmpty()) {
			determinedBehavior.setText(
					calcDeterminedBehavior(currentBreach) + ": " +
					calcDeterminedBehaviorDescription(currentBreach));
			// The image name comes from the outcome symbol; for a symbol "abc" it is
			// image/out-sym-abc.png.
			determinedBehavior.setGraphic(new ImageView(new Image("image/out-sym-" + calculateBehaviorSymbol(currentBreach) + ".png")));
		}

		// recommended system actions
		recActionsSystem.setText(calcRecommendedSystemActions(currentBreach).stream()
				.map(JcaRes::get)
				.collect(Collectors.joining(" ")));
		// ...and employee actions
		recActionsEmployee.setText(calcRecommendedEmployeeActions(currentBreach).stream()
				.map(JcaRes::get)
				.collect(Collectors.joining(" ")));

		// while active and the path still ends on a question, move the user to the algorithm page
		if (isActive && currentBreach.getPath().isQuestion()) {
			AssessmentManager.inst().setCurrentStage(Stage.ALGORITHM);
		}
	}

	/**
	 * Based on path, calculates the determined behavior.
	 */
	public static String calcDeterminedBehavior(BreachData breach) {
		try {
			// A missing "out" resource on the path yields "" instead of an exception.
			return breach.getPath().getText("out");
		} catch (MissingResourceException e) {
			return "";
		}
	}

	/**
	 * Returns the resource description of the behavior symbol.
	 */
	private String calcDeterminedBehaviorDescription(BreachData breach) {
		try {
			// The key is the symbol plus ".description"; with an empty symbol the key is
			// ".description", and a missing key gives "".
			return JcaRes.get(calculateBehaviorSymbol(breach) + ".description");
		} catch (MissingResourceException e) {
			return "";
		}
	}

	/**
	 * Returns the behavior symbol of the path's outcome.
	 */
	public static String calculateBehaviorSymbol(BreachData breach) {
		try {
			return breach.getPath().getText("out.sym");
		} catch (MissingResourceException e) {
			return "";
		}
	}

	/**
	 * Returns JcaRes key for determined system actions.
	 */
	public static List<String> calcRecommendedSystemActions(BreachData currentBreach) {
		List<String> list = new ArrayList<>();
		// The terminal type comes from the path's own path value and chooses among the actions
		// below.
		TerminalType tt = TerminalType.get(currentBreach.getPath().getPath());

		// first handle undetermined terminal types
		if (tt == TerminalType.NONE) {
			list.add( "actioneditor.checkbox.system.undetermined.action");
			return list;
		}

		// The start path must be non-empty. Example: start "A…" with TERMINAL gives only the
		// not-applicable key, while start "A…" with another type falls through to the
		// performance-shaping-factors key. Starts C, D and E always get that key, and any other
		// letter gives an empty list.
		switch (currentBreach.getStart().getPath().charAt(0)) {
			case 'A':
			case 'B':
				if (tt == TerminalType.TERMINAL) {
					list.add( "actioneditor.checkbox.system.na.action");
					break;
				}
				// fall through

			case 'C':
			case 'D':
			case 'E':
				list.add( "actioneditor.checkbox.modify.system.performance.shaping.factors");
				break;

			default:
		}
		return list;
	}

	/**
	 * Returns JcaRes key for determined employee actions.
	 */
	public static List<String> calcRecommendedEmployeeActions(BreachData currentBreach) {
		List<String> list = new ArrayList<>();
		TerminalType tt = TerminalType.get(currentBreach.getPath().getPath());

		// first handle undetermined terminal types
		if (tt == TerminalType.NONE) {
			list.add("actioneditor.checkbox.employee.undetermined.action");
			return list;
		}

		// For starts A and B, the key list depends on the terminal type. C, D and E add keys only
		// for TERMINAL, and other letters return an empty list. Example: start "B…" with
		// AT_RISK_BEHAVIOR gives the coach and remedial keys.
		switch (currentBreach.getStart().getPath().charAt(0)) {
			case 'A':
			case 'B':
				if (tt == TerminalType.HUMAN_ERROR) {
					list.add("actioneditor.checkbox.accept.error.or.console.employee");
					list.add("actioneditor.checkbox.accept.error.or.console.employee1");
					list.add("actioneditor.checkbox.accept.error.or.console.employee2");
				} else if (tt == TerminalType.AT_RISK_BEHAVIOR) {
					list.add("actioneditor.checkbox.coach.action");
					list.add("actioneditor.checkbox.remedial.action");
				} else if (tt == TerminalType.RECKLESS_BEHAVIOR || tt == TerminalType.KNOWLEDGE_OF_HARM) {
					list.add("actioneditor.checkbox.remedial.action");
					list.add("actioneditor.checkbox.punish.action");
				} else {
					list.add("actioneditor.checkbox.employee.na.action");
				}
				break;

			case 'C':
				if (tt == TerminalType.TERMINAL) {
					list.add("actioneditor.checkbox.help.employee.action");
					list.add("actioneditor.checkbox.remedial.action");
				}
				break;

			case 'D':
				if (tt == TerminalType.TERMINAL) {
					list.add("actioneditor.checkbox.personal.performance.action");
					list.add("actioneditor.checkbox.better.choices.action");
				}
				break;

			case 'E':
				if (tt == TerminalType.TERMINAL) {
					list.add("actioneditor.checkbox.personal.performance.action");
					list.add("actioneditor.checkbox.better.choices.action");
				}
				break;

			default:
		}
		return list;
	}

	/**
	 * requires the user to finish a breach all the way to the end.
	 */
	@Override
	public boolean isCompleted() {
		// With no breach the page counts as complete; otherwise the path must have reached an
		// answer rather than a question.
		return currentBreach == null || !currentBreach.getPath().isQuestion();
	}

	// -- Event Handlers --
	@FXML
	private void cancelEditTitle(MouseEvent event) {
		setEditTitleMode(false);
	}

	@FXML
	private void commitEditTitle(MouseEvent event) {
		// Assumes a breach is set; the label then shows the new name through its binding.
		currentBreach.setName(txtBreachTitle.getText());
		setEditTitleMode(false);
	}

	@FXML
	void doEditTitle(MouseEvent event) {
		setEditTitleMode(true);
		// The edit field starts from the current name, so cancelling leaves the breach untouched.
		txtBreachTitle.setText(currentBreach.getName());
		txtBreachTitle.requestFocus();
	}

	@FXML
	void doNext(ActionEvent event) {
		AssessmentManager.inst().showReport();
	}

	@FXML
	void editTitleKeyPressed(KeyEvent event) {
		if (event.getCode().equals(KeyCode.ENTER)) {
			// The event argument is not used by the handlers, so null is passed.
			commitEditTitle(null);
		} else if(event.getCode().equals(KeyCode.ESCAPE)) {
			cancelEditTitle(null);
		}
	}

	@FXML
	void doPrev(ActionEvent event) {
		// Stepping the path back one node fires pathListener, which refreshes the outcome and may
		// redirect to the algorithm page.
		currentBreach.setPath(currentBreach.getPath().getPrev());
	}
}
