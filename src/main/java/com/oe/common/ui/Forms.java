/*
 * Static builders for styled labels used as titles, icon links and glyph buttons, plus a text
 * formatter that keeps file-name fields free of forbidden characters. The builders set only style
 * classes, cursor and click handler, and leave layout and the rest of the styling to the caller.
 */
package com.oe.common.ui;

import javafx.event.EventHandler;
import javafx.scene.Cursor;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;

/**
 * Factories and helpers for form widgets.
 */
public class Forms {
    /** Characters not allowed in file names on any of the supported systems. */
    private static final String FILENAME_FORBIDDEN = "\\/:*?\"<>|";

    /** A pane title. */
    public static Label createTitle(String text) {
        Label label = new Label(text);
        label.getStyleClass().add("title");
        return label;
    }

    /** A text link with an icon (a classpath image shown at w x h). */
    public static Label createClickableLabel(String text, String imageUrl, int w, int h, EventHandler<MouseEvent> onClick) {
        // Both preserve-ratio and smooth are on, so the icon fits inside w x h without distortion:
        // a 64x32 image asked at 16x16 shows as 16x8.
        Label label = new Label(text, new ImageView(new Image(imageUrl, w, h, true, true)));
        label.getStyleClass().add("clickable");
        label.setCursor(Cursor.HAND);
        label.setOnMouseClicked(onClick);
        return label;
    }

    /** An icon button showing a glyph of the Glyphicons font. */
    public static Label createClickableGlyphiconLabel(String glyph, EventHandler<? super MouseEvent> onClick) {
        Label label = new Label(glyph);
        label.getStyleClass().addAll("glyphicon", "clickable");
        // The font family is set inline, so the glyph uses that font even where no stylesheet
        // assigns it.
        label.setStyle("-fx-font-family: GLYPHICONS;");
        label.setCursor(Cursor.HAND);
        label.setOnMouseClicked(onClick);
        return label;
    }

    /** Rejects typing of characters that are not allowed in file names. */
    public static void installFilenameFilter(TextField field) {
        // A change is rejected as a whole when any inserted character is in the forbidden set or
        // is a control character below 32, so pasting "a/b" inserts nothing. Deletions carry empty
        // text and always pass.
        field.setTextFormatter(new TextFormatter<String>(change ->
                change.getText().chars().anyMatch(c -> FILENAME_FORBIDDEN.indexOf(c) >= 0 || c < 32) ? null : change));
    }
}
