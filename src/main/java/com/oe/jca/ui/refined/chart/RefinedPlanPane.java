/*
 * An abstract zoomable pane that lays out the decision tree under one root id on a grid.
 * Subclasses call addStage from createElements, once for each id, giving its row and column.
 * layoutChildren sizes each column and row to its widest or tallest stage and centres each stage
 * in its cell. It then places the yes/no buttons between connected stages and, on a later pulse,
 * scales the chart to fit the parent pane. BreachData drives which stages are visible:
 * parseBreachData shows every prefix of the breach path and hides the rest, and the stages
 * recolour themselves from it.
 */
package com.oe.jca.ui.refined.chart;

import com.oe.jca.model.AssessmentData;
import com.oe.jca.model.BreachData;
import com.oe.jca.model.JcaId;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.fxml.Initializable;
import javafx.scene.layout.Pane;
import javafx.scene.transform.Scale;

import org.apache.log4j.Logger;

public abstract class RefinedPlanPane extends Pane implements Initializable {

    private static final Logger log = Logger.getLogger(RefinedPlanPane.class);
    /**
     * Vertical gap left between rows for the connecting buttons; buttonWidth is the horizontal gap
     * between columns.
     */
    private static double buttonHeight = 40;
    private static double buttonWidth = 50;
    private Pane parentPane;
    private final AssessmentData assessmentData;
    /**
     * A grid cell can hold more than one stage when stages on different branches share a position.
     * Only the one on the path is shown, and it is brought to the front.
     */
    private Map<Position, List<RefinedChartStage>> cellsContents = new HashMap<>();
    private Map<JcaId, RefinedYesNoButton> yesNoButtons = new HashMap<>();
    /**
     * stages, columns, rows and yesNoButtons are all keyed by the same JcaId values. Each path
     * appears once in each map, except yesNoButtons, which has no entry for the root.
     */
    private Map<JcaId, RefinedChartStage> stages = new HashMap<>();
    private Map<JcaId, Integer> columns = new HashMap<>();
    private Map<JcaId, Integer> rows = new HashMap<>();

    private int totalColumns = 1;
    private int totalRows = 1;
    private BreachData breachData;

    private SimpleObjectProperty<RefinedChartStage> selectedStage = new SimpleObjectProperty(null);

    public RefinedChartStage getSelectedStage() {
        return selectedStage.get();
    }

    public SimpleObjectProperty<RefinedChartStage> selectedStageProperty() {
        return selectedStage;
    }

    /**
     * Fixed scale, multiplied with every zoom applied in {@link #setScale(double)}
     */
    private double fixedScale = 1.0;

    /**
     * createElements runs inside this super constructor, before any subclass field initialisers,
     * so implementations may only use state from this class. The runLater posted by layoutChildren
     * reads parentPane, which buildPlanPane sets after construction.
     */
    RefinedPlanPane(AssessmentData assessmentData) {
        this.assessmentData = assessmentData;
        getStyleClass().add("refined-chart-pane");
        createElements();
        layoutChildren();
    }

    public double getFixedScale() {
        return fixedScale;
    }

    /**
     * The parent pane ends up with this pane as its only child, and its size serves as the
     * viewport in showTheWholePicture.
     */
    private void setParentPane(Pane parentPane) {
        this.parentPane = parentPane;
        parentPane.getChildren().clear();
        parentPane.getChildren().add(this);
    }

    /**
     * Column widths come from every stage, not just the visible ones, so the grid keeps the same
     * geometry whichever path is shown.
     */
    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        // update positions of nodes
        Map<Integer, Double> columnsWidths = new HashMap<>();
        Map<Integer, Double> rowsHeights = new HashMap<>();
        columns.forEach((path, index) -> {
            Double curWidth = columnsWidths.getOrDefault(index, 0.0);
            columnsWidths.put(index, Math.max(curWidth, stages.get(path).getWidth()));
        });
        rows.forEach((path, index) -> {
            Double curHeight = rowsHeights.getOrDefault(index, 0.0);
            rowsHeights.put(index, Math.max(curHeight, stages.get(path).getHeight()));
        });
        stages.forEach((path, stage) -> {
            // Centring example: with a column width of 230 and a stage width of 200, the stage
            // sits 15 pixels to the right of the column start.
            stage.setLayoutX(getColumnStart(columnsWidths, columns.get(path)) + (columnsWidths.get(columns.get(path)) - stage.getWidth()) / 2);
            stage.setLayoutY(getRowStart(rowsHeights, rows.get(path)) + (rowsHeights.get(rows.get(path)) - stage.getHeight()) / 2);
        });

        // Buttons are placed after the stages because their end points come from the stage layout
        // positions set just above.
        yesNoButtons.forEach((path, button) -> {
            RefinedChartStage prev = button.getPrevStage();
            RefinedChartStage next = button.getNextStage();
            updateButtonPosition(button, prev, next);
        });

        // The fit is deferred with runLater so that it reads stage bounds after this layout pass,
        // and after buildPlanPane has set parentPane.
        Platform.runLater(this::showTheWholePicture);
    }

    /**
     * Returns the smallest argument. The start value Double.MAX_VALUE only survives when no
     * arguments are given.
     */
    private double min(double... args) {
        double min = Double.MAX_VALUE;
        for (double arg : args) {
            if (arg < min) {
                min = arg;
            }
        }
        return min;
    }

    /**
     * Returns the largest argument. Here it is only called with non-negative bounds, one of which
     * starts at 0.0.
     */
    private double max(double... args) {
        double max = Double.MIN_VALUE;
        for (double arg : args) {
            if (arg > max) {
                max = arg;
            }
        }
        return max;
    }


    /**
     * Computes the end points of a connector from prev to next. Moving down a row runs from the
     * bottom edge of prev to the top edge of next, and moving right a column runs from the right
     * edge to the left edge. On an axis where both stages share the row or column, both ends use
     * prev's midpoint. Example: prev at (0,0) and next at (1,0) give a vertical segment at prev's
     * centre X, from prev's bottom to next's top.
     */
    private void updateButtonPosition(RefinedYesNoButton button, RefinedChartStage prev, RefinedChartStage next) {
        double startX = 0;
        double startY = 0;
        double endX = 0;
        double endY = 0;
        Integer prevColumn = columns.get(prev.getPath());
        Integer nextColumn = columns.get(next.getPath());
        Integer prevRow = rows.get(prev.getPath());
        Integer nextRow = rows.get(next.getPath());

        RefinedChartStage usePrev = prev;
        RefinedChartStage useNext = next;

        // When the cell is shared, the connector is anchored to the first on-path stage in
        // insertion order rather than to the stage it was created for, so it meets the stage that
        // is actually visible.
        List<RefinedChartStage> cellStages = cellsContents.get(new Position(prevRow, prevColumn));
        if (cellStages != null && cellStages.size() > 1) {
            Optional<RefinedChartStage> s = cellStages.stream().filter(RefinedChartStage::isOnPath).findFirst();
            if (s.isPresent()) {
                usePrev = s.get();
            }
        }

        cellStages = cellsContents.get(new Position(nextRow, nextColumn));
        if (cellStages != null && cellStages.size() > 1) {
            Optional<RefinedChartStage> s = cellStages.stream().filter(RefinedChartStage::isOnPath).findFirst();
            if (s.isPresent()) {
                useNext = s.get();
            }
        }

        if (prevRow < nextRow) {
            startY = usePrev.getLayoutY() + usePrev.getHeight();
            endY = useNext.getLayoutY();
        } else if (prevRow > nextRow) {
            startY = usePrev.getLayoutY();
            endY = useNext.getLayoutY() + useNext.getHeight();
        } else {
            // on same level
            startY = endY = usePrev.getLayoutY() + usePrev.getHeight() / 2.0;
        }

        if (prevColumn < nextColumn) {
            startX = usePrev.getLayoutX() + usePrev.getWidth();
            endX = useNext.getLayoutX();
        } else if (prevColumn > nextColumn) {
            startX = usePrev.getLayoutX();
            endX = useNext.getLayoutX() + useNext.getWidth();
        } else {
            // on same level
            startX = endX = usePrev.getLayoutX() + usePrev.getWidth() / 2.0;
        }
        button.setPosition(startX, startY, endX, endY);
    }

    /**
     * Sums the width of every lower-numbered column plus a 50-pixel gap for each. Example: with
     * widths {0:230, 1:230}, column 2 starts at 230+50+230+50 = 560 plus the left inset.
     */
    private double getColumnStart(Map<Integer, Double> cols, int column) {
        double res = 0.0;
        for (Integer col : cols.keySet()) {
            if (col < column) {
                res += cols.get(col) + buttonWidth;
            }
        }
        return res + getInsets().getLeft();
    }

    /**
     * Same as getColumnStart but for rows, using a 40-pixel gap. Example: row 1 starts at
     * height(row 0) + 40 plus the top inset.
     */
    private double getRowStart(Map<Integer, Double> rows, int row) {
        double res = 0;
        for (Integer i : rows.keySet()) {
            if (i < row) {
                res += rows.get(i) + buttonHeight;
            }
        }
        return res + getInsets().getTop();
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
    }


    /**
     * Chooses the subclass by comparing id.getId() with the ids of roots A to E. For any other id,
     * pane stays null and setParentPane throws a NullPointerException.
     */
    public static RefinedPlanPane buildPlanPane(AssessmentData assessmentData, JcaId id, Pane parentPane) {
        RefinedPlanPane pane = null;
        String s = id.getId();
        if (s.equals(JcaId.A.getId())) {
            pane = new RefinedPlanPaneA(assessmentData);
        } else if (s.equals(JcaId.B.getId())) {
            pane = new RefinedPlanPaneB(assessmentData);
        } else if (s.equals(JcaId.C.getId())) {
            pane = new RefinedPlanPaneC(assessmentData);
        } else if (s.equals(JcaId.D.getId())) {
            pane = new RefinedPlanPaneD(assessmentData);
        } else if (s.equals(JcaId.E.getId())) {
            pane = new RefinedPlanPaneE(assessmentData);
        }

        pane.setParentPane(parentPane);
        return pane;

    }

    /**
     * Add stage on determined position Rows and columns start from 0
     *
     * @param path   jcaid to build stage
     * @param row    row position
     * @param column column position
     */
    protected void addStage(JcaId path, int row, int column) {
        RefinedChartStage s = new RefinedChartStage(assessmentData, path, this);
        // A new Position is made for the lookup and again for the put; this only works because
        // Position compares by value.
        List<RefinedChartStage> stageList = cellsContents.getOrDefault(new Position(row, column), new ArrayList<>());
        stageList.add(s);
        cellsContents.put(new Position(row, column), stageList);
        stages.put(path, s);
        columns.put(path, column);
        rows.put(path, row);
        totalColumns = Math.max(totalColumns, column + 1);
        totalRows = Math.max(totalRows, row + 1);

        // For a non-root id, the parent id's stage must already have been added, or prevStage is
        // null and updateButtonPosition fails on it. This is why subclasses list parents before
        // children.
        RefinedChartStage stage = getStage(path.getPath());
        // if stage is not a root, we should create corresponding button + additional setup
        if (path.isRoot()) {
            // root doesnt need a button. just setup stage
            getChildren().add(stage);
        } else {
            // non root requires button
            RefinedYesNoButton button = new RefinedYesNoButton(path);
            yesNoButtons.put(path, button);
            JcaId prev = path.getPrev();
            RefinedChartStage prevStage = getStage(prev.getPath());

            // the button connects the previous stage with this one
            button.setPrevStage(prevStage);
            button.setNextStage(stage);
            getChildren().add(stage);
            getChildren().add(button);
        }
    }

    /**
     * The on-path flags are set before each stage gets the data, because
     * RefinedChartStage.updateUI returns early for stages that are not on the path.
     */
    public void setBreachData(BreachData breachData, RefinedChartStage selectedStage) {
        this.breachData = breachData;
        parseBreachData();
        stages.forEach((jcaId, stage) -> {
            stage.setBreachData(breachData);
        });
    }

    /**
     * Only reapplies visibility. The stages stay bound to whatever BreachData they were given
     * before.
     */
    public void updateBreachData(BreachData breachData) {
        this.breachData = breachData;
        parseBreachData();
    }

    public BreachData getBreachData() {
        return breachData;
    }

    public void setStart(JcaId start) {
        setNewPath(start);
    }

    private void disableAll() {
        stages.forEach((id, stage) -> {
            stage.setOnPath(false);
        });
        yesNoButtons.forEach((id, button) -> {
            button.disable();
        });
    }

    /**
     * Example: the path "ANY" shows stages A, AN and ANY, and enables the buttons for AN and ANY.
     * A has no button, so getButton returns null for it.
     */
    private void parseBreachData() {
        disableAll();
        String path = breachData.getPath().getPath();
        for (int i = 1; i <= path.length(); i++) {
            String curPath = path.substring(0, i);

            RefinedChartStage stage = stages.get(JcaId.byPath(curPath));
            if (stage != null) {
                stage.setOnPath(true);
                // toFront makes the on-path stage draw above any hidden stage that shares its
                // cell.
                stage.toFront();
            }

            if (getButton(curPath) != null) {
                getButton(curPath).enable();
            }
        }
    }

    /**
     * Walks forward from start, appending each step's getNext() until it is empty. Example: from
     * "AN" with next "Y", and then "" at "ANY", the path becomes "ANY". It needs breachData to be
     * set, and a null start does nothing.
     */
    private void setNewPath(JcaId newPath) {
        if (newPath != null) {
            JcaId curPath = new JcaId(newPath);
            while (!breachData.getOrCreate(curPath).getNext().isEmpty()) {
                curPath.setPath(curPath.getPath() + breachData.getOrCreate(curPath).getNext());
            }

            breachData.setPath(curPath);
            updateBreachData(breachData);
        }
    }

    private RefinedChartStage getNextYesStage(JcaId path) {
        return stages.get(JcaId.byPath(path.getPath() + "Y"));
    }

    public RefinedChartStage getPrevStage(RefinedChartStage stage) {
        return stages.getOrDefault(stage.getPath().getPrev(), null);
    }

    /**
     * Appends the recorded answer for the stage's id. If no stage exists for the resulting id, it
     * returns null.
     */
    public RefinedChartStage getNextStageInPath(RefinedChartStage stage) {
        return stages.getOrDefault(JcaId.byPath(stage.getPath().getPath() + breachData.getAnswerTo(stage.getPath())), null);
    }

    private RefinedChartStage getNextNoStage(JcaId path) {
        return stages.get(JcaId.byPath(path.getPath() + "N"));
    }

    /**
     * Returns from 0 to 2 buttons: the ones leading into the children path+"Y" and path+"N", in
     * that order, skipping any child that has no button.
     */
    public List<RefinedYesNoButton> getNextYesNoButtons(String path) {
        List<RefinedYesNoButton> res = new ArrayList<>();
        RefinedYesNoButton nextYesNo = yesNoButtons.get(JcaId.byPath(path + "Y"));
        if (nextYesNo != null) {
            res.add(nextYesNo);
        }
        nextYesNo = yesNoButtons.get(JcaId.byPath(path + "N"));
        if (nextYesNo != null) {
            res.add(nextYesNo);
        }
        return res;
    }

    protected abstract void createElements();

    public RefinedChartStage getStage(String path) {
        return stages.get(JcaId.byPath(path));
    }

    protected RefinedYesNoButton getButton(String path) {
        return yesNoButtons.get(JcaId.byPath(path));
    }

    /**
     * Value key for a grid cell. equals and hashCode cover both row and column, so separately
     * created instances find the same list in cellsContents.
     */
    private static class Position {
        int row;
        int column;

        public Position(int row, int column) {
            this.row = row;
            this.column = column;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Position position = (Position) o;
            if (row != position.row) return false;
            return column == position.column;
        }

        @Override
        public int hashCode() {
            int result = row;
            result = 31 * result + column;
            return result;
        }
    }

    /**
     * The scale is reset to 1 before measuring. The extent counts only visible stages.
     */
    protected void showTheWholePicture() {
        setScale(1.0);
        double[] maxX = new double[]{0.0};
        double[] maxY = new double[]{0.0};

        stages.forEach((path, stage) -> {
            if (stage.isOnPath()) {
                maxX[0] = max(maxX[0], stage.getBoundsInParent().getMaxX());
                maxY[0] = max(maxY[0], stage.getBoundsInParent().getMaxY());
            }
        });
        double viewportHeight = parentPane.getHeight();
        double viewportWidth = parentPane.getWidth();


        // The 1.0 argument means the chart is only ever shrunk, never enlarged. Example: a 600x400
        // viewport with the extent ending at 1200 and 300 gives min(1.33, 0.5, 1.0) = 0.5. If no
        // stage is on the path, both ratios are infinite and the zoom stays at 1.0.
        double zoom = min(viewportHeight / maxY[0], viewportWidth / maxX[0], 1.0);
        setScale(zoom);
    }

    /**
     * The old transform is cleared first, so zooms replace each other instead of compounding. The
     * scale is pivoted at the top-left corner.
     */
    public void setScale(double scale) {
        getTransforms().clear();
        getTransforms().add(new Scale(scale * fixedScale, scale * fixedScale, 0, 0));
    }
}
