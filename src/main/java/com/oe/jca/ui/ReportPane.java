package com.oe.jca.ui;

import com.jfoenix.controls.JFXButton;
import com.oe.common.bundles.Res;
import com.oe.common.reports.FileCopyTask;
import com.oe.common.reports.GenerateReportTask;
import com.oe.common.reports.PrintPdfTask;
import com.oe.common.reports.ReportType;
import com.oe.common.services.IPropertyService;
import com.oe.common.ui.Forms;
import com.oe.common.util.Message;
import com.oe.common.util.ServiceUtil;
import com.oe.common.util.TaskUtil;
import com.oe.common.util.UiUtil;
import com.oe.jca.App;
import com.oe.jca.auth.AccessControl;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.model.AssessmentData;
import com.oe.jca.model.BreachData;
import com.oe.jca.services.JCAAppControlService;
import com.oe.jca.ui.navigator.ReportEditor;
import com.oe.jca.ui.refined.AssessmentManager;
import com.oe.jca.ui.refined.filemanager.DBManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.concurrent.WorkerStateEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class displays a panel that previews the generated report pages.
 * It provides the capabilities needed to save the report as PDF, 
 * print the report, etc.  
 */
public class ReportPane extends VBox {

    private static final Logger log = LoggerFactory.getLogger(ReportPane.class);
	
	/** The assessment the report is generated for */
	private final AssessmentData data;
	private final ReportEditor reportEditor;
	
	/** Control buttons on the top */
	private Button btnWord;
	private Button btnPdf;
	private Button btnPrint;
	private Button btnSubmit;
	private Label lblReadOnly;

	/** The v-box that displays the generated report page images */
	private VBox display;
	
	/** Property that reports the number of pages in the report, if any */
	private IntegerProperty pageResults;
	
	/** List of the generated report page images */
	private List<ImageView> imageResults;
	
	/** Temporary DOCX and PDF files of the generated report */
	private List<File> fileResults;
	
	/** A scroller that displays the report pages */
	private ScrollPane scroller;
	
	/** Reference to the JCAAppControlService interface */
	private JCAAppControlService appControlService;
	
	/** Reference to the IPropertyService properties */
	private static IPropertyService prop = ServiceUtil.get(IPropertyService.class);
	/**
	 * This field is static, so the remembered save folder is shared by every ReportPane. It is
	 * read from the properties once, when the class loads, and updated in memory on each save.
	 */
	private static String initialPdfPath = prop.getOrDefault("pdf.save.folder", "");

	/** Constructor creates the title bar and the scrollable page display */
	public ReportPane(AssessmentData data, ReportEditor reportEditor) {

		this.data = data;
		this.reportEditor = reportEditor;
		
		pageResults = new SimpleIntegerProperty(0);
		imageResults = new ArrayList<>();
		fileResults = new ArrayList<>();
		
        this.appControlService = ServiceUtil.get(JCAAppControlService.class);
		
		// Add a style class to this v-box
		getStyleClass().add("jca-editor");

		// Add an h-box holding the pane title
		HBox controls = new HBox();
		controls.setAlignment(Pos.BOTTOM_LEFT);
		// This h-box is a child of this v-box (vertical)		
		Label title = Forms.createTitle(JcaRes.get("report.pane.title"));
		controls.getChildren().addAll(title);
		controls.setPadding(new Insets(0, 50, 0, 0));
		getChildren().addAll(controls);
		// Without write access to this assessment, the title bar controls are disabled.
		controls.setDisable( !AccessControl.hasAccess("jca", "write", this.data) );
		
		// Create the v-box for displaying images of report pages
		// Create the scroller that holds the page-wise display
		display = new VBox();
		scroller = new ScrollPane(display);
		getChildren().add(scroller);
		scroller.setFitToWidth(true);
		scroller.setFitToHeight(true);
		
		// Add event handler to handle page up/page down key events
		UiUtil.installPageUpDownBehavior(this, scroller, display);

	}

	private void doSubmit() {
		// If this is a demo then do nothing, return
		if (App.isDemoMode()) {
		    return;
		}

		// Check if this can be submitted
		if ( ! data.canSubmit() ) {
		    String title = JcaRes.get("report.submit.breach.incomplete.title");
		    String header = JcaRes.get("report.submit.breach.incomplete.header");
		    List<BreachData> incBreaches = data.listIncompleteBreaches();
		    StringBuilder builder = new StringBuilder();
		    for (BreachData bd : incBreaches) {
		        builder.append(bd.getDescription());
		        builder.append(", ");
		    }
		    // These two deletes drop the trailing ", ", so "A, B, " becomes "A, B". This relies on
		    // canSubmit being false only when at least one incomplete breach is listed.
		    builder.deleteCharAt(builder.length()-1);
		    builder.deleteCharAt(builder.length()-1);
		    String msg = String.format(
		            JcaRes.get("report.submit.breach.incomplete.message"),
		            builder.toString());
		    Message.info(title, header, msg);
		    return;
		}

		if (Message.confirm(Res.get("message.title.confirm"),
				JcaRes.get("report.submit.confirm"))) {
			// The assessment is marked submitted only if the user confirms.
			data.setSubmitted(true);
		}	
	}
	
	/**
	 * Index 1 is the PDF written by generate, so this needs a successful generate first. The
	 * default name replaces the last extension of the assessment file. For example, "site.db"
	 * becomes "site.pdf", and a name with no dot just gets ".pdf" appended.
	 */
	public void saveAsPdf() {
		// Save the pdf 
		saveAs(fileResults.get(1), StringUtils.substringBeforeLast(
			AssessmentManager.inst().getCurrentAssessmentFile().getName(), ".") + ".pdf");
	}

    /**
     * Copy the given file into a destination location by prompting the
     * user with a PDF file save dialog. The chosen folder is remembered
     * for the next save.
     * 
     * @param file the source File whose contents are saved
     * @param fileName the default file name to offer in the file save dialog
     */
    private void saveAs(File file, String fileName) {
        
        // Default to the My Documents folder if no folder was remembered or it is gone
        if (initialPdfPath.isEmpty() || !new File(initialPdfPath).isDirectory()) {
            initialPdfPath = DBManager.getMyDocumentsSubFolder("").toString();
        }
        FileChooser fc = new FileChooser();
        fc.setInitialDirectory(new File(initialPdfPath));
        fc.setInitialFileName(fileName);
        FileChooser.ExtensionFilter pdf_files = 
                new FileChooser.ExtensionFilter("PDF files", "*.pdf");
        fc.getExtensionFilters().add(pdf_files);
        fc.setSelectedExtensionFilter(pdf_files);
        // A null result means the dialog was cancelled; nothing is remembered and nothing is
        // copied.
        File destFile = fc.showSaveDialog(null);
        if (destFile == null) {
            return;
        }
        
        // The folder is remembered and saved before the copy starts, so it is kept even if the
        // copy fails.
        initialPdfPath = destFile.getParentFile().toString();
        prop.put("pdf.save.folder", initialPdfPath);
        prop.save();
        
        LongProperty bytesProperty = new SimpleLongProperty(0);
        
        // Copy the document to the chosen file
        FileCopyTask task = new FileCopyTask(bytesProperty, file, destFile);
        task.setOnRunning(wse -> { 
            appControlService.setBusy(true, JcaRes.get("report.saving")); 
        });
        task.setOnSucceeded(wse -> {
            // A false value means the copy finished but reported an error. An exception ends in
            // onFailed instead. Both paths clear the busy state.
            if ( ! task.getValue() ) {
                String msg = String.format(Res.get("reporttab.file.copy.failed"), 
                        task.getErrorMessage());
                Message.error(Res.get("message.title.error"), msg);
            }
            appControlService.setBusy(false);
        });
        task.setOnFailed(wse -> {
            appControlService.setBusy(false);
            log.error("Error in FileCopyTask", task.getException());
            Message.error(task, "");
        });
        TaskUtil.start(task);
        
    }

    public void doPrint() {

		// An empty list means no report has been generated. Otherwise index 1 is the PDF file.
		if (fileResults.size() == 0) {
			return;
		}
		PrintPdfTask task = new PrintPdfTask(fileResults.get(1));
		task.setOnSucceeded(wse -> { 
			if ( ! task.getValue() ) {
			    String msg = String.format(Res.get("reporttab.print.failed"), 
			            task.getErrorMessage());
			    Message.error(Res.get("message.title.error"), msg);
			}
			appControlService.setBusy(false); 
		});
		task.setOnFailed(wse -> {
			appControlService.setBusy(false);
			log.error("Error in PrintPdfTask", task.getException());
			Message.error(task, "");
		});
		task.setOnCancelled(wse -> {appControlService.setBusy(false); });
		TaskUtil.start(task);		
	}
	
	/**
	 * The task fills fileResults, imageResults and pageResults in place, so they are cleared first
	 * to avoid mixing in pages from a previous run.
	 */
	public void generate() {
		
		// Clear the existing report page images
		display.getChildren().clear();
		// Clear the list of generated files and page images
		fileResults.clear();
		imageResults.clear();
		
		// Get the maximum number of report pages property
		int maxPages = prop.getOrDefault("max.report.preview.pages", 40);

		// Start the Generate Report Task
		// The report to be generated is always a SUMMARY.
		GenerateReportTask task = new GenerateReportTask(
		        pageResults, fileResults, imageResults, ReportType.SUMMARY, 
				this.data.getClientDocumentId(),
				maxPages);
		task.setOnRunning(wse -> { 
		    appControlService.setBusy(true, JcaRes.get("report.generating"));
		});
		task.setOnFailed(wse -> { 
			appControlService.setBusy(false); 
		    log.error("Error in GenerateReportTask", task.getException());
		    Message.error(task, "");
		});
		task.setOnSucceeded(wse -> { 

			// Check report task return value
			if ( task.getValue() ) {
				// Task completed successfully, log paths to the temporary files
				// fileResults.get(0) - word doc, fileResults.get(1) - pdf file output
				log.info("Wrote temporary Word file to: "
						+ fileResults.get(0).getAbsolutePath());
				log.info("Wrote temporary PDF file to: "
						+ fileResults.get(1).getAbsolutePath());
			} else {
			    // Task failed, show error message
			    String msg = String.format(Res.get("reporttab.generate.failed"), 
		                task.getErrorMessage());
			    Message.error(Res.get("message.title.error"), msg);
			    // Add the failure message as a label to display
                display.getChildren().add(new Label(msg));
                appControlService.setBusy(false);
                return;
			}
			
			// Load the page images into the scrollable display
			int page = 0;
			for (ImageView result : imageResults) {
				++page;
				result.setPreserveRatio(true);			
				// Ensure that if the window is resized, so is the image upto the scroller width
				result.fitWidthProperty().bind(display.widthProperty().subtract(30));

				// Put this ImageView into its own v-box so that it can be right-aligned
				VBox box = new VBox();
				box.setAlignment(Pos.TOP_RIGHT);				
				box.getChildren().add(result);
				display.getChildren().add(box);
				display.getChildren().add(new Separator());
			}

			// Handle larger than max pages
			if (pageResults.get() > maxPages) {
			    String msg = String.format(Res.get("reporttab.overflow"), maxPages, pageResults.get());
                Label overflow = new Label(msg);
                overflow.getStyleClass().add("label-overflow");
                display.getChildren().add(overflow);
			}

			appControlService.setBusy(false);
			// Focus is taken so the page up/down handling installed on this pane receives key
			// events.
			requestFocus();

		});
        TaskUtil.start(task);

	}

	// Creates a blue styled button with the given text
	private JFXButton createButton(String text) {
		JFXButton btn = new JFXButton(text);
		btn.getStyleClass().add("jfx-button-blue");
		return btn;
	}
	
	/** Returns true if we have an existing report */
	public boolean hasReport() {
		// This counts any child of the display, including the failure label that generate adds.
		return display.getChildren().size() > 0;
	}

}
