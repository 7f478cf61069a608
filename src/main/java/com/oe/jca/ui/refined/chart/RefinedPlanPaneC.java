/*
 * Grid layout of the tree under root C. Each id has its own cell, in a grid of four rows and four
 * columns.
 */
package com.oe.jca.ui.refined.chart;

import com.oe.jca.model.AssessmentData;
import com.oe.jca.model.JcaId;

import javafx.fxml.Initializable;

public class RefinedPlanPaneC extends RefinedPlanPane implements Initializable {

    RefinedPlanPaneC(AssessmentData assessmentData) {
        super(assessmentData);
    }

    /**
     * Parents are added before their children because addStage links each child's button to its
     * parent's stage.
     */
    protected void createElements() {
        addStage(JcaId.byPath("C"), 0, 0);
        addStage(JcaId.byPath("CN"), 1, 0);
        addStage(JcaId.byPath("CY"), 0, 1);
        addStage(JcaId.byPath("CYN"), 0, 2);
        addStage(JcaId.byPath("CYY"), 1, 1);
        addStage(JcaId.byPath("CYYY"), 2, 1);
        addStage(JcaId.byPath("CYYN"), 1, 2);
        addStage(JcaId.byPath("CYYNY"), 1, 3);
        addStage(JcaId.byPath("CYYNN"), 2, 2);
        addStage(JcaId.byPath("CYYNNY"), 3, 2);
        addStage(JcaId.byPath("CYYNNN"), 2, 3);
    }
}
