/*
 * Drives the report stage of the running program on one assessment. openAssessment saves the
 * assessment to a .jcat and loads it through AssessmentManager; each test then enters the REPORT
 * stage and inspects the ReportEditor's node tree. find walks the scene graph, pages collects the
 * preview ImageViews, and files reads ReportPane's private fileResults. All UI access goes through
 * fx, and results that appear later are awaited with waitFor. Tests share the loaded assessment
 * and the property service, so any test that changes a property puts it back in a finally block.
 */
package com.oe.jca.reports;

import static com.oe.jca.AppHarness.fx;
import static com.oe.jca.AppHarness.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.oe.common.bundles.Res;
import com.oe.common.framework.workspace.WorkspaceManager;
import com.oe.common.model.ClientDocumentId;
import com.oe.common.reports.FileCopyTask;
import com.oe.common.services.IPropertyService;
import com.oe.common.util.ServiceUtil;
import com.oe.jca.AppHarness;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.model.AnnoNote;
import com.oe.jca.model.AssessmentData;
import com.oe.jca.model.BreachData;
import com.oe.jca.model.JcaId;
import com.oe.jca.services.JcaDocumentManager;
import com.oe.jca.ui.MainWindowTest;
import com.oe.jca.ui.ReportPane;
import com.oe.jca.ui.navigator.ReportEditor;
import com.oe.jca.ui.refined.AssessmentManager;
import com.oe.jca.ui.refined.Stage;
import com.oe.jca.ui.refined.filemanager.DBManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.SimpleLongProperty;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.image.ImageView;
import javafx.stage.Window;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.contentstream.PDFStreamEngine;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.text.PDFTextStripper;
import org.docx4j.XmlUtils;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.junit.BeforeClass;
import org.junit.Test;

/** The report jobs in the running program, on an assessment of two breaches read from a saved .jcat. */
public class ReportJobsTest {

    /**
     * Shared by all tests: the workspace whose scene holds the menu bar, the report pane of the
     * loaded assessment, and the registered property service.
     */
    private static WorkspaceManager<String> wsm;
    private static ReportEditor editor;
    private static IPropertyService prop;

    @BeforeClass
    public static void openAssessment() throws Exception {
        MainWindowTest.start();   // logged in, and the main window's helpers set up
        wsm = AppHarness.start();
        prop = ServiceUtil.get(IPropertyService.class);
        AssessmentData data = new AssessmentData();
        // put and saveAs both look the document up by this ID, so it must be set before either is
        // called.
        data.setClientDocumentId(new ClientDocumentId(data.getServerFileName()));
        data.getDoc().setName("Spill in bay 4");
        data.getDoc().setAuthor("Ann Lee");
        data.getIncident().setLocation("Warehouse North");
        data.getIncident().setDateAnalysis(1700000000000L);
        data.getEmployeeInfo().setFirstName("Ann");
        data.getEmployeeInfo().setLastName("Lee");
        data.getEmployeeInfo().setEmail("ann.lee@example.com");
        data.getInvestigation().setActual("The valve was left open");
        data.getInvestigation().setExplain("Rushed shift change");
        // Two breaches, each with one note, so the report carries two breach sections, which the
        // first test's image counts rely on.
        data.getBreaches().add(breach("Left valve open", JcaId.A, "AY", "Crew lead saw it"));
        data.getBreaches().add(breach("Skipped the checklist", JcaId.C, "C", "Checklist was in the office"));
        data.getBreaches().get(0).setDescription("Walked away from an open valve");
        data.getBreaches().get(0).setSystemAction("Add an interlock");
        data.getBreaches().get(0).setEmployeeAction("Coaching on the checklist");
        data.getBreaches().get(1).setExpectation("Checklist signed at every shift end");
        JcaDocumentManager.inst().put(data.getClientDocumentId(), data);
        File file = Files.createTempDirectory("rep").resolve("spill.jcat").toFile();
        JcaDocumentManager.inst().saveAs(data.getClientDocumentId(), file);
        // Loading from the saved file goes through the program's own open path; the call runs on
        // the FX thread.
        fx(() -> AssessmentManager.inst().loadAssessment(file, false));
        // The report stage's pane is cast to ReportEditor; the tests look up its buttons and
        // preview pages from here.
        editor = (ReportEditor) Stage.REPORT.getPane();
    }

    /**
     * Builds a breach on the given path and hangs its note on the node for the whole path.
     */
    private static BreachData breach(String name, JcaId start, String path, String note) {
        BreachData breach = new BreachData();
        breach.setName(name);
        breach.setStart(start);
        breach.setPath(JcaId.byPath(path));
        AnnoNote annoNote = new AnnoNote();
        annoNote.setValue(note);
        breach.addNote(JcaId.byPath(path), annoNote);
        return breach;
    }

    /**
     * Depth-first collection of every node of the given type, including the start node, into the
     * passed list; it reads live children, so callers run it on the FX thread.
     */
    private static <T> List<T> find(Node node, Class<T> type, List<T> found) {
        if (type.isInstance(node)) {
            found.add(type.cast(node));
        }
        if (node instanceof Parent) {
            ((Parent) node).getChildrenUnmodifiable().forEach(c -> find(c, type, found));
        }
        return found;
    }

    /**
     * Preview pages are the ImageViews under the editor; an empty list means no preview is shown
     * yet.
     */
    private static List<ImageView> pages() {
        return fx(() -> find(editor, ImageView.class, new ArrayList<>()));
    }

    /** Leaves the report stage and enters it again, as the header steps do, and waits for a preview. */
    private static List<ImageView> reenterReport() throws Exception {
        // Switching to another stage and back triggers the stage entry that decides whether to
        // regenerate; the wait then lasts until at least one page is shown.
        fx(() -> AssessmentManager.inst().setCurrentStage(Stage.EVENT_DETAILS));
        fx(() -> AssessmentManager.inst().setCurrentStage(Stage.REPORT));
        waitFor(() -> !pages().isEmpty(), 90);
        return pages();
    }

    @SuppressWarnings("unchecked")
    private static List<File> files() throws Exception {
        // fileResults is private, so reflection reads it from the first ReportPane under the
        // editor. Index 0 is the docx and 1 is the PDF, as the reads in the first test show.
        Field f = ReportPane.class.getDeclaredField("fileResults");
        f.setAccessible(true);
        return (List<File>) f.get(fx(() -> find(editor, ReportPane.class, new ArrayList<>()).get(0)));
    }

    /**
     * Scans every open window for a DialogPane that has an OK button and returns the first one, or
     * null when none is open.
     */
    private static DialogPane alert() {
        return Window.getWindows().stream().flatMap(w -> find(w.getScene().getRoot(), DialogPane.class, new ArrayList<>()).stream())
                .filter(p -> p.lookupButton(ButtonType.OK) != null).findFirst().orElse(null);
    }

    /** Presses OK on the open alert and returns its text. */
    private static String closeAlert() throws Exception {
        // Polls until an alert appears, then fires OK and reads the content text in the same FX
        // call, so the pane cannot change in between.
        waitFor(() -> fx(ReportJobsTest::alert) != null, 30);
        return fx(() -> {
            DialogPane pane = alert();
            ((Button) pane.lookupButton(ButtonType.OK)).fire();
            return pane.getContentText();
        });
    }

    @Test
    public void filePrintPreviewsTheReportAndWritesPdfAndDocx() throws Exception {
        // A new comment on each run shows that the report reflects the current document.
        String comment = "Comment " + System.nanoTime();
        fx(() -> AssessmentManager.inst().setCurrentStage(Stage.EVENT_DETAILS));
        fx(() -> AssessmentManager.inst().getAssessmentData().getInvestigation().setAdditionalComments(comment));
        // Fires File > Print by matching the localized item text across all menus; the stage must
        // then move to REPORT and show a preview.
        fx(() -> ((MenuBar) wsm.getScene().getRoot().lookup(".menu-bar")).getMenus().forEach(m -> m.getItems().stream()
                .filter(i -> JcaRes.get("app.menu.file.print").equals(i.getText())).forEach(MenuItem::fire)));
        waitFor(() -> !pages().isEmpty(), 90);
        assertEquals(Stage.REPORT, AssessmentManager.inst().getCurrentStage());
        String[] expected = {"Spill in bay 4", "Warehouse North", "Ann Lee", "ann.lee@example.com",
            "The valve was left open", "Rushed shift change", comment, "Left valve open", "Skipped the checklist",
            JcaRes.get("breach.classification.A"), JcaRes.get("breach.classification.C"), "Walked away from an open valve",
            "Checklist signed at every shift end", "Add an interlock", "Coaching on the checklist", "Crew lead saw it",
            "Checklist was in the office", JcaRes.get("reportgen.label.definitions"), JcaRes.get("reportgen.label.definitions.coaching.desc")};
        // One preview ImageView is expected per PDF page, which holds while the PDF stays within
        // the preview page limit.
        try (PDDocument pdf = PDDocument.load(files().get(1))) {
            assertEquals(pdf.getNumberOfPages(), pages().size());
            // Whitespace is collapsed so that expected strings wrapped across lines still match.
            String text = new PDFTextStripper().getText(pdf).replaceAll("\\s+", " ");
            int[] drawn = {0};
            // Counts the Do operators, each of which draws an XObject such as an image; all other
            // operators are ignored.
            PDFStreamEngine engine = new PDFStreamEngine() {
                @Override
                protected void processOperator(Operator operator, List<COSBase> operands) {
                    drawn[0] += "Do".equals(operator.getName()) ? 1 : 0;
                }
            };
            for (PDPage page : pdf.getPages()) {
                engine.processPage(page);
            }
            // With two breaches the expected count is the page count plus 2. An added image or a
            // change in page count breaks it.
            assertEquals("a logo on each page and one chart per breach", pdf.getNumberOfPages() + 2, drawn[0]);
            WordprocessingMLPackage docx = WordprocessingMLPackage.load(files().get(0));
            String xml = XmlUtils.marshaltoString(docx.getMainDocumentPart().getJaxbElement());
            for (String s : expected) {
                assertTrue(s, text.contains(s));
                assertTrue(s, xml.contains(s));
            }
            // The docx must contain exactly three parts whose names contain media; only the count
            // is pinned, not which images they are.
            assertEquals(3, docx.getParts().getParts().keySet().stream().filter(n -> n.getName().contains("media")).count());
        }
    }

    @Test
    public void reportRegeneratesOnlyWhenTheDocumentChangedAndStopsAtThePageLimit() throws Exception {
        ImageView first = reenterReport().get(0);
        // Re-entering without edits must return the same ImageView instance, which shows that no
        // regeneration ran.
        assertSame("unchanged document: the preview is kept", first, reenterReport().get(0));

        // With the preview limit at 2, an edit forces regeneration. Only 2 pages are then shown,
        // though the PDF is longer, and an overflow label reports the shown and total pages. The
        // finally block puts 40 back for the other tests.
        prop.put("max.report.preview.pages", "2");
        try {
            fx(() -> AssessmentManager.inst().getAssessmentData().getInvestigation().setRespond("Retrained"));
            List<ImageView> pages = reenterReport();
            assertNotSame(first, pages.get(0));
            assertEquals(2, pages.size());
            int total;
            try (PDDocument pdf = PDDocument.load(files().get(1))) {
                total = pdf.getNumberOfPages();
            }
            assertTrue(total > 2);
            List<Label> labels = fx(() -> find(editor, Label.class, new ArrayList<>()));
            // The label text is reporttab.overflow formatted with the shown count first and the
            // PDF's total second, e.g. 2 then the total.
            assertTrue(labels.stream().anyMatch(l -> l.getStyleClass().contains("label-overflow")
                    && l.getText().equals(String.format(Res.get("reporttab.overflow"), 2, total))));
        } finally {
            prop.put("max.report.preview.pages", "40");
        }
    }

    @Test
    public void printWithoutPrinterShowsTheErrorAndPrintProhibitedHidesTheButton() throws Exception {
        reenterReport();
        Button print = fx(() -> (Button) editor.lookup("#butPrint"));
        assertTrue(fx(print::isVisible));
        // With no print service available, printing fails and the alert shows
        // reporttab.print.failed formatted with that message.
        fx(print::fire);
        assertEquals(String.format(Res.get("reporttab.print.failed"), "no print service available"), closeAlert());

        prop.put("print.prohibited", "true");
        try {
            // A new ReportEditor is built so that its button reflects the changed setting.
            assertFalse(fx(() -> new ReportEditor().lookup("#butPrint").isVisible()));
        } finally {
            prop.put("print.prohibited", "false");
        }
    }

    @Test
    public void aReportThatCannotBeGeneratedShowsWhyAndLeavesTheFailureInThePane() throws Exception {
        AssessmentData unknown = new AssessmentData();
        // An ID that was never put in the manager makes generation fail; the pane is built
        // directly rather than through the stage.
        unknown.setClientDocumentId(new ClientDocumentId("not-registered"));
        ReportPane pane = fx(() -> new ReportPane(unknown, editor));
        fx(pane::generate);
        String msg = closeAlert();
        // The message must begin with the fixed part of the failure format and be longer than 35
        // characters, so text follows that fixed part.
        assertTrue(msg, msg.startsWith(String.format(Res.get("reporttab.generate.failed"), "")) && msg.length() > 35);
        // hasReport turning true after the failure shows that the pane keeps the failed result.
        waitFor(() -> fx(pane::hasReport), 10);
    }

    @Test
    public void savePdfCopiesThroughFileCopyTaskAndReportsAFailedCopy() throws Exception {
        reenterReport();
        File src = files().get(1);
        File dest = Files.createTempDirectory("pdf").resolve("out.pdf").toFile();
        SimpleLongProperty bytes = new SimpleLongProperty();
        // The task runs on this thread. bytes receives the number of bytes copied, which must
        // equal the source file's length.
        FileCopyTask copy = new FileCopyTask(bytes, src, dest);
        copy.run();
        assertTrue(copy.get());
        assertEquals(src.length(), bytes.get());
        assertArrayEquals(Files.readAllBytes(src.toPath()), Files.readAllBytes(dest.toPath()));

        // A destination under a folder that does not exist makes the copy return false, with an
        // error message containing that folder's name.
        FileCopyTask failed = new FileCopyTask(new SimpleLongProperty(), src, new File(dest.getParentFile(), "missing/out.pdf"));
        failed.run();
        assertFalse(failed.get());
        assertTrue(failed.getErrorMessage().contains("missing"));
    }

    @Test
    public void savePdfRemembersTheFolderAndFallsBackWhenItIsGone() throws Exception {
        reenterReport();
        Button save = fx(() -> (Button) editor.lookup("#butSavePDF"));
        long size = files().get(1).length();
        File folder = Files.createTempDirectory("saved").toFile();
        // choose fires the save button and answers the file chooser with the given path; the copy
        // is done once the saved file's size matches the PDF.
        MainWindowTest.choose(save::fire, folder + "/first.pdf", false);
        waitFor(() -> new File(folder, "first.pdf").length() == size, 20);
        // The folder of a successful save is stored under pdf.save.folder.
        assertEquals(folder.getPath(), prop.get("pdf.save.folder"));

        // Once the remembered folder is deleted, a bare file name is saved into DBManager's
        // documents subfolder instead.
        FileUtils.deleteDirectory(folder);
        MainWindowTest.choose(save::fire, "second.pdf", false);
        File second = DBManager.getMyDocumentsSubFolder("").resolve("second.pdf").toFile();
        waitFor(second::isFile, 20);
    }
}
