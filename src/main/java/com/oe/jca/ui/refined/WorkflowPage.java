/*
 * Base class for workflow pages. The constructor loads the subclass view, then listens to the
 * shared manager's assessment and breach properties, so each change rebinds the page controls or
 * passes on the new breach. onActivate and onDeactivate track isActive, and setCurrentStage and
 * setBreach are empty hooks for subclasses.
 */
package com.oe.jca.ui.refined;

import com.oe.jca.model.AssessmentData;
import com.oe.jca.model.BreachData;

import java.lang.reflect.Field;

import javafx.scene.control.TextInputControl;
import javafx.scene.layout.VBox;

public abstract class WorkflowPage extends VBox {
    protected boolean isActive = false;

    public void onActivate () { isActive = true; }
    public void onDeactivate () { isActive = false; }
    public void setCurrentStage(Stage value) {}
    public void setBreach(BreachData oldValue, BreachData breach) {}

    protected abstract void loadFXML();

    public WorkflowPage () {
        // Runs before the subclass constructor body and its field initializers.
        loadFXML();
        AssessmentManager.inst().assessmentDataProperty().addListener(
                (observable, oldValue, newValue) -> bindControls(oldValue, newValue));
        AssessmentManager.inst().currentBreachProperty().addListener(
                (observable, oldValue, newValue) -> setBreach(oldValue, newValue));
    }

    protected abstract void bindControls(AssessmentData oldValue, AssessmentData newValue);

    // A page counts as completed once any of its own text inputs holds text.
    public boolean isCompleted() {
        Field[] fields = this.getClass().getDeclaredFields();
        try {
            for (Field field : fields) {
                // Looks only at fields declared by the concrete class. Array fields, such as a
                // list of areas, are skipped because their type is not a text control.
                if (TextInputControl.class.isAssignableFrom(field.getType())) {
                    field.setAccessible(true);
                    if (!((TextInputControl) field.get(this)).getText().isEmpty())
                        return true;
                }
            }
        }
        catch (IllegalAccessException e) { return false; }
        return false;
    }
}
