/*
 * Workflow stages in declaration order. Each stage holds the single page instance created when the
 * enum is first used, a flag for whether it appears in the header, and optionally a stage to
 * select along with it.
 */
package com.oe.jca.ui.refined;

import com.oe.jca.ui.navigator.ReportEditor;
import com.oe.jca.ui.refined.startpage.StartPage;

public enum Stage {
    START_PAGE(new StartPage(), false),
    EVENT_DETAILS(new EventDetails(), true),
    INVESTIGATION(new InvestigationDetails(), true),
    BREACH(new BreachDetails(), true),
    ACTION(new ActionDetails(), false),
    /**
     * Only ALGORITHM names a companion stage. ACTION can be passed here because it is declared
     * above, and constants declared later could not be referenced.
     */
    ALGORITHM(new AlgorithmDetails(), true, ACTION),
    REPORT(new ReportEditor(), true);

    private final WorkflowPage pane;
    private final boolean showInHeader;
    private Stage selectWith = null;

    Stage(WorkflowPage pane, boolean showInHeader) {
        this.pane = pane;
        this.showInHeader = showInHeader;
    }

    Stage(WorkflowPage pane, boolean showInHeader, Stage selectWith) {
        this.pane = pane;
        this.showInHeader = showInHeader;
        this.selectWith = selectWith;
    }

    public WorkflowPage getPane() {
        return pane;
    }

    public Stage getSelectWith() {
        return selectWith;
    }

    public boolean showInHeader() {
        return showInHeader;
    }

}
