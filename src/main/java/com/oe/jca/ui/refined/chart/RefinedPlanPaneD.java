/*
 * Grid layout of the tree under root D. Each Y child sits one row below its parent and each N
 * child one column to the right.
 */
package com.oe.jca.ui.refined.chart;

import com.oe.jca.model.AssessmentData;
import com.oe.jca.model.JcaId;

import javafx.fxml.Initializable;

public class RefinedPlanPaneD extends RefinedPlanPane implements Initializable {

    RefinedPlanPaneD(AssessmentData assessmentData) {
        super(assessmentData);
    }

    /**
     * DYN and DNY share cell (1,1) on separate branches. Connectors there anchor to whichever one
     * is on the path.
     */
    protected void createElements() {
        addStage(JcaId.byPath("D"), 0, 0);
        addStage(JcaId.byPath("DY"), 1, 0);
        addStage(JcaId.byPath("DYY"), 2, 0);
        addStage(JcaId.byPath("DYN"), 1, 1);
        addStage(JcaId.byPath("DN"), 0, 1);
        addStage(JcaId.byPath("DNY"), 1, 1);
        addStage(JcaId.byPath("DNN"), 0, 2);
        addStage(JcaId.byPath("DNNY"), 1, 2);
        addStage(JcaId.byPath("DNNYY"), 2, 2);
        addStage(JcaId.byPath("DNNN"), 0, 3);
        addStage(JcaId.byPath("DNNYN"), 1, 3);
    }
}
