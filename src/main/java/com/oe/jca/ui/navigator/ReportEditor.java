/*
 * A workflow page that shows the report for the current assessment in a ReportPane placed inside
 * vbContents. Setting the assessment rebuilds that pane. Each activation regenerates it, unless
 * the client document's XML is unchanged since the last generation. Print, PDF export and stepping
 * back to the algorithm stage are delegated to the pane and to AssessmentManager.
 */
package com.oe.jca.ui.navigator;

import com.jfoenix.controls.JFXButton;
import com.oe.common.services.IPropertyService;
import com.oe.common.util.FxmlHelper;
import com.oe.common.util.ServiceUtil;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.model.AssessmentData;
import com.oe.jca.services.JcaDocumentManager;
import com.oe.jca.ui.ReportPane;
import com.oe.jca.ui.refined.AssessmentManager;
import com.oe.jca.ui.refined.Stage;
import com.oe.jca.ui.refined.WorkflowPage;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.layout.VBox;

public class ReportEditor extends WorkflowPage {
	@FXML
	private VBox vbContents;
	@FXML
	private JFXButton butPrint;
	@FXML
	private JFXButton butSavePDF;

	private ObjectProperty<AssessmentData> assessmentData = new SimpleObjectProperty<>(null);
	private ReportPane reportPane;

	public ObjectProperty<AssessmentData> assessmentDataProperty() {
		return assessmentData;
	}

	public AssessmentData getAssessmentData() {
		return assessmentData.get();
	}

	public void setAssessmentData(AssessmentData assessmentData) {
		// Clearing to null first makes listeners fire even when the same object is set again,
		// because a change listener ignores an unchanged value.
		this.assessmentData.set(null);
		this.assessmentData.set(assessmentData);
		vbContents.getChildren().clear();
		reportPane = null;
		if (assessmentData != null) {
			reportPane = new ReportPane(assessmentData, this);
			vbContents.getChildren().addAll(reportPane);
		}
		// Resetting the cached source forces the next activation to regenerate the report for the
		// new pane.
		prevSource = "";
	}

	private String prevSource = "";

	@Override
	public void onActivate() {
		super.onActivate();
		String newSource = "";
		try {
			newSource = JcaDocumentManager.inst().asXml(this.getAssessmentData().getClientDocumentId());
			// An unchanged document means the current report is still valid, so generation is
			// skipped.
			if (newSource.equals(prevSource)) {
				return;
			}
		} catch (Exception e) {
			// document could not be read, regenerate the report anyway
		}
		// If reading failed, newSource is still the empty string, so the next activation cannot
		// match it unless that read also fails.
		prevSource = newSource;
		reportPane.generate();
		this.requestParentLayout();
	}

	@Override
	protected void loadFXML() {
		new FxmlHelper(this, "/views/reportEditor.fxml")
				.root(this)
				.controller(this)
				.resources(JcaRes.getBundle())
				.load();
		IPropertyService props = ServiceUtil.get(IPropertyService.class);
		// The print button is hidden when the property service reports print.prohibited as true.
		butPrint.setVisible( !props.isTrue("print.prohibited"));
	}

	@Override
	protected void bindControls(AssessmentData oldValue, AssessmentData newValue) {
		setAssessmentData(newValue);
	}

	@Override
	public boolean isCompleted() {
		// The page counts as complete once the pane holds a generated report.
		return reportPane.hasReport();
	}

	// -- Event Handlers --
	@FXML
	void doPrint(ActionEvent event) {
		reportPane.doPrint();
	}

	@FXML
	void doSavePDF(ActionEvent event) {
		reportPane.saveAsPdf();
	}

	@FXML
	void doPrev(ActionEvent event) {
		AssessmentManager.inst().setCurrentStage(Stage.ALGORITHM);
	}
}
