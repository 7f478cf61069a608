/*
 * Builds and drives the top bar of the workflow window. At construction, one HeaderStageControl is
 * created for each Stage that reports showInHeader, in enum order, and linked to its neighbours; a
 * click on a control asks AssessmentManager to switch to that stage. setCurrentStage selects and
 * enables the matching controls, hides the whole bar on the start page and shows a notification
 * bar while a template is open. The toolbar handlers delegate to AssessmentManager, the
 * WorkingPane or a help context menu.
 */
package com.oe.jca.ui.refined;

import com.oe.common.bundles.Res;
import com.oe.common.services.IPropertyService;
import com.oe.common.util.FxmlHelper;
import com.oe.common.util.MailUtils;
import com.oe.common.util.Message;
import com.oe.common.util.ServiceUtil;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.model.AssessmentData;
import com.oe.jca.services.JCAAppControlService;
import com.oe.jca.ui.refined.startpage.StartPage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Header extends VBox {
	private static final Logger log = LoggerFactory.getLogger(Header.class);

	/**
	 * The bar is built once and inserted at the top only while the open assessment is a template.
	 */
	protected VBox notificationBar = new VBox();

	@FXML private Label lblHelp;
	@FXML private HBox hStages;
	@FXML private Button butCreateError;

	private final ObjectProperty<AssessmentData> assessmentData = new SimpleObjectProperty<>();
	/**
	 * The initial value is START_PAGE, but visibility is only updated when setCurrentStage runs.
	 */
	private final ObjectProperty<Stage> currentStage = new SimpleObjectProperty<>(Stage.START_PAGE);

	private final WorkingPane workingPane;
	private final List<HeaderStageControl> stageControls = new ArrayList<>();

	private final ContextMenu helpMenu = new ContextMenu();

	private final JCAAppControlService appControlService = ServiceUtil.get(JCAAppControlService.class);
	private final IPropertyService propertyService = ServiceUtil.get(IPropertyService.class);

	public Stage getCurrentStage() {
		return currentStage.get();
	}

	public ObjectProperty<Stage> currentStageProperty() {
		return currentStage;
	}

	/**
	 * A control matches when its own stage or its getSelectWith stage equals the new one, so
	 * several controls can be selected together; each selected control is also enabled with an
	 * empty reason.
	 */
	public void setCurrentStage(Stage currentStage) {
		this.currentStage.set(currentStage);
		stageControls.forEach(control -> {
			boolean equals = control.getStage().equals(currentStage) || Objects.equals(control.getStage().getSelectWith(), currentStage);
			control.setSelected(equals);
			if(equals) control.setEnabled(true, "");
		});
		setVisible(!currentStage.equals(Stage.START_PAGE));
		setManaged(!currentStage.equals(Stage.START_PAGE));
		updateTemplateState();
	}

	/**
	 * Every matching control gets the status.
	 */
	public void setStageStatus(Stage stage, HeaderStageControl.StageStatus status) {
		stageControls.forEach(control -> {
			boolean equals = control.getStage().equals(stage) || Objects.equals(control.getStage().getSelectWith(), stage);
			if(equals) control.setCurrentStatus(status);
		});
	}

	/**
	 * Unlike setStageStatus, only the first matching control is changed before the loop returns.
	 */
	public void setEnabled(Stage stage, boolean enabled, String reason) {
		for(HeaderStageControl control : stageControls) {
			if(!control.getStage().equals(stage) && !Objects.equals(control.getStage().getSelectWith(), stage))
				continue;
			control.setEnabled(enabled, reason);
			return;
		}
	}

	private void initNotificationBar() {
		notificationBar.getStyleClass().add("template-notification");
		notificationBar.setAlignment(Pos.CENTER);
		notificationBar.getChildren().add(new Label(JcaRes.get("header.template.notification")));
	}

	protected void updateTemplateState() {
		// Removing first keeps repeated calls from inserting the bar twice.
		this.getChildren().remove(notificationBar);
		if(AssessmentManager.inst().isTemplate())
			this.getChildren().add(0, notificationBar);
	}

	public AssessmentData getAssessmentData() {
		return assessmentData.get();
	}

	public ObjectProperty<AssessmentData> assessmentDataProperty() {
		return assessmentData;
	}

	public void setAssessmentData(AssessmentData assessmentData) {
		this.assessmentData.set(assessmentData);
	}

	public Header(WorkingPane workingPane) {

		new FxmlHelper(this, "/views/refined/header.fxml")
				.root(this)
				.controller(this)
				.resources(JcaRes.getBundle())
				.load();

		// The create-error button is hidden and dropped from layout.
		butCreateError.setVisible(false);
		butCreateError.setManaged(false);

		this.workingPane = workingPane;
		// initUI needs hStages, which is injected by the FXML load above.
		initUI();
		initHelpMenu();
	}

	private void initHelpMenu() {
		MenuItem help = new MenuItem(JcaRes.get("app.menu.help"));

		MenuItem mnuQSGuidePDF = new MenuItem(JcaRes.get("app.menu.help.qsguide.pdf"));
		mnuQSGuidePDF.setOnAction(event -> appControlService.showQuickStartGuide());

		MenuItem mnuQSGuideVideo = new MenuItem(JcaRes.get("app.menu.help.qsguide.video"));
		mnuQSGuideVideo.setOnAction(event -> appControlService.showQuickStartTutorial());

		MenuItem mnuQSGetSupport = new MenuItem(JcaRes.get("app.menu.help.get.support"));
		mnuQSGetSupport.setOnAction(event -> MailUtils.sendMailToSupport("", ""));

		// The phone number is read from the support.phone property, with a default; this item has
		// no action.
		MenuItem mnuPhone = new MenuItem(propertyService.getOrDefault("support.phone", "555-555-0100"));

		helpMenu.getItems().addAll(help, new SeparatorMenuItem(), mnuQSGuidePDF, mnuQSGuideVideo, mnuQSGetSupport, mnuPhone);
	}

	public HeaderStageControl getLeft(HeaderStageControl control) {
		// For the first control there is no left neighbour, so getLeft returns null; getRight does
		// the same for the last.
		int i = stageControls.indexOf(control);
		if(i == 0)
			return null;
		return stageControls.get(i-1);
	}
	public HeaderStageControl getRight(HeaderStageControl control) {
		int i = stageControls.indexOf(control);
		if(i == stageControls.size()-1)
			return null;
		return stageControls.get(i+1);
	}
	private void initUI() {
		getStylesheets().add("/views/refined/SequenceHeader.css");
		getStyleClass().add("root");
		HeaderStageControl prev = null;

		initNotificationBar();
    	// Stages that return false from showInHeader get no control and no link, so neighbours
    	// skip over them.
    	for(Stage value : Stage.values()) {
    		if(!value.showInHeader())
    			continue;
			HeaderStageControl control = new HeaderStageControl(value);
			control.setOnAction(event -> AssessmentManager.inst().setCurrentStage(value));
			// Each control starts disabled until setCurrentStage or setEnabled turns it on.
			control.setEnabled(false, "");
			hStages.getChildren().add(control);
			stageControls.add(control);
			if(prev != null){
				prev.setRight(control);
				control.setLeft(prev);
			}
			prev = control;
		}
	}

	@FXML void doSearch(MouseEvent event) {
		// Only a fixed info message is shown.
		Message.info("Info", "Search");
	}
	@FXML void doOpen(MouseEvent event) {
    	AssessmentManager.inst().selectFile(getScene().getWindow());
	}
    @FXML void doHome(MouseEvent event) {
		AssessmentManager.inst().setCurrentStage(Stage.START_PAGE);
	}
	@FXML void doPrint(MouseEvent event) {
		try {
    		// Nothing happens without a loaded assessment; any exception from the report is logged
    		// and shown with its message formatted in.
    		if(AssessmentManager.inst().getAssessmentData() != null) {
				workingPane.showReport();
			}
    	} catch (Exception e) {
			log.error("Error showing the report", e);
			Message.exception(String.format(Res.get("reporttab.generate.failed"), e.getLocalizedMessage()), e);
		}
	}
	@FXML void doSave(MouseEvent event){
		AssessmentManager.inst().saveAssessment(false, true);
	}
	@FXML void openLogsFolder(ActionEvent event) throws IOException {
   	}
	@FXML void doProfile(MouseEvent event) {
		// Switches to the start page first, then casts that stage's pane to StartPage to open the
		// profile screen.
		AssessmentManager.inst().setCurrentStage(Stage.START_PAGE);
		((StartPage)Stage.START_PAGE.getPane()).setCurrentScreen(StartPage.Screens.PROFILE);
	}
	@FXML void doHelp(MouseEvent event) {
		// The menu opens below the help label, shifted 120 pixels to the left.
		helpMenu.show(lblHelp, Side.BOTTOM, -120, 0);
	}
}
