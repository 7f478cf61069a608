/*
 * A clickable node in the plan chart that represents one id. It stacks an optional outcome label
 * above a fixed-size content box, which holds the info pane. Once setBreachData has bound it to a
 * BreachData, every change to the breach path recolours the box, the label and the two buttons
 * leading to this id's Y and N children. A click makes this stage's id the breach path.
 */
package com.oe.jca.ui.refined.chart;

import com.oe.jca.bundles.JcaRes;
import com.oe.jca.model.AssessmentData;
import com.oe.jca.model.BreachData;
import com.oe.jca.model.JcaId;

import java.util.Arrays;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class RefinedChartStage extends VBox {

    static final int CHART_WIDTH = 230;
    static final int CHART_HEIGHT = 100;

    /**
     * Every colour class that updateUI may add has to be in this list, because
     * removeAll(stageColors) is the only way the previous colour gets cleared.
     */
    public static final List<String> stageColors = Arrays.asList("light", "dark", "red", "yellow", "green");
    private final JcaId path;
    private final AssessmentData assessmentData;

    /**
     * Stays null unless the resource bundle has a "jcaid.<path>.out" entry for this id, so every
     * use checks for null first.
     */
    private Label outcomeLabel = null;

    private BreachData breachData;
    private Node previousPane;
    private Node currentPane;
    private final StackPane contents = new StackPane();

    private final RefinedInfoPane infoPane;

    private final RefinedPlanPane planPane;

    private boolean readOnly = false;

    /**
     * Held in a field so that setBreachData can detach it from the old BreachData before attaching
     * it to a new one.
     */
    final ChangeListener<JcaId> pathListener = new ChangeListener<JcaId>() {
        @Override
        public void changed(ObservableValue<? extends JcaId> observable, JcaId oldValue, JcaId newValue) {
            updateUI(newValue);
        }
    };

    public RefinedChartStage(AssessmentData assessmentData, JcaId path, RefinedPlanPane planPane) {
        super();
        this.assessmentData = assessmentData;
        this.planPane = planPane;
        this.path = path;
        setCursor(Cursor.HAND);
        // The click writes into breachData, so setBreachData must have run before the stage can be
        // clicked.
        setOnMouseClicked(event -> {
            breachData.setPath(path);
        });

        getStyleClass().add("stage");
        setAlignment(Pos.CENTER);

        if (path.isQuestion()) {
            contents.getStyleClass().add("question");
        } else {
            contents.getStyleClass().add("assessment");
        }
        // Setting both the preferred and the maximum size pins the box at CHART_WIDTH by
        // CHART_HEIGHT (230 by 100), even though vgrow lets it ask for more room.
        contents.setPrefSize(CHART_WIDTH, CHART_HEIGHT);
        contents.setMaxSize(CHART_WIDTH, CHART_HEIGHT);

        infoPane = new RefinedInfoPane(path, planPane, this);

        getChildren().addAll(contents);
        setContent(infoPane);

        if (JcaRes.getBundle().containsKey("jcaid." + path.getPath() + ".out")) {
            String s = JcaRes.get("jcaid." + path.getPath() + ".out");
            outcomeLabel = new Label(s);
            outcomeLabel.getStyleClass().add("outcome-label");
            outcomeLabel.prefWidthProperty().bind(widthProperty().subtract(10));
            // Index 0 puts the outcome text above the content box, and the width binding keeps it
            // 10 pixels narrower than the stage.
            getChildren().add(0, outcomeLabel);
        }

        setVgrow(contents, Priority.ALWAYS);
    }

    /**
     * Always clears the old colour first and then colours only stages that are on the path, so
     * stages that have left the path lose their colour.
     */
    private void updateUI(JcaId breachPath) {
        contents.getStyleClass().removeAll(stageColors);
        if (outcomeLabel != null) {
            outcomeLabel.getStyleClass().removeAll(stageColors);
        }
        planPane.getNextYesNoButtons(path.getPath()).forEach(button -> button.setRectStyle(""));

        if (!isOnPath()) {
            return;
        }

        // The colour is chosen by depth. For the id "ANY" (length 3) it is getColors()[2], and if
        // the colours array holds fewer than 3 entries the colour is "" and nothing is coloured.
        String color = breachPath.getColors().length >= path.getPath().length() ? breachPath.getColors()[path.getPath().length() - 1] : "";
        if (!color.isEmpty()) {
            contents.getStyleClass().add(color);
            if (outcomeLabel != null) {
                outcomeLabel.getStyleClass().add(color);
            }
            planPane.getNextYesNoButtons(path.getPath()).forEach(button -> button.setRectStyle(color));
        }
    }

    /**
     * Moves the listener from any previous BreachData to the new one, then paints once at once,
     * because the listener only reacts to later path changes.
     */
    public void setBreachData(BreachData breachData) {
        if (this.breachData != null) {
            this.breachData.pathProperty().removeListener(pathListener);
        }
        this.breachData = breachData;
        this.breachData.pathProperty().addListener(pathListener);
        updateUI(breachData.getPath());
        infoPane.setBreachData(breachData);
    }

    public JcaId getPath() {
        return path;
    }

    /**
     * Replaces whatever the box shows with the given pane, and keeps the old pane in previousPane.
     */
    private void setContent(Node pane) {
        previousPane = currentPane;
        currentPane = pane;
        contents.getChildren().clear();
        contents.getChildren().add(pane);
    }

    /**
     * The stage's on-path state is stored as its managed flag, so hidden stages also drop out of
     * their parent's size calculation.
     */
    public void setOnPath(boolean onPath) {
        setVisible(onPath);
        setManaged(onPath);
    }

    public boolean isOnPath() {
        return isManaged();
    }

}
