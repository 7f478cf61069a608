/*
 * Runs report generation off the UI thread. It asks the IReportService from ServiceUtil for the
 * files and appends them to the caller's list. It then opens the PDF with PDFBox and renders one
 * preview image per page, up to the limit. Results come back only through the lists and the
 * IntegerProperty passed in, so the caller reads them after the task finishes.
 */
package com.oe.common.reports;

import com.oe.common.model.ClientDocumentId;
import com.oe.common.tasks.CommonTask;
import com.oe.common.util.ServiceUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javafx.beans.property.IntegerProperty;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.ImageView;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates a report through the registered IReportService and renders up to maxPages pages of
 * the PDF as images. The given lists and the page count are filled in place. The value is false
 * when the report could not be made; getErrorMessage() then tells why.
 */
public class GenerateReportTask extends CommonTask<Boolean> {

    private static final Logger log = LoggerFactory.getLogger(GenerateReportTask.class);

    /**
     * At 96 dpi a page 8.27 in wide, such as A4, renders about 794 pixels wide.
     */
    private static final float PREVIEW_DPI = 96f;

    private final IntegerProperty pageCount;
    private final List<File> fileResults;
    private final List<ImageView> pageImages;
    private final ReportType type;
    private final ClientDocumentId docId;
    private final int maxPages;

    public GenerateReportTask(IntegerProperty pageCount, List<File> fileResults, List<ImageView> pageImages,
                              ReportType type, ClientDocumentId docId, int maxPages) {
        super("report", "generate");
        this.pageCount = pageCount;
        this.fileResults = fileResults;
        this.pageImages = pageImages;
        this.type = type;
        this.docId = docId;
        this.maxPages = maxPages;
    }

    @Override
    protected Boolean call() throws Exception {
        try {
            List<File> files = ServiceUtil.get(IReportService.class).generate(type, docId);
            // Files are added before rendering, so they stay in the list even when rendering fails
            // and the result is false.
            fileResults.addAll(files);
            // Index 1 is the PDF by the IReportService contract; a list shorter than two ends in
            // the catch below.
            try (PDDocument pdf = PDDocument.load(files.get(1))) {
                PDFRenderer renderer = new PDFRenderer(pdf);
                int pages = pdf.getNumberOfPages();
                // Both limits apply: with 12 pages and maxPages 5, five images are made, and a
                // maxPages of zero or less makes none.
                for (int i = 0; i < pages && i < maxPages; i++) {
                    BufferedImage img = renderer.renderImageWithDPI(i, PREVIEW_DPI);
                    pageImages.add(new ImageView(SwingFXUtils.toFXImage(img, null)));
                }
                // The total page count is reported, not the number of images, so the caller can
                // tell how many pages were left out.
                pageCount.set(pages);
            }
            return true;
        } catch (Exception e) {
            log.error("Report generation failed", e);
            setErrorMessage(e.getLocalizedMessage());
            return false;
        }
    }
}
