/*
 * Holds the one current assessment document and drives the staged working pane around it: opening,
 * creating, saving and closing assessment files through the document manager, and enabling,
 * disabling and marking stages as the document and its selected breach change. State lives in the
 * shared instance from inst(): the current file, the assessment and current breach as observable
 * properties, and the pane, which createWorkingPane must set before any method that touches stages
 * runs. Stage statuses are mirrored into the assessment's own stage map, so they travel with the
 * document and loadAssessment restores them. A list of recently opened paths with timestamps is
 * kept in the property service.
 */
package com.oe.jca.ui.refined;

import com.oe.common.Const;
import com.oe.common.bundles.Res;
import com.oe.common.framework.IO;
import com.oe.common.framework.workspace.WorkspaceManager;
import com.oe.common.model.ClientDocumentId;
import com.oe.common.model.LoginContext;
import com.oe.common.services.IPropertyService;
import com.oe.common.util.FileUtil;
import com.oe.common.util.Message;
import com.oe.common.util.ServiceUtil;
import com.oe.jca.App;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.model.AssessmentData;
import com.oe.jca.model.BreachData;
import com.oe.jca.model.Incident;
import com.oe.jca.model.Investigation;
import com.oe.jca.services.JcaDocumentManager;
import com.oe.jca.ui.refined.HeaderStageControl.StageStatus;
import com.oe.jca.ui.refined.filemanager.DBManager;

import java.io.File;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.TextInputDialog;
import javafx.stage.FileChooser;
import javafx.stage.Window;
import javafx.util.Duration;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.Notifications;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Management for the data model.
 */

public class AssessmentManager {
	private final static Logger log = LoggerFactory.getLogger(AssessmentManager.class);

	/**
	 * Created eagerly at class load. Field initializers, including prop, run before the
	 * constructor body, so loadRecentList can already use the property service.
	 */
	private static final AssessmentManager instance = new AssessmentManager();
	/**
	 * Starting folder for all three file dialogs. Only selectFile updates it, and never for a
	 * template, so the dialogs fall back to the home path until a non-template file has been
	 * opened.
	 */
	private static File lastUsedDirectory = null;

	/**
	 * Maps an absolute path to the time it was last added. Adding the same path again only
	 * refreshes its time.
	 */
	private Map<String, LocalDateTime> recentFiles = new HashMap<>();
	private JcaDocumentManager docManager = JcaDocumentManager.inst();

	/**
	 * Exposed through assessmentDataProperty so views can observe the current document; null while
	 * no document is open.
	 */
	private ObjectProperty<AssessmentData> assessmentData = new SimpleObjectProperty<>();
	private ObjectProperty<BreachData> currentBreach = new SimpleObjectProperty<>();

	/** May be null if creating a new document. */
	private File currentAssessmentFile;


	/**
	 * Null until createWorkingPane runs; most methods below dereference it.
	 */
	private WorkingPane workingPane;
	/**
	 * While null, saveAssessment neither updates a stage status nor writes the file.
	 */
	private Stage currentStage;

	private final IPropertyService prop = ServiceUtil.get(IPropertyService.class);

	public AssessmentManager() {
		loadRecentList();
	}

	public static AssessmentManager inst() {
		return instance;
	}

	/**
	 * Reads the whole file to build "full name, breach date plus a space only when it is set, then
	 * the file name in parentheses". Read errors propagate to the caller.
	 */
	public static String getAssessmentFileTitle(File file) throws Exception {
		AssessmentData assessmentData = IO.read(AssessmentData.class, file);
		return assessmentData.getEmployeeInfo().getFullName() + " " +
				(assessmentData.getIncident().getDateBreachAsLocalDate() != null ? assessmentData.getIncident().getDateBreachAsLocalDate().toString() + " " : "") +
				"(" + file.getName() + ")";
	}

	public WorkingPane createWorkingPane(WorkspaceManager<String> wsm) {
		workingPane = new WorkingPane(wsm);
		return workingPane;
	}

	public Stage getCurrentStage() {
		return currentStage;
	}

	public void setCurrentStage(Stage stage) {
		currentStage = stage;
		if (assessmentData == null) {
			createAssessment();
		}
		setHelpContext("");

		// The pane must already have a current stage; the stage being left is marked FINISHED or
		// VISITED from its own pane's completion before the switch.
		Stage prevStage = workingPane.getCurrentStage();
		if (prevStage.getPane().isCompleted()) {
			setStageStatus(prevStage, StageStatus.FINISHED);
		} else {
			setStageStatus(prevStage, StageStatus.VISITED);
		}

		workingPane.setCurrentStage(stage);

		if (stage.getPane().isCompleted()) {
			setStageStatus(stage, StageStatus.FINISHED);
		} else {
			setStageStatus(stage, StageStatus.VISITED);
		}
	}

	public void setStageStatus(Stage stage, StageStatus status) {
		// The pane shows the status, and the same status is stored in the document's stage map
		// when a document is open, so it is restored on the next load.
		workingPane.setStageStatus(stage, status);
		AssessmentData data = getAssessmentData();
		if (data != null) {
			data.getStages().put(stage, status);
		}
	}

	public void clearStagesStatuses() {
		// Each stage goes through setStageStatus, so the reset also reaches the current document's
		// map.
		for (Stage stage : Stage.values()) {
			setStageStatus(stage, StageStatus.NON_VISITED);
		}
	}

	public void disableStage(Stage stage, String reason) {
		workingPane.setEnabledStage(stage, false, reason);
	}

	public void enableStage(Stage stage) {
		workingPane.setEnabledStage(stage, true, "");
	}

	public void setHelpContext(String id) {
		workingPane.setHelpContext(id);
	}

	public AssessmentData createAssessment() {
		AssessmentData assessment = new AssessmentData();
		// The client id is derived from the new document's server file name; the author comes from
		// the logged-in user.
		assessment.setClientDocumentId(new ClientDocumentId(assessment.getServerFileName()));
		assessment.getDoc().setAuthor(LoginContext.inst().getAuthUser().getUser().formatFullName());

		Instant now = Instant.now();
		Date myDate = Date.from(now);
		// The incident name defaults to today's date as two-digit day, month and year separated by
		// dashes.
		SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yy");
		String formattedDate = formatter.format(myDate);

		Incident incident = new Incident();
		incident.setName(formattedDate);
		incident.setDescription("Description here");
		// The breach date starts at zero epoch milliseconds while the analysis date is the
		// creation instant.
		incident.setDateBreach(0L);
		incident.setDateAnalysis(now.toEpochMilli());
		assessment.setIncident(incident);

		Investigation investigation = new Investigation();
		investigation.setActual("");
		investigation.setExpect("" );
		investigation.setExplain("" );
		investigation.setRequired("" );
		investigation.setRespond("" );
		investigation.setAdditionalComments("");
		assessment.setInvestigation(investigation);

		// Registered under its id so that the isDirty and saveAs calls in saveAssessment can find
		// it.
		docManager.put(assessment.getClientDocumentId(), assessment);
		setAssessmentData(assessment);
		setCurrentBreach(null);
		// Runs after the document became current, so the NON_VISITED statuses are written into the
		// new document's map.
		clearStagesStatuses();
		return assessment;
	}

	public void setCurrentAssessmentFile(File currentAssessmentFile) {
		this.currentAssessmentFile = currentAssessmentFile;

		if (currentAssessmentFile == null) {
			App.setTitleFileName(null);
		} else {
			// Both suffixes are stripped for the window title: "case.jcat" and "case.jcatx" both
			// show as "case".
			String nameOnly = StringUtils.removeEnd(currentAssessmentFile.getName(), ".jcat");
			nameOnly = StringUtils.removeEnd(nameOnly, ".jcatx");
			App.setTitleFileName(nameOnly);
		}
	}

	public File getCurrentAssessmentFile() {
		return currentAssessmentFile;
	}

	/** Save assessment file if necessary.
	 * @param force	true if should save even when not dirty. */
	public void saveAssessment(boolean force, boolean showNotification) {
		if (currentStage != null) {
			// Before any write, the current stage's status is settled so it is saved with the
			// document.
			if (currentStage.getPane().isCompleted()) {
				setStageStatus(currentStage, StageStatus.FINISHED);
			} else {
				setStageStatus(currentStage, StageStatus.VISITED);
			}

			try {
				// A forced save writes even an unchanged document; with no current file nothing is
				// written.
				if (currentAssessmentFile != null && (force || docManager.isDirty(getAssessmentData().getClientDocumentId()))) {
					// The existing file is copied to the archive before it is overwritten.
					FileUtil.copyFileToArchive(currentAssessmentFile, FileUtil.getFileSuffix(currentAssessmentFile.toString()));
					docManager.saveAs(getAssessmentData().getClientDocumentId(), currentAssessmentFile);
				}
			} catch (Exception e) {
				Message.error(Res.get("message.title.error"), String.format(Res.get("appcontrol.save.failed.because"), e.getLocalizedMessage()));
				log.error("Error saving assessment", e);
				// Returning here keeps the success notification from showing after an error.
				return;
			}
		}

		// Success is reported only where there is a stage and a file to save to.
    	if (showNotification && currentStage != null && currentAssessmentFile != null) {
	        // This shows even when nothing was dirty and no write happened.
	        Notifications.create().text(JcaRes.get("header.button.save.successful"))
	                .hideAfter(Duration.seconds(2))
	                .position(Pos.CENTER)
	                .showInformation();
    	}
	}

	public void saveAssessmentAs(Window window) {
		FileChooser fc = new FileChooser();
		if (lastUsedDirectory != null && lastUsedDirectory.isDirectory()) {
			fc.setInitialDirectory(lastUsedDirectory);
		} else {
			fc.setInitialDirectory(DBManager.getHomePath().toFile());
		}
        // Unlike createNewFile, the chosen name gets no ".jcat" appended if the dialog omits it.
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter(JcaRes.get("sequence.home.nameAndSave.dialog.files"), "*.jcat"));
        File file = fc.showSaveDialog(window);
        if (file != null) {
        	setCurrentAssessmentFile(file);
    		addFileToRecentList(file.getAbsolutePath());
    		workingPane.loadRecentFilesMenu();
    		// The file is switched before the forced save, so the document is written to the new
    		// path and then reloaded from it with no prompt.
    		saveAssessment(true, false);
    		loadAssessment(file, false);
        }
	}

	public void loadAssessment(File file, boolean checkFirst) {
		// checkIsModified returns false only when the user cancels the unsaved-changes prompt.
		if (checkFirst && !checkIsModified()) {
			return;
		}

		try {
			clearStagesStatuses();

			setCurrentAssessmentFile(file);
			// The file is set before the read, so after a failed read it stays current while the
			// document does not change.
			setAssessmentData(null);  // Clear, so the pages rebind even to an equal document
			setAssessmentData(docManager.readFrom(file));
			// This writes entries for the pane's previous stage and for EVENT_DETAILS into the
			// loaded map, so the loop below keeps the status it chose for those two instead of the
			// stored one.
			setCurrentStage(Stage.EVENT_DETAILS);
			setCurrentBreach(getAssessmentData().getBreaches().size() > 0 ? getAssessmentData().getBreaches().get(0) : null);

			addFileToRecentList(file.getAbsolutePath());
			for (Stage stage : Stage.values()) {
				if (getAssessmentData().getStages().containsKey(stage)) {
					setStageStatus(stage, getAssessmentData().getStages().get(stage));
				} else {
					// Stages with no stored status are derived from their pane: FINISHED if
					// complete, otherwise NON_VISITED.
					setStageStatus(stage, stage.getPane().isCompleted() ? StageStatus.FINISHED : StageStatus.NON_VISITED);
				}
			}
		} catch (Exception e) {
			Message.error(Res.get("message.title.error"), String.format(JcaRes.get("sequence.home.load.error"), e.getLocalizedMessage()));
			log.error("Error loading assessment", e);
		}
	}

	public File createNewFile(Window window) {
		return createNewFile(window, "");
	}

	public File createNewFile(Window window, String defaultName) {
		FileChooser fc = new FileChooser();
		if (lastUsedDirectory != null && lastUsedDirectory.isDirectory()) {
			fc.setInitialDirectory(lastUsedDirectory);
		} else {
			fc.setInitialDirectory(DBManager.getHomePath().toFile());
		}
    	fc.getExtensionFilters().add(new FileChooser.ExtensionFilter(JcaRes.get("sequence.home.nameAndSave.dialog.files"), "*.jcat"));
    	fc.setInitialFileName(defaultName);
    	File file = fc.showSaveDialog(window);
    	// Some save dialogs (GTK) do not add the filter's extension to the name.
    	if (file != null && !file.getName().endsWith(".jcat")) file = new File(file.getPath() + ".jcat");
        if (file != null) {
        	// Saves the previous document to its own file, if dirty, before the current file is
        	// switched to the new path; the new document itself is not written here.
        	saveAssessment(false, false);
        	addFileToRecentList(file.getAbsolutePath());
        	workingPane.loadRecentFilesMenu();

        	inst().setCurrentAssessmentFile(file);
        	inst().createAssessment();
			inst().setCurrentStage(Stage.EVENT_DETAILS);
	        return file;
        }

        return null;
	}

	/**
	 * Returns the chosen file, or null if the dialog was cancelled, whether or not the load went
	 * ahead.
	 */
	public File selectFile(Window window) {
		FileChooser fc = new FileChooser();
		if (lastUsedDirectory != null && lastUsedDirectory.isDirectory()) {
			fc.setInitialDirectory(lastUsedDirectory);
		} else {
			fc.setInitialDirectory(DBManager.getHomePath().toFile());
		}
    	fc.getExtensionFilters().add(new FileChooser.ExtensionFilter(JcaRes.get("sequence.home.nameAndSave.dialog.files"), "*.jcat", "*.jcatx"));

    	File file = fc.showOpenDialog(window);
        if (file != null) {
        	// Do not change last used folder if file is a template
        	if (!file.getName().endsWith(".jcatx"))
        		lastUsedDirectory = file.getParentFile();

    		addFileToRecentList(file.getAbsolutePath());
    		inst().loadAssessment(file, true);
    		workingPane.loadRecentFilesMenu();
        }
        return file;
	}

	//----------------------------------------------------------------------------------------------

	public void setAssessmentData(AssessmentData assessmentData) {
		// Runs while the old document is still current, so the breach-dependent stages are first
		// recomputed for it before the swap.
		setCurrentBreach(null);
		this.assessmentData.set(assessmentData);
		workingPane.setAssessmentData(assessmentData);

		//-- Enable/disable pages as necessary ------
		if (assessmentData != null) {
			// Actual pages
			enableStage(Stage.EVENT_DETAILS);

			// Investigation and breach pages open only once the document has a non-empty name.
			if (assessmentData.getDoc().getName().isEmpty()) {
				disableStage(Stage.INVESTIGATION, JcaRes.get("header.section.investigation.disabled.reason"));
			} else {
				enableStage(Stage.INVESTIGATION);
			}

			if (assessmentData.getDoc().getName().isEmpty()) {
				disableStage(Stage.BREACH, JcaRes.get("header.section.breach.disabled.reason"));
			} else {
				enableStage(Stage.BREACH);
			}

			// Algorithm and report availability depends on the breaches; the current breach was
			// just cleared, so report starts disabled.
			updateBreachStages(assessmentData);
		} else {
			// No assessment loaded: disable every page
			for (int i = 0; i < Stage.values().length; i++) {
				disableStage(Stage.values()[i], "");
			}
		}

		setHelpContext("");
	}


	public void revertAssessment() {
		// On confirmation the in-memory document is dropped and the file is reread, discarding
		// unsaved changes without the modified prompt.
		if (Message.confirm(Res.get("message.title.confirm"), Res.get("app.menu.file.revert.confirm"))) {
			setAssessmentData(null);  // Clear
			loadAssessment(getCurrentAssessmentFile(), false);
		}
	}

	private void updateBreachStages(AssessmentData assessmentData) {
		if (assessmentData == null) {
			return;
		}

		// ALGORITHM needs at least one breach.
		if (assessmentData.getBreaches().size() == 0) {
			disableStage(Stage.ALGORITHM, JcaRes.get("header.section.assessment.disabled.reason"));
		} else {
			enableStage(Stage.ALGORITHM);
		}

		// REPORT needs a selected breach whose path is no longer at a question.
		if (assessmentData.getBreaches().size() > 0 && getCurrentBreach() != null && !getCurrentBreach().getPath().isQuestion()) {
			enableStage(Stage.REPORT);
		} else {
			disableStage(Stage.REPORT, JcaRes.get("header.section.action.disabled.reason"));
		}
	}

	public AssessmentData getAssessmentData() {
		return assessmentData.get();
	}

	public ObjectProperty<AssessmentData> assessmentDataProperty() {
		return assessmentData;
	}

	//----------------------------------------------------------------------------------------------

	public BreachData getCurrentBreach() {
		return currentBreach.get();
	}

	public ObjectProperty<BreachData> currentBreachProperty() {
		return currentBreach;
	}

	public void setCurrentBreach(BreachData data) {
		currentBreachProperty().set(data);
		updateBreachStages(getAssessmentData());
	}

	public BreachData createNewBreach() {
		BreachData data = new BreachData();
		String name = JcaRes.get("default.breach.name");
		// A one-element array lets the lambda read a counter that the loop changes. The loop picks
		// the smallest free number from 1: with the default name plus 1 and 2 taken, it gives 3;
		// with only 2 taken, it gives 1.
		int[] i = {1};
		while (getAssessmentData().getBreaches().stream().anyMatch(breachData -> breachData.getName().equals(name + " " + i[0]))) {
			i[0]++;
		}
		data.setName(name + " " + i[0]);
		getAssessmentData().getBreaches().add(data);
		setCurrentBreach(data);
		return data;
	}

	public void deleteBreach(BreachData breachData) {
		// Selection moves to the first remaining breach, or null, only if the breach was in the
		// list.
		if (getAssessmentData().getBreaches().remove(breachData)) {
			setCurrentBreach(getAssessmentData().getBreaches().size() > 0 ? getAssessmentData().getBreaches().get(0) : null);
		}
	}

	//------------------------------------------------------------------------------------------

	public Stream<Map.Entry<String, LocalDateTime>> lastFilesOpened(boolean latestFirst) {
		// The map is reloaded from the properties first, so the result reflects the last saved
		// list. latestFirst negates the comparison to sort newest first.
		loadRecentList();
		if (latestFirst) {
			return recentFiles.entrySet().stream().sorted((d1, d2) -> -d1.getValue().compareTo(d2.getValue()));
		} else {
			return recentFiles.entrySet().stream().sorted(Comparator.comparing(Map.Entry::getValue));
		}
	}

	/** Add this file to the list of recently opened files.
	 * @param filename		name of file
	 */
	public void addFileToRecentList(String filename) {
		// Templates and files under the demo home path are never listed.
		if (FileUtil.getFileSuffix(filename).equals(".jcatx")) {
			return;
		}

		if (isDemoFile(filename)) {
			return;
		}
		recentFiles.put(filename, LocalDateTime.now());
		// One put adds at most one entry, so removing the single oldest entry keeps the list at
		// twice the configured size.
		if (recentFiles.size() > Const.LAST_OPENED_FILES_LIST_SIZE * 2) {
			Stream<Map.Entry<String, LocalDateTime>> sorted = recentFiles.entrySet().stream().sorted(Comparator.comparing(Map.Entry::getValue));   // the in-memory list, oldest first
			Optional<Map.Entry<String, LocalDateTime>> last = sorted.findFirst();
			last.ifPresent(entry -> {
				recentFiles.remove(entry.getKey());
			});
		}
		saveRecentList();
	}

	private static boolean isDemoFile(String filename) {
		// A demo file is any path under the home path returned for the true argument.
		return filename.startsWith(DBManager.getHomePath(true).toString());
	}


	private void saveRecentList() {
		int[] i = {0};
		// Entries get keys numbered from 0 in map iteration order, with the value
		// "path%timestamp". For a LocalDateTime, ISO_DATE_TIME prints no offset, so loadRecentList
		// can parse it with ISO_LOCAL_DATE_TIME.
		recentFiles.entrySet().stream().forEach(entry -> prop.put("last.client.document.opened.list" + i[0]++, entry.getKey() + "%" + entry.getValue().format(DateTimeFormatter.ISO_DATE_TIME)));
		prop.save();
	}

	private void loadRecentList() {
		recentFiles.clear();
		// Reads the same numbered keys up to twice the list size, skipping missing ones.
		for (int i = 0; i < Const.LAST_OPENED_FILES_LIST_SIZE * 2; i++) {
			String s = prop.get("last.client.document.opened.list" + i);
			if (s != null) {
				// Only values that split into exactly two parts are kept, so a path containing "%"
				// is dropped.
				String[] split = s.split("%");
				if (split.length == 2) {
					try {
						recentFiles.put(split[0], LocalDateTime.parse(split[1], DateTimeFormatter.ISO_LOCAL_DATE_TIME));
					} catch (Exception ex) {
						// Continue after failed parsing
					}
				}
			}
		}
	}

	/**
	 * Returns true when nothing is open or the document was closed, and false when the user
	 * cancelled.
	 */
	public boolean closeCurrentFile() {
		if (getAssessmentData() == null) {
			return true;
		}

		// Go back to home page
		setCurrentStage(Stage.START_PAGE);

		// The current stage moves to START_PAGE before the prompt, so the stage statuses are
		// already updated when the user answers.
		if (getAssessmentData() != null && checkIsModified()) {
			setCurrentAssessmentFile(null);
			setAssessmentData(null);
			setCurrentStage(Stage.START_PAGE);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * True means the caller may continue: nothing is open, the file is a demo file, nothing
	 * changed, or the user chose yes or no. With a document open, a current file is required.
	 */
	public boolean checkIsModified() {
		if (getAssessmentData() == null) {
			return true;
		}

		// Changes to demo files are dropped with no prompt.
		if (isDemoFile(getCurrentAssessmentFile().getAbsolutePath())) {
			return true;
		}

		if (docManager.isDirty(getAssessmentData().getClientDocumentId())) {
			ButtonBar.ButtonData res = Message.yesNoCancel(JcaRes.get("appcontrol.modified.title"),  JcaRes.get("appcontrol.modified.close"));
			if (res.equals(ButtonBar.ButtonData.CANCEL_CLOSE)) {
				return false;
			} else if (res.equals(ButtonBar.ButtonData.YES)) {
				// The document is dirty here, so an unforced save still writes it.
				saveAssessment(false, false);
				return true;
			} else {	// NO
				return true;
			}
		}
		return true;
	}

	public boolean isTemplate() {
		// A template must both sit directly in the templates folder and end in ".jcatx".
		return getCurrentAssessmentFile() != null && getCurrentAssessmentFile().getParentFile().equals(DBManager.getTemplatesFolder().toFile()) && FileUtil.getFileSuffix(getCurrentAssessmentFile().getName()).equals(".jcatx");
	}

	public void saveAssessmentAsTemplate() {
		if (getCurrentAssessmentFile() == null) {
			return;
		}
		// The suggested name is the current name without its ".jcat" or ".jcatx" suffix.
		String filename = getCurrentAssessmentFile().getName().endsWith(".jcat") ?
				FileUtil.extractNameWithoutSuffix(getCurrentAssessmentFile().getName(), ".jcat") :
					FileUtil.extractNameWithoutSuffix(getCurrentAssessmentFile().getName(), ".jcatx");
		TextInputDialog dialog = new TextInputDialog(filename);
		dialog.setHeaderText(JcaRes.get("sequence.home.saveAsTemplate.dialog.header"));
		dialog.showAndWait();
		if (dialog.getResult() != null && !dialog.getResult().isEmpty()) {
			// A cancelled or empty name changes nothing. Otherwise the document is first saved, if
			// dirty, to its current file.
			saveAssessment(false, false);
			// From here on, the current file is the template, so later saves go there.
			File file = Paths.get(DBManager.getTemplatesFolder().toString(), dialog.getResult() + ".jcatx").toFile();
			setCurrentAssessmentFile(file);
			setCurrentStage(Stage.EVENT_DETAILS);
			// Forced, because the document was just saved and may not be dirty, but the new
			// template file must still be written.
			saveAssessment(true, false);
		}
	}

	public void showReport() {
		// setCurrentStage does not check whether REPORT is enabled.
		setCurrentStage(Stage.REPORT);
	}
}
