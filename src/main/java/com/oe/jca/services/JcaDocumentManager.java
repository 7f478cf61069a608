package com.oe.jca.services;

import com.oe.common.bundles.Res;
import com.oe.common.framework.IO;
import com.oe.common.model.ClientDocumentId;
import com.oe.common.model.IClientDocument;
import com.oe.common.util.FileUtil;
import com.oe.common.util.Message;
import com.oe.common.util.ServiceUtil;
import com.oe.jca.App;
import com.oe.jca.AssessmentReadOnlyException;
import com.oe.jca.auth.AccessControl;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.model.AssessmentData;
import com.oe.jca.model.EmployeeInfo;
import com.oe.jca.tasks.AssessmentDeleteTask;
import com.oe.jca.tasks.AssessmentGetTask;
import com.oe.jca.tasks.AssessmentWriteTask;
import com.oe.jca.tasks.AssessmentsListTask;
import com.oe.jca.tasks.EmployeeWriteTask;
import com.oe.jca.ui.refined.AssessmentManager;
import com.oe.jca.ui.refined.filemanager.DBManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.concurrent.ScheduledFuture;
import java.util.stream.Collectors;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.concurrent.Worker;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps loaded documents and employees together with a copy of each as last loaded or saved, so
 * changes can be detected by comparing the two.
 */
public class JcaDocumentManager {

	private static final Logger log = LoggerFactory.getLogger(JcaDocumentManager.class);

	private static final String api_url = "/v1/";
	private static final JcaDocumentManager instance = new JcaDocumentManager(); // Use Dependency Injection instead.
	public Path homePath;
	private ObservableMap<ClientDocumentId, IClientDocument> mapIdToDocument = FXCollections
			.synchronizedObservableMap(FXCollections.observableHashMap());
	private ObservableMap<ClientDocumentId, IClientDocument> mapIdToOriginal = FXCollections
			.synchronizedObservableMap(FXCollections.observableHashMap());
	private ObservableMap<String, EmployeeInfo> loadedEmployees = FXCollections
			.synchronizedObservableMap(FXCollections.observableHashMap());
	private ObservableMap<String, EmployeeInfo> loadedEmployeesOriginals = FXCollections
			.synchronizedObservableMap(FXCollections.observableHashMap());
	private BooleanProperty busy = new SimpleBooleanProperty(false);
	private volatile ScheduledFuture scheduledAutoSave;
	
	public static JcaDocumentManager inst() {
		return instance;
	}

	private JcaDocumentManager() {
		homePath = DBManager.getHomePath();
		scheduleAutoSaves();
	}

	private void scheduleAutoSaves() {
		if (App.isDemoMode()) {
			return; // Auto-save disabled in demo mode
		}
		if (scheduledAutoSave == null) {
			log.info("Initial scheduling autosaves");
		} else {
			log.info("Rescheduling autosaves");
		}
		if (scheduledAutoSave != null)
			scheduledAutoSave.cancel(false);
	}

	private boolean isBusy() {
		return busy.get();
	}

	private BooleanProperty busyProperty() {
		return busy;
	}

	public void setBusy(boolean busy) {
		this.busy.set(busy);
	}

	/**
	 * Runs the action at once when not busy. Otherwise it waits for busy to turn false, then runs
	 * it once and removes its own listener. Any throwable clears the app control busy state.
	 */
	public void checkBusy(Runnable then) {
		JCAAppControlService appControlService = ServiceUtil.get(JCAAppControlService.class);
		try {

			if (!isBusy()) {
				then.run();
			} else {
				appControlService.setBusy(true, JcaRes.get("appcontrol.waiting.background"));
				// Wait until previous work is done before doing new work
				busyProperty().addListener(new ChangeListener<Boolean>() {
					@Override
					public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue,
							Boolean newValue) {
						if (!newValue) {
							try {
								then.run();
							} finally {
								busyProperty().removeListener(this);
							}
						}
					}
				});
			}

		} catch (Throwable e) {
			appControlService.setBusy(false);
			Message.exception("Unknown error", e);
		}
	}

	public synchronized Optional<IClientDocument> get(ClientDocumentId id) {
		IClientDocument data = mapIdToDocument.get(id);
		return data == null ? Optional.empty() : Optional.of(data);
	}

	public void put(ClientDocumentId id, IClientDocument data) {
		mapIdToDocument.put(id, data);
	}

	public void remove(ClientDocumentId id) {
		log.info("Removing " + id.getValue());
		mapIdToDocument.remove(id);
		mapIdToOriginal.remove(id);
	}

	public List<IClientDocument> list() {
		return new ArrayList<>(mapIdToDocument.values());
	}

	/**
	 * In local mode the home directory is left in place. A missing directory counts as already
	 * cleared.
	 */
	public void clearLocalCache() {
		if (App.isLocalMode()) {
			return;
		}
		try {
			FileUtil.removeDirectory(homePath);
		} catch (NoSuchFileException e) {
			// No such directory? A-OK ...
		} catch (IOException e) {
			log.error("Error removing local cache", e);
		}
	}

	public void clearLoadedEmployees() {
		// Copies the values first, because removeEmployee changes the map being read.
		List<EmployeeInfo> toDelete = new ArrayList<>();
		toDelete.addAll(loadedEmployees.values());
		for (EmployeeInfo info : toDelete) {
			removeEmployee(info.getClientID());
		}
	}

	/**
	 * An original is kept only for employees with a nonzero id. An employee with id 0 therefore
	 * always reports as modified.
	 */
	public void putEmployee(EmployeeInfo employeeInfo) {
		loadedEmployees.put(employeeInfo.getClientID(), employeeInfo);
		if (employeeInfo.getId() != 0) {
			loadedEmployeesOriginals.put(employeeInfo.getClientID(), employeeInfo.deepCopy());
		}
	}

	/**
	 * Also drops every loaded document whose employee equals the removed one. It iterates over the
	 * copy from list(), so removing entries does not disturb the walk. Every document is cast to
	 * AssessmentData.
	 */
	public void removeEmployee(String clientId) {
		EmployeeInfo removedEmployee = loadedEmployees.remove(clientId);
		loadedEmployeesOriginals.remove(clientId);
		if (removedEmployee != null) {
			list().forEach(doc -> {
				AssessmentData data = (AssessmentData) doc;
				if (data.getEmployeeInfo().equals(removedEmployee)) {
					remove(data.getClientDocumentId());
				}
			});
		}
	}

	/**
	 * Both entries are cleared first, so no original of the old employee is left behind when the
	 * new one has id 0.
	 */
	public void replaceEmployee(String clientId, EmployeeInfo newEmployee) {
		loadedEmployees.remove(clientId);
		loadedEmployeesOriginals.remove(clientId);
		putEmployee(newEmployee);
	}

	public EmployeeInfo getEmployee(String id) {
		return loadedEmployees.get(id);
	}

	public List<EmployeeInfo> loadedEmployees() {
		return new ArrayList<>(loadedEmployees.values());
	}

	/**
	 * With id 0 the match is by email, otherwise by id. The first match wins.
	 */
	public Optional<EmployeeInfo> getEmployeeByExample(EmployeeInfo example) {
		if (example.getId() == 0) {
			return loadedEmployees().stream().filter(e -> e.getEmail().equals(example.getEmail())).findFirst();
		} else {
			return loadedEmployees().stream().filter(e -> e.getId() == example.getId()).findFirst();
		}
	}

	/**
	 * Returns true when either the current or the original entry is absent.
	 */
	public boolean isModifiedEmployee(String clientId) {
		EmployeeInfo current = loadedEmployees.get(clientId);
		EmployeeInfo original = loadedEmployeesOriginals.get(clientId);
		return current == null || original == null || !current.equals(original);
	}

	/**
	 * Only the first listed manager counts as the direct manager.
	 */
	public List<EmployeeInfo> getDirectReports(EmployeeInfo manager) {
		if (manager == null) {
			return Collections.emptyList();
		} else {
			return loadedEmployees().stream().filter(emp -> emp.getManagers().size() > 0
					&& emp.getManagers().get(0).getClientID().equals(manager.getClientID())).collect(Collectors.toList());
		}
	}

	/**
	 * Direct reports come first, then each one's subtree. For example, A manages B and C and B
	 * manages D, which gives [B, C, D].
	 */
	public List<EmployeeInfo> getDirectAndIndirectReports(EmployeeInfo manager) {
		List<EmployeeInfo> res = new ArrayList<>();
		List<EmployeeInfo> directReports = getDirectReports(manager);
		res.addAll(directReports);
		directReports.forEach(report -> res.addAll(getDirectAndIndirectReports(report)));
		return res;
	}

	/**
	 * Creates and returns a WriteTask for the requested assessment
	 *
	 * @param id         ID of the assessment to write
	 * @param closeAfter whether to remove the assessment from memory once written
	 * @return The task to perform the write
	 */
	public AssessmentWriteTask writeAssessment(ClientDocumentId id, boolean closeAfter) throws AssessmentReadOnlyException {

		if (!get(id).isPresent()) {
			throw new NoSuchElementException("Unexpected error: Assessment not found in writeAssessment(). id='" + id.getValue() + "'");
		}

		AssessmentData data = (AssessmentData) get(id).get();
		// Read-only blocks the write unless the assessment is submitted.
		if (data.isReadOnly() && !data.isSubmitted()) { // A submitted assessment is still updateable.
			throw new AssessmentReadOnlyException("assessment.readonly.cant.update");
		}

		scheduleAutoSaves(); // Reset countdown to next autosave

		AssessmentWriteTask task = new AssessmentWriteTask(data);
		task.stateProperty().addListener((observable, oldValue, newValue) -> {
			// On success the copy becomes the new original, so isDirty turns false. With
			// closeAfter the document is also unloaded.
			if (newValue.equals(Worker.State.SUCCEEDED)) {
				mapIdToOriginal.put(data.getClientDocumentId(), data.documentCopy());
				if (closeAfter) {
					remove(id);
				}
			}
		});

		return task;
	}

	/**
	 * Creates the write tasks needed to close all open assessments and save employee changes.
	 *
	 * @return A list of tasks, with dependencies set so that employees are saved before
	 * the assessments that depend on them.
	 */
	public synchronized ObservableList<com.oe.common.tasks.CommonTask> closeAll() {
		return saveAll(true);
	}

	/**
	 * Creates the write tasks needed to save all assessments and employee changes.
	 *
	 * @return A list of tasks, with dependencies set so that employees are saved before
	 * the assessments that depend on them.
	 */
	public synchronized ObservableList<com.oe.common.tasks.CommonTask> saveAll() {
		return saveAll(false);
	}

	/**
	 * Creates the EmployeeWriteTask for the manager of the given employee, if that manager is modified,
	 * or returns the task already created for it.
	 *
	 * @param employee        The employee whose first manager is saved if it's modified.
	 * @param employeesToSave Hashmap of employee write tasks that have already
	 *                        been created.
	 * @param res             The observablelist of tasks the write task is added to.
	 * @return The manager's EmployeeWriteTask, or null if the manager needs no saving.
	 */
	private EmployeeWriteTask createSaveManagerTaskIfNeeded(EmployeeInfo employee, HashMap<String, EmployeeWriteTask> employeesToSave, ObservableList<com.oe.common.tasks.CommonTask> res) {
		// The employee's first manager
		EmployeeInfo manager = employee.getManagers().size() > 0 ? employee.getManagers().get(0) : null;
		// Only one level is covered. The manager's own manager gets no task here. The map keeps it
		// to one task per client ID, and the manager task joins res before its dependant.
		if (manager != null && inst().isModifiedEmployee(manager.getClientID())) {
			if (employeesToSave.containsKey(manager.getClientID())) {
				return employeesToSave.get(manager.getClientID());
			} else {
				EmployeeWriteTask task = new EmployeeWriteTask(manager);
				employeesToSave.put(manager.getClientID(), task);
				res.add(task);
				return task;
			}
		}
		return null;
	}

	/**
	 * Demo mode yields no tasks. Local mode saves through AssessmentManager straight away and also
	 * returns an empty list.
	 */
	private synchronized ObservableList<com.oe.common.tasks.CommonTask> saveAll(boolean closeAfter) {
		ObservableList<com.oe.common.tasks.CommonTask> res = FXCollections.observableArrayList();

		if (App.isDemoMode()) {
			return res;
		}

		if (App.isLocalMode()) {
			AssessmentManager.inst().saveAssessment(false, false);
			return res;
		}

		HashMap<String, EmployeeWriteTask> employeesToSave = new HashMap<>();
		List<IClientDocument> docs = list();
		try {
			for (IClientDocument doc : docs) {
				AssessmentData data = (AssessmentData) doc;
				// Only dirty assessments are written. A new employee (id 0) is always written
				// first.
				if (isDirty(doc.getClientDocumentId())) {
					String employeeClientId = data.getEmployeeInfo().getClientID();
					if (isModifiedEmployee(employeeClientId)) {
						EmployeeWriteTask employeeWriteTask;
						if (!employeesToSave.containsKey(employeeClientId)) {
							// Save the employee that's saved in the assessment
							EmployeeInfo employeeToWrite = loadedEmployees.get(employeeClientId);
							employeeWriteTask = new EmployeeWriteTask(employeeToWrite);
							employeeWriteTask.setDependency(createSaveManagerTaskIfNeeded(employeeToWrite, employeesToSave, res));
							employeesToSave.put(employeeClientId, employeeWriteTask);
							res.add(employeeWriteTask);
						} else {
							employeeWriteTask = employeesToSave.get(employeeClientId);
						}

						// Now write the assessment, but just add a dependency on the employee.
						AssessmentWriteTask writeAssessment = writeAssessment(doc.getClientDocumentId(), closeAfter);
						writeAssessment.setDependency(employeeWriteTask);
						res.add(writeAssessment);
					} else {
						res.add(writeAssessment(doc.getClientDocumentId(), closeAfter));
					}
				}
			}
		} catch (AssessmentReadOnlyException e) {
			Message.error(JcaRes.get("message.type.error"), e.getMessage());
		}

		//Check if any employees were modified but assessments weren't
		for (EmployeeInfo employeeInfo : loadedEmployees()) {
			// Only employees the user may write are saved here. Those already queued above are
			// skipped.
			boolean canWrite = AccessControl.hasAccess("user", "write", employeeInfo);
			if (canWrite && isModifiedEmployee(employeeInfo.getClientID()) && !employeesToSave.containsKey(employeeInfo.getClientID())) {
				EmployeeWriteTask writeTask = new EmployeeWriteTask(employeeInfo);
				employeesToSave.put(employeeInfo.getClientID(), writeTask);
				writeTask.setDependency(createSaveManagerTaskIfNeeded(employeeInfo, employeesToSave, res));
				res.add(writeTask);
			}
		}
		return res;
	}

	public AssessmentsListTask getAssessmentsList(EmployeeInfo employeeInfo) {
		return new AssessmentsListTask(employeeInfo);
	}

	public AssessmentGetTask getAssessment(EmployeeInfo employeeInfo, Long id) {
		AssessmentGetTask task = new AssessmentGetTask(id, employeeInfo);

		task.stateProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue.equals(Worker.State.SUCCEEDED)) {
				// Registers the fetched assessment and its copy as the original, so it starts out
				// clean.
				put(task.getValue().getClientDocumentId(), task.getValue());
				mapIdToOriginal.put(task.getValue().getClientDocumentId(), task.getValue().documentCopy());
			}
		});

		return task;
	}

	public AssessmentDeleteTask deleteAssessment(AssessmentData data) throws AssessmentReadOnlyException {

		if (data.isReadOnly()) {
			throw new AssessmentReadOnlyException("assessment.readonly.cant.delete");
		}

		AssessmentDeleteTask task = new AssessmentDeleteTask(data.getId());
		task.stateProperty().addListener((observable, oldValue, newValue) -> {
			// Only a successful delete unloads the document.
			if (newValue.equals(Worker.State.SUCCEEDED)) {
				remove(data.getClientDocumentId());
			}
		});

		return task;
	}

	public AssessmentDeleteTask deleteAssessment(Long id) {
		return new AssessmentDeleteTask(id);
	}

	/**
	 * Counts the loaded documents that have unsaved changes.
	 *
	 * @return number of dirty documents
	 */
	int countDirty() {
		int count = 0;
		for (ClientDocumentId id : mapIdToDocument.keySet()) {
			if (isDirty(id)) count++;
		}
		return count;
	}

	/**
	 * Demo mode and read-only documents never count as dirty. A document with no recorded original
	 * always counts as dirty.
	 */
	public boolean isDirty(ClientDocumentId id) {
		if (App.isDemoMode()) {
			return false;
		}

		IClientDocument current = mapIdToDocument.get(id);
		// Assessments that are currently/will be read-only/submitted should NEVER show as dirty.
		if (current instanceof AssessmentData && (((AssessmentData) current).isReadOnly())) {
			return false;
		}
		IClientDocument original = mapIdToOriginal.get(id);
		return current == null || original == null || !current.equals(original);
	}

	/**
	 * Returns the document in xml format
	 *
	 * @param id ID of the document
	 * @return XML data
	 * @throws Exception if the document isn't loaded or can't be written
	 */
	public synchronized String asXml(ClientDocumentId id) throws Exception {
		IClientDocument data = mapIdToDocument.get(id);
		if (data == null) {
			throw new Exception(String.format(Res.get("docmgr.error.load.failed"), id.getValue()));
		}
		try {
			return IO.writeToText(data);
		} catch (Exception ex) {
			// Only the logged entry keeps the cause. The thrown exception carries the message
			// alone.
			String msg = String.format(Res.get("docmgr.error.asxml.failed"));
			log.error(msg, ex);
			throw new Exception(msg);
		}
	}

	/**
	 * Writes the data document as XML to the given file, marks it as saved and creates a hash file for it.
	 *
	 * @param id       ID of data document
	 * @param destFile The file to save this data document to
	 * @throws Exception if the document isn't loaded or can't be written
	 */
	public synchronized void saveAs(ClientDocumentId id, File destFile) throws Exception {
		IClientDocument data = mapIdToDocument.get(id);
		if (data == null) {
			throw new Exception(String.format(Res.get("docmgr.error.load.failed"), id.getValue()));
		}
		String xml = asXml(id);
		FileUtils.write(destFile, xml, "UTF-8");
		// Once the file is written, the copy recorded below marks the document clean. The hash
		// file is made from the written file.
		put(data.getClientDocumentId(), data);
		mapIdToOriginal.put(data.getClientDocumentId(), data.documentCopy());
		FileUtil.createHashFile(destFile);
	}

	/**
	 * Reads an assessment from srcFile and registers it as loaded and unmodified.
	 *
	 * @param srcFile the file to read
	 * @return the assessment read
	 * @throws Exception if the file can't be read
	 */
	public synchronized AssessmentData readFrom(File srcFile) throws Exception {
		AssessmentData data = IO.read(AssessmentData.class, srcFile);
		// The client id comes from the uuid in the file, so reading the same file again replaces
		// the earlier entry.
		data.setClientDocumentId(new ClientDocumentId(data.getUuid()));
		put(data.getClientDocumentId(), data);
		mapIdToOriginal.put(data.getClientDocumentId(), data.documentCopy());
		return data;
	}

}
