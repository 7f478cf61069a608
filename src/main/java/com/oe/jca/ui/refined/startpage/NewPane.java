/*
 * Page for starting a new assessment or template. An embedded file manager in create mode picks
 * the target file, and a row of tiles picks how to fill it. Create stays disabled until the target
 * is new and not a folder and a tile is selected. doCreate then dispatches on the tile's mode: a
 * blank assessment, a new template, or a copy of a stored template. The tiles are rebuilt on each
 * activation and whenever a Template_Deleted event reaches the pane.
 */
package com.oe.jca.ui.refined.startpage;

import com.jfoenix.controls.JFXButton;
import com.oe.common.util.FileUtil;
import com.oe.common.util.FxmlHelper;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.services.JCAConstService;
import com.oe.jca.ui.refined.AssessmentManager;
import com.oe.jca.ui.refined.filemanager.DBManager;
import com.oe.jca.ui.refined.filemanager.JCATFileManager;

import java.nio.file.Paths;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class NewPane extends CommonStartPage {
	@FXML private Label lblOr;
	@FXML private HBox boxTemplates;
	@FXML private HBox boxEmpty;
	@FXML private VBox vbFileManager;
	@FXML private JFXButton butCreate;
	@FXML private JFXButton butOpenTemplate;
	
	private final JCATFileManager fileManager;
	private JCAConstService constService;
	private ObjectProperty<TemplateFileItem> selectedTemplate = new SimpleObjectProperty<TemplateFileItem>();

	public NewPane() {
		new FxmlHelper(this, "/views/refined/startpage/newPane.fxml").root(this).controller(this).resources(JcaRes.getBundle()).load();

		fileManager = new JCATFileManager(JCATFileManager.FileManagerMode.CREATE_FILE);
		vbFileManager.getChildren().add(fileManager);
		VBox.setVgrow(fileManager, Priority.ALWAYS);
		
		// Recomputed when the result file or the selected tile changes, so exists and isDirectory
		// are checked against disk only at those moments.
		butCreate.disableProperty().bind(Bindings.createBooleanBinding(() -> 
			(fileManager.getResultFile() == null || fileManager.getResultFile().isDirectory() || fileManager.getResultFile().exists() || selectedTemplate.get() == null),
				fileManager.resultFileProperty(), selectedTemplate));
		
		// Only stored-template tiles can be opened directly; the two New tiles cannot.
		butOpenTemplate.disableProperty().bind(Bindings.createBooleanBinding(() -> 
			(selectedTemplate.get() == null || !selectedTemplate.get().getMode().equals(TemplateFileItem.Mode.TEMPLATE)),
				selectedTemplate));

		// Enter obeys the same conditions as the Create button and does what it does.
		fileManager.setOnEnter(() -> { if (!butCreate.isDisable()) doCreate(null); });
		
		addEventHandler(TemplateFileItem.Template_Deleted, this::templateDeleted);
	}
	
	@FXML void doOpenTemplate(ActionEvent event) {
		if (selectedTemplate.get() != null)
			AssessmentManager.inst().loadAssessment(selectedTemplate.get().getFile(), true);
	}
	
	@FXML void doCreate(ActionEvent event) {
		TemplateFileItem template = selectedTemplate.get();
		
		// template is non-null here, because Create is disabled without a selection and the Enter
		// handler checks that same disabled state.
		switch(template.getMode()) {
		case NEW_FILE: createAssessment(); break;
		case NEW_TEMPLATE: createTemplate(); break;
		case TEMPLATE: createFromTemplate(); break;
		default: break;
		}
		
	}

	/**
	 * The template is loaded first, then the current file is pointed at the chosen path before
	 * saving, so the save runs with the new path as the current file.
	 */
	private void createFromTemplate() {
		AssessmentManager inst = AssessmentManager.inst();
		inst.loadAssessment(selectedTemplate.get().getFile(), true);
		inst.setCurrentAssessmentFile(fileManager.getResultFile());
		inst.saveAssessment(true, false);
		inst.setCurrentStage(com.oe.jca.ui.refined.Stage.EVENT_DETAILS);
	}

	private void createTemplate() {
		AssessmentManager inst = AssessmentManager.inst();
		// Returns with nothing changed when checkIsModified returns false.
		if (!inst.checkIsModified()) return;

		// Only the name is taken from the chosen file. The template goes into the templates folder
		// with a .jcatx suffix, so a helper result of plan gives plan.jcatx there.
		String fileName = FileUtil.extractNameWithoutSuffix(fileManager.getResultFile().toString(), ".jcat");
		inst.setCurrentAssessmentFile(Paths.get(DBManager.getTemplatesFolder().toString(), fileName + ".jcatx").toFile());
		
		inst.createAssessment();
		
		inst.setCurrentStage(com.oe.jca.ui.refined.Stage.EVENT_DETAILS);
	}

	private void createAssessment() {
		AssessmentManager inst = AssessmentManager.inst();
		if (!inst.checkIsModified()) return;

		// Unlike a template, a new assessment is added to the recent list before it becomes the
		// current file.
		inst.addFileToRecentList(fileManager.getResultFile().getAbsolutePath());
		inst.setCurrentAssessmentFile(fileManager.getResultFile());
		inst.createAssessment();
		inst.setCurrentStage(com.oe.jca.ui.refined.Stage.EVENT_DETAILS);
	}
	
	private void templateDeleted(Event event) {
		loadTemplates();
	}

	@Override
	public void OnActivate() {
		super.OnActivate();
		
		fileManager.loadData();
		loadTemplates();
	}
	
	private void loadTemplates() {
		// lblOr is set visible again on every reload because an empty template list hides it
		// below.
		lblOr.setVisible(true);
		boxEmpty.getChildren().clear();
		TemplateFileItem newFileTemplate = new TemplateFileItem(null, TemplateFileItem.Mode.NEW_FILE, event -> templateClicked(event));
		boxEmpty.getChildren().add(newFileTemplate);
		boxEmpty.getChildren().add(new TemplateFileItem(null, TemplateFileItem.Mode.NEW_TEMPLATE, event -> templateClicked(event)));
		
		boxTemplates.getChildren().clear();
		DBManager.inst().loadTemplates().forEach(file -> boxTemplates.getChildren().add(new TemplateFileItem(file.toFile(), TemplateFileItem.Mode.TEMPLATE, event -> templateClicked(event))));
		if (boxTemplates.getChildren().size() == 0) {
			lblOr.setVisible(false);
			boxTemplates.getChildren().add(new Label(JcaRes.get("sequence.start.new.no_templates")));
		}
		
		// Always ends with the New File tile selected. selectTemplate first deselects any
		// previously selected tile, which has already been removed from the boxes.
		selectTemplate(newFileTemplate);
	}

	private void templateClicked(MouseEvent mouseEvent) {
		TemplateFileItem newTemplate = (TemplateFileItem) mouseEvent.getSource();
		// Only a single primary click selects; the event source is the tile whose handler fired.
		if (mouseEvent.getButton().equals(MouseButton.PRIMARY) && mouseEvent.getClickCount() == 1)
			selectTemplate(newTemplate);
	}

	private void selectTemplate(TemplateFileItem newTemplate) {
		// Clicking the selected tile again turns the selection off, which also disables Create.
		if (selectedTemplate.get() == newTemplate) {
			selectedTemplate.get().setSelected(false);
			selectedTemplate.set(null);
			return;
		}

		if (selectedTemplate.get() != null)
			selectedTemplate.get().setSelected(false);

		selectedTemplate.set(newTemplate);
		selectedTemplate.get().setSelected(true);
	}
}
