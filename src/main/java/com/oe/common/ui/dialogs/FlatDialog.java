/*
 * Collects button labels with result ids, then builds a new undecorated, application-modal stage
 * each time showModal runs: an icon symbol and a wrapped message above a right-aligned row of
 * buttons. Each button stores its id in the shared result field and closes the stage. showAndWait
 * returns after the close, so the field can then be read.
 */
package com.oe.common.ui.dialogs;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A plain, borderless message dialog with an icon and custom buttons; {@link #showModal()} returns the id of
 * the pressed button.
 */
public class FlatDialog {

    public enum DialogIcon {
        INFO("\u2139"), WARNING("\u26a0"), ERROR("\u2716"), QUESTION("?");

        private final String symbol;

        DialogIcon(String symbol) {
            this.symbol = symbol;
        }
    }

    private final DialogIcon icon;
    private final String message;
    /**
     * Insertion order gives the button order from left to right. Adding the same text again
     * replaces its id but keeps its first position.
     */
    private final Map<String, Integer> buttons = new LinkedHashMap<>();
    private int result;

    public FlatDialog(DialogIcon icon, String message) {
        this.icon = icon;
        this.message = message;
    }

    public FlatDialog withButton(String text, int resultId) {
        buttons.put(text, resultId);
        return this;
    }

    /** Shows the dialog and waits; returns the id of the pressed button, or -1 when closed otherwise. */
    public int showModal() {
        Stage stage = new Stage(StageStyle.UNDECORATED);
        stage.initModality(Modality.APPLICATION_MODAL);
        // The first focused window, if there is one, becomes the owner so the dialog stays above
        // it; otherwise the dialog has no owner.
        Window.getWindows().stream().filter(Window::isFocused).findFirst().ifPresent(stage::initOwner);
        // Reset on every show so that a second call does not return the previous press.
        result = -1;

        Label lblIcon = new Label(icon.symbol);
        // The icon's name in lower case is added as a style class, such as warning for WARNING, so
        // each kind can be styled separately.
        lblIcon.getStyleClass().addAll("flat-dialog-icon", icon.name().toLowerCase());
        lblIcon.setStyle("-fx-font-size: 28px;");
        Label lblMessage = new Label(message);
        lblMessage.setWrapText(true);
        // Long messages wrap at 400 pixels instead of widening the dialog.
        lblMessage.setMaxWidth(400);
        HBox content = new HBox(15, lblIcon, lblMessage);
        content.setAlignment(Pos.CENTER_LEFT);

        HBox buttonBar = new HBox(10);
        buttonBar.setAlignment(Pos.CENTER_RIGHT);
        buttons.forEach((text, id) -> {
            Button button = new Button(text);
            button.getStyleClass().add("flat-dialog-button");
            button.setOnAction(event -> {
                result = id;
                stage.close();
            });
            buttonBar.getChildren().add(button);
        });

        VBox root = new VBox(20, content, buttonBar);
        root.getStyleClass().add("flat-dialog");
        root.setStyle("-fx-background-color: white; -fx-border-color: #c0c0c0;");
        root.setPadding(new Insets(20));
        stage.setScene(new Scene(root));
        stage.showAndWait();
        return result;
    }
}
