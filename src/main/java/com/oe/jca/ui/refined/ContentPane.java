/*
 * Lays out the main window as a horizontal split of up to three columns: the information panel,
 * the active stage's pane and the help panel. setCurrentStage deactivates the old workflow pages,
 * rebuilds the columns for the new stage and activates the stage pane last. Divider positions
 * follow which side panels are shown. With both side panels the dividers sit at 0.2 and 0.8, and
 * with only help the single divider sits at 0.8.
 */
package com.oe.jca.ui.refined;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.SplitPane;

public class ContentPane extends SplitPane
{
    private final InformationPane commonInformation;
    private final HelpPane help;

    public ContentPane() {
        setOrientation(Orientation.HORIZONTAL);
        getStyleClass().add("content-pane");
        commonInformation = new InformationPane();
        help = new HelpPane();
        setDividerPositions(0.2, 0.8);
    }

    public void setCurrentStage(Stage value) {
        // Old workflow pages are deactivated before the items are cleared.
        for (Node item : getItems()) {
            if (item instanceof WorkflowPage) {
                ((WorkflowPage) item).onDeactivate();
            }
        }
        getItems().clear();
        List<Double> divs = new ArrayList<>();
        if (commonInformation.shouldBeVisible(value)) {
            getItems().add(commonInformation);
            commonInformation.onActivate();
            commonInformation.setCurrentStage(value);
            divs.add(0.2d);
        }
        getItems().add(value.getPane());
        if (help.shouldBeVisible(value)) {
            getItems().add(help);
            help.onActivate();
            divs.add(0.8d);
        }
        // The dividers are set after the items exist, because a split only has dividers between
        // items.
        for (int i = 0; i < divs.size(); i++) {
            setDividerPosition(i, divs.get(i));
        }
        // The stage pane is activated last, after the side panels are set up.
        value.getPane().onActivate();
    }

    public void setHelpContext(String id) {
        help.setContext(id);
    }
}
