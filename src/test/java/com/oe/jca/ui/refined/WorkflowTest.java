/*
 * Drives the assessment workflow through the live JavaFX pages, from event details through
 * investigation, breach, algorithm and actions, and checks both what the pages show and what lands
 * in the AssessmentData behind them. The static AssessmentManager is fetched once after the
 * harness starts logged in, and all tests share it, while @Before gives each test a fresh
 * assessment on the event details stage. Scene reads and writes go through AppHarness.fx. Any
 * action that opens a confirm or warning dialog is posted with Platform.runLater instead, so the
 * test thread stays free to find and press the dialog's button with press. sync lets work the
 * pages queue settle before a test asserts.
 */
package com.oe.jca.ui.refined;

import static com.oe.jca.AppHarness.fx;
import static com.oe.jca.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.oe.common.ui.components.JFXReferenceComboBox;
import com.oe.common.util.ServiceUtil;
import com.oe.jca.AppHarness;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.model.AssessmentData;
import com.oe.jca.model.BreachData;
import com.oe.jca.model.JcaId;
import com.oe.jca.model.references.Organization;
import com.oe.jca.services.JCAAppControlService;
import com.oe.jca.services.JcaDocumentManager;
import com.oe.jca.services.references.LocationService;
import com.oe.jca.services.references.OrganizationService;
import com.oe.jca.ui.refined.HeaderStageControl.StageStatus;
import com.oe.jca.ui.refined.chart.RefinedChartStage;

import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;
import javafx.stage.Window;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The workflow pages, their side panes and the rules they rest on, behind the licence check. */
public class WorkflowTest {
    private static AssessmentManager am;
    /**
     * Each new assessment is pointed at this file, and the status test saves to it and reads it
     * back, so a run overwrites it.
     */
    private static final File FILE = new File(System.getProperty("user.home"), "workflow.jcat");
    /**
     * The object createAssessment returned; tests read its fields to prove that page edits were
     * written through to the model.
     */
    private AssessmentData data;

    @BeforeClass
    public static void start() throws Exception {
        // The app is started logged in before the manager is fetched, and every test drives the
        // pages this one manager backs.
        AppHarness.startLoggedIn();
        am = AssessmentManager.inst();
    }

    /** A new assessment as File > New leaves it once its file is chosen. */
    @Before
    public void newAssessment() {
        // The file is set before createAssessment and the stage last, so the event details page is
        // on screen and bound to the new data when the test body starts.
        data = fx(() -> {
            am.setCurrentAssessmentFile(FILE);
            AssessmentData created = am.createAssessment();
            am.setCurrentStage(Stage.EVENT_DETAILS);
            return created;
        });
    }

    @Test
    public void eventDetailsAreKeptAndTheChoosersComeFromTheReferenceServices() throws Exception {
        // The organization is added before the page is left and re-entered; the "[Ops]" check
        // shows that the revisit is what loads the chooser items from the service.
        ServiceUtil.get(OrganizationService.class).add(new Organization("Ops"));
        fx(() -> am.setCurrentStage(Stage.INVESTIGATION));
        fx(() -> am.setCurrentStage(Stage.EVENT_DETAILS));
        Node page = Stage.EVENT_DETAILS.getPane();
        JFXReferenceComboBox<?> org = node(page, "empOrg");
        assertEquals("[Ops]", fx(() -> org.getItems().toString()));
        InformationPane info = find(InformationPane.class);
        // With no employee named yet, the information pane's red label holds the empty-employee
        // text.
        assertEquals(JcaRes.get("sequence.employee.empty"), fx(() -> ((Label) info.lookup(".red")).getText()));

        // All fields are filled and Next is fired in one FX step, so the page validates a complete
        // form.
        fx(() -> {
            text(page, "firstName", "Ann");
            text(page, "lastName", "Lee");
            text(page, "eventTitle", "Slip at dock");
            org.getEditor().setText("Ops");
            ((JFXReferenceComboBox<?>) node(page, "empLocation")).getEditor().setText("Dock 4");
            button(page, JcaRes.get("button.next")).fire();
        });
        assertEquals(Stage.INVESTIGATION, am.getCurrentStage());
        // The event title becomes the document name.
        assertEquals("Slip at dock", data.getDoc().getName());
        assertEquals("Ops", data.getEmployeeInfo().getOrganization().getName());
        assertEquals("Dock 4", data.getEmployeeInfo().getLocations().get(0).getName());
        assertEquals("Dock 4", ServiceUtil.get(LocationService.class).getAll().get(0).getName());
        assertEquals(1, ServiceUtil.get(OrganizationService.class).getAll().size());
        // The information pane shows first and last name joined by a space.
        assertTrue(fx(() -> info.lookupAll(".label").stream().anyMatch(l -> "Ann Lee".equals(((Label) l).getText()))));
    }

    @Test
    public void eventDetailsCheckTheEmailAndTheDates() throws Exception {
        Node page = Stage.EVENT_DETAILS.getPane();
        DatePicker hired = node(page, "hireDate");
        DatePicker breach = node(page, "startDate");
        DatePicker report = node(page, "reportDate");
        LocalDate today = LocalDate.now();

        // A malformed email marks the field with the "error" style class as soon as it is typed.
        fx(() -> text(page, "email", "ann@nowhere"));
        assertTrue(fx(() -> node(page, "email").getStyleClass().contains("error")));
        // Next opens a warning dialog here, so it is posted and the test presses OK; the stage
        // must stay on event details.
        Platform.runLater(() -> button(page, JcaRes.get("button.next")).fire());
        press("OK");
        assertEquals(Stage.EVENT_DETAILS, am.getCurrentStage());

        fx(() -> {
            text(page, "email", "ann@example.com");
            // A hire date 51 years back is kept in the model (checked below), but Next still stops
            // with a dialog.
            hired.setValue(today.minusYears(51));
        });
        Platform.runLater(() -> button(page, JcaRes.get("button.next")).fire());
        press("OK");
        assertEquals(Stage.EVENT_DETAILS, am.getCurrentStage());
        assertEquals(today.minusYears(51), data.getEmployeeInfo().getDateHiredAsLocalDate());

        // Worked through: a hire date 3 days ahead is clamped to today; the report date is set 10
        // days back, then a breach date 5 days back, which is later and pushes the report date to
        // today-5.
        fx(() -> {
            hired.setValue(today.plusDays(3));
            report.setValue(today.minusDays(10));
            breach.setValue(today.minusDays(5));
        });
        assertEquals(today, hired.getValue());
        assertEquals("a later breach date pushes the report date", today.minusDays(5), data.getIncident().getDateAnalysisAsLocalDate());
        // A report date of today-8 falls before the breach at today-5, so the page replaces it
        // with today rather than keeping it.
        fx(() -> report.setValue(today.minusDays(8)));
        assertEquals("a report date before the breach becomes today", today, data.getIncident().getDateAnalysisAsLocalDate());
        // A breach date 2 days ahead is clamped to today like the hire date.
        fx(() -> breach.setValue(today.plusDays(2)));
        assertEquals(today, data.getIncident().getDateBreachAsLocalDate());
        fx(() -> button(page, JcaRes.get("button.next")).fire());
        assertEquals(Stage.INVESTIGATION, am.getCurrentStage());

        fx(() -> am.setAssessmentData(null));   // a hire date picked with no assessment loaded goes nowhere
        fx(() -> hired.setValue(today.minusYears(2)));
        // Scans every showing window for a label carrying the unexpected-error header; finding one
        // would mean the hire-date listener threw with no assessment loaded.
        assertFalse("no internal error", fx(() -> Window.getWindows().stream().filter(Window::isShowing).anyMatch(w -> all(w.getScene().getRoot(),
                Label.class).stream().anyMatch(l -> JcaRes.get("app.unexpected.error.header").equals(l.getText())))));
    }

    @Test
    public void investigationAnswersAreKeptAndNextGoesToTheBreach() throws Exception {
        fx(() -> am.setCurrentStage(Stage.INVESTIGATION));
        Node page = Stage.INVESTIGATION.getPane();
        // Typing is enough: the text reaches the investigation's actual field with no save or
        // Next.
        fx(() -> text(page, "whatHappened", "Slipped on a wet floor"));
        assertEquals("Slipped on a wet floor", data.getInvestigation().getActual());
        fx(() -> button(page, JcaRes.get("button.next")).fire());
        assertEquals(Stage.BREACH, am.getCurrentStage());
    }

    @Test
    public void breachTypeAndTextsWithTheChangeConfirm() throws Exception {
        fx(() -> am.setCurrentStage(Stage.BREACH));
        Node page = Stage.BREACH.getPane();
        // Next stays disabled until a breach type is chosen.
        assertTrue(node(page, "butNext").isDisabled());
        // Choosing type A starts the current breach at A and shows the encroached text area, not
        // the expectation one.
        fx(() -> ((ButtonBase) node(page, "breachA")).fire());
        BreachData breach = am.getCurrentBreach();
        assertEquals(JcaId.A, breach.getStart());
        assertTrue(node(page, "encroached").isVisible() && !node(page, "expectation").isVisible());
        fx(() -> text(page, "conduct", "Crossed the wet floor"));
        assertEquals("Crossed the wet floor", breach.getDescription());

        // Changing the type asks for confirmation, so the fire is posted; Cancel must leave type A
        // in place.
        Platform.runLater(() -> ((ButtonBase) node(page, "breachB")).fire());
        press("Cancel");
        assertEquals(JcaId.A, am.getCurrentBreach().getStart());
        Platform.runLater(() -> ((ButtonBase) node(page, "breachB")).fire());
        // OK switches the same breach to B instead of adding one (the count stays 1) and clears
        // its description; sync lets the help pane pick up the B definition.
        press("OK");
        assertEquals(JcaId.B, am.getCurrentBreach().getStart());
        sync();
        HelpPane help = find(HelpPane.class);
        assertEquals(JcaRes.get("jcaid.def.breachTypeB"), fx(() -> ((Label) node(help, "lblDefinition")).getText()));
        assertEquals(1, data.getBreaches().size());
        assertEquals("", am.getCurrentBreach().getDescription());
        assertTrue(node(page, "expectation").isVisible());
        fx(() -> ((ButtonBase) node(page, "butNext")).fire());
        assertEquals(Stage.ALGORITHM, am.getCurrentStage());
    }

    @Test
    public void breachListAddSelectAndDeleteInTheInformationPane() throws Exception {
        fx(() -> am.setCurrentStage(Stage.BREACH));
        InformationPane info = find(InformationPane.class);
        // Creates the first breach through the information pane and keeps it to reselect later.
        fx(() -> ((ButtonBase) node(info, "butCreateBreach")).fire());
        BreachData first = am.getCurrentBreach();
        // The add-breach entry appends a second breach, names it "Breach 2" and makes it current.
        fx(() -> click(info.lookup(".add-breach")));
        assertEquals(2, data.getBreaches().size());
        assertEquals("Breach 2", am.getCurrentBreach().getName());

        // The first breach-info entry belongs to the first breach, so clicking it makes that
        // breach current again.
        fx(() -> click(info.lookupAll(".breach-info").iterator().next()));
        assertEquals(first, am.getCurrentBreach());
        // The icon inside the current entry deletes that breach after OK; the one left, "Breach
        // 2", becomes current.
        Platform.runLater(() -> click(info.lookup(".breach-info.current .glyphicon")));
        press("OK");
        assertEquals(1, data.getBreaches().size());
        assertEquals("Breach 2", am.getCurrentBreach().getName());
    }

    @Test
    public void algorithmAnswersNotesPathAndTheChangeAnswerConfirm() throws Exception {
        Node page = toAlgorithm();
        ButtonBase yes = node(page, "butYes");
        ButtonBase no = node(page, "butNo");
        ButtonBase next = node(page, "butNext");
        // Next stays disabled until the question has an answer.
        assertTrue(next.isDisabled());
        fx(() -> no.fire());
        fx(() -> text(page, "txtNote", "Knew the rule"));
        assertFalse(next.isDisabled());
        // The note is stored as the first note of node A on the current breach.
        assertEquals("Knew the rule", am.getCurrentBreach().getOrCreate(JcaId.A).getNotes().get(0).getValue());
        // Next appends the answer letter to the path: A answered No gives "AN"; sync lets the page
        // finish moving.
        fx(() -> next.fire());
        sync();
        assertEquals("AN", am.getCurrentBreach().getPath().getPath());
        // Back trims the path to "A" and restores the earlier answer's "isanswer" style and its
        // note.
        fx(() -> button(page, JcaRes.get("button.back")).fire());
        sync();
        assertEquals("A", am.getCurrentBreach().getPath().getPath());
        assertTrue(no.getStyleClass().contains("isanswer"));
        assertEquals("Knew the rule", fx(() -> ((TextInputControl) node(page, "txtNote")).getText()));

        // Changing a stored answer asks for confirmation: Cancel keeps No marked, Continue marks
        // Yes instead.
        Platform.runLater(yes::fire);
        press("Cancel");
        assertTrue(no.getStyleClass().contains("isanswer"));
        Platform.runLater(yes::fire);
        press("Continue");
        assertTrue(yes.getStyleClass().contains("isanswer"));
        fx(() -> next.fire());
        sync();
        // "AY" is a terminal node, so Next leaves the algorithm and opens the actions stage.
        assertEquals("AY", am.getCurrentBreach().getPath().getPath());
        assertEquals("a terminal node moves on to the actions", Stage.ACTION, am.getCurrentStage());
    }

    @Test
    public void actionsPageKeepsTheActionsAndTheTitleAndBackReturnsToTheQuestion() throws Exception {
        Node page = toAlgorithm();
        fx(() -> ((ButtonBase) node(page, "butYes")).fire());
        fx(() -> ((ButtonBase) node(page, "butNext")).fire());
        sync();
        Node actions = Stage.ACTION.getPane();
        assertEquals(Stage.ACTION, am.getCurrentStage());
        // A terminal path fills the system recommendation label with text.
        assertFalse(fx(() -> ((Label) node(actions, "recActionsSystem")).getText()).isEmpty());
        fx(() -> {
            text(actions, "systemActionDetails", "Mark wet floors");
            // The title field is edited after butEditTitle is clicked; the ENTER key press commits
            // it as the breach name.
            click(node(actions, "butEditTitle"));
            text(actions, "txtBreachTitle", "Wet floor");
            node(actions, "txtBreachTitle").fireEvent(new javafx.scene.input.KeyEvent(javafx.scene.input.KeyEvent.KEY_PRESSED,
                    "", "", javafx.scene.input.KeyCode.ENTER, false, false, false, false));
        });
        assertEquals("Mark wet floors", am.getCurrentBreach().getSystemAction());
        assertEquals("Wet floor", am.getCurrentBreach().getName());
        // Back from the actions returns to the question of the path's parent, here "A".
        fx(() -> button(actions, JcaRes.get("button.back")).fire());
        sync();
        assertEquals(Stage.ALGORITHM, am.getCurrentStage());
        assertEquals("A", am.getCurrentBreach().getPath().getPath());
    }

    @Test
    public void clickingAChartNodeGoesBackToThatQuestion() throws Exception {
        Node page = toAlgorithm();
        // Answers No, Yes and Yes in turn, each followed by Next, building "A" → "AN" → "ANY" →
        // "ANYY"; sync after every fire lets each page change finish before the next lookup.
        for (String id : new String[] {"butNo", "butNext", "butYes", "butNext", "butYes", "butNext"}) {
            fx(() -> ((ButtonBase) node(page, id)).fire());
            sync();
        }
        assertEquals(Stage.ACTION, am.getCurrentStage());
        assertEquals("ANYY", am.getCurrentBreach().getPath().getPath());
        // The chart on the actions page has one RefinedChartStage per node on the path; clicking
        // the one for "AN" must reopen that question and trim the path to it.
        fx(() -> click(all(Stage.ACTION.getPane(), RefinedChartStage.class).stream()
                .filter(s -> s.getPath().getPath().equals("AN")).findFirst().get()));
        sync();
        assertEquals(Stage.ALGORITHM, am.getCurrentStage());
        assertEquals("AN", am.getCurrentBreach().getPath().getPath());
        assertEquals(JcaId.byPath("AN").getText(), fx(() -> ((Label) node(page, "lblQuestion")).getText()));
    }

    @Test
    public void stagesAreEnabledThroughTheWorkflowAndTheirStatusesAreSaved() throws Exception {
        // Before the event is titled, every later stage in the header is disabled.
        assertFalse(control(Stage.INVESTIGATION).isEnabled());
        assertFalse(control(Stage.BREACH).isEnabled());
        assertFalse(control(Stage.ALGORITHM).isEnabled());
        assertFalse(control(Stage.REPORT).isEnabled());
        fx(() -> text(Stage.EVENT_DETAILS.getPane(), "eventTitle", "Slip"));
        fx(() -> am.setCurrentStage(Stage.INVESTIGATION));
        // Leaving event details with a title marks it FINISHED in the assessment's stage map.
        assertEquals(StageStatus.FINISHED, data.getStages().get(Stage.EVENT_DETAILS));
        fx(() -> ((ButtonBase) node(Stage.BREACH.getPane(), "breachA")).fire());
        // Choosing a breach type enables the algorithm stage, but the report stays disabled until
        // some path ends at a terminal node.
        assertTrue(control(Stage.ALGORITHM).isEnabled());
        assertFalse(control(Stage.REPORT).isEnabled());
        fx(() -> {
            // The path is set straight to the terminal "AY", and re-setting the same breach as
            // current makes the header refresh and enable the report.
            am.getCurrentBreach().setPath(JcaId.byPath("AY"));
            am.setCurrentBreach(am.getCurrentBreach());
        });
        assertTrue(control(Stage.REPORT).isEnabled());

        // After saving, the file is read back through JcaDocumentManager to prove that the visited
        // status was written to disk and not only kept in memory.
        fx(() -> am.saveAssessment(true, false));
        assertEquals(StageStatus.VISITED, JcaDocumentManager.inst().readFrom(FILE).getStages().get(Stage.INVESTIGATION));
        // Reloading lands on the event page, whose help definition is hidden; the header rebuilds
        // its statuses from the file, and the untouched report stays NON_VISITED.
        fx(() -> am.loadAssessment(FILE, false));
        sync();
        HelpPane help = find(HelpPane.class);
        assertFalse("the event page has no help", fx(() -> node(help, "lblDefinition").isVisible()));
        assertEquals(StageStatus.VISITED, control(Stage.INVESTIGATION).getCurrentStatus());
        assertTrue("a named assessment opens with the investigation on", control(Stage.INVESTIGATION).isEnabled());
        assertEquals(StageStatus.NON_VISITED, control(Stage.REPORT).getCurrentStatus());
    }

    @Test
    public void helpPanePlaysTheContextVideoAndTheQuickStartVideoPlays() throws Exception {
        toAlgorithm();
        HelpPane help = find(HelpPane.class);
        // On the algorithm page the help pane shows the definition for node A.
        assertEquals(JcaRes.get("jcaid.def.A"), fx(() -> ((Label) node(help, "lblDefinition")).getText()));
        fx(() -> click(node(help, "lblShowVideo")));
        MediaView view = fx(() -> all(help, MediaView.class).get(0));
        // Polls until the player reports PLAYING or its time has moved past zero; either proves
        // the media loaded, and the error check below confirms it.
        waitFor(() -> view.getMediaPlayer().getStatus() == MediaPlayer.Status.PLAYING
                || view.getMediaPlayer().getCurrentTime().toMillis() > 0, 20);
        assertEquals(null, view.getMediaPlayer().getError());
        fx(() -> am.setHelpContext(""));
        assertTrue(fx(() -> all(help, MediaView.class).isEmpty() && !node(help, "lblDefinition").isVisible()));

        // The quick-start tutorial opens its own window, found as the first one holding a
        // MediaView.
        fx(() -> ServiceUtil.get(JCAAppControlService.class).showQuickStartTutorial());
        Window window = fx(() -> Window.getWindows().stream().filter(w -> !all(w.getScene().getRoot(), MediaView.class).isEmpty())
                .findFirst().get());
        MediaPlayer player = fx(() -> all(window.getScene().getRoot(), MediaView.class).get(0).getMediaPlayer());
        waitFor(() -> player.getStatus() == MediaPlayer.Status.PLAYING || player.getCurrentTime().toMillis() > 0, 20);
        assertEquals(null, player.getError());
        // The tutorial window is hidden so it does not linger into later tests.
        fx(window::hide);
    }

    // ---- helpers ----

    /** A breach of type A on the algorithm page. */
    private Node toAlgorithm() {
        // Picking type A and moving to the algorithm happen in one FX step; sync then lets the
        // page load its first question.
        fx(() -> {
            am.setCurrentStage(Stage.BREACH);
            ((ButtonBase) node(Stage.BREACH.getPane(), "breachA")).fire();
            am.setCurrentStage(Stage.ALGORITHM);
        });
        sync();
        return Stage.ALGORITHM.getPane();
    }

    /** Waits for the work the pages queue with Platform.runLater. */
    private static void sync() {
        // Each fx call runs behind the work queued before it, so repeating it three times also
        // lets work that queues further work finish.
        for (int i = 0; i < 3; i++) {
            fx(() -> null);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Node> T node(Node root, String id) {
        // The id goes in as the null message, so a missing node names itself in the failure; the
        // cast is unchecked and only fails where the result is used.
        return (T) Objects.requireNonNull(root.lookup("#" + id), id);
    }

    private static void text(Node root, String id, String text) {
        TextInputControl field = node(root, id);
        // Focus is taken before the text is set, as a user would do when typing.
        field.requestFocus();
        field.setText(text);
    }

    private static Button button(Node root, String text) {
        // Matches by visible text, so callers pass resource strings; get throws when no such
        // button is under root.
        return all(root, Button.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
    }

    /**
     * Walks depth first and checks the node before its children, so the first match is the
     * outermost one; getChildrenUnmodifiable also reaches the nodes of control skins.
     */
    private static <T> List<T> all(Node root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof Parent) {
            ((Parent) root).getChildrenUnmodifiable().forEach(child -> found.addAll(all(child, type)));
        }
        return found;
    }

    private static <T> T find(Class<T> type) {
        // Searches the scene of the window AppHarness.start returns and takes the first match; an
        // empty result throws.
        return fx(() -> all(AppHarness.start().getScene().getRoot(), type).get(0));
    }

    private static HeaderStageControl control(Stage stage) {
        // Picks the header control whose stage matches, by identity.
        return all(find(Header.class), HeaderStageControl.class).stream().filter(c -> c.getStage() == stage).findFirst().get();
    }

    private static void click(Node node) {
        // Fires a single primary-button click straight at the node, so no hit testing or layout
        // position is involved.
        node.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, true, false, false, null));
    }

    /** Presses the button of that text in the dialog the page opened, then waits for the page. */
    private static void press(String text) throws Exception {
        // Polls until some showing window has a button with that text, since the dialog opens
        // after the posted action runs.
        waitFor(() -> fx(() -> Window.getWindows().stream().filter(Window::isShowing)
                .anyMatch(w -> all(w.getScene().getRoot(), Button.class).stream().anyMatch(b -> text.equals(b.getText())))), 10);
        // Fires the first such button across all showing windows, then syncs so the page's
        // reaction has run before the caller asserts.
        fx(() -> Window.getWindows().stream().filter(Window::isShowing)
                .flatMap(w -> all(w.getScene().getRoot(), Button.class).stream())
                .filter(b -> text.equals(b.getText())).findFirst().get().fire());
        sync();
    }
}
