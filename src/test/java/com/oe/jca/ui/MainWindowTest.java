/*
 * Drives the main window of a logged-in application (AppHarness.startLoggedIn) through
 * AssessmentManager: menus, header stepper, busy mask and title. Before each test every extra
 * non-popup window is hidden and the file, data and stage are reset to the start page. Test files
 * are copies of a bundled demo assessment. Native file choosers are answered by an AWT Robot
 * typing at the pointer. Menu items that open a dialog are queued with runLater; the rest are
 * fired inside fx, so their effects can be asserted right after.
 */
package com.oe.jca.ui;

import static com.oe.jca.AppHarness.fx;
import static com.oe.jca.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.oe.common.bundles.Res;
import com.oe.common.framework.workspace.WorkspaceManager;
import com.oe.common.util.ServiceUtil;
import com.oe.jca.AppHarness;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.model.AssessmentData;
import com.oe.jca.model.BreachData;
import com.oe.jca.model.JcaId;
import com.oe.jca.services.JCAAppControlService;
import com.oe.jca.ui.refined.AssessmentManager;
import com.oe.jca.ui.refined.HeaderStageControl;
import com.oe.jca.ui.refined.Stage;
import com.oe.jca.ui.refined.filemanager.DBManager;

import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.PopupWindow;
import javafx.stage.Window;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The main window: File, Edit and Help menus, header stepper, busy mask and window title. */
public class MainWindowTest {
    private static WorkspaceManager<String> wsm;
    private static AssessmentManager am;

    @BeforeClass
    public static void start() throws Exception {
        wsm = AppHarness.startLoggedIn();
        am = AssessmentManager.inst();
    }

    @Before
    public void closeFile() {
        fx(() -> {
            // PopupWindow covers context menus and tooltips, which are left alone; other extra
            // windows, such as leftover dialogs, are hidden.
            Window.getWindows().stream().filter(w -> w != window() && !(w instanceof PopupWindow))
                    .toList().forEach(Window::hide);
            am.setCurrentAssessmentFile(null);
            am.setAssessmentData(null);
            am.setCurrentStage(Stage.START_PAGE);
        });
    }

    static Window window() {
        return wsm.getScene().getWindow();
    }

    static String title() {
        // The full class name is needed because Stage here is the imported stage type of the
        // assessment steps.
        return fx(() -> ((javafx.stage.Stage) window()).getTitle());
    }

    /** A copy of a bundled demo assessment in the documents folder, loaded as the recent list loads it. */
    static File open(String name) throws Exception {
        File file = copyOfDemo(name);
        fx(() -> am.loadAssessment(file, false));
        return file;
    }

    static File copyOfDemo(String name) throws Exception {
        // The source is resolved with getHomePath(true), the copy with getHomePath();
        // REPLACE_EXISTING lets a copy left by an earlier run be overwritten.
        File demo = DBManager.getHomePath(true).resolve("Demo - Wrong label applied.jcat").toFile();
        File file = DBManager.getHomePath().resolve(name + ".jcat").toFile();
        Files.copy(demo.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return file;
    }

    /** The menu item with this text (on the FX thread). */
    static MenuItem item(String text) {
        // Searches top-level menus and one level of submenus, such as Open Recent's entries, for
        // the exact text; orElseThrow fails when none matches.
        MenuBar bar = (MenuBar) wsm.getScene().getRoot().lookup(".menu-bar");
        return bar.getMenus().stream().flatMap(m -> m.getItems().stream())
                .flatMap(i -> i instanceof Menu ? Stream.concat(Stream.of(i), ((Menu) i).getItems().stream()) : Stream.of(i))
                .filter(i -> text.equals(i.getText())).findFirst().orElseThrow();
    }

    /** Fires the menu item later, so a dialog it opens does not block the test thread. */
    static void menu(String text) {
        Platform.runLater(() -> item(text).fire());
    }

    /**
     * Runs the action and answers the native file chooser it opens: types the file name (if any) and presses Enter.
     * A window shown and hidden first hands the X keyboard focus back to the root, so keys reach the chooser
     * under the pointer even after a dialog had put the focus on the main window.
     */
    static void choose(String menuText, String name, boolean open) throws Exception {
        choose(() -> item(menuText).fire(), name, open);
    }

    public static void choose(Runnable action, String name, boolean open) throws Exception {
        // On the FX thread a throwaway stage is shown and hidden, and the main window's centre is
        // taken before the action is queued.
        double[] at = fx(() -> {
            javafx.stage.Stage stage = new javafx.stage.Stage();
            stage.show();
            stage.hide();
            return new double[]{window().getX() + window().getWidth() / 2, window().getY() + window().getHeight() / 2};
        });
        Platform.runLater(action);
        // Fixed pauses give the native chooser time to open and settle, since there is no event to
        // wait on.
        Thread.sleep(3000);
        java.awt.Robot robot = new java.awt.Robot();
        robot.setAutoDelay(40);
        // The pointer goes 200 pixels below the window's centre, over the chooser, so the keys
        // reach it.
        robot.mouseMove((int) at[0], (int) at[1] + 200);
        if (name != null) {
            // Open choosers get Ctrl+L and save choosers Ctrl+A before the name is typed.
            keys(robot, KeyEvent.VK_CONTROL, open ? KeyEvent.VK_L : KeyEvent.VK_A);
            for (char c : name.toCharArray()) {
                // Each character is pressed alone without Shift, so the names typed in these tests
                // are lower-case with a dot.
                keys(robot, KeyEvent.getExtendedKeyCodeForChar(c));
            }
        }
        Thread.sleep(1000);
        keys(robot, KeyEvent.VK_ENTER);
    }

    /** Presses the keys together. */
    static void keys(java.awt.Robot robot, int... codes) {
        // Keys are pressed in order and released in reverse, e.g. Ctrl down, A down, A up, Ctrl
        // up, like a chord typed by hand.
        for (int code : codes) {
            robot.keyPress(code);
        }
        for (int i = codes.length - 1; i >= 0; i--) {
            robot.keyRelease(codes[i]);
        }
    }

    static HeaderStageControl control(Stage stage) {
        // Segments are found by the .segment style class and matched on their stage; every segment
        // has to be a HeaderStageControl or the cast fails.
        return fx(() -> (HeaderStageControl) wsm.getScene().getRoot().lookupAll(".segment").stream()
                .filter(n -> ((HeaderStageControl) n).getStage() == stage).findFirst().orElseThrow());
    }

    @Test
    public void fileNewStartsAnAssessmentUnderTheChosenName() throws Exception {
        // File New asks for a save location; the title drops the .jcat extension, and the new
        // assessment opens on event details.
        choose(JcaRes.get("app.menu.file.new.dot"), "fresh.jcat", false);
        waitFor(() -> fx(() -> am.getAssessmentData() != null), 20);
        assertEquals(DBManager.getHomePath().resolve("fresh.jcat").toFile(), am.getCurrentAssessmentFile());
        assertEquals("fresh", title());
        assertEquals(Stage.EVENT_DETAILS, fx(() -> am.getCurrentStage()));
    }

    @Test
    public void fileOpenLoadsTheChosenFileAndListsItUnderOpenRecent() throws Exception {
        File file = copyOfDemo("opened");
        choose(JcaRes.get("app.menu.file.open"), "opened.jcat", true);
        // File objects are compared, so the chosen path must equal the copy's path exactly.
        waitFor(() -> file.equals(am.getCurrentAssessmentFile()), 20);
        assertEquals("Wrong label applied", fx(() -> am.getAssessmentData().getDoc().getName()));
        // With the data cleared, the Open Recent entry, named by the file's base name, loads the
        // same assessment again.
        fx(() -> am.setAssessmentData(null));
        fx(() -> item("opened").fire());
        assertEquals("Wrong label applied", fx(() -> am.getAssessmentData().getDoc().getName()));
    }

    @Test
    public void fileSaveWritesTheEditAndSaveAsWritesANewFileAndRetitles() throws Exception {
        File file = open("saved");
        typeLocation("Loading bay");
        fx(() -> item(JcaRes.get("app.menu.file.save")).fire());
        // The text is read right after the fx call returns, so Save must have written the file by
        // then.
        assertTrue(FileUtils.readFileToString(file, "UTF-8").contains("Loading bay"));

        choose(JcaRes.get("app.menu.file.saveas"), "copy.jcat", false);
        File copy = DBManager.getHomePath().resolve("copy.jcat").toFile();
        waitFor(() -> copy.equals(am.getCurrentAssessmentFile()), 20);
        assertTrue(FileUtils.readFileToString(copy, "UTF-8").contains("Loading bay"));
        assertEquals("copy", title());
        // item throws when nothing matches, so reaching the comparison already proves a recent
        // entry named "copy" exists.
        assertTrue(fx(() -> item("copy") != null));
        typeLocation("Dock 2");
        fx(() -> item(JcaRes.get("app.menu.file.save")).fire());
        // The second edit has to land in the new file, which shows Save as also switched the
        // current file.
        assertTrue("an edit after Save as is saved", FileUtils.readFileToString(copy, "UTF-8").contains("Dock 2"));
    }

    /** Edits the event location on the event details page. */
    static void typeLocation(String text) {
        fx(() -> ((TextInputControl) Stage.EVENT_DETAILS.getPane().lookup("#eventLocation")).setText(text));
    }

    @Test
    public void fileSaveAsTemplateWritesTheTemplateAndMarksIt() throws Exception {
        open("basis");
        // Queued because it opens a name dialog; its text field and OK are then filled and pressed
        // in one FX call.
        menu(JcaRes.get("app.menu.file.saveas.template"));
        waitFor(() -> fx(() -> dialogPane() != null), 20);
        fx(() -> {
            DialogPane pane = dialogPane();
            ((TextField) pane.lookup(".text-field")).setText("standard");
            ((ButtonBase) pane.lookupButton(ButtonType.OK)).fire();
        });
        // Templates are written as .jcatx in the templates folder, and the title drops that
        // extension too.
        waitFor(() -> DBManager.getTemplatesFolder().resolve("standard.jcatx").toFile().isFile(), 20);
        assertTrue(fx(() -> am.isTemplate()));
        assertEquals("standard", title());
        assertTrue(fx(() -> wsm.getScene().getRoot().lookup(".template-notification") != null));
    }

    static DialogPane dialogPane() {
        // Must run on the FX thread; the first showing window whose scene holds a DialogPane is
        // returned, or null.
        return Window.getWindows().stream().filter(Window::isShowing).map(w -> w.getScene().getRoot().lookup(".dialog-pane"))
                .filter(n -> n instanceof DialogPane).map(n -> (DialogPane) n).findFirst().orElse(null);
    }

    @Test
    public void fileRevertDiscardsEditsAfterConfirming() throws Exception {
        open("reverted");
        // The edit is made on the model directly; after OK the revert reloads the file, whose
        // location is the demo's "Sample store room".
        fx(() -> am.getAssessmentData().getIncident().setLocation("Edited"));
        menu(Res.get("app.menu.file.revert"));
        LoginSupport.answer(ButtonType.OK);
        // Polled because the reload happens only after the confirm dialog is closed.
        waitFor(() -> fx(() -> am.getAssessmentData() != null && "Sample store room".equals(am.getAssessmentData().getIncident().getLocation())), 20);
    }

    @Test
    public void filePrintShowsTheReportAndCloseReturnsToTheStartPage() throws Exception {
        open("printed");
        // Print switches to the REPORT stage; Close then clears the data, returns to the start
        // page, resets the title and disables Save.
        fx(() -> item(JcaRes.get("app.menu.file.print")).fire());
        assertEquals(Stage.REPORT, fx(() -> am.getCurrentStage()));

        fx(() -> item(JcaRes.get("app.menu.file.close")).fire());
        assertEquals(Stage.START_PAGE, fx(() -> am.getCurrentStage()));
        assertNull(fx(() -> am.getAssessmentData()));
        assertEquals(JcaRes.get("app.title"), title());
        assertTrue(fx(() -> item(JcaRes.get("app.menu.file.save")).isDisable()));
    }

    @Test
    public void fileExitAsksToSaveChangesAndCancelKeepsTheFileOpen() throws Exception {
        File file = open("unsaved");
        fx(() -> am.getAssessmentData().getIncident().setLocation("Not saved"));
        menu(JcaRes.get("app.menu.file.exit"));
        // CANCEL in the save-changes question aborts the exit: the file, the unsaved edit and the
        // window all remain.
        assertTrue(LoginSupport.answer(ButtonType.CANCEL).contains(JcaRes.get("appcontrol.modified.close")));
        assertEquals(file, am.getCurrentAssessmentFile());
        assertEquals("Not saved", fx(() -> am.getAssessmentData().getIncident().getLocation()));
        assertTrue(window().isShowing());
    }

    @Test
    public void editMenuUndoRedoCutCopyPasteWorkOnTheFocusedField() throws Exception {
        open("edited");
        fx(() -> am.setCurrentStage(Stage.EVENT_DETAILS));
        TextInputControl field = fx(() -> {
            TextInputControl f = (TextInputControl) Stage.EVENT_DETAILS.getPane().lookup("#eventLocation");
            f.setText("alpha beta");
            f.requestFocus();
            // Selecting indices 0 to 5 covers "alpha", so Cut leaves " beta".
            f.selectRange(0, 5);
            return f;
        });
        fx(() -> item(JcaRes.get("app.menu.edit.cut")).fire());
        assertEquals(" beta", fx(() -> field.getText()));
        fx(() -> item(JcaRes.get("app.menu.edit.undo")).fire());
        assertEquals("alpha beta", fx(() -> field.getText()));
        fx(() -> item(JcaRes.get("app.menu.edit.redo")).fire());
        assertEquals(" beta", fx(() -> field.getText()));
        // " beta" has five characters, so the caret sits at its end and the paste appends "alpha".
        fx(() -> field.positionCaret(5));
        fx(() -> item(JcaRes.get("app.menu.edit.paste")).fire());
        assertEquals(" betaalpha", fx(() -> field.getText()));
        // Indices 1 to 5 select "beta"; pasting it at the end gives " betaalphabeta", and the
        // model's location shows the field writes through to it.
        fx(() -> field.selectRange(1, 5));
        fx(() -> item(JcaRes.get("app.menu.edit.copy")).fire());
        fx(() -> field.end());
        fx(() -> item(JcaRes.get("app.menu.edit.paste")).fire());
        assertEquals(" betaalphabeta", fx(() -> am.getAssessmentData().getIncident().getLocation()));
    }

    @Test
    public void helpLogsLeavesTheWindowUsable() throws Exception {
        // Queued so a dialog or window opened by the item cannot block; the check only requires
        // that the main window is still showing.
        Platform.runLater(() -> item(JcaRes.get("app.menu.help.logs")).fire());
        assertTrue("the window still answers", fx(() -> window().isShowing()));
    }

    @Test
    public void headerStepperSwitchesOnEnabledStepsAndExplainsDisabledOnes() throws Exception {
        open("stepped");
        HeaderStageControl report = control(Stage.REPORT);
        // With no current breach the Report step is disabled, so after the click the stage is
        // event details and a popup shows the disabled reason.
        fx(() -> am.setCurrentBreach(null));
        click(report, 1);
        assertEquals(Stage.EVENT_DETAILS, fx(() -> am.getCurrentStage()));
        waitFor(() -> fx(() -> Window.getWindows().stream().anyMatch(w -> w instanceof PopupWindow && w.isShowing()
                && w.getScene().getRoot().lookupAll(".label").stream()
                .anyMatch(n -> JcaRes.get("header.section.action.disabled.reason").equals(((Label) n).getText())))), 10);

        click(control(Stage.BREACH), 1);
        assertEquals(Stage.BREACH, fx(() -> am.getCurrentStage()));
        HeaderStageControl event = control(Stage.EVENT_DETAILS);
        // Moving to BREACH takes the selected style off the event details circle.
        assertFalse("the step left no longer looks selected",
                fx(() -> event.lookup(".segment-circle").getStyleClass().contains("selected")));
    }

    @Test
    public void headerHelpMenuOffersTheQuickStartGuideAndVideo() throws Exception {
        open("helped");
        List<String> opened = new CopyOnWriteArrayList<>();
        AppHarness.recordBrowser(opened);
        // The help label opens a context menu, whose items are read from the showing ContextMenu
        // windows.
        click(fx(() -> wsm.getScene().getRoot().lookup("#lblHelp")), 1);
        List<MenuItem> items = fx(() -> Window.getWindows().stream().filter(w -> w instanceof ContextMenu && w.isShowing())
                .flatMap(w -> ((ContextMenu) w).getItems().stream()).toList());
        assertTrue(items.stream().anyMatch(i -> JcaRes.get("app.menu.help.qsguide.video").equals(i.getText())));
        fx(() -> items.stream().filter(i -> JcaRes.get("app.menu.help.qsguide.pdf").equals(i.getText())).findFirst().orElseThrow().fire());
        waitFor(() -> opened.size() == 1, 10);
        assertTrue(opened.get(0).endsWith(".pdf"));
    }

    static MouseEvent clicks(int count) {
        // A primary-button click with the given count; of the ten flags only primaryButtonDown and
        // stillSincePress are true, so handlers see a click rather than a drag.
        return new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, count,
                false, false, false, false, true, false, false, false, false, true, null);
    }

    static void click(Node node, int count) {
        fx(() -> Event.fireEvent(node, clicks(count)));
    }

    @Test
    public void busyMaskCoversTheWindowWithItsText() {
        JCAAppControlService control = ServiceUtil.get(JCAAppControlService.class);
        Node mask = fx(() -> wsm.getScene().getRoot().lookup(".mask"));
        // setBusy(true, text) shows the .mask with the text in one of its labels, and
        // setBusy(false) hides it again.
        fx(() -> control.setBusy(true, "Saving report"));
        assertTrue(fx(() -> mask.isVisible()));
        assertTrue(fx(() -> mask.lookupAll(".label").stream().anyMatch(n -> "Saving report".equals(((Label) n).getText()))));
        fx(() -> control.setBusy(false));
        assertFalse(fx(() -> mask.isVisible()));
    }

    @Test
    public void windowTitleFollowsTheFile() {
        // The title is the base name for .jcat and .jcatx alike, e.g. "case 7", and the app title
        // when there is no file; the file need not exist.
        fx(() -> am.setCurrentAssessmentFile(new File("/x/case 7.jcat")));
        assertEquals("case 7", title());
        fx(() -> am.setCurrentAssessmentFile(new File("/x/plan.jcatx")));
        assertEquals("plan", title());
        fx(() -> am.setCurrentAssessmentFile(null));
        assertEquals(JcaRes.get("app.title"), title());
    }

    @Test
    public void stagesAreEnabledByNameBreachesAndATerminalPath() {
        // With empty data only the event details step is enabled.
        AssessmentData data = new AssessmentData();
        fx(() -> am.setAssessmentData(data));
        for (Stage stage : new Stage[]{Stage.INVESTIGATION, Stage.BREACH, Stage.ALGORITHM, Stage.REPORT}) {
            assertFalse(stage.name(), control(stage).isEnabled());
        }
        assertTrue(control(Stage.EVENT_DETAILS).isEnabled());

        // A named document with one breach enables investigation, breach and algorithm, while
        // REPORT stays off.
        data.getDoc().setName("Named");
        BreachData breach = new BreachData();
        breach.setStart(JcaId.B);
        data.getBreaches().add(breach);
        fx(() -> am.setAssessmentData(data));
        assertTrue(control(Stage.INVESTIGATION).isEnabled() && control(Stage.BREACH).isEnabled());
        assertTrue(control(Stage.ALGORITHM).isEnabled());
        assertFalse(control(Stage.REPORT).isEnabled());

        // Selecting the breach is not enough; REPORT turns on only once its path is set, here
        // "BYN", and setCurrentBreach is called again.
        fx(() -> am.setCurrentBreach(breach));
        assertFalse(control(Stage.REPORT).isEnabled());
        breach.setPath(JcaId.byPath("BYN"));
        fx(() -> am.setCurrentBreach(breach));
        assertTrue(control(Stage.REPORT).isEnabled());

        // Without any data even the event details step is disabled.
        fx(() -> am.setAssessmentData(null));
        assertFalse(control(Stage.EVENT_DETAILS).isEnabled());
    }
}
