/*
 * Shows a borderless warning dialog with an icon, the given reason text wrapped and centred
 * beneath it, and one OK button. The whole pane is built by initUI and installed in place of the
 * default dialog pane.
 */
package com.oe.jca.ui.refined.dialogs;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;
import javafx.stage.StageStyle;

/**
 * <code>StageDisabledDialog</code> is the dialog that shows why a stage is disabled
 */
public class StageDisabledDialog extends Dialog {

    private final String reason;
    
    /**
     * Constructor
     * 
     * @param reason - text shown in the dialog
     */
    public StageDisabledDialog(String reason) {
        this.reason = reason;
        initUI();
    }


    private void initUI() {
        // The transparent stage style removes the window decorations, leaving the styled pane as
        // the visible frame.
        initStyle(StageStyle.TRANSPARENT);
        
        // Subclassing the pane gives every button it creates, here just OK, the blue style class
        // as the button is made.
        DialogPane dialogPane = new DialogPane() {
            @Override
            protected Node createButton(ButtonType buttonType) {
                Node button = super.createButton(buttonType);
                button.getStyleClass().add("jfx-button-blue");
                return button;
            }
        };

        dialogPane.getStylesheets().add("style.css");
        dialogPane.getStylesheets().add("/views/refined/SequenceView.css");
        dialogPane.setPrefSize(250, 300);
        dialogPane.getStyleClass().add("reason-dialog");

        VBox content = new VBox();
        content.getStyleClass().add("reason-dialog");
        content.setAlignment(Pos.TOP_CENTER);

        ImageView view = new ImageView("/image/warning.png");
        Label label = new Label(reason);
        // Wrapping keeps a long reason within the 250 pixel preferred width.
        label.setWrapText(true);
        label.setTextAlignment(TextAlignment.CENTER);

        content.getChildren().addAll(view, label);
        dialogPane.setContent(content);
        dialogPane.getButtonTypes().add(ButtonType.OK);
        setDialogPane(dialogPane);
    }
 
}
