/*
 * Sends a PDF to the system printer. It checks for a print service, loads the file with PDFBox,
 * shows the print dialog and prints through a PDFPageable. The result is true only when printing
 * finished; cancelling the dialog cancels the task.
 */
package com.oe.common.reports;

import com.oe.common.tasks.CommonTask;

import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.printing.PDFPageable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Prints a PDF after the user confirmed the print dialog. Cancelling the dialog cancels the task.
 * The value is false when printing failed; see getErrorMessage().
 */
public class PrintPdfTask extends CommonTask<Boolean> {

    private static final Logger log = LoggerFactory.getLogger(PrintPdfTask.class);

    private final File pdf;

    public PrintPdfTask(File pdf) {
        super("report", "print");
        this.pdf = pdf;
    }

    @Override
    protected Boolean call() throws Exception {
        PrinterJob job = PrinterJob.getPrinterJob();
        // Checked before loading, so a machine without printers fails at once without opening the
        // file.
        if (job.getPrintService() == null) {
            setErrorMessage("no print service available");
            return false;
        }
        // The document stays open until print() returns, because the pageable renders pages from
        // it during printing.
        try (PDDocument doc = PDDocument.load(pdf)) {
            job.setJobName(pdf.getName());
            job.setPageable(new PDFPageable(doc));
            if (!job.printDialog()) {
                cancel();
                return false;
            }
            job.print();
            return true;
        } catch (IOException | PrinterException e) {
            log.error("Could not print " + pdf, e);
            setErrorMessage(e.getLocalizedMessage());
            return false;
        }
    }
}
