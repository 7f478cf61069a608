/*
 * Grid layout of the tree under root B, which uses rows 0 to 2 and columns 0 to 3.
 */
package com.oe.jca.ui.refined.chart;

import com.oe.jca.model.AssessmentData;
import com.oe.jca.model.JcaId;

import javafx.fxml.Initializable;

public class RefinedPlanPaneB extends RefinedPlanPane implements Initializable {

    RefinedPlanPaneB(AssessmentData assessmentData) {
        super(assessmentData);
    }

    /**
     * Siblings BYYYNN and BYYYNY share cell (2,3). Only the answered one is on the path and shown
     * there.
     */
    protected void createElements() {
        addStage(JcaId.byPath("B"), 0, 0);
        addStage(JcaId.byPath("BN"), 1, 0);
        addStage(JcaId.byPath("BY"), 0, 1);
        addStage(JcaId.byPath("BYN"), 0, 2);
        addStage(JcaId.byPath("BYY"), 1, 1);
        addStage(JcaId.byPath("BYYN"), 2, 1);
        addStage(JcaId.byPath("BYYY"), 1, 2);
        addStage(JcaId.byPath("BYYYY"), 1, 3);
        addStage(JcaId.byPath("BYYYN"), 2, 2);
        addStage(JcaId.byPath("BYYYNN"), 2, 3);
        addStage(JcaId.byPath("BYYYNY"), 2, 3);
    }
}
