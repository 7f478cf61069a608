/*
 * Builds the application's main window surface: a stack pane holding the menu bar, a stage header
 * and a content pane, with the header and content pushed down by margins so they sit below the
 * menu. File actions go to the AssessmentManager singleton, while Edit actions work directly on
 * whichever text input control has focus in the scene. setCurrentStage keeps the header and
 * content pane on the same stage. setAssessmentData turns the document-dependent menu items on or
 * off according to whether an assessment is loaded. The workspace lifecycle callbacks have empty
 * bodies.
 */
package com.oe.jca.ui.refined;

import com.oe.common.bundles.Res;
import com.oe.common.framework.Concerns;
import com.oe.common.framework.workspace.CantUnloadPaneException;
import com.oe.common.framework.workspace.IWorkspaceController;
import com.oe.common.framework.workspace.WorkspaceManager;
import com.oe.common.services.IPropertyService;
import com.oe.common.services.LogService;
import com.oe.common.util.MailUtils;
import com.oe.common.util.ServiceUtil;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.model.AssessmentData;
import com.oe.jca.services.JCAAppControlService;
import com.oe.jca.services.JCAConstService;
import com.oe.jca.ui.refined.dialogs.AboutDialog;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * General mainPane that contains all of the mainPane elements.
 */
public class WorkingPane extends StackPane implements IWorkspaceController {
    /**
     * Used to report an IOException raised while opening the logs folder on the background thread.
     */
    private static final Logger log = LoggerFactory.getLogger(WorkingPane.class);

    private final WorkspaceManager<String> wsm;
    private final JCAAppControlService appControlService;
    private final LogService logService;
    private final IPropertyService propertyService;
    /**
     * Created in initUI after the menu, and read by layoutChildren and the stage methods, so those
     * calls need initUI to have finished.
     */
    private Header header;

    private ContentPane contentPane;
    /**
     * Created at field initialisation so createMenu can fill it before initUI adds it to the
     * children.
     */
    private MenuBar mainMenu = new MenuBar();

    private JCAConstService constService;
    /**
     * Menu items kept as fields because loadRecentFilesMenu rebuilds the recent-files submenu and
     * setAssessmentData toggles the rest.
     */
    private Menu mnuRecentFiles;
    private MenuItem mnuClose;
    private MenuItem mnuSave;
    private MenuItem mnuSaveAs;
    private MenuItem mnuSaveAsTemplate;
    private MenuItem mnuRevert;
    private MenuItem mnuExportPDF;
    private MenuItem mnuPrint;

    /**
     * Set only through setAssessmentData; null means no assessment is loaded.
     */
    private AssessmentData assessmentData;

    public WorkingPane(WorkspaceManager<String> wsm) {
        this.wsm = wsm;
        // The services are looked up before initUI because createMenu reads propertyService, and
        // the loadRecentFilesMenu call at its end reads constService.
        appControlService = ServiceUtil.get(JCAAppControlService.class);
        logService = ServiceUtil.get(LogService.class);
        constService = ServiceUtil.get(JCAConstService.class);
        propertyService = ServiceUtil.get(IPropertyService.class);
        initUI();
    }

    /**
     * Order matters: createMenu builds mnuRecentFiles and the other fields first, then header and
     * content are created, and setCurrentStage runs last because it dereferences both.
     */
    private void initUI() {
        this.getStyleClass().add("work-pane");
        setAlignment(Pos.TOP_CENTER);
        createMenu();
        header = new Header(this);
        contentPane = new ContentPane();
        // A StackPane paints later children over earlier ones, so the header is drawn over the
        // content pane and both over the menu bar; the margins set in layoutChildren keep them
        // from covering each other.
        getChildren().addAll(mainMenu, contentPane, header);
        VBox.setVgrow(contentPane, Priority.ALWAYS);

        setCurrentStage(Stage.START_PAGE);
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        // Children are stacked, so push header and content below the menu bar (and the header, if shown)
        setMargin(header, new Insets(mainMenu.getHeight(), 0d, 0d, 0d));
        // Example: with a menu bar 25 high and a visible header 60 high, the content's top margin
        // is 85; with the header hidden it is 25.
        setMargin(contentPane, new Insets(mainMenu.getHeight() + (header.isVisible() ? header.getHeight() : 0), 0d, 0d, 0d));
    }

    /**
     * Builds the File, Edit and Help menus. Items that need an open assessment start disabled
     * until setAssessmentData receives a non-null value.
     */
    private void createMenu() {
        Menu menuFile = new Menu(JcaRes.get("app.menu.file"));
        Menu menuEdit = new Menu(JcaRes.get("app.menu.edit"));
        Menu menuHelp = new Menu(JcaRes.get("app.menu.help"));
        mainMenu.getMenus().addAll(menuFile, menuEdit, menuHelp);
        /*
          Use the native system menu bar where the platform supports it
         */
            mainMenu.setUseSystemMenuBar(true);

        MenuItem mnuNew = new MenuItem(JcaRes.get("app.menu.file.new.dot"));
        // New, Open and Save As use the window of this pane's scene, so the pane must be in a
        // scene when these actions fire.
        mnuNew.setOnAction(event -> {
            AssessmentManager.inst().createNewFile(this.getScene().getWindow());
        });
        mnuNew.setAccelerator(KeyCombination.valueOf("Shortcut+N"));

        MenuItem mnuOpen = new MenuItem(JcaRes.get("app.menu.file.open"));
        mnuOpen.setOnAction(event -> {
            AssessmentManager.inst().selectFile(this.getScene().getWindow());
        });
        mnuOpen.setAccelerator(KeyCombination.valueOf("Shortcut+O"));

        mnuRecentFiles = new Menu(JcaRes.get("app.menu.file.openLast"));

        mnuClose = new MenuItem(JcaRes.get("app.menu.file.close"));
        mnuClose.setDisable(true);
        mnuClose.setOnAction(event -> AssessmentManager.inst().closeCurrentFile());

        mnuSave = new MenuItem(JcaRes.get("app.menu.file.save"));
        mnuSave.setDisable(true);
        mnuSave.setOnAction(event -> {
            AssessmentManager.inst().saveAssessment(false, true);
        });
        mnuSave.setAccelerator(KeyCombination.valueOf("Shortcut+S"));
        mnuSaveAs = new MenuItem(JcaRes.get("app.menu.file.saveas"));
        mnuSaveAs.setOnAction(event -> AssessmentManager.inst().saveAssessmentAs(this.getScene().getWindow()));
        mnuSaveAs.setDisable(true);
        mnuSaveAsTemplate = new MenuItem(JcaRes.get("app.menu.file.saveas.template"));
        mnuSaveAsTemplate.setOnAction(event -> AssessmentManager.inst().saveAssessmentAsTemplate());
        mnuSaveAsTemplate.setDisable(true);

        // This label comes from the common Res bundle rather than JcaRes, so its key must exist in
        // that bundle.
        mnuRevert = new MenuItem(Res.get("app.menu.file.revert"));
        mnuRevert.setOnAction(event -> AssessmentManager.inst().revertAssessment());
        mnuRevert.setDisable(true);
        mnuExportPDF = new MenuItem(JcaRes.get("app.menu.file.export.pdf"));
        mnuExportPDF.setDisable(true);
        mnuPrint = new MenuItem(JcaRes.get("app.menu.file.print"));
        mnuPrint.setAccelerator(KeyCombination.valueOf("Shortcut+P"));
        // Print does not print directly; it switches to the REPORT stage through showReport.
        mnuPrint.setOnAction(event -> {
            showReport();
        });
        mnuPrint.setDisable(true);

        MenuItem mnuProps = new MenuItem(JcaRes.get("app.menu.edit.properties"));
        mnuProps.setDisable(true);

        MenuItem mnuExit = new MenuItem(JcaRes.get("app.menu.file.exit"));
        mnuExit.setOnAction(event -> appControlService.requestExit());

        menuFile.getItems().addAll(mnuNew, mnuOpen, mnuRecentFiles, new SeparatorMenuItem(),
                mnuClose, mnuSave, mnuSaveAs, mnuSaveAsTemplate, mnuRevert, new SeparatorMenuItem(),
                mnuPrint, new SeparatorMenuItem(), mnuProps, new SeparatorMenuItem(), mnuExit);

        MenuItem mnuUndo = new MenuItem(JcaRes.get("app.menu.edit.undo"));
        mnuUndo.setAccelerator(KeyCombination.valueOf("Shortcut+Z"));
        // Undo and redo act only when the focus owner is a TextInputControl; with any other focus
        // owner the item does nothing.
        mnuUndo.setOnAction(event -> {
            Node focusOwner = this.getScene().getFocusOwner();
            if (focusOwner instanceof TextInputControl) {
                TextInputControl control = (TextInputControl) focusOwner;
                control.undo();
            }
        });

        MenuItem mnuRedo = new MenuItem(JcaRes.get("app.menu.edit.redo"));
        mnuRedo.setAccelerator(KeyCombination.valueOf("Shortcut+Y"));
        mnuRedo.setOnAction(event -> {
            Node focusOwner = this.getScene().getFocusOwner();
            if (focusOwner instanceof TextInputControl) {
                TextInputControl control = (TextInputControl) focusOwner;
                control.redo();
            }
        });

        MenuItem mnuCut = new MenuItem(JcaRes.get("app.menu.edit.cut"));
        mnuCut.setAccelerator(KeyCombination.valueOf("Shortcut+X"));
        mnuCut.setOnAction(event -> {
            Node focusOwner = this.getScene().getFocusOwner();
            if (focusOwner instanceof TextInputControl) {
                TextInputControl control = (TextInputControl) focusOwner;
                Clipboard clipboard = Clipboard.getSystemClipboard();
                // Only a non-empty selection is copied and then deleted, so cutting with nothing
                // selected leaves both the clipboard and the text unchanged.
                if (!control.getSelectedText().isEmpty()) {
                    ClipboardContent content = new ClipboardContent();
                    content.putString(control.getSelectedText());
                    clipboard.setContent(content);
                    control.deleteText(control.getSelection());
                }
            }
        });

        MenuItem mnuCopy = new MenuItem(JcaRes.get("app.menu.edit.copy"));
        mnuCopy.setAccelerator(KeyCombination.valueOf("Shortcut+C"));
        mnuCopy.setOnAction(event -> {
            Node focusOwner = this.getScene().getFocusOwner();
            if (focusOwner instanceof TextInputControl) {
                TextInputControl control = (TextInputControl) focusOwner;
                Clipboard clipboard = Clipboard.getSystemClipboard();
                // As with cut, an empty selection leaves the current clipboard content in place.
                if (!control.getSelectedText().isEmpty()) {
                    ClipboardContent content = new ClipboardContent();
                    content.putString(control.getSelectedText());
                    clipboard.setContent(content);
                }
            }
        });

        MenuItem mnuPaste = new MenuItem(JcaRes.get("app.menu.edit.paste"));
        mnuPaste.setAccelerator(KeyCombination.valueOf("Shortcut+V"));
        mnuPaste.setOnAction(event -> {
            Node focusOwner = this.getScene().getFocusOwner();
            // Paste runs only when the clipboard holds a string.
            if (focusOwner instanceof TextInputControl && Clipboard.getSystemClipboard().hasString()) {
                TextInputControl control = (TextInputControl) focusOwner;
                // Deleting the selection first makes the pasted text replace it, and the caret
                // ends at the selection start. Example: with "abcdef" and "cd" selected, the
                // delete leaves "abef" with the caret at 2, and pasting "XY" gives "abXYef".
                control.deleteText(control.getSelection());
                Clipboard clipboard = Clipboard.getSystemClipboard();
                control.insertText(control.getCaretPosition(), clipboard.getString());
            }
        });

        menuEdit.getItems().addAll(mnuUndo, mnuRedo, new SeparatorMenuItem(), mnuCut, mnuCopy, mnuPaste);
        MenuItem mnuAbout = new MenuItem(JcaRes.get("app.menu.help.about"));
        mnuAbout.setOnAction(event -> {
            // showAndWait blocks until the About dialog is closed.
            new AboutDialog().showAndWait();
        });

        MenuItem mnuLogs = new MenuItem(JcaRes.get("app.menu.help.logs"));
        mnuLogs.setOnAction(event -> {
            if (Desktop.isDesktopSupported()) {
                // On platforms without Desktop support this item does nothing; the support mail is
                // started only after the folder opened without an IOException. AWT's desktop calls
                // may never return on the FX thread, so they run on a thread of their own.
                Thread opener = new Thread(() -> {
                    try {
                        Desktop.getDesktop().open(new File(new LogService().getLogsFolder()));
                        MailUtils.sendMailToSupport("log files", "Here go the log files attached");
                    } catch (IOException e) {
                        log.error("Error opening logs folder", e);
                    }
                }, "open-logs");
                opener.setDaemon(true);
                opener.start();
            }
        });

        // Only the exact string "true" enables the update item; a missing property defaults to
        // "true", while values such as "TRUE" or "yes" hide it.
        boolean checkUpdates = propertyService.getOrDefault("auto.check.update", "true").equals("true");

        MenuItem mnuQSGuidePDF = new MenuItem(JcaRes.get("app.menu.help.qsguide.pdf"));
        mnuQSGuidePDF.setOnAction(event -> {
            appControlService.showQuickStartGuide();
        });
        MenuItem mnuQSGuideVideo = new MenuItem(JcaRes.get("app.menu.help.qsguide.video"));
        mnuQSGuideVideo.setOnAction(event -> appControlService.showQuickStartTutorial());

        MenuItem mnuQSGetSupport = new MenuItem(JcaRes.get("app.menu.help.get.support"));
        mnuQSGetSupport.setOnAction(event -> {
            // Starts a support mail with an empty subject and an empty body.
            MailUtils.sendMailToSupport("", "");
        });

        MenuItem mnuMyAccount = new MenuItem(JcaRes.get("app.menu.my.account"));
        MenuItem mnuCheckUpdate = new MenuItem(JcaRes.get("app.menu.help.updates"));
        mnuCheckUpdate.setOnAction(event -> appControlService.checkVersion());
        menuHelp.getItems().addAll(mnuAbout, new SeparatorMenuItem(), mnuQSGuidePDF, mnuQSGuideVideo, mnuLogs, mnuQSGetSupport);
        // The separator and the check-for-updates item are appended only when checkUpdates is
        // true.
        if (checkUpdates) {
            menuHelp.getItems().addAll(new SeparatorMenuItem(), mnuCheckUpdate);
        }

        // Runs at the end, because it fills mnuRecentFiles, which must already exist.
        loadRecentFilesMenu();
    }

    /**
     * Asks AssessmentManager to move to the REPORT stage instead of switching this pane's stage
     * directly.
     */
    public void showReport() {
        AssessmentManager.inst().setCurrentStage(Stage.REPORT);
    }

    public void loadRecentFilesMenu() {
        // Clearing first lets the menu be rebuilt many times without repeating entries.
        mnuRecentFiles.getItems().clear();

        // Build menu items
        AssessmentManager.inst().lastFilesOpened(true).forEachOrdered(entry -> {
            // Each key is a full file path; the label is the file name relative to its parent
            // folder, with the document suffix removed. Example: a key made of /data/reports/site1
            // plus the suffix gives the label "site1". Keys need a parent folder, because
            // getParent is dereferenced.
            String text = Paths.get(entry.getKey()).getParent().relativize(Paths.get(entry.getKey())).toString();
            text = StringUtils.removeEnd(text, constService.getDocSuffix());
            MenuItem item = new MenuItem(text);
            // The action captures the full path, not the shortened label, so files with the same
            // name in different folders each load their own file.
            item.setOnAction(event -> AssessmentManager.inst().loadAssessment(new File(entry.getKey()), true));
            mnuRecentFiles.getItems().add(item);
        });
    }

    /**
     * Updates the header first and then the content, then calls layoutChildren so the margins
     * follow the header's current visibility and height.
     */
    public void setCurrentStage(Stage value) {
        header.setCurrentStage(value);
        contentPane.setCurrentStage(value);
        layoutChildren();
    }

    /**
     * The header holds the current stage, so this reads it there instead of keeping a separate
     * copy.
     */
    public Stage getCurrentStage() {
        return header.getCurrentStage();
    }

    /**
     * Forwards the stage status to the header only; the content pane is not told.
     */
    public void setStageStatus(Stage stage, HeaderStageControl.StageStatus status) {
        header.setStageStatus(stage, status);
    }

    /**
     * Forwards to the header, passing along the reason given for enabling or disabling the stage.
     */
    public void setEnabledStage(Stage value, boolean enabled, String reason) {
        header.setEnabled(value, enabled, reason);
    }

    /**
     * Forwards the help context id to the content pane.
     */
    public void setHelpContext(String id) {
        contentPane.setHelpContext(id);
    }

    /**
     * A null value disables Close, Save, Save As, Save As Template, Revert, Export PDF and Print;
     * any non-null value enables all seven.
     */
    public void setAssessmentData(AssessmentData assessmentData) {
        this.assessmentData = assessmentData;
        mnuClose.setDisable(assessmentData == null);
        mnuSave.setDisable(assessmentData == null);
        mnuSaveAs.setDisable(assessmentData == null);
        mnuSaveAsTemplate.setDisable(assessmentData == null);
        mnuRevert.setDisable(assessmentData == null);
        mnuExportPDF.setDisable(assessmentData == null);
        mnuPrint.setDisable(assessmentData == null);
    }

    /**
     * The IWorkspaceController callbacks from here to the end have empty bodies, so reset, verify,
     * setManager, setRoot and the load and unload hooks do nothing, and onBeforeUnload never
     * throws CantUnloadPaneException.
     */
    @Override
    public void reset() {

    }

    @Override
    public void verify(Concerns concerns) {

    }

    @Override
    public void setManager(WorkspaceManager mgr) {

    }

    @Override
    public void setRoot(Parent root) {

    }

    @Override
    public void onBeforeLoad() {

    }

    @Override
    public void onAfterLoad(Pane pane) {

    }

    @Override
    public void onBeforeUnload() throws CantUnloadPaneException {

    }

    @Override
    public void onAfterUnload() {

    }
}
