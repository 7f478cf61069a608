/*
 * Drives the JCATFileManager inside a SelectFileDialog against real folders under the home path.
 * Each test writes assessments to disk with the assessment helper, then opens the dialog in
 * OPEN_FILE or CREATE_FILE mode. It selects entries through fm.selectFile and presses toolbar
 * buttons by id, then checks the disk, the tree and getResultFile. Buttons that open a name or
 * confirmation prompt are fired later with runLater so the test thread can find and answer that
 * second dialog. The dialog and file manager fields are set by open and closed after each test.
 */
package com.oe.jca.ui.refined;

import static com.oe.jca.AppHarness.fx;
import static com.oe.jca.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.oe.common.Const;
import com.oe.common.model.ClientDocumentId;
import com.oe.jca.AppHarness;
import com.oe.jca.model.AssessmentData;
import com.oe.jca.services.JcaDocumentManager;
import com.oe.jca.ui.refined.dialogs.SelectFileDialog;
import com.oe.jca.ui.refined.filemanager.DBManager;
import com.oe.jca.ui.refined.filemanager.FileTreeEntry;
import com.oe.jca.ui.refined.filemanager.JCATFileManager;
import com.oe.jca.ui.refined.filemanager.JCATFileManager.FileManagerMode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableView;
import javafx.stage.Window;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The file manager in SelectFileDialog, both modes: browse, search, folders, clipboard, rename and delete. */
public class FileManagerTest {
    /**
     * Home folder shared by all tests; every folder they create sits inside it.
     */
    private static Path home;
    private SelectFileDialog dialog;
    private JCATFileManager fm;

    @BeforeClass
    public static void start() throws Exception {
        AppHarness.startLoggedIn();
        home = DBManager.getHomePath();
    }

    @After
    public void close() {
        fx(() -> dialog.close());
    }

    /**
     * Saves through the document manager so a hash file is written beside the .jcat, which the
     * rename, delete and paste tests check. The employee first name gives the search something to
     * match other than the file name. An existing folder is reused.
     */
    private static File assessment(Path dir, String name, String employee) throws Exception {
        Files.createDirectories(dir);
        AssessmentData data = new AssessmentData();
        data.setClientDocumentId(new ClientDocumentId(data.getServerFileName()));
        data.getEmployeeInfo().setFirstName(employee);
        JcaDocumentManager.inst().put(data.getClientDocumentId(), data);
        File file = dir.resolve(name + ".jcat").toFile();
        JcaDocumentManager.inst().saveAs(data.getClientDocumentId(), file);
        return file;
    }

    /**
     * Same naming rule the save uses: the file path plus Const.SHA_SUFFIX.
     */
    private static File sha(File file) {
        return new File(file.getPath() + Const.SHA_SUFFIX);
    }

    /**
     * The dialog is built and shown on the FX thread, and its content is the file manager the
     * other helpers work on.
     */
    private void open(FileManagerMode mode) {
        dialog = fx(() -> new SelectFileDialog(mode));
        fx(dialog::show);
        fm = fx(() -> (JCATFileManager) dialog.getDialogPane().getContent());
    }

    private void select(File file) {
        fx(() -> fm.selectFile(file));
    }

    /**
     * fire runs the handler to completion inside fx, so this only suits buttons that open no
     * dialog.
     */
    private void press(String id) {
        fx(() -> ((Button) fm.lookup("#" + id)).fire());
    }

    /** Presses the button later and answers the dialog it opens (the text, when given, goes into its field). */
    private void pressAndAnswer(String id, String text) throws Exception {
        Button button = fx(() -> (Button) fm.lookup("#" + id));
        Platform.runLater(button::fire);
        // Waits, with a limit of 20, until the prompt opened by the button is showing.
        waitFor(() -> fx(() -> otherDialog() != null), 20);
        fx(() -> {
            DialogPane pane = otherDialog();
            // A null text leaves the field alone, as for delete's confirmation.
            if (text != null) {
                ((TextField) pane.lookup(".text-field")).setText(text);
            }
            ((ButtonBase) pane.lookupButton(ButtonType.OK)).fire();
        });
        fx(() -> fm); // runs after the handler's code that follows the dialog
    }

    /**
     * Scans showing windows for a dialog pane other than the file manager's that has an OK button;
     * null until the prompt appears.
     */
    private DialogPane otherDialog() {
        return Window.getWindows().stream().filter(Window::isShowing).map(w -> w.getScene().getRoot().lookup(".dialog-pane"))
                .filter(n -> n instanceof DialogPane && n != dialog.getDialogPane()).map(n -> (DialogPane) n)
                .filter(p -> p.lookupButton(ButtonType.OK) != null).findFirst().orElse(null);
    }

    @SuppressWarnings("unchecked")
    private List<String> children(File folder) {
        return fx(() -> {
            TreeTableView<FileTreeEntry> tree = (TreeTableView<FileTreeEntry>) fm.lookup("#treeTable");
            TreeItem<FileTreeEntry> root = tree.getRoot();
            // The tree root is the home folder; any other folder is looked for only among the
            // root's direct children, so it must sit directly under home or orElseThrow fails.
            TreeItem<FileTreeEntry> node = folder.equals(home.toFile()) ? root
                    : root.getChildren().stream().filter(c -> c.getValue().getFile().equals(folder)).findFirst().orElseThrow();
            return node.getChildren().stream().map(c -> c.getValue().getFile().getName()).collect(Collectors.toList());
        });
    }

    @Test
    public void openModeListsFoldersFirstSearchesAndReturnsTheChosenFile() throws Exception {
        File zed = assessment(home.resolve("browse"), "zed", "Zoltan");
        assessment(home, "apple", "Ann");
        Files.createDirectories(home.resolve("templates"));
        Files.createDirectories(home.resolve("case-attach"));
        open(FileManagerMode.OPEN_FILE);
        List<String> top = children(home.toFile());
        // Folders come before files: browse must be listed ahead of apple.jcat.
        assertTrue(top.indexOf("browse") >= 0 && top.indexOf("browse") < top.indexOf("apple.jcat"));
        // The templates and case-attach folders and hash files are kept out of the tree.
        assertFalse(top.contains("templates") || top.contains("case-attach") || top.contains("apple.jcat.sha"));

        fx(() -> ((TextField) fm.lookup("#txtSearch")).setText("no such name"));
        // With no match there is no result file.
        assertEquals(null, fx(fm::getResultFile));
        assertTrue("import has no folder to copy into", fx(() -> fm.lookup("#butImport").isDisable()));
        // "zoltan" matches the employee name "Zoltan" regardless of case, and finds zed.jcat
        // although its file name does not match.
        fx(() -> ((TextField) fm.lookup("#txtSearch")).setText("zoltan"));
        assertEquals(zed, fx(fm::getResultFile));
        select(home.resolve("browse").toFile());
        // In open mode a selected folder cannot be confirmed.
        assertTrue(fx(() -> dialog.getDialogPane().lookupButton(ButtonType.OK).isDisable()));
        select(zed);
        fx(() -> ((ButtonBase) dialog.getDialogPane().lookupButton(ButtonType.OK)).fire());
        // The result is read off the FX thread after OK has closed the dialog.
        assertEquals(zed, dialog.getResult());
    }

    @Test
    public void createModeNamesANewFileInTheSelectedFolderAndRefusesAnExistingOne() throws Exception {
        File folder = assessment(home.resolve("create"), "taken", "Tom").getParentFile();
        open(FileManagerMode.CREATE_FILE);
        select(folder);
        Node ok = fx(() -> dialog.getDialogPane().lookupButton(ButtonType.OK));
        // "taken" becomes taken.jcat, which already exists in the folder, so OK is disabled.
        fx(() -> ((TextField) fm.lookup("#txtFileName")).setText("taken"));
        assertTrue(ok.isDisable());
        fx(() -> ((TextField) fm.lookup("#txtFileName")).setText("brand new"));
        assertFalse(ok.isDisable());
        // The result is the typed name plus .jcat in the selected folder; spaces are kept.
        assertEquals(new File(folder, "brand new.jcat"), fm.getResultFile());
    }

    @Test
    public void newFolderIsCreatedInTheSelectedFolder() throws Exception {
        File parent = home.resolve("parent").toFile();
        parent.mkdirs();
        open(FileManagerMode.OPEN_FILE);
        select(parent);
        // The new folder goes inside the selected one and becomes the result.
        pressAndAnswer("butCreateFolder", "made");
        assertTrue(new File(parent, "made").isDirectory());
        assertEquals(new File(parent, "made"), fm.getResultFile());
    }

    @Test
    public void renameMovesTheHashFileAndDeleteRemovesBoth() throws Exception {
        File file = assessment(home.resolve("rename"), "old", "Olga");
        open(FileManagerMode.OPEN_FILE);
        select(file);
        pressAndAnswer("butRename", "new");
        File renamed = new File(file.getParentFile(), "new.jcat");
        // The rename moves the hash file along with the assessment.
        assertTrue(renamed.isFile() && sha(renamed).isFile());
        assertFalse(file.exists() || sha(file).exists());
        assertEquals(renamed, fx(fm::getResultFile));

        select(renamed);
        // The null text just confirms the delete prompt with OK.
        pressAndAnswer("butDelete", null);
        assertFalse(renamed.exists() || sha(renamed).exists());
        // The folder has nothing left to show after the delete.
        assertEquals(List.of(), children(file.getParentFile()));
    }

    @Test
    public void aFolderHoldingTheOpenAssessmentIsNotDeleted() throws Exception {
        // The open assessment sits two levels below the folder that gets deleted.
        File file = assessment(home.resolve("busy").resolve("inner"), "current", "Cal");
        fx(() -> AssessmentManager.inst().setCurrentAssessmentFile(file));
        try {
            open(FileManagerMode.OPEN_FILE);
            select(home.resolve("busy").toFile());
            pressAndAnswer("butDelete", null);
            // After confirming the delete, the file is still on disk because it is the current
            // assessment.
            assertTrue(file.isFile());
        } finally {
            // Cleared in finally so later tests don't start with a current assessment file.
            fx(() -> AssessmentManager.inst().setCurrentAssessmentFile(null));
        }
    }

    @Test
    public void pasteRenamesClashesWithCopySuffixAndCopiesTheHashFile() throws Exception {
        File file = assessment(home.resolve("copies"), "a", "Ada");
        File folder = file.getParentFile();
        open(FileManagerMode.OPEN_FILE);
        // With a file selected, paste goes into that file's folder: the first paste gives
        // a_copy_1, the second a_copy_2, each with its hash file.
        select(file);
        press("butCopy");
        press("butPaste");
        select(file);
        press("butPaste");
        assertTrue(new File(folder, "a_copy_1.jcat").isFile() && sha(new File(folder, "a_copy_1.jcat")).isFile());
        assertTrue(new File(folder, "a_copy_2.jcat").isFile() && sha(new File(folder, "a_copy_2.jcat")).isFile());
        assertTrue(file.isFile());

        // Copying the folder into home, where "copies" already exists, gives copies_copy_1 with
        // all its files, a_copy_2 among them.
        select(folder);
        press("butCopy");
        select(home.toFile());
        press("butPaste");
        assertTrue(new File(home.toFile(), "copies_copy_1/a_copy_2.jcat").isFile());
    }

    @Test
    public void cutPasteMovesTheFileWithItsHashAndEmptiesTheClipboard() throws Exception {
        File file = assessment(home.resolve("from"), "moved", "Mo");
        // The target folder already holds moved.jcat, so the pasted file becomes moved_copy_1.
        File target = assessment(home.resolve("to"), "moved", "Other").getParentFile();
        open(FileManagerMode.OPEN_FILE);
        select(file);
        press("butCut");
        select(target);
        press("butPaste");
        assertFalse(file.exists() || sha(file).exists());
        assertTrue(new File(target, "moved_copy_1.jcat").isFile() && sha(new File(target, "moved_copy_1.jcat")).isFile());
        assertEquals(List.of(), children(file.getParentFile()));
        // After a cut-paste the clipboard is empty, so Paste is disabled.
        assertTrue(fx(() -> fm.lookup("#butPaste").isDisable()));
    }
}
