/*
 * Grid layout of the tree under root A. Each Y child sits one row below its parent and each N
 * child one column to the right.
 */
package com.oe.jca.ui.refined.chart;

import com.oe.jca.model.AssessmentData;
import com.oe.jca.model.JcaId;

import javafx.fxml.Initializable;

public class RefinedPlanPaneA extends RefinedPlanPane implements Initializable {

    RefinedPlanPaneA(AssessmentData assessmentData) {
        super(assessmentData);
    }

    /**
     * ANYN and ANNY both land on (1,2). They lie on different branches, so at most one of them is
     * shown at a time.
     */
    protected void createElements() {
        addStage(JcaId.byPath("A"), 0, 0);
        addStage(JcaId.byPath("AY"), 1, 0);
        addStage(JcaId.byPath("AN"), 0, 1);
        addStage(JcaId.byPath("ANY"), 1, 1);
        addStage(JcaId.byPath("ANN"), 0, 2);
        addStage(JcaId.byPath("ANYY"), 2, 1);
        addStage(JcaId.byPath("ANYN"), 1, 2);
        addStage(JcaId.byPath("ANNN"), 0, 3);
        addStage(JcaId.byPath("ANNY"), 1, 2);
        addStage(JcaId.byPath("ANNYY"), 2, 2);
        addStage(JcaId.byPath("ANNYN"), 1, 3);
        addStage(JcaId.byPath("ANNYNN"), 1, 4);
        addStage(JcaId.byPath("ANNYNY"), 2, 3);
        addStage(JcaId.byPath("ANNYNYY"), 3, 3);
        addStage(JcaId.byPath("ANNYNYN"), 2, 4);
    }
}
