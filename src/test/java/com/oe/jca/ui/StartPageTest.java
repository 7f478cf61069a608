/*
 * Drives the start page through the shared harness. Every UI read or write goes through fx so it
 * runs on the JavaFX thread, and waitFor polls for results that arrive later. Startup and the
 * per-test reset come from MainWindowTest, so each test begins on the start page with no
 * assessment open. Small helpers switch the start page to a screen, find nodes by CSS selector,
 * and turn a list pane into its file rows or file names. Each test seeds the recent list or the
 * home folder with copies of the demo file, then acts through clicks, button fires or
 * MainWindowTest.choose. Finally it checks the current file and stage held by AssessmentManager.
 */
package com.oe.jca.ui;

import static com.oe.jca.AppHarness.fx;
import static com.oe.jca.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.oe.jca.ui.refined.AssessmentManager;
import com.oe.jca.ui.refined.Stage;
import com.oe.jca.ui.refined.filemanager.DBManager;
import com.oe.jca.ui.refined.startpage.RecentFileItem;
import com.oe.jca.ui.refined.startpage.StartPage;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.Pane;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Start page: the Open screen (recent files, search, double-click, create by name, More...), Demo and Return. */
public class StartPageTest {
    /**
     * Singleton shared by every test, so recent-list entries added by one test are still there in
     * the next; assertions only look at the entries a test just added.
     */
    private static AssessmentManager am;

    @BeforeClass
    public static void start() throws Exception {
        // The app must be started before AssessmentManager.inst() is read below.
        MainWindowTest.start();
        am = AssessmentManager.inst();
    }

    @Before
    public void closeFile() {
        // closeFile is an instance method of MainWindowTest, hence the throwaway instance; it runs
        // before each test so none inherits an open assessment.
        new MainWindowTest().closeFile();
    }

    /**
     * The screen is switched on the FX thread and its pane is returned so callers can look up
     * nodes in it.
     */
    static Pane show(StartPage.Screens screen) {
        return fx(() -> {
            ((StartPage) Stage.START_PAGE.getPane()).setCurrentScreen(screen);
            return screen.getPane();
        });
    }

    /**
     * Unchecked cast to whatever type the caller assigns; a wrong type fails with
     * ClassCastException at that assignment, and a missing node gives null.
     */
    static <T extends Node> T node(Node parent, String selector) {
        return fx(() -> (T) parent.lookup(selector));
    }

    /** The file rows of a list (the title row has no file). */
    static List<RecentFileItem> rows(Pane list) {
        // Every child is cast to RecentFileItem, so any other node type in the list throws; the
        // filter drops the title row.
        return fx(() -> list.getChildren().stream().map(n -> (RecentFileItem) n).filter(r -> r.getFile() != null)
                .collect(Collectors.toList()));
    }

    /**
     * Only bare file names are kept, so same-named files in different folders are not told apart.
     */
    static List<String> names(Pane list) {
        return rows(list).stream().map(r -> r.getFile().getName()).collect(Collectors.toList());
    }

    @Test
    public void openScreenListsExistingRecentFilesNewestFirstAndSearchFilters() throws Exception {
        File alpha = MainWindowTest.copyOfDemo("alpha");
        File beta = MainWindowTest.copyOfDemo("beta");
        fx(() -> {
            am.addFileToRecentList(alpha.getPath());
            // This path is never created, so the list must skip entries whose file no longer
            // exists.
            am.addFileToRecentList(DBManager.getHomePath().resolve("gone.jcat").toString());
            am.addFileToRecentList(beta.getPath());
        });
        Pane open = show(StartPage.Screens.OPEN);
        Pane list = node(open, "#hbRecentFiles");
        // Added as alpha, gone, beta; newest first with the missing file skipped gives beta then
        // alpha. Older entries from earlier tests may follow, so only the first two are checked.
        assertEquals(List.of("beta.jcat", "alpha.jcat"), names(list).subList(0, 2));
        assertFalse(names(list).contains("gone.jcat"));

        // The list updates from the search text: "alp" leaves only alpha.jcat.
        fx(() -> ((TextInputControl) open.lookup("#txtSearch")).setText("alp"));
        assertEquals(List.of("alpha.jcat"), names(list));
        // Clears the search because the screen pane is reused by later tests.
        fx(() -> ((TextInputControl) open.lookup("#txtSearch")).setText(""));
    }

    @Test
    public void doubleClickOnARecentFileOpensIt() throws Exception {
        File delta = MainWindowTest.copyOfDemo("delta");
        fx(() -> am.addFileToRecentList(delta.getPath()));
        Pane list = node(show(StartPage.Screens.OPEN), "#hbRecentFiles");
        // orElseThrow fails the test if delta is not listed.
        RecentFileItem row = rows(list).stream().filter(r -> r.getFile().equals(delta)).findFirst().orElseThrow();
        // A single click only selects the row and stays on the start page; the double click below
        // opens the file and moves to event details.
        MainWindowTest.click(row, 1);
        assertEquals(Stage.START_PAGE, fx(() -> am.getCurrentStage()));
        MainWindowTest.click(row, 2);
        assertEquals(delta, am.getCurrentAssessmentFile());
        assertEquals(Stage.EVENT_DETAILS, fx(() -> am.getCurrentStage()));
    }

    @Test
    public void createByNameStartsAnAssessmentUnderThatName() throws Exception {
        Pane open = show(StartPage.Screens.OPEN);
        fx(() -> ((TextInputControl) open.lookup("#txtNewFileName")).setText("gamma"));
        MainWindowTest.choose(() -> ((ButtonBase) open.lookup("#butCreate")).fire(), null, false);
        // Creation completes after the fire returns, so this polls until assessment data exists,
        // with a limit of 20.
        waitFor(() -> fx(() -> am.getAssessmentData() != null), 20);
        // The typed name gets .jcat appended and the file lands directly in the home folder.
        assertEquals(DBManager.getHomePath().toFile(), am.getCurrentAssessmentFile().getParentFile());
        assertEquals("gamma.jcat", am.getCurrentAssessmentFile().getName());
        assertEquals(Stage.EVENT_DETAILS, fx(() -> am.getCurrentStage()));
        // The name field is emptied once the assessment is created.
        assertEquals("", fx(() -> ((TextInputControl) open.lookup("#txtNewFileName")).getText()));
    }

    @Test
    public void moreOpensTheChosenFile() throws Exception {
        File omega = MainWindowTest.copyOfDemo("omega");
        Pane open = show(StartPage.Screens.OPEN);
        // A synthetic single click on the More label starts the choice, and "omega.jcat" is passed
        // to choose as the file to pick.
        MainWindowTest.choose(() -> Event.fireEvent(open.lookup("#lblMore"), MainWindowTest.clicks(1)), "omega.jcat", true);
        // Opening is asynchronous, so this polls for the current file rather than asserting at
        // once.
        waitFor(() -> omega.equals(am.getCurrentAssessmentFile()), 20);
        assertEquals(Stage.EVENT_DETAILS, fx(() -> am.getCurrentStage()));
    }

    @Test
    public void demoScreenListsTheDemoFilesAndOpensTheSelectedOne() throws Exception {
        Pane demo = show(StartPage.Screens.DEMO);
        Pane list = node(demo, "#vbFiles");
        // The expected names come from the .jcat files in the getHomePath(true) folder; other
        // files there are ignored.
        Set<String> shipped = Files.list(DBManager.getHomePath(true)).map(p -> p.getFileName().toString())
                .filter(n -> n.endsWith(".jcat")).collect(Collectors.toSet());
        assertEquals(2, shipped.size());
        // Compared as sets, so the screen's order does not matter.
        assertEquals(shipped, Set.copyOf(names(list)));
        ButtonBase openButton = node(demo, "#butOpen");
        // Open stays disabled until a row is selected.
        assertTrue(openButton.isDisable());

        RecentFileItem row = rows(list).get(0);
        MainWindowTest.click(row, 1);
        fx(() -> openButton.fire());
        assertEquals(row.getFile(), am.getCurrentAssessmentFile());
        // The window title is the file name without its .jcat extension.
        assertEquals(row.getFile().getName().replace(".jcat", ""), MainWindowTest.title());
        assertFalse("demo files stay off the recent list", fx(() -> am.lastFilesOpened(true)
                .anyMatch(e -> e.getKey().equals(row.getFile().getPath()))));
    }

    @Test
    public void returnToAssessmentShowsOnlyWithAnOpenAssessmentAndGoesBackToIt() throws Exception {
        Pane open = show(StartPage.Screens.OPEN);
        ButtonBase back = node(open, ".return-to-assessment-button");
        // Visibility is read from the button's parent, which is hidden while no assessment is
        // open.
        assertFalse(fx(() -> back.getParent().isVisible()));

        MainWindowTest.open("epsilon");
        // Opening moves to event details, so the stage is set back to the start page by hand.
        fx(() -> am.setCurrentStage(Stage.START_PAGE));
        assertTrue(fx(() -> back.getParent().isVisible()));
        fx(() -> back.fire());
        assertEquals(Stage.EVENT_DETAILS, fx(() -> am.getCurrentStage()));
    }
}
