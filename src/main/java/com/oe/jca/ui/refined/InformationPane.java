/*
 * Side panel showing the current employee's name, title and organization, with one entry per
 * breach of the assessment below them. bindControls stores the new assessment and binds the labels
 * to the employee's properties, then setBreach rebuilds the breach list from the stored assessment
 * and marks the breach equal to its new value. When breaches exist, the add-breach link
 * deactivates the current stage's pane, creates a breach and moves to the breach stage.
 * setCurrentStage shows that link only on the breach, algorithm and action stages.
 */
package com.oe.jca.ui.refined;

import com.jfoenix.controls.JFXButton;
import com.oe.common.ui.Forms;
import com.oe.common.util.FxmlHelper;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.model.AssessmentData;
import com.oe.jca.model.BreachData;
import com.oe.jca.model.EmployeeInfo;

import java.util.Arrays;

import javafx.beans.binding.Bindings;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Accordion;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class InformationPane extends WorkflowPage {
    @FXML
    private Accordion accInfo;
    @FXML
    private VBox vEmployeeInfo;
    @FXML
    private VBox vAssessmentInfo;
    @FXML
    private Label thInv;
    @FXML
    private JFXButton butCreateBreach;
    @FXML
    private ImageView imgLogo;

    private Label empName;
    private Label title;
    private Label organization;
    private AssessmentData assessmentData;
    /**
     * This class only styles it and appends it as the last child of the breach list on every
     * rebuild.
     */
    private VBox actionBox = new VBox();
    /**
     * Reused across rebuilds; its visibility comes from setCurrentStage and carries over between
     * rebuilds.
     */
    private HBox hAddBreach = new HBox();

    public InformationPane() {
        initUI();
    }

    /**
     * Dereferences vEmployeeInfo, so the FXML fields must already be injected when the constructor
     * runs.
     */
    private void initUI() {
        empName = new Label();
        empName.getStyleClass().addAll("title", "header");
        empName.setWrapText(true);
        title = new Label();
        organization = new Label();
        vEmployeeInfo.getChildren().addAll(empName, title, organization);

        actionBox.getStyleClass().add("action-pane");
    }

    @Override
    protected void loadFXML() {
        new FxmlHelper(this, "/views/refined/informationPane.fxml")
                .root(this)
                .controller(this)
                .resources(JcaRes.getBundle())
                .load();

        imgLogo.setImage(new Image(JcaRes.get("info.pane.company.logo")));
    }

    @Override
    protected void bindControls(AssessmentData oldValue, AssessmentData newValue) {
        assessmentData = newValue;

        // Cleared before the null check, so a missing assessment leaves an empty breach list.
        vAssessmentInfo.getChildren().clear();

        // With no assessment or no employee the labels are only unbound and keep their last text,
        // and setBreach is not called.
        if (newValue == null || newValue.getEmployeeInfo() == null) {
            empName.textProperty().unbind();
            title.textProperty().unbind();
            organization.textProperty().unbind();
            return;
        }

        bindEmployeeInfo(newValue);
        // A null breach marks no entry in the rebuilt list.
        setBreach(null, null);
    }

    @Override
    public boolean isCompleted() {
        return true;
    }

    private void bindEmployeeInfo(AssessmentData newValue) {
        EmployeeInfo employeeInfo = newValue.getEmployeeInfo();

        empName.textProperty().bind(
                Bindings.createStringBinding(() -> {
                            // If both names are blank after trimming, the label shows the
                            // placeholder text and gets "red" once; otherwise it drops "red" and
                            // joins the names with a space, so a blank last name leaves a trailing
                            // space.
                            if (employeeInfo.getFirstName().trim().isEmpty() && employeeInfo.getLastName().trim().isEmpty()) {
                                if(!empName.getStyleClass().contains("red"))
                                    empName.getStyleClass().add("red");
                                return JcaRes.get("sequence.employee.empty");
                            } else {
                                empName.getStyleClass().removeAll("red");
                                return employeeInfo.getFirstName() + " " + employeeInfo.getLastName();
                            }
                        },
                        employeeInfo.firstNameProperty(), employeeInfo.lastNameProperty()
                ));
        // Each label hides and frees its space when its text is empty; blank names still produce
        // the placeholder, so empName seldom hides.
        empName.visibleProperty().bind(empName.textProperty().isEmpty().not());
        empName.managedProperty().bind(empName.textProperty().isEmpty().not());
        title.textProperty().bind(employeeInfo.titleProperty());
        title.visibleProperty().bind(title.textProperty().isEmpty().not());
        title.managedProperty().bind(title.textProperty().isEmpty().not());
        // A null organization gives empty text, which hides the label.
        organization.textProperty().bind(Bindings.createStringBinding(
                () -> employeeInfo.getOrganization() != null ? employeeInfo.getOrganization().getName() : "",
                employeeInfo.organizationProperty()
        ));
        organization.visibleProperty().bind(organization.textProperty().isEmpty().not());
        organization.managedProperty().bind(organization.textProperty().isEmpty().not());
    }


    @Override
    public void setBreach(BreachData oldValue, BreachData newValue) {
        super.setBreach(oldValue, newValue);

        vAssessmentInfo.getChildren().clear();
        // The breaches heading and list are hidden when the assessment has no breaches.
        vAssessmentInfo.setVisible(assessmentData.getBreaches().size() != 0);
        thInv.setVisible(vAssessmentInfo.isVisible());

        for (BreachData breach : assessmentData.getBreaches()) {
            // One pane per breach in list order; the last argument is true only for the breach
            // equal to newValue.
            vAssessmentInfo.getChildren().add(new BreachInfoPane(this, breach, breach.equals(newValue)));
        }

        if (assessmentData.getBreaches().size() > 0) {
            Label label = Forms.createClickableLabel(JcaRes.get("sequence.info.button.add.breach"),
                    "image/icons8-plus-math-filled-30.png", 16, 16, event -> {

                        // The current pane is deactivated before the breach is created and the
                        // stage changes.
                        AssessmentManager.inst().getCurrentStage().getPane().onDeactivate();
                        AssessmentManager.inst().createNewBreach();
                        AssessmentManager.inst().setCurrentStage(Stage.BREACH);

                    });
            label.getStyleClass().add("add-breach");
            hAddBreach.setPadding(new Insets(20,0,0,15));
            // hAddBreach is shared, so it is emptied before the fresh label is added, which keeps
            // a single link.
            hAddBreach.getChildren().clear();
            hAddBreach.getChildren().add(label);
            hAddBreach.setAlignment(Pos.CENTER_LEFT);
            vAssessmentInfo.getChildren().add(hAddBreach);
        }

        vAssessmentInfo.getChildren().add(actionBox);
    }

    @Override
    public void setCurrentStage(Stage value) {
        // Managed follows visibility, so a hidden link frees its space.
        hAddBreach.setVisible(Arrays.asList(Stage.BREACH, Stage.ALGORITHM, Stage.ACTION).contains(value));
        hAddBreach.setManaged(hAddBreach.isVisible());
    }

    /**
     * Returns a new label with the "action" class; it is not added to the pane.
     */
    public Label createActionLabel(String text) {
        Label label =  new Label(text);
        label.getStyleClass().add("action");
        return label;
    }

    public boolean shouldBeVisible(Stage value) {
        return !value.equals(Stage.START_PAGE) ;
    }

    @FXML
    void doCreateBreach(ActionEvent event) {
        // Creates a breach without changing the stage, unlike the add-breach link.
        AssessmentManager.inst().createNewBreach();
    }
}
