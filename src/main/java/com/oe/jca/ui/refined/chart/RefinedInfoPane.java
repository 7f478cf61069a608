/*
 * A centred label showing the text of one id, placed inside a chart stage's content box. It stores
 * the BreachData passed down by its stage.
 */
package com.oe.jca.ui.refined.chart;

import com.oe.jca.model.BreachData;
import com.oe.jca.model.JcaId;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;

public class RefinedInfoPane extends VBox {

    JcaId path;
    private BreachData breachData;

    public RefinedInfoPane(JcaId path, RefinedPlanPane planPane, RefinedChartStage stage) {
        super();
        this.path = path;
        getStyleClass().add("info-pane");
        setAlignment(Pos.CENTER);
        // vgrow lets the label take any extra vertical space in this VBox, so the text stays
        // centred in the box.
        Label lbl = new Label(path.getText());
        lbl.getStyleClass().add("info-label");
        lbl.setTextAlignment(TextAlignment.CENTER);
        setVgrow(lbl, Priority.ALWAYS);
        getChildren().add(lbl);
    }

    public void setBreachData(BreachData breachData) {
        this.breachData = breachData;
    }
}
