/*
 * Start page shell: a left menu of labels and a right box that holds one of four screens at a
 * time. The Screens enum builds each pane once, when the enum is first used, so every StartPage
 * shares the same pane instances and their state. setCurrentScreen is the only switch: it
 * deactivates the old pane, puts the new one into rightBox, moves the selected style to the
 * matching menu label and activates the new pane.
 */
package com.oe.jca.ui.refined.startpage;

import com.oe.common.util.FxmlHelper;
import com.oe.common.util.ServiceUtil;
import com.oe.jca.App;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.model.AssessmentData;
import com.oe.jca.model.BreachData;
import com.oe.jca.services.JCAAppControlService;
import com.oe.jca.ui.refined.ActionDetails;
import com.oe.jca.ui.refined.WorkflowPage;

import java.util.Optional;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class StartPage extends WorkflowPage {
	@FXML
	private VBox leftBox;

	@FXML
	private VBox rightBox;

	@FXML
	private Label lblOpen;

	@FXML
	private Label lblNew;

	@FXML
	private Label lblTraining;

	@FXML
	private Label lblDemo;

	@FXML // fx:id="lblResources"
	private Label lblResources;

	@FXML
	private Label lblProfile;

	JCAAppControlService controlService = ServiceUtil.get(JCAAppControlService.class);

	private Screens currentScreen;

	public StartPage() {
		// initUI reads the @FXML fields and calls setCurrentScreen, so the layout must already be
		// injected when it runs.
		initUI();
	}

	/**
	 * Each constant holds one pane, created when the enum class is initialized and reused for
	 * every switch.
	 */
	public enum Screens {
		OPEN (new OpenPane()),
		DEMO (new DemoPane()),
		TRAINING(new TrainingPane()),
		PROFILE (new ProfilePane());

		private final CommonStartPage pane;
		Screens(CommonStartPage pane) {
			this.pane = pane;
		}

		public CommonStartPage getPane() {
			return pane;
		}
	}

	public void setCurrentScreen(Screens screen) {
		// On the first call currentScreen is null, so getControlLabel returns empty and nothing is
		// unselected or deactivated.
		getControlLabel(currentScreen).ifPresent(label -> label.getStyleClass().remove("selected"));

		if (currentScreen != null) {
			currentScreen.pane.OnDeactivate();
		}

		// Clearing first leaves rightBox holding only the active pane.
		rightBox.getChildren().clear();
		rightBox.getChildren().add(screen.pane);
		// Growing ALWAYS lets the pane fill the box's remaining height.
		VBox.setVgrow(screen.pane, Priority.ALWAYS);

		getControlLabel(screen).ifPresent(label -> label.getStyleClass().add("selected"));
		currentScreen = screen;
		// Activation comes after the pane is attached and its label selected, so each switch
		// refreshes the pane, for example the profile data.
		currentScreen.pane.OnActivate();
	}

	private Optional<Label> getControlLabel(Screens screen) {
		// Every enum constant maps to a label; the final empty return covers only the null case
		// already handled here.
		if (screen == null) return Optional.empty();

		switch (screen) {
			case OPEN:
				return Optional.of(lblOpen);
			case TRAINING:
				return Optional.of(lblTraining);
			case DEMO:
				return Optional.of(lblDemo);
			case PROFILE:
				return Optional.of(lblProfile);
		}
		return Optional.empty();
	}

	@Override
	protected void loadFXML() {
		new FxmlHelper(this, "/views/refined/startPage.fxml")
				.root(this).controller(this)
				.resources(JcaRes.getBundle())
				.load();
		// The new-assessment entry is hidden and unmanaged so it takes no space in the menu.
		lblNew.setVisible(false);
		lblNew.setManaged(false);
	}

	@Override
	protected void bindControls(AssessmentData oldValue, AssessmentData newValue) {
	}

	private void initUI() {
		leftBox.getStyleClass().add(JcaRes.get("home.styles.startpage.left.background"));
		// Managed follows visibility so hidden menu labels leave no gap.
		lblNew.setManaged(lblNew.isVisible());
		lblResources.setManaged(lblResources.isVisible());

		setCurrentScreen(Screens.OPEN);
		// The demo entry is hidden in a French locale, and in demo mode it gets an extra style
		// class.
		boolean isFr = JcaRes.getCurrentLocale().getLanguage().equals("fr");
		lblDemo.setVisible(!isFr);
		if (App.isDemoMode()) {
			lblDemo.getStyleClass().add("demo_mode");
		}
	}

	@FXML
	void butLoadCLick(MouseEvent event) {
		setCurrentScreen(Screens.OPEN);
	}

	@FXML
	void butNewCLick(MouseEvent event) {

	}

	@FXML
	void butTrainingCLick(MouseEvent event) {
		setCurrentScreen(Screens.TRAINING);
	}

	@FXML
	void butDemoCLick(MouseEvent event) {
		setCurrentScreen(Screens.DEMO);
	}

	@FXML
	void butProfileCLick(MouseEvent event) {
		setCurrentScreen(Screens.PROFILE);
	}

	@FXML
	void butQuickStartPDFClick(ActionEvent event) {
		controlService.showQuickStartGuide();
	}

	@FXML
	void butQuickStartVideoCLick(ActionEvent event) {
		controlService.showQuickStartTutorial();
	}

	@Override
	public void onActivate() {
		super.onActivate();
		// Re-activating the current pane on each page activation refreshes its contents even when
		// the screen itself has not changed.
		if (currentScreen != null) {
			currentScreen.pane.OnActivate();
		}
	}

	private Label boldLabel (String text) {
		Label res = new Label(text);
		res.getStyleClass().add("bold");
		res.setPadding(new Insets(20, 0, 0, 0));
		res.setWrapText(true);
		return res;
	}
	private Label label (String text) {
		Label res = new Label(text);
		res.setWrapText(true);
		return res;
	}
	private Label errorLabel(BreachData breach) {
		Label res = new Label(breach.getPath().getText());
		if (!ActionDetails.calculateBehaviorSymbol(breach).isEmpty()) {
			res.setGraphic(new ImageView(new Image("image/" + ActionDetails.calculateBehaviorSymbol(breach) + ".png", 25, 25, true, true)));
		}
		return res;
	}


}
