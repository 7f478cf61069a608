/*
 * Draws a small rounded Yes or No label on the chart, placed between two stages of an answer path.
 * The constructor picks the label from the path, builds the rectangle and text once, and leaves
 * the control hidden. Callers then link the previous and next stages, place it midway along a
 * connection with setPosition, and show or hide it with enable and disable. The rectangle's colour
 * is swapped through CSS classes taken from the stage colour list.
 */
package com.oe.jca.ui.refined.chart;

import com.oe.jca.bundles.JcaRes;
import com.oe.jca.model.JcaId;

import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.RadialGradient;
import javafx.scene.paint.Stop;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

/**
 * <code>RefinedYesNoButton</code> is the custom control to represent a small Yes or No button on the chart.
 * <p>The button is linked to an answer path and to its previous and next stages, and can be shown or hidden.</p>
 *
 */
public class RefinedYesNoButton extends StackPane {
    
    private final JcaId path;
    private final boolean yes;

    private RefinedChartStage prevStage;
    private RefinedChartStage nextStage;
    private StackPane button;
    private Rectangle rect;
    private Text text;

    private final RadialGradient fillEnabled = new RadialGradient(0, 0, 0.5, 0, 1, true, CycleMethod.NO_CYCLE,
            new Stop(0, Color.valueOf("#D7EEBF")),
            new Stop(1, Color.valueOf("#66AC45"))
    );
    private final RadialGradient fillDisabled = new RadialGradient(0, 0, 0.5, 0, 1, true, CycleMethod.NO_CYCLE,
            new Stop(0, Color.valueOf("#C2C2C2").deriveColor(0, 0.1, 1.5, 1)),
            new Stop(0.5, Color.valueOf("#8F8F8F").deriveColor(0, 0.1, 1.5, 1))
    );

    private final Font enabledFont = Font.font("Roboto Bold", FontWeight.BOLD, 16);
    private final Font disabledFont = Font.font("Roboto Bold", FontWeight.BOLD, 20);

    private boolean clickable = false;

    
    /**
     * Constructor
     * 
     * @param path - JcaId of the answer path; a path ending with "Y" makes a Yes button
     */
    public RefinedYesNoButton(JcaId path) {
        this.path = path;

        getStyleClass().add("yesno-button");

        // A path whose text ends in "Y" gives a Yes button and any other ending gives a No button;
        // for example "2Y" reads Yes and "2N" reads No.
        yes = path.getPath().endsWith("Y");

        draw();
    }

    private void draw() {
        // Earlier children are cleared so the control holds just the one inner button.
        getChildren().clear();
        button = new StackPane();
        button.setAlignment(Pos.CENTER);
        
        rect = new Rectangle(40, 26);
        rect.setArcWidth(20);
        rect.setArcHeight(20);
        rect.getStyleClass().add("rect");

        text = new Text(JcaRes.get("editor.node." + (yes ? "yes" : "no")));
        text.setFill(Color.WHITE);
        text.setFont(enabledFont);
        text.setTextOrigin(VPos.BOTTOM);

        button.getChildren().addAll(rect, text);
        
        getChildren().add(button);
        setAlignment(Pos.CENTER);
        // The button ends hidden and unmanaged, so a new one takes no space until enable is
        // called.
        disable();
    }


    public void setRectStyle(String style) {
        // Every stage colour class is dropped first so at most one colour applies; an empty style
        // leaves the rectangle with none.
        rect.getStyleClass().removeAll(RefinedChartStage.stageColors);
        if(!style.isEmpty())
            rect.getStyleClass().add(style);

    }

    public JcaId getPath() {
        return path;
    }

    public void setPrevStage(RefinedChartStage prevStage) {
        this.prevStage = prevStage;
    }

    public RefinedChartStage getPrevStage() {
        return prevStage;
    }

    public void setNextStage(RefinedChartStage stage) {
        this.nextStage = stage;
    }

    public RefinedChartStage getNextStage() {
        return nextStage;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
        setCursor(clickable ? Cursor.HAND : Cursor.DEFAULT);
    }

    public void setPosition(double startX, double startY, double endX, double endY) {
    	// Centres the control on the midpoint of the line; for example, from (0,0) to (100,50)
    	// with a 40 by 26 size it lands at (30,12).
    	setLayoutX((startX + endX) / 2 - getWidth() / 2);
        setLayoutY((startY + endY) / 2 - getHeight() / 2);
    }

    
    public void enable() {
        setVisible(true);
        // Managed is switched together with visibility, so the parent layout reserves room only
        // for buttons that are shown.
        setManaged(true);
        button.setManaged(true);
    }

    public void disable() {
        setVisible(false);
        setManaged(false);
        button.setManaged(false);
    }


}
