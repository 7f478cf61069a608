/*
 * A workflow page for editing the employee and event details of the current assessment. In
 * bindControls, the text fields and the organization combo are unbound from the outgoing
 * assessment and bound bidirectionally to the incoming one. The three date pickers and the
 * location combo are not bound; their action handlers write into the model of whatever assessment
 * AssessmentManager holds. The date handlers clamp future dates to today and keep the report date
 * no earlier than the breach date. doNext runs validate, flushes both reference combos and then
 * moves to the investigation stage.
 */
package com.oe.jca.ui.refined;

import com.jfoenix.controls.JFXDatePicker;
import com.jfoenix.controls.JFXTextField;
import com.oe.common.ui.components.JFXReferenceComboBox;
import com.oe.common.util.FxmlHelper;
import com.oe.common.util.LocalDateConverter;
import com.oe.common.util.Message;
import com.oe.common.util.ServiceUtil;
import com.oe.common.util.TextUtil;
import com.oe.common.util.UiUtil;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.model.AssessmentData;
import com.oe.jca.model.EmployeeInfo;
import com.oe.jca.model.Incident;
import com.oe.jca.model.references.Location;
import com.oe.jca.model.references.Organization;
import com.oe.jca.services.references.LocationService;
import com.oe.jca.services.references.OrganizationService;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Optional;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Control;
import javafx.scene.control.DateCell;
import javafx.scene.control.DatePicker;
import javafx.util.Callback;

import org.controlsfx.validation.Severity;
import org.controlsfx.validation.ValidationResult;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;
import org.controlsfx.validation.decoration.StyleClassValidationDecoration;

public class EventDetails extends WorkflowPage {

	@FXML private JFXTextField firstName;
	@FXML private JFXTextField lastName;
	@FXML private JFXTextField title;
	@FXML private JFXTextField email;
	@FXML private JFXTextField empNumber;
	@FXML private JFXDatePicker hireDate;
	@FXML private JFXReferenceComboBox<Organization> empOrg;
	@FXML private JFXReferenceComboBox<Location> empLocation;

	@FXML private JFXTextField eventTitle;
	@FXML private JFXTextField eventLocation;
	@FXML private JFXDatePicker startDate;
	@FXML private JFXDatePicker reportDate;
	/**
	 * Both services are fetched once, when the page is constructed, and loadReferences hands them
	 * to the combos.
	 */
	private LocationService locService = ServiceUtil.get(LocationService.class);
	private OrganizationService orgService = ServiceUtil.get(OrganizationService.class);

	@Override
	protected void loadFXML() {
		new FxmlHelper(this, "/views/refined/eventDetails.fxml")
				.root(this)
				.controller(this)
				.resources(JcaRes.getBundle())
				.load();
		initUI();
	}

	private void initUI() {
		// Both pickers start at LocalDate.MIN, which bindControls overwrites with null or the
		// incident dates whenever an assessment is unloaded or loaded.
		startDate.setValue(LocalDate.MIN);
		reportDate.setValue(LocalDate.MIN);

		UiUtil.installMaxLengthOfTextField(eventTitle, 80);
		hireDate.setConverter(new LocalDateConverter());
		// Disabling every cell after today keeps future days out of the popup; a typed future date
		// still reaches the action handler, which clamps it.
		hireDate.setDayCellFactory(new Callback<DatePicker, DateCell>() {
			@Override
			public DateCell call(DatePicker param) {
				return new DateCell() {
					@Override
					public void updateItem(LocalDate item, boolean empty) {
						super.updateItem(item, empty);
						setDisable(item.isAfter(LocalDate.now()));
					}
				};
			}
		});
		// The hire date is not bound to the model. This handler clamps a future date to today and
		// copies the result, null included, into the employee info of a loaded assessment.
		hireDate.setOnAction(event -> {
			// A typed date one week ahead becomes today before it is stored.
			if(hireDate.getValue() != null && hireDate.getValue().isAfter(LocalDate.now())) {
				hireDate.setValue(LocalDate.now());
			}
			// With no assessment loaded, the value lives only in the picker.
			if(AssessmentManager.inst().getAssessmentData() != null)
				AssessmentManager.inst().getAssessmentData().getEmployeeInfo().setDateHiredAsLocalDate(hireDate.getValue());
		});

		// Email validation
		ValidationSupport validationSupport = new ValidationSupport();
		validationSupport.registerValidator(email, new Validator<String>(){
			@Override
			public ValidationResult apply(Control control, String s) {
				// Blank or whitespace-only text counts as valid, so only a non-blank malformed
				// address raises the error.
				boolean condition = !s.trim().isEmpty() && !TextUtil.isValidEmail(s);
				return ValidationResult.fromMessageIf(control, JcaRes.get("login.bad.email.message"), Severity.ERROR, condition);
			}
		});
		validationSupport.setValidationDecorator(new StyleClassValidationDecoration());

		// DateOfBreach must be before or equal to today's date
		startDate.setConverter(new LocalDateConverter());
		startDate.setDayCellFactory(new Callback<DatePicker, DateCell>() {
			@Override
			public DateCell call(DatePicker param) {
				return new DateCell() {
					@Override
					public void updateItem(LocalDate item, boolean empty) {
						super.updateItem(item, empty);
						setDisable(item.isAfter(LocalDate.now()));
					}
				};
			}
		});

		// A later date of breach pushes the report date forward
		startDate.setOnAction(event -> {
			if(startDate.getValue() != null && startDate.getValue().isAfter(LocalDate.now())){
				startDate.setValue(LocalDate.now());
			}
			// A null report date is compared as LocalDate.MIN, so it is always pushed. Example:
			// report on the 10th and breach chosen as the 12th gives a report date of the 12th;
			// that change fires the report picker's own handler, which stores the analysis date.
			if(startDate.getValue() != null && startDate.getValue().isAfter(reportDate.getValue() == null ? LocalDate.MIN : reportDate.getValue())){
				reportDate.setValue(startDate.getValue());
			}
			if(AssessmentManager.inst().getAssessmentData() != null)
				AssessmentManager.inst().getAssessmentData().getIncident().setDateBreachAsLocalDate(startDate.getValue());
		});

		reportDate.setConverter(new LocalDateConverter());
		reportDate.setDayCellFactory(new Callback<DatePicker, DateCell>() {
			@Override
			public DateCell call(DatePicker param) {
				return new DateCell() {
					@Override
					public void updateItem(LocalDate item, boolean empty) {
						super.updateItem(item, empty);
						setDisable(item.isAfter(LocalDate.now()));
					}
				};
			}
		});
		// report date cannot be after today's date
		// report date cannot be before date of breach
		reportDate.setOnAction(event -> {
			// An out-of-range value is reset to today, not to the breach date. Example: breach on
			// the 5th and report typed as the 3rd gives today. A null breach date compares as MIN,
			// so only the future check applies.
			if(reportDate.getValue() != null && (reportDate.getValue().isAfter(LocalDate.now())
				|| reportDate.getValue().isBefore(startDate.getValue() == null ? LocalDate.MIN : startDate.getValue()))){
				reportDate.setValue(LocalDate.now());
			}
			if(AssessmentManager.inst().getAssessmentData() != null)
				AssessmentManager.inst().getAssessmentData().getIncident().setDateAnalysisAsLocalDate(reportDate.getValue());
		});
	}

	@Override
	protected void bindControls(AssessmentData oldValue, AssessmentData newValue) {
		// Unbinding comes before clearing, so the cleared or nulled controls do not write into the
		// outgoing assessment.
		if(oldValue != null) {
			firstName.textProperty().unbindBidirectional(oldValue.getEmployeeInfo().firstNameProperty());
			lastName.textProperty().unbindBidirectional(oldValue.getEmployeeInfo().lastNameProperty());
			title.textProperty().unbindBidirectional(oldValue.getEmployeeInfo().titleProperty());
			email.textProperty().unbindBidirectional(oldValue.getEmployeeInfo().emailProperty());
			empNumber.textProperty().unbindBidirectional(oldValue.getEmployeeInfo().numberProperty());
			empOrg.valueProperty().unbindBidirectional(oldValue.getEmployeeInfo().organizationProperty());
			empOrg.clear();
			empLocation.clear();

			eventTitle.textProperty().unbindBidirectional(oldValue.documentNameProperty());
			Incident incident = oldValue.getIncident();
			eventLocation.textProperty().unbindBidirectional(incident.locationProperty());
			// The handler is detached while the value is nulled, because a value change fires the
			// action event and would write null into the incident held by AssessmentManager.
			EventHandler<ActionEvent> onAction = startDate.getOnAction();
			startDate.setOnAction(null);
			startDate.setValue(null);
			startDate.setOnAction(onAction);
			onAction = reportDate.getOnAction();
			reportDate.setOnAction(null);
			reportDate.setValue(null);
			reportDate.setOnAction(onAction);
		}
		// This runs between unbinding and rebinding, so each combo receives its service with its
		// value as it stands at that moment.
		loadReferences();

		if(newValue != null) {
			firstName.textProperty().bindBidirectional(newValue.getEmployeeInfo().firstNameProperty());
			lastName.textProperty().bindBidirectional(newValue.getEmployeeInfo().lastNameProperty());
			title.textProperty().bindBidirectional(newValue.getEmployeeInfo().titleProperty());
			email.textProperty().bindBidirectional(newValue.getEmployeeInfo().emailProperty());
			empNumber.textProperty().bindBidirectional(newValue.getEmployeeInfo().numberProperty());
			// Unlike the incident dates, the handler stays attached here, so the loaded hire date
			// passes back through it (clamped if in the future) into the assessment
			// AssessmentManager holds.
			hireDate.setValue(newValue.getEmployeeInfo().getDateHiredAsLocalDate());
			empOrg.valueProperty().bindBidirectional(newValue.getEmployeeInfo().organizationProperty());
			// Only the first of the employee's locations is shown, or null when the list is empty.
			empLocation.setValue(newValue.getEmployeeInfo().getLocations().size() > 0 ? newValue.getEmployeeInfo().getLocations().get(0) : null);
			// Each load replaces the previous handler rather than adding another.
			empLocation.setOnAction(event -> onLocationChanged());
			eventTitle.textProperty().bindBidirectional(newValue.documentNameProperty());

			Incident incident = newValue.getIncident();
			eventLocation.textProperty().bindBidirectional(incident.locationProperty());
			// Loading the stored dates with handlers detached skips the clamping and the push of
			// the report date, so they appear exactly as saved.
			EventHandler<ActionEvent> onAction = startDate.getOnAction();
			startDate.setOnAction(null);
			startDate.setValue(incident.getDateBreachAsLocalDate());
			startDate.setOnAction(onAction);
			onAction = reportDate.getOnAction();
			reportDate.setOnAction(null);
			reportDate.setValue(incident.getDateAnalysisAsLocalDate());
			reportDate.setOnAction(onAction);
		}
	}

	@Override
	public void onActivate() {
		super.onActivate();
		// The references are reloaded on every activation, not only when an assessment is bound.
		loadReferences();
	}

	/**
	 * The employee's whole location list is replaced by the single selected value, which may be
	 * null.
	 */
	private void onLocationChanged() {
		EmployeeInfo employeeInfo = AssessmentManager.inst().getAssessmentData().getEmployeeInfo();
		if(employeeInfo != null) {
			employeeInfo.getLocations().clear();
			employeeInfo.getLocations().add(empLocation.getValue());
		}
	}

	private void loadReferences() {
		// Each combo is passed its current value along with its service.
		empOrg.setService(orgService, empOrg.getValue());
		empLocation.setService(locService, empLocation.getValue());
	}

	/**
	 * Only doNext calls this, once validation has passed.
	 */
	private void flushReferences() {
		empLocation.flushReference();
		empOrg.flushReference();
	}

	/**
	 * Returns the first failing control, with email checked before the hire date; empty means the
	 * page is valid.
	 */
	private Optional<Control> validate() {
		if(!email.getText().isEmpty() && !TextUtil.isValidEmail(email.getText())) {
			Message.error(JcaRes.get("message.type.input.error"), JcaRes.get("login.bad.email.header"), JcaRes.get("login.bad.email.message"));
			return Optional.of(email);
		}

		// The allowed window runs from 50 years back to one month ahead. A date 51 years back
		// fails, and so does one six weeks ahead.
		if(hireDate.getValue()!= null && (hireDate.getValue().isAfter(LocalDate.now().plus(1, ChronoUnit.MONTHS))
				|| hireDate.getValue().isBefore(LocalDate.now().minus(50, ChronoUnit.YEARS)))) {
			Message.error(JcaRes.get("message.type.input.error"), JcaRes.get("employee.edit.pane.validate.date_hired"));
			return Optional.of(hireDate);
		}
		return Optional.empty();
	}

	@FXML
	void doNext(ActionEvent event) {
		// A failing control gets focus and the page stays put.
		Optional<Control> control = validate();
		if(control.isPresent()) {
			control.get().requestFocus();
			return;
		}
		flushReferences();
		AssessmentManager.inst().setCurrentStage(Stage.INVESTIGATION);
	}
}
