/*
 * Draws one step of a horizontal step header: a localized label above a circle with a check mark,
 * with connector lines towards neighbouring steps. Neighbours are linked through setLeft and
 * setRight. Each side's line shows only when a neighbour exists, and it gets the "non-visited"
 * class when that neighbour's status is NON_VISITED. Status, enabled and selected states are shown
 * through CSS style classes, circle size and vertical offsets. Status and enabled changes refresh
 * this step and both neighbours, and setOnAction routes clicks according to the selected and
 * enabled flags.
 */
package com.oe.jca.ui.refined;

import com.oe.jca.bundles.JcaRes;

import java.util.Arrays;
import java.util.stream.Collectors;

import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Line;
import javafx.scene.shape.SVGPath;
import javafx.scene.shape.StrokeType;
import javafx.util.Duration;

import org.controlsfx.control.Notifications;

public class HeaderStageControl extends VBox {

    /**
     * Radius while selected; setSelected also derives the group and label offsets from it.
     */
    public static int SELECTED_CIRCLE_RADIUS = 14;
    public static int CIRCLE_RADIUS = 10;
    /**
     * In the group's coordinates the left line runs from -90 to 0 and the right line from 0 to 90,
     * since a Line's other endpoint defaults to 0.
     */
    public static int LINE_LENGTH = 90;
    Stage stage;
    private HeaderStageControl left;
    private HeaderStageControl right;
    private boolean enabled = true;
    private final Label label = new Label();
    private final Line leftLine = new Line();
    private final Line rightLine = new Line();
    private final Circle circle = new Circle();
    private final SVGPath checkMark = new SVGPath();
    private final Group group = new Group();
    private String disabledReason;
    private boolean selected = false;
    /**
     * No status style class is added until setCurrentStatus runs, so until then neighbours read
     * FINISHED and draw their facing line without the non-visited class.
     */
    private StageStatus currentStatus = StageStatus.FINISHED;

    /**
     * Each constant carries the CSS class put on the step node; NON_VISITED's class also goes on
     * neighbours' facing lines.
     */
    public enum StageStatus {
        NON_VISITED("non-visited"), VISITED("visited"), FINISHED("finished");

        private final String cssClass;


        StageStatus(String cssClass) {
            this.cssClass = cssClass;
        }

        public String getCssClass() {
            return cssClass;
        }
    }

    public HeaderStageControl(Stage stage) {
        this.stage = stage;
        getStyleClass().add("segment");
        setAlignment(Pos.BOTTOM_CENTER);

        label.getStyleClass().add("segment-label");
        // The key is built from the stage constant name, e.g. Stage.BREACH reads
        // "sequence.header.name.BREACH".
        label.setText(JcaRes.get("sequence.header.name." + stage.name()));

        // Shifts the group down by the radius; setSelected later replaces this offset with radius
        // minus 2.
        group.setTranslateY(CIRCLE_RADIUS);
        leftLine.getStyleClass().add("segment-line");
        leftLine.setStartX(-LINE_LENGTH);
        rightLine.setEndX(LINE_LENGTH);
        rightLine.getStyleClass().add("segment-line");
        circle.setRadius(CIRCLE_RADIUS);
        circle.setStrokeType(StrokeType.INSIDE);
        circle.getStyleClass().add("segment-circle");

        checkMark.setContent("M4.61 8.114l-3.529-2.96L0 6.646l5 4.111 7-9.522L10.659 0z");
        checkMark.getStyleClass().add("check-mark");
        // Moves the path 6 pixels up and left so it overlaps the circle, which is centred on the
        // group origin.
        checkMark.setLayoutX(-6);
        checkMark.setLayoutY(-6);

        group.getChildren().addAll(leftLine, circle, checkMark, rightLine);
        // addAll alone would paint the right line over the circle; after both toFront calls the
        // order is leftLine, rightLine, circle, checkMark.
        circle.toFront();
        checkMark.toFront();
        getChildren().addAll(label, group);

        // Both lines stay hidden until a neighbour is linked.
        leftLine.setOpacity(0);
        rightLine.setOpacity(0);

    }

    public Stage getStage() {
        return stage;
    }

    public void setLeft(HeaderStageControl left) {
        this.left = left;
        updateUI();
    }

    public void setRight(HeaderStageControl right) {
        this.right = right;
        updateUI();
    }

    /**
     * Touches only the connector lines, never this step's own status class; e.g. a NON_VISITED
     * right neighbour gives rightLine the "non-visited" class.
     */
    private void updateUI() {
        leftLine.setOpacity(left != null ? 1 : 0);
        rightLine.setOpacity(right != null ? 1 : 0);

        // Clearing first drops a stale non-visited class once the neighbour's status changes.
        clearStatusStyles(rightLine);
        clearStatusStyles(leftLine);

        if (right != null && right.getCurrentStatus().equals(StageStatus.NON_VISITED)) {
            rightLine.getStyleClass().add(StageStatus.NON_VISITED.getCssClass());
        }
        if (left != null && left.getCurrentStatus().equals(StageStatus.NON_VISITED)) {
            leftLine.getStyleClass().add(StageStatus.NON_VISITED.getCssClass());
        }
    }

    public void setOnAction(EventHandler<MouseEvent> handler) {
        setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                // The selected step swallows clicks, so the handler never fires for it.
                if (selected)
                    return;

                if (isEnabled())
                    handler.handle(event);
                else {
                    // An empty reason disables silently; a non-empty one shows a warning centred
                    // on the parent for five seconds instead of running the handler.
                    if(!disabledReason.isEmpty()) {
                        Notifications.create().text(disabledReason).graphic(new ImageView("/image/warning.png"))
                                .hideAfter(Duration.seconds(5)).position(Pos.CENTER).owner(getParent()).show();
                    }
                }
            }
        });
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
        if (selected) {
            getStyleClass().add("selected");
            circle.getStyleClass().add("selected");
            circle.setRadius(SELECTED_CIRCLE_RADIUS);
            // Selected: group offset 14-2 = 12, label offset 14/2-1 = 6; unselected: group 10-2 =
            // 8 and label 0, not the constructor's offset of 10.
            group.setTranslateY(SELECTED_CIRCLE_RADIUS-2);
            label.setTranslateY(SELECTED_CIRCLE_RADIUS/2-1);
        } else {
            // removeAll drops every "selected" entry, on the step and on its circle, including
            // duplicates from repeated setSelected(true) calls.
            getStyleClass().removeAll("selected");
            circle.getStyleClass().removeAll("selected");
            circle.setRadius(CIRCLE_RADIUS);
            group.setTranslateY(CIRCLE_RADIUS-2);
            label.setTranslateY(0);
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled, String reason) {
        this.enabled = enabled;
        // The reason is stored even when enabling; it is read only on clicks while disabled.
        disabledReason = reason;
        if (enabled) {
            getStyleClass().removeAll("disabled");
        } else {
            if (!getStyleClass().contains("disabled"))
                getStyleClass().add("disabled");
        }

        // Refreshes this step's lines together with both neighbours' lines.
        updateUI();
        if (left != null)
            left.updateUI();
        if (right != null)
            right.updateUI();
    }

    public void setCurrentStatus(StageStatus currentStatus) {
        this.currentStatus = currentStatus;
        // Leaves only the new status class on the node.
        clearStatusStyles(this);
        getStyleClass().add(currentStatus.getCssClass());

        // Neighbours' facing lines depend on this step's status, so they are refreshed too.
        updateUI();
        if (left != null)
            left.updateUI();
        if (right != null)
            right.updateUI();
    }

    public StageStatus getCurrentStatus() {
        return currentStatus;
    }

    /**
     * Removes all three status class names from the given node in a single removeAll, whichever of
     * them are present.
     */
    private void clearStatusStyles(Node node) {
        node.getStyleClass().removeAll(Arrays.stream(HeaderStageControl.StageStatus.values())
                .map(HeaderStageControl.StageStatus::getCssClass)
                .collect(Collectors.toList()));
    }
}
