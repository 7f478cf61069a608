/*
 * Grid layout of the smallest tree, under root E, with seven stages. Y children go down a row and
 * N children go right a column, with no shared cells.
 */
package com.oe.jca.ui.refined.chart;

import com.oe.jca.model.AssessmentData;
import com.oe.jca.model.JcaId;

import javafx.fxml.Initializable;

public class RefinedPlanPaneE extends RefinedPlanPane implements Initializable {

    RefinedPlanPaneE(AssessmentData assessmentData) {
        super(assessmentData);
    }

    protected void createElements() {
        addStage(JcaId.byPath("E"), 0, 0);
        addStage(JcaId.byPath("EY"), 1, 0);
        addStage(JcaId.byPath("EN"), 0, 1);
        addStage(JcaId.byPath("ENN"), 0, 2);
        addStage(JcaId.byPath("ENY"), 1, 1);
        addStage(JcaId.byPath("ENYN"), 1, 2);
        addStage(JcaId.byPath("ENYY"), 2, 1);
    }
}
