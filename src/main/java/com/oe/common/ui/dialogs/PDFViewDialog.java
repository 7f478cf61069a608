/*
 * Builds, in the constructor, a modal stage that shows every page of a PDF as an image in a
 * scrolling column, with Save and Close buttons; showModal then blocks until the stage closes. The
 * document is serialized once to a byte array, the pages are rendered from a copy loaded from
 * those bytes, and Save writes the same bytes to the chosen file. The given document is neither
 * changed nor closed here, so it stays with the caller.
 */
package com.oe.common.ui.dialogs;

import com.oe.common.bundles.Res;
import com.oe.common.util.Message;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * A modal viewer for a PDF document: its pages as images, with buttons to save a copy and to close.
 * The document is saved once as given (with any protection it carries), and that copy is what is shown
 * and saved.
 */
public class PDFViewDialog {
    private final Stage stage = new Stage();
    /**
     * The saved bytes serve both rendering and Save, so the file written matches what was shown.
     */
    private final byte[] pdf;

    public PDFViewDialog(PDDocument doc, double width, double height, String stylesheet, String buttonStyleClass) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        doc.save(out);
        pdf = out.toByteArray();

        VBox pages = new VBox(10);
        pages.setAlignment(Pos.CENTER);
        pages.setPadding(new Insets(10));
        // The copy is closed once rendering ends; only the page images are kept.
        try (PDDocument copy = PDDocument.load(pdf, "")) {
            PDFRenderer renderer = new PDFRenderer(copy);
            for (int i = 0; i < copy.getNumberOfPages(); i++) {
                // Each page is scaled so its width matches the window width minus 60 pixels. A
                // 612-point page in a 672-pixel window gets scale 1.0, one pixel per point.
                float scale = (float) ((width - 60) / copy.getPage(i).getMediaBox().getWidth());
                pages.getChildren().add(new ImageView(SwingFXUtils.toFXImage(renderer.renderImage(i, scale), null)));
            }
        }
        ScrollPane scroller = new ScrollPane(pages);
        scroller.setFitToWidth(true);

        Button butSave = new Button(Res.get("pdfview.save"));
        butSave.setOnAction(event -> save());
        Button butClose = new Button(Res.get("pdfview.close"));
        butClose.setOnAction(event -> stage.close());
        butSave.getStyleClass().add(buttonStyleClass);
        butClose.getStyleClass().add(buttonStyleClass);
        HBox buttons = new HBox(10, butSave, butClose);
        buttons.setAlignment(Pos.CENTER_RIGHT);
        buttons.setPadding(new Insets(10));

        BorderPane root = new BorderPane(scroller);
        root.setBottom(buttons);
        Scene scene = new Scene(root, width, height);
        scene.getStylesheets().add(stylesheet);
        stage.setScene(scene);
        stage.initModality(Modality.APPLICATION_MODAL);
        // Owner and modality must be set before the stage is first shown, so this happens here
        // rather than in showModal.
        Window.getWindows().stream().filter(Window::isFocused).findFirst().ifPresent(stage::initOwner);
    }

    private void save() {
        FileChooser chooser = new FileChooser();
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("PDF", "*.pdf"));
        // A cancelled chooser returns null, and nothing is written.
        File file = chooser.showSaveDialog(stage);
        if (file == null) {
            return;
        }
        try {
            // An existing file is overwritten. A write failure is reported through Message rather
            // than thrown.
            Files.write(file.toPath(), pdf);
        } catch (IOException e) {
            Message.exception(Res.get("pdfview.save.failed"), e);
        }
    }

    /** Shows the viewer and waits until it is closed. */
    public void showModal() {
        stage.showAndWait();
    }
}
