/*
 * A clickable start-page tile that stands either for a saved file or for one of two "create new"
 * actions. The constructor loads its layout from FXML with itself as both root and controller. It
 * then fills the name label, either from the file read as assessment data or from a resource
 * string chosen by mode. A context menu offers deletion only in TEMPLATE mode, and a successful
 * delete fires Template_Deleted so an ancestor can react. setSelected toggles a style class and
 * the check label.
 */
package com.oe.jca.ui.refined.startpage;

import com.oe.common.framework.IO;
import com.oe.common.util.FxmlHelper;
import com.oe.common.util.Message;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.model.AssessmentData;
import com.oe.jca.ui.refined.filemanager.DBManager;

import java.io.File;
import java.io.IOException;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.fxml.FXML;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TemplateFileItem extends VBox {
    private static final Logger log = LoggerFactory.getLogger(TemplateFileItem.class);

    /**
     * Custom event type fired on this node after its file is deleted; the event travels up the
     * scene graph, so ancestors can register handlers for it.
     */
    public static EventType<Event> Template_Deleted = new EventType<>("Template_Deleted");


    /**
     * With a file present the label always comes from the file, whatever the mode; the mode picks
     * the caption only when the file is null, and only TEMPLATE opens the context menu.
     */
    public enum Mode {
        NEW_FILE,
        NEW_TEMPLATE,
        TEMPLATE
    }

    private final File file;
    private final Mode mode;
    private ContextMenu contextMenu;

    @FXML private Label lblName;
    @FXML private Label lblCheck;



    public TemplateFileItem(File file, Mode mode, EventHandler<MouseEvent> onClick) {
        this.file = file;
        this.mode = mode;

        // Must run before any label is used, because loading is what injects lblName and lblCheck.
        new FxmlHelper(this, "/views/refined/startpage/templateFileItem.fxml").root(this).controller(this).resources(JcaRes.getBundle()).load();

        MenuItem menuItem = new MenuItem(JcaRes.get("sequence.start.delete_template"));
        menuItem.setOnAction(event -> deleteTemplate(event));
        contextMenu = new ContextMenu(menuItem);

        try {
            if (file != null) {
                AssessmentData assessmentData = IO.read(AssessmentData.class, file);

                // Builds the text from the full name, a space, then the breach date when one is
                // set, so an entry with no name and no date yields a single space.
                String text = assessmentData.getEmployeeInfo().getFullName()
                        + " " + ((assessmentData.getIncident().getDateBreachAsLocalDate() != null) ? assessmentData.getIncident().getDateBreachAsLocalDate().toString() : "");

                // A text of only spaces trims to empty, so the label shows the bare file name with
                // no parentheses; otherwise the text is appended in parentheses.
                lblName.setText(DBManager.getFileNameOnly(file) + (!text.trim().isEmpty() ? " (" + text + ")" : ""));
            } else if (mode.equals(Mode.NEW_FILE)) {
                lblName.setText(JcaRes.get("header.button.create.blank"));
            } else if (mode.equals(Mode.NEW_TEMPLATE)) {
                lblName.setText(JcaRes.get("header.button.create.template"));
            }

            // This sits inside the try, so if reading the file throws, no click handler is
            // attached and the tile shows only the not-found text.
            if ( onClick != null ) {
                setOnMouseClicked(onClick);
            }
        } catch (Exception e) {
            lblName.setText("< file not found>");
        }
    }

    public File getFile() {
        return file;
    }

    public TemplateFileItem.Mode getMode() {
        return mode;
    }

    /**
     * Run from the context menu item. Template_Deleted fires only after the delete succeeds; on
     * IOException the error is logged and shown with the file name put into the localized message,
     * and no event fires.
     */
    @FXML
    void deleteTemplate(ActionEvent event) {
        try {
            DBManager.deleteFileOrFolder(file);
            this.fireEvent(new Event(Template_Deleted));
        } catch (IOException e) {
            log.error("Error deleting " + file.getAbsolutePath(), e);
            Message.exception(String.format(JcaRes.get("filemanager.delete.error"), file.getName()), e);
        }
    }

    /**
     * Opens the delete menu at the pointer's screen position, and does nothing for the two create
     * modes.
     */
    @FXML
    void doContextMenu(ContextMenuEvent event) {
        if ( mode.equals(Mode.TEMPLATE)) {
            contextMenu.show(this, event.getScreenX(), event.getScreenY());
        }
    }

    /**
     * removeAll strips every copy of the style class, so one deselect clears it even if it was
     * added more than once.
     */
    public void setSelected(boolean selected) {
        if ( selected ) {
            getStyleClass().add("selected");
        } else {
            getStyleClass().removeAll("selected");
        }
        lblCheck.setVisible(selected);
    }
}
