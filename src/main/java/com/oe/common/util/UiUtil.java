/*
 * Attaches event filters and a text formatter to controls: page-wise scrolling for a ScrollPane,
 * focus traversal with Tab in a TextArea, and a length limit for a TextField. Filters run before
 * the control's own handlers, which lets them consume keys first.
 */
package com.oe.common.util;

import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Region;

/**
 * Installs small UI behaviours on controls.
 */
public class UiUtil {

    /** PageUp/PageDown pressed on keyTarget scroll the scroller by one visible page of content. */
    public static void installPageUpDownBehavior(Node keyTarget, ScrollPane scroller, Region content) {
        keyTarget.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() != KeyCode.PAGE_UP && event.getCode() != KeyCode.PAGE_DOWN) {
                return;
            }
            double viewport = scroller.getViewportBounds().getHeight();
            double scrollable = content.getHeight() - viewport;
            if (scrollable > 0) {
                // Converts one viewport height into scroll-value units: a viewport of 200 and
                // content of 1000 give 800 scrollable pixels, so with a 0..1 range each key press
                // moves 200/800 = 0.25.
                double step = viewport / scrollable * (scroller.getVmax() - scroller.getVmin());
                double v = scroller.getVvalue() + (event.getCode() == KeyCode.PAGE_DOWN ? step : -step);
                // Clamped to the scroll range, so repeated presses stop at the top or bottom.
                scroller.setVvalue(Math.max(scroller.getVmin(), Math.min(scroller.getVmax(), v)));
            }
            // The key is consumed even when the content fits, so it never reaches later handlers.
            event.consume();
        });
    }

    /** Tab (Shift+Tab) moves the focus to the next (previous) control instead of inserting a tab. */
    public static void installTabNextBehavior(TextArea area) {
        area.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.TAB && !event.isControlDown()) {
                // Ctrl+Tab itself skips this branch, so the refired event is not caught again.
                event.consume();
                // The text area traverses focus on Ctrl+Tab.
                area.fireEvent(new KeyEvent(event.getSource(), event.getTarget(), event.getEventType(),
                        event.getCharacter(), event.getText(), event.getCode(),
                        event.isShiftDown(), true, event.isAltDown(), event.isMetaDown()));
            }
        });
    }

    /** Rejects edits that would make the text longer than max characters. */
    public static void installMaxLengthOfTextField(TextField field, int max) {
        // Returning null rejects the whole change, so a paste that would pass the limit is
        // dropped, not cut: with max 5, the text abcd plus a pasted xy makes 6 characters, and
        // nothing is inserted.
        field.setTextFormatter(new TextFormatter<String>(change ->
                change.getControlNewText().length() <= max ? change : null));
    }
}
