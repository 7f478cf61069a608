/*
 * Shows one breach as a clickable card in the information side panel: its name, its
 * classification, a behaviour symbol once the breach's path has an "out.sym" text, and a link to
 * the action stage. The card built for the current breach gets a "current" style and a delete
 * icon, while the others show a greyed name. A listener on the breach path rebuilds the symbol and
 * action area whenever the path changes. Clicking a card makes its breach current and re-activates
 * the stage pane so that pane reloads from it.
 */
package com.oe.jca.ui.refined;

import com.oe.common.bundles.Res;
import com.oe.common.ui.Forms;
import com.oe.common.util.Message;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.model.BreachData;

import javafx.beans.binding.Bindings;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class BreachInfoPane extends VBox
{
    private final InformationPane informationPane;
    private final BreachData breachData;
    private final boolean current;
    private final VBox actionBox = new VBox();

    public BreachInfoPane(InformationPane informationPane, BreachData breachData, boolean current)
    {
        this.informationPane = informationPane;
        this.breachData = breachData;
        this.current = current;

        setFillWidth(true);
        getStyleClass().add("breach-info");
        if (current) {
            getStyleClass().add("current");
        }

        HBox labelBox = new HBox();
        Label lblName = new Label();
        // The header follows the breach name live through the binding.
        lblName.textProperty().bind(breachData.nameProperty());
        lblName.getStyleClass().add("header");
        if (!current) {
            lblName.getStyleClass().add("disabled");
        }
        HBox spacer = new HBox();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        labelBox.getChildren().addAll(lblName, spacer);
        if (current) {
            labelBox.getChildren().add(Forms.createClickableGlyphiconLabel("\ue208", event -> deleteBreach(event, breachData)));
        }
        Label lblBreach = new Label();
        lblBreach.getStyleClass().add("classification");
        // The classification text is looked up from "breach.classification." plus the start path
        // and recomputed whenever the start changes.
        lblBreach.textProperty().bind(Bindings.createStringBinding(() -> JcaRes.get("breach.classification." + breachData.getStart().getPath()), breachData.startProperty()));
        breachData.pathProperty().addListener((observable, oldValue, newValue) -> {
            updateBreachLabel(breachData, lblBreach);
            createActionPane(breachData);
        });
        updateBreachLabel(breachData, lblBreach);
        createActionPane(breachData);
        getChildren().addAll(labelBox, lblBreach, actionBox);

        setOnMouseClicked(event -> {
            // Deactivating before switching and activating afterwards lets the stage pane save
            // from the old breach and load from the new one.
            AssessmentManager.inst().getCurrentStage().getPane().onDeactivate();
            AssessmentManager.inst().setCurrentBreach(breachData);
            AssessmentManager.inst().getCurrentStage().getPane().onActivate();
        });
    }

    private void updateBreachLabel(BreachData breachData, Label lblBreach) {
        // The symbol image is loaded at 25 by 25 pixels, keeping its ratio and without smoothing.
        // Its file name embeds the symbol from ActionDetails.calculateBehaviorSymbol, e.g.
        // "image/out-sym-" + symbol + "-small.png".
        if (!breachData.getPath().getText("out.sym").isEmpty()) {
            lblBreach.setGraphic(new ImageView(new Image("image/out-sym-" + ActionDetails.calculateBehaviorSymbol(breachData) + "-small.png", 25, 25, true, false)));
            lblBreach.getStyleClass().addAll("action", "image");
        } else {
            lblBreach.setGraphic(null);
            // removeAll drops every copy of the two style classes, even if earlier calls added
            // them more than once.
            lblBreach.getStyleClass().removeAll("action", "image");
        }
    }

    private void createActionPane(BreachData breach) {
        // Cleared first so a path change never leaves an earlier title or link behind.
        actionBox.getChildren().clear();
        if (breach == null) {
            return;
        }
        actionBox.getStyleClass().add("action-pane");
        Label actionTitle = new Label(JcaRes.get("sequence.action.info.title"));
        actionTitle.getStyleClass().add("header");
        // The action link appears only once the path is no longer at a question, i.e. an outcome
        // has been reached.
        if (!breach.getPath().isQuestion()) {
            actionBox.getChildren().add(actionTitle);
            actionBox.getChildren().add(new Label(JcaRes.get("sequence.action.info.view")));
            actionBox.setOnMouseClicked(event -> AssessmentManager.inst().setCurrentStage(Stage.ACTION));
        }
    }

    private void deleteBreach(MouseEvent event, BreachData breachData) {
        // Consuming the click keeps it from reaching the card's own handler, which would otherwise
        // make the breach current.
        event.consume();
        if (Message.confirm(Res.get("message.title.confirm"), JcaRes.get("sequence.delete.breach.prompt"))) {
            AssessmentManager.inst().deleteBreach(breachData);
        }
    }
}
