/*
 * One row of the recent-files list: either a header row, built by the no-argument constructor with
 * column titles, or an entry showing a file's name and last-opened date. A double click on an
 * entry loads that file as an assessment; other clicks go to the optional callback. The header has
 * no callback, so its clicks do nothing.
 */
package com.oe.jca.ui.refined.startpage;

import com.oe.common.bundles.Res;
import com.oe.common.util.FxmlHelper;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.ui.refined.AssessmentManager;

import java.io.File;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.function.Consumer;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;

public class RecentFileItem  extends HBox {
    private final File file;
    private boolean titleOnly;
    private Consumer<RecentFileItem> doOnClick;

    @FXML // fx:id="lblName"
    private Label lblName;

    @FXML // fx:id="lblDate"
    private Label lblDate;

    public RecentFileItem() {
        this(null, null, null, true);
    }

    public RecentFileItem(File file, LocalDateTime lastOpened, Consumer<RecentFileItem> doOnClick) {
        this(file, lastOpened, doOnClick, false);
    }

    /**
     * All constructors end here; the FXML must be loaded before the labels are set.
     */
    private RecentFileItem(File file, LocalDateTime lastOpened, Consumer<RecentFileItem> doOnClick, boolean titleOnly) {
        this.file = file;
        this.titleOnly = titleOnly;
        this.doOnClick = doOnClick;

        new FxmlHelper(this, "/views/refined/startpage/recentFileItem.fxml")
                .root(this).controller(this)
                .resources(JcaRes.getBundle())
                .load();

        // A null file in the entry form makes getName throw, and the catch then shows a not-found
        // placeholder as the name.
        try {
            if (titleOnly) {
                getStyleClass().add("title");
                lblName.setText(Res.get("model.baseobject.name.name"));
                lblDate.setText(JcaRes.get("home.lastOpened"));
            } else {
                lblName.setText(file.getName());
                if (lastOpened != null) {
                    // Only the date part is shown, in MMM d yyyy form with the default locale's
                    // month names; a null date leaves the column blank.
                    lblDate.setText(DateTimeFormatter.ofPattern("MMM d yyyy").format(lastOpened.toLocalDate()));
                } else {
                    lblDate.setText("");
                }
            }
        } catch (Exception e) {
            lblName.setText("< file not found>");
        }
    }

    public File getFile() {
        return file;
    }

    @FXML
    void onClick(MouseEvent event) {
        if (!titleOnly && (event.getClickCount() == 2)) {
            AssessmentManager.inst().loadAssessment(file, true);
            // Consuming the double click keeps it from also reaching parent handlers.
            event.consume();
        } else if (doOnClick != null) {
            doOnClick.accept(this);
        }
    }

}
