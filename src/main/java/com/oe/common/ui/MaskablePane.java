/*
 * Stacks the content and a hidden, translucent mask in one StackPane. setMaskEnabled toggles the
 * mask and its message, and setBusyProgress drives the indicator on it. Because the mask is added
 * after the content, it lies on top and catches mouse input while it is visible.
 */
package com.oe.common.ui;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * Wraps a content node and can lay a busy mask over it: a progress indicator and a message that block
 * input to the content.
 */
public class MaskablePane extends StackPane {
    private final VBox mask = new VBox(10);
    private final ProgressIndicator progress = new ProgressIndicator(ProgressIndicator.INDETERMINATE_PROGRESS);
    private final Label message = new Label();

    public MaskablePane(Node content) {
        mask.getStyleClass().add("mask");
        mask.setStyle("-fx-background-color: rgba(255, 255, 255, 0.6);");
        mask.setAlignment(Pos.CENTER);
        mask.getChildren().addAll(progress, message);
        mask.setVisible(false);
        getChildren().addAll(content, mask);
    }

    /** Shows or hides the mask with the given message. */
    public void setMaskEnabled(boolean enabled, String text) {
        message.setText(text);
        mask.setVisible(enabled);
    }

    /** Shows progress/max, or an indeterminate indicator when max is not positive. */
    public void setBusyProgress(long progress, long max) {
        // The ratio is computed as a double, so 30 of 120 gives 0.25. A max of zero or below
        // avoids the division and switches back to an endless spinner.
        this.progress.setProgress(max > 0 ? (double) progress / max : ProgressIndicator.INDETERMINATE_PROGRESS);
    }
}
