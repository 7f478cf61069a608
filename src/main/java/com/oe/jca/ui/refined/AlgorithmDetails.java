/*
 * Shows the selected values of one breach and walks the user through a yes/no question tree, with
 * a plan chart of that tree. setBreach binds the value labels and listens to the breach's start
 * and path. updateBreachControls then rebuilds the visible boxes and the plan pane on the FX
 * thread, and updatePathControls refreshes the question, the buttons, the answer highlight and the
 * note. currentPath holds the answers the user picked, which may run ahead of the breach's own
 * path. addYes and addNo reset it, doNext and doPrev move the breach path along it, and
 * onDeactivate writes it onto the breach.
 */
package com.oe.jca.ui.refined;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXTextArea;
import com.oe.common.ui.dialogs.FlatDialog;
import com.oe.common.util.FxmlHelper;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.model.AnnoNote;
import com.oe.jca.model.AssessmentData;
import com.oe.jca.model.BreachData;
import com.oe.jca.model.JcaId;
import com.oe.jca.ui.refined.chart.RefinedPlanPane;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * Alternative algorithm details/Breach Sequence tree page.
 *
 */
public class AlgorithmDetails extends WorkflowPage {

	//Selected values display :
	@FXML
	private VBox textsBox;
	@FXML
	private VBox conductBox;
	@FXML
	private Label lblConduct;
	@FXML
	private Label conduct;
	@FXML
	private VBox encBox;
	@FXML
	private Label lblEncroached;
	@FXML
	private Label encroached;
	@FXML
	private VBox expBox;
	@FXML
	private Label lblExpectation;
	@FXML
	private Label expectation;
	@FXML
	private VBox harmBox;
	@FXML
	private Label lblHarm;
	@FXML
	private Label harm;

	//Questions block :
	@FXML
	private Label lblQuestion;
	@FXML
	private HBox hYesNoButtons;
	@FXML
	private JFXButton butYes;
	@FXML
	private JFXButton butNo;
	@FXML
	private JFXButton butNext;
	@FXML
	private VBox noteBox;
	@FXML
	private JFXTextArea txtNote;

	//Plan chart :
	@FXML
	private VBox planBox;


	/**
	 * Breach being edited; null until setBreach supplies one.
	 */
	private BreachData currentBreach;
	/**
	 * These listeners are kept in fields so the same instances can later be removed from the old
	 * breach or from the note field.
	 */
	private ChangeListener<JcaId> startListener;
	private ChangeListener<JcaId> pathListener;
	private ChangeListener<String> txtNoteListener;
	/**
	 * Rebuilt by every updateBreachControls run; while it is null, updatePathControls does
	 * nothing.
	 */
	private RefinedPlanPane planPane;
	private AssessmentData assessmentData;	//for correct context
	/**
	 * The first activation does a full rebuild; later ones only refresh the path controls.
	 */
	private boolean wasActivated = false;
	/**
	 * Path strings are the start's one-letter path plus one Y or N per answer, e.g. "AYN". This
	 * one can be longer than the breach's own path.
	 */
	private JcaId currentPath;	//path the user selected, leads to current breach
	/**
	 * Asks before an existing answer is replaced; showModal returns 1 for Continue.
	 */
	private final FlatDialog dialog = new FlatDialog(FlatDialog.DialogIcon.WARNING, JcaRes.get("sequence.algorithm.change.confirm"))
			.withButton("Cancel", 0).withButton("Continue", 1);


	/**
	 * Constructor.
	 */
	public AlgorithmDetails() {
		// Init UI, customize controls :
		initUI();

		// Init change listeners :
		startListener = (obs, ov, nv) -> updateBreachControls();
		// Fires when doNext or doPrev changes the breach path.
		pathListener = (obs, ov, nv) -> updatePathControls();
		// Stores the typed text in the first note of the breach's current node; updatePathControls
		// makes sure that note exists before attaching this listener.
		txtNoteListener = (obs, ov, nv) -> {
			if (currentBreach != null) {
				currentBreach.getOrCreate(currentBreach.getPath()).getNotes().get(0).setValue(nv);
			}
		};
	}



	private void initUI() {

	}


	@Override
	protected void loadFXML() {
		// Loads the layout with this page as root and controller, so the @FXML fields get
		// injected.
		new FxmlHelper(this, "/views/refined/algorithmDetails.fxml")
			.root(this)
			.controller(this)
			.resources(JcaRes.getBundle())
			.load();
	}


	@Override
	protected void bindControls(AssessmentData oldValue, AssessmentData newValue) {
		// Kept for building the plan pane.
		assessmentData = newValue;
	}


	@Override
	public void onActivate() {
		super.onActivate();

		// Needs a breach set before activation, since getPath is called on it unchecked.
		AssessmentManager.inst().setHelpContext(currentBreach.getPath().getPath());

		// Make sure controls represent current breach:
		if (!wasActivated) updateBreachControls();
		doLayout();
		wasActivated = true;
		updatePathControls();
	}


	@Override
	public void onDeactivate() {
		super.onDeactivate();

		// Rollback
		if (currentBreach != null) {
			// Puts the user's chosen path on the breach as the page is left.
			currentBreach.setPath(currentPath);
		}
	}


	private void doLayout() {
		// Deferred so layout runs after the queued control updates.
		Platform.runLater(() -> {
			planPane.requestLayout();
			requestLayout();
		});
	}


	@Override
	public void setBreach(BreachData oldValue, BreachData newValue) {
		super.setBreach(oldValue, newValue);

		// Unbind currentBreach:
		if (oldValue != null) {
			// Detach from the old breach so its changes no longer drive this page.
			oldValue.startProperty().removeListener(startListener);
			oldValue.pathProperty().removeListener(pathListener);
		}

		// Bind new currentBreach:
		currentBreach = newValue;
		if (currentBreach != null) {
			conduct.textProperty().bind(currentBreach.descriptionProperty());
			encroached.textProperty().bind(currentBreach.encroachedProperty());
			expectation.textProperty().bind(currentBreach.expectationProperty());
			harm.textProperty().bind(currentBreach.harmProperty());
			newValue.startProperty().addListener(startListener);
			newValue.pathProperty().addListener(pathListener);
			// Start of the user's answers is a copy of the breach's path.
			currentPath = new JcaId(newValue.getPath());
		}

		// Update controls for new breach:
		updateBreachControls();
	}


	private void updateBreachControls() {
		// Runs later on the FX thread, so setBreach returns before the boxes are rebuilt.
		Platform.runLater(() -> {
			// Show or hide values shown in UI for Start and End breach points:
			textsBox.getChildren().removeAll(encBox, expBox, harmBox);
			if (currentBreach != null) {
				JcaId start = currentBreach.getStart();
				// Start A shows encroached and harm, B or C show expectation, and any other start
				// shows only conduct.
				if (start.equals(JcaId.A)) textsBox.getChildren().add(encBox);
				if (start.equals(JcaId.B) || start.equals(JcaId.C)) textsBox.getChildren().add(expBox);
				if (start.equals(JcaId.A)) textsBox.getChildren().add(harmBox);

				// Each label uses a key specific to the start path and falls back to the generic
				// key.
				lblConduct.setText(JcaRes.getOrDefault("breacheditor.label.conduct." + start.getPath(), JcaRes.get("breacheditor.label.conduct")));
				lblEncroached.setText(JcaRes.getOrDefault("breacheditor.label.value.encroached." + start.getPath(), JcaRes.get("breacheditor.label.value.encroached")));
				lblExpectation.setText(JcaRes.getOrDefault("breacheditor.label.expectation." + start.getPath(), JcaRes.get("breacheditor.label.expectation")));
				lblHarm.setText(JcaRes.getOrDefault("breacheditor.label.potential.harm." + start.getPath(), JcaRes.get("breacheditor.label.potential.harm")));

				planPane = RefinedPlanPane.buildPlanPane(assessmentData, start, planBox);
				planPane.setBreachData(currentBreach, null);

				updatePathControls();
			}
			else {
				planBox.getChildren().clear();
			}
		});
	}


	private void updatePathControls() {
		if (planPane == null) return;
		// If currentPath belongs to another start (first letter differs, e.g. "AY" after the start
		// changed to B), restart it from the breach path.
		if (!currentPath.getPath().substring(0, 1).equals(currentBreach.getStart().getPath())) {
			currentPath = new JcaId(currentBreach.getPath());
		}
		
		// Update questions
		lblQuestion.setText(currentBreach.getPath().getText());
		planPane.updateBreachData(currentBreach);
		if (currentBreach.getPath().isQuestion()) {
			hYesNoButtons.setVisible(true);
		} else {
			hYesNoButtons.setVisible(false);
			//when we finish the plan evaluation, go directly to actions definition :
			if (isActive) AssessmentManager.inst().setCurrentStage(Stage.ACTION);
		}
		// Next stays disabled while the question at the breach's path has no answer in currentPath
		// yet.
		butNext.setDisable(currentBreach.getPath().equals(currentPath) && currentBreach.getPath().isQuestion());

		// Update labels
		switch (currentPath.getAnswerTo(currentBreach.getPath())) {
		case "Y":
			// check yes
			butYes.getStyleClass().add("isanswer");
			butNo.getStyleClass().removeAll("isanswer");
			break;
		case "N":
			// check no
			butYes.getStyleClass().removeAll("isanswer");
			butNo.getStyleClass().add("isanswer");
			break;
		default:
			// check none
			butYes.getStyleClass().removeAll("isanswer");
			butNo.getStyleClass().removeAll("isanswer");
		}

		// Hook up the text listeners:
		txtNote.textProperty().removeListener(txtNoteListener);
		if (currentBreach.getOrCreate(currentBreach.getPath()).getNotes().size() == 0) {
			currentBreach.getOrCreate(currentBreach.getPath()).getNotes().add(new AnnoNote());
		}
		txtNote.setText(currentBreach.getOrCreate(currentBreach.getPath()).getNotes().get(0).getValue());
		txtNote.textProperty().addListener(txtNoteListener);

		// Update help context (only while this page is shown, like the stage change above).
		if (isActive) AssessmentManager.inst().setHelpContext(currentBreach.getPath().getPath());

		doLayout();
	}


	@Override
	public boolean isCompleted() {
		// Complete once the chosen path ends on a node that is not a question.
		return !currentPath.isQuestion();
	}


	@FXML
	void addNo(ActionEvent event) {
		String answer = currentPath.getAnswerTo(currentBreach.getPath());
		// The dialog appears only when a different answer is already recorded; repeating the same
		// answer or giving a first one skips it.
		if (!answer.isEmpty() && !answer.equals("N")) {
			if (dialog.showModal() != 1) return;
		}
		// Drops any deeper answers: breach at "AY" with currentPath "AYNY" gives "AYN".
		currentPath = JcaId.byPath(currentBreach.getPath().getPath() + "N");
		updatePathControls();
		doLayout();
	}


	@FXML
	void addYes(ActionEvent event) {
		String answer = currentPath.getAnswerTo(currentBreach.getPath());
		if (!answer.isEmpty() && !answer.equals("Y")) {
			if (dialog.showModal() != 1) return;
		}
		currentPath = JcaId.byPath(currentBreach.getPath().getPath() + "Y");
		updatePathControls();
		doLayout();
	}


	@FXML
	void doNext(ActionEvent event) {
		// On a leaf node, Next moves on to the action stage.
		if (!currentBreach.getPath().isQuestion()) {
			AssessmentManager.inst().setCurrentStage(Stage.ACTION);
		}
		else {
			String path = currentBreach.getPath().getPath();
			// Advances the breach one step along currentPath: path "AY" and currentPath "AYNY"
			// give "AYN", and pathListener then refreshes the controls.
			if (currentPath.getPath().length() > path.length()) {
				currentBreach.setPath(JcaId.byPath(path + currentPath.getPath().substring(path.length(), path.length() + 1)));
			}
			doLayout();
		}
	
	}


	@FXML
	void doPrev(ActionEvent event) {
		// At the root, Prev returns to the breach stage; otherwise it steps the breach path back
		// one node.
		if (currentBreach.getPath().isRoot()) {
			AssessmentManager.inst().setCurrentStage(Stage.BREACH);
		}
		else {
			currentBreach.setPath(currentBreach.getPath().getPrev());
			doLayout();
		}
	
	}


}
