/*
 * A JavaFX panel that shows a tree of folders and .jcat files, lets the user pick an existing file
 * or name a new one, and offers folder operations: create, cut, copy, paste, rename, delete,
 * import and export. The constructor loads the FXML view with this object as root and controller,
 * then initUI builds the single name column, loads the tree, wires listeners, builds the
 * context-menu actions and hooks up the buttons, in that order. Every selection change updates
 * which buttons and actions are enabled and recomputes resultFile, which owners read along with
 * the double-click, Enter and Escape callbacks. Cut, copy and paste go through the shared
 * InternalClipboard instance.
 */
package com.oe.jca.ui.refined.filemanager;

import com.jfoenix.controls.JFXTextField;
import com.oe.common.bundles.Res;
import com.oe.common.framework.InternalClipboard;
import com.oe.common.util.FileUtil;
import com.oe.common.util.FxmlHelper;
import com.oe.common.util.Message;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.ui.refined.AssessmentManager;
import com.oe.jca.ui.refined.filemanager.FileTreeEntry.EntryType;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.util.Callback;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.action.Action;
import org.controlsfx.control.action.ActionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JCATFileManager extends VBox {

    private static final Logger log = LoggerFactory.getLogger(JCATFileManager.class);
    /**
     * Static, so every file manager shares it: import and export set it to the parent folder of
     * the file chosen in the dialog, and both use it as that dialog's initial directory.
     */
    public static File lastUsedDirectory = null;
    @FXML
    private Button butCreateFolder;
    @FXML
    private Button butCut;
    @FXML
    private Button butCopy;
    @FXML
    private Button butPaste;
    @FXML
    private Button butRename;
    @FXML
    private Button butDelete;
    @FXML
    private Button butImport;
    @FXML
    private Button butExport;
    @FXML
    private JFXTextField txtSearch;
    @FXML
    private TreeTableView<FileTreeEntry> treeTable;
    @FXML
    private HBox hbFileName;
    @FXML
    private JFXTextField txtFileName;
    /**
     * The only column; its cell value is the whole FileTreeEntry, so the cell factory can read
     * text, icon, file and entry type from one object.
     */
    private TreeTableColumn<FileTreeEntry, FileTreeEntry> colName;
    private final FileManagerMode mode;
    /**
     * Replaced by a fresh tree on loadData and after an import; selectFile, the search methods and
     * the root checks in updateSelectionStatus all work against the current value.
     */
    FileTreeNode root;
    /**
     * Written by the selection listener, by the file-name listener in CREATE_FILE mode and after a
     * rename.
     */
    private ObjectProperty<File> resultFile = new SimpleObjectProperty<>(); //can be null if file deleted or modeCreate but no name entered

    /**
     * registered by owner, run on double click on a file
     */
    private Runnable onDblClick;
    /**
     * Called when Enter is pressed on the tree or the panel.
     */
    private Runnable onEnter;
    /**
     * Called when Escape is pressed on the tree or the panel.
     */
    private Runnable onEscape;
    //Actions
    private Action actCreateFolder;
    private Action actCut;
    private Action actCopy;
    private Action actPaste;
    private Action actDelete;
    private Action actRename;
    private Action actImport;
    private Action actExport;

    /**
     * @return the resultFile which can be null
     */
    public File getResultFile() {
        return resultFile.get();
    }

    /**
     * @return the resultFile property
     */
    public ObjectProperty<File> resultFileProperty() {
        return resultFile;
    }

    /**
     * @param resultFile the resultFile to set
     */
    public void setResultFile(File resultFile) {
        this.resultFile.set(resultFile);
    }

    public void setOnDoubleClick(Runnable onDblClick) {
        this.onDblClick = onDblClick;
    }

    public void setOnEnter(Runnable onEnter) {
        this.onEnter = onEnter;
    }

    public void setOnEscape(Runnable onEscape) {
        this.onEscape = onEscape;
    }

    public JCATFileManager(FileManagerMode mode) {
        this.mode = mode;
        new FxmlHelper(this, "/views/refined/filemanager.fxml")
            .root(this)
            .controller(this)
            .resources(JcaRes.getBundle())
            .load();
        initUI();
    }

    private void initUI() {
        // The file-name row shows only in CREATE_FILE mode; with managed off it also takes no
        // layout space.
        hbFileName.setVisible(mode.equals(FileManagerMode.CREATE_FILE));
        hbFileName.setManaged(mode.equals(FileManagerMode.CREATE_FILE));
        // Drops any columns declared in the FXML so that colName is the only one.
        treeTable.getColumns().clear();
        colName = new TreeTableColumn<>();
        // Wraps the tree item's own entry as the cell value instead of a single property of it.
        colName.setCellValueFactory((TreeTableColumn.CellDataFeatures<FileTreeEntry, FileTreeEntry> param) -> new SimpleObjectProperty<>(param.getValue().getValue()));
        colName.setCellFactory(new Callback<TreeTableColumn<FileTreeEntry, FileTreeEntry>, TreeTableCell<FileTreeEntry, FileTreeEntry>>() {
            @Override
            public TreeTableCell<FileTreeEntry, FileTreeEntry> call(TreeTableColumn<FileTreeEntry, FileTreeEntry> param) {
                return new TreeTableCell<FileTreeEntry, FileTreeEntry>() {
                    @Override
                    protected void updateItem(FileTreeEntry item, boolean empty) {
                        super.updateItem(item, empty);
                        if (item != null && !empty) {
                            setText(item.getText());
                            setGraphic(item.getIcon());
                            // Rows are reused for other items while scrolling, so the style
                            // classes of the previous item are removed before new ones are added;
                            // without this a row could end up both "file" and "folder".
                            getTreeTableRow().getStyleClass().removeAll("allfiles", "file", "folder", "enabled", "disabled");
                            // In CREATE_FILE mode the user picks a folder and types a name, so
                            // existing files are drawn at half opacity and styled as disabled.
                            if (mode.equals(FileManagerMode.CREATE_FILE) && item.getFile().isFile()) {
                                setOpacity(0.5);
                                getTreeTableRow().getStyleClass().add("disabled");
                            }else{
                                setOpacity(1);
                                getTreeTableRow().getStyleClass().add("enabled");
                            }
                            // One of allfiles, file or folder is added according to the entry
                            // type.
                            switch (item.getEntryType()) {
                                case ROOT:
                                    getTreeTableRow().getStyleClass().add("allfiles");
                                    break;
                                case FILE:
                                    getTreeTableRow().getStyleClass().add("file");
                                    break;
                                case FOLDER:
                                    getTreeTableRow().getStyleClass().add("folder");
                                    break;
                            }
                        } else {
                            // Empty rows get all their text, graphic, opacity and style classes
                            // reset, so a reused row shows nothing from its last item.
                            setText(null);
                            setGraphic(null);
                            setOpacity(1);
                            getTreeTableRow().getStyleClass().removeAll("allfiles", "file", "folder", "enabled", "disabled");
                        }
                    }
                };
            }
        }
        );
        colName.setSortable(false);
        treeTable.getColumns().add(colName);
        // loadData defers its selection with Platform.runLater, so the selection listener first
        // fires after createActions has built the actions that updateSelectionStatus disables.
        loadData();
        initEvents();
        createActions();
        initButtons();
    }

    /**
     * Rebuilds the tree from a fresh root and keeps the selection by file: the old selected file
     * is read before the root is replaced, then reselected once the new tree is shown, falling
     * back to the root when nothing was selected.
     */
    public void loadData() {
        File selectedFile = getSelectedFile();
        root = FileTreeNode.createRoot();
        treeTable.setRoot(root);
        root.setExpanded(true);
        // Deferred to the next pulse so the new tree is set up before focus and selection are
        // applied.
        Platform.runLater(() -> {
            treeTable.requestFocus();
            if (selectedFile != null) {
                selectFile(selectedFile);
            } else {
                treeTable.getSelectionModel().select(root);
            }
        });
    }

    /**
     * Builds actions that mirror the toolbar buttons for the tree's context menu; each passes a
     * null event, which the handlers ignore.
     */
    private void createActions() {
        actCreateFolder = new Action(JcaRes.get("filemanager.button.create.folder"), a -> createFolder(null));
        actCut = new Action(Res.get("app.menu.edit.cut"), a -> cutToClipboard(null));
        // The accelerators set here belong to the actions and are shown on the context-menu items
        // built from them.
        actCut.setAccelerator(new KeyCodeCombination(KeyCode.X, KeyCombination.CONTROL_DOWN));
        actCopy = new Action(Res.get("app.menu.edit.copy"), a -> copyToClipboard(null));
        actCopy.setAccelerator(new KeyCodeCombination(KeyCode.C, KeyCombination.CONTROL_DOWN));
        actPaste = new Action(Res.get("app.menu.edit.paste"), a -> pasteFromClipborad(null));
        actPaste.setAccelerator(new KeyCodeCombination(KeyCode.V, KeyCombination.CONTROL_DOWN));
        actDelete = new Action(JcaRes.get("filemanager.button.delete"), a -> delete(null));
        actDelete.setAccelerator(new KeyCodeCombination(KeyCode.DELETE));
        actRename = new Action(Res.get("app.menu.edit.rename"), a -> rename(null));
        actRename.setAccelerator(new KeyCodeCombination(KeyCode.R, KeyCombination.CONTROL_DOWN));
        actImport = new Action(JcaRes.get("home.menuitem.assessment.read.as"), a -> doImport(null));
        actExport = new Action(JcaRes.get("home.menuitem.assessment.save.as"), a -> doExport(null));
        ContextMenu contextMenu = new ContextMenu();
        contextMenu.getItems().addAll(
            ActionUtils.createMenuItem(actCreateFolder),
            ActionUtils.createMenuItem(actCut),
            ActionUtils.createMenuItem(actCopy),
            ActionUtils.createMenuItem(actPaste),
            new SeparatorMenuItem(),
            ActionUtils.createMenuItem(actDelete),
            ActionUtils.createMenuItem(actRename),
            new SeparatorMenuItem(),
            ActionUtils.createMenuItem(actImport),
            ActionUtils.createMenuItem(actExport)
        );
        treeTable.setContextMenu(contextMenu);
    }

    /**
     * Text, selection, mouse and key listeners; the ones that write resultFile all go through the
     * same rules as getResult.
     */
    private void initEvents() {
        if (mode.equals(FileManagerMode.CREATE_FILE)) {
            txtFileName.clear();
            // Each keystroke in the name field recomputes resultFile from the selected folder and
            // the typed name.
            txtFileName.textProperty().addListener((observable, oldValue, newValue) -> {
                File file = getFileFromTextField();
                setResultFile(file);
            });
        }
        treeTable.getSelectionModel().selectedItemProperty().addListener((ObservableValue<? extends TreeItem<FileTreeEntry>> observable, TreeItem<FileTreeEntry> oldValue, TreeItem<FileTreeEntry> newValue) -> {
            // The new item is cast to FileTreeNode, since every item in the tree is built by
            // FileTreeNode.
            updateSelectionStatus((FileTreeNode) newValue);
            setResultFile(getResult());
        });
        treeTable.setOnMouseClicked(event -> {
            // Only a double click on a plain file calls the owner; folders are left to the tree's
            // own expand and collapse.
            if (onDblClick != null && event.getClickCount() == 2 && getSelectedFile() != null && getSelectedFile().isFile()) {
                onDblClick.run();
            }
        });
        treeTable.setOnKeyPressed(event -> {
            if (event.getCode().equals(KeyCode.ENTER) && onEnter != null) {
                onEnter.run();
            }
            if (event.getCode().equals(KeyCode.ESCAPE) && onEscape != null) {
                onEscape.run();
            }
        });
        // The same Enter and Escape handling on the panel covers key presses while focus is on
        // other controls, such as the search field.
        setOnKeyPressed(event -> {
            if (event.getCode().equals(KeyCode.ENTER) && onEnter != null) {
                onEnter.run();
            }
            if (event.getCode().equals(KeyCode.ESCAPE) && onEscape != null) {
                onEscape.run();
            }
        });
        // Each change of the search text selects the first match from the root, or clears the
        // selection when there is none.
        txtSearch.textProperty().addListener((observable, oldValue, newValue) -> {
            doSearch(newValue);
        });
        // Down and Up step to the next or previous match from the current selection; the event is
        // consumed so the key is not handled further.
        txtSearch.setOnKeyPressed(event -> {
            if (event.getCode().equals(KeyCode.DOWN)) {
                doSearchNext(txtSearch.getText(), true);
                event.consume();
            } else if (event.getCode().equals(KeyCode.UP)) {
                doSearchNext(txtSearch.getText(), false);
                event.consume();
            }
        });
    }

    /**
     * Enables buttons and actions for the new selection: nothing works without one, the root
     * cannot be deleted or renamed, and export needs a FILE entry. Paste is left out because
     * initButtons binds it to the clipboard.
     */
    private void updateSelectionStatus(FileTreeNode newValue) {
        butCreateFolder.setDisable(newValue == null);
        butCut.setDisable(newValue == null);
        butCopy.setDisable(newValue == null);
        butRename.setDisable(newValue == null);
        butDelete.setDisable(newValue == null || newValue == root);
        butRename.setDisable(newValue == null || newValue == root);
        // Import copies into the selected folder, so it needs a selection.
        butImport.setDisable(newValue == null);
        actImport.setDisabled(newValue == null);
        actCreateFolder.setDisabled(newValue == null);
        actCut.setDisabled(newValue == null);
        actCopy.setDisabled(newValue == null);
        actDelete.setDisabled(newValue == null || newValue == root);
        actRename.setDisabled(newValue == null || newValue == root);
        actExport.setDisabled(newValue == null || !newValue.getValue().getEntryType().equals(EntryType.FILE));
        butExport.setDisable(newValue == null || !newValue.getValue().getEntryType().equals(EntryType.FILE));
    }

    private void initButtons() {
        butCreateFolder.setOnAction(event -> createFolder(event));
        butDelete.setOnAction(event -> delete(event));
        butCopy.setOnAction(event -> copyToClipboard(event));
        butCut.setOnAction(event -> cutToClipboard(event));
        butRename.setOnAction(event -> rename(event));
        // Paste follows the clipboard, not the selection: the button and the action are disabled
        // while the clipboard holds no value.
        butPaste.disableProperty().bind(InternalClipboard.inst().valueProperty().isNull());
        butPaste.setOnAction(event -> pasteFromClipborad(event));
        actPaste.disabledProperty().bind(InternalClipboard.inst().valueProperty().isNull());
        butImport.setOnAction(event -> doImport(event));
        butExport.setOnAction(event -> doExport(event));
    }

    /**
     * A null file clears the selection; otherwise the matching node is looked up from the root
     * with findChild and selected.
     */
    public void selectFile(File file) {
        if (file == null) {
            treeTable.getSelectionModel().clearSelection();
        } else {
            FileTreeNode found = root.findChild(file);
            treeTable.getSelectionModel().select(found);
        }
    }

    /**
     * Resolves the tree node new entries belong under: the root itself, a selected folder, or the
     * parent of a selected file. It needs a selection, since it reads the selected node's value.
     */
    private FileTreeNode getSelectedFolderNode() {
        FileTreeNode selectedNode = (FileTreeNode) treeTable.getSelectionModel().getSelectedItem();
        if (selectedNode == root) {
            return root;
        }
        return selectedNode.getValue().getEntryType().equals(EntryType.FOLDER) ? selectedNode : (FileTreeNode) selectedNode.getParent();
    }

    /**
     * Empty when nothing is selected; otherwise the folder that the selected entry reports, or
     * empty when that is null.
     */
    private Optional<Path> getSelectedFolder() {
        if (treeTable.getSelectionModel().getSelectedItem() == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(treeTable.getSelectionModel().getSelectedItem().getValue().getFolder());
    }

    private File getSelectedFile() {
        TreeItem<FileTreeEntry> selectedItem = treeTable.getSelectionModel().getSelectedItem();
        return selectedItem == null ? null : selectedItem.getValue().getFile();
    }

    /**
     * Builds the new file path for CREATE_FILE mode by resolving the typed name in the selected
     * folder and appending ".jcat"; for folder /data/a and text "report" it gives
     * /data/a/report.jcat. It returns null when no folder is selected, the text is empty, or the
     * name has characters the path cannot hold.
     */
    private File getFileFromTextField() {
        try {
            if (!getSelectedFolder().isPresent()) {
                return null;
            }
            return txtFileName.getText().isEmpty() ? null : Paths.get(getSelectedFolder().get().resolve(txtFileName.getText()).toString() + ".jcat").toFile();
        } catch (InvalidPathException ex) {
            //illegal characters
            return null;
        }
    }

    /**
     * OPEN_FILE mode returns the selected entry's file; CREATE_FILE mode returns the typed name
     * resolved as above.
     */
    private File getResult() {
        if (mode.equals(FileManagerMode.OPEN_FILE)) {
            return getSelectedFile(); //null or file
        } else {
            return getFileFromTextField();
        }
    }

    //FOLDER OPERATIONS
    private void createFolder(ActionEvent event) {
        // A cancelled dialog gives an empty Optional, so nothing is created.
        TextInputDialog dialog = new TextInputDialog();
        dialog.getDialogPane().setPrefWidth(500);
        dialog.setHeaderText(JcaRes.get("filemanager.create.folder.prompt"));
        Optional<String> fname = dialog.showAndWait();
        fname.ifPresent(name -> {
            // The folder is made on disk first; only a non-null result is added under the selected
            // folder node and selected, so the tree matches the disk.
            Path newFolder = DBManager.inst().createFolder(getSelectedFolder().get(), name);
            if (newFolder != null) {
                FileTreeNode newNode = FileTreeNode.createTreeNode(newFolder.toFile());
                getSelectedFolderNode().addChild(newNode);
                selectFile(newFolder.toFile());
            }
        });
    }

    /**
     * Selects the first entry whose text matches; with no match the selection is cleared.
     */
    void doSearch(String text) {
        FileTreeNode node = root.findByText(text);
        selectFile(node != null ? node.getValue().getFile() : null);
    }

    /**
     * Searches forward or backward from the current selection; when no further match is found, the
     * selection stays as it is.
     */
    private void doSearchNext(String text, boolean forward) {
        FileTreeNode node = null;
        if (forward) {
            node = root.findNextByText(text, (FileTreeNode) treeTable.getSelectionModel().getSelectedItem());
        } else {
            node = root.findPrevByText(text, (FileTreeNode) treeTable.getSelectionModel().getSelectedItem());
        }
        if (node != null) {
            selectFile(node.getValue().getFile());
        }
    }

    /**
     * Deletes the selected file or folder after a confirmation, then removes its tree item. An
     * IOException shows an error and leaves the tree item in place.
     */
    private void delete(ActionEvent event) {
        File selectedFile = getSelectedFile();
        if (selectedFile == null) {
            return;
        }
        // The assessment currently open cannot be deleted, nor a folder that holds it. Paths are
        // compared ignoring case.
        if (AssessmentManager.inst().getCurrentAssessmentFile() != null
            && (AssessmentManager.inst().getCurrentAssessmentFile().getAbsolutePath() + File.separator).regionMatches(true, 0,
                selectedFile.getAbsolutePath() + File.separator, 0, selectedFile.getAbsolutePath().length() + 1)) {
            Message.info(Res.get("message.title.info"), JcaRes.get("filemanager.button.delete.opened"));
            return;
        }
        try {
            if (Message.confirm(Res.get("message.title.confirm"),
                String.format(selectedFile.isDirectory() ? JcaRes.get("filemanager.delete.confim.folder") : JcaRes.get("filemanager.delete.confim.file"),
                    DBManager.getFileNameOnly(selectedFile)))) {
                // Removed from disk first; the tree item goes only if that call does not throw.
                DBManager.deleteFileOrFolder(selectedFile);
                treeTable.getSelectionModel().getSelectedItem().getParent().getChildren().remove(treeTable.getSelectionModel().getSelectedItem());
            }
        } catch (IOException e) {
            log.error("Error deleting " + selectedFile.getAbsolutePath(), e);
            Message.exception(
                String.format(JcaRes.get("filemanager.delete.error"), selectedFile.getName()), e
            );
        }
    }

    /**
     * Renames the selected entry through DBManager, then replaces the tree item's value in place
     * with the returned path, typed FILE or FOLDER by what is now on disk.
     */
    private void rename(ActionEvent actionEvent) {
        File selectedFile = getSelectedFile();
        if (selectedFile == null) {
            return;
        }
        // The dialog opens with the current name as given by DBManager.getFileNameOnly.
        TextInputDialog dialog = new TextInputDialog(DBManager.getFileNameOnly(selectedFile));
        dialog.getDialogPane().setPrefWidth(500);
        dialog.setHeaderText(JcaRes.get("filemanager.rename.prompt"));
        Optional<String> fname = dialog.showAndWait();
        fname.ifPresent(newName -> {
            try {
                Path res = DBManager.renameFileOrFolder(selectedFile, newName);
                treeTable.getSelectionModel().getSelectedItem().setValue(new FileTreeEntry(res.toFile(), res.toFile().isFile() ? EntryType.FILE : EntryType.FOLDER));
                // Children are reloaded so entries under a renamed folder carry paths under the
                // new name.
                FileTreeNode.loadNodeChildren((FileTreeNode) treeTable.getSelectionModel().getSelectedItem());
                // The selected item stays the same, so the selection listener does not see the new path.
                setResultFile(getResult());
            } catch (IOException e) {
                Message.exception(String.format(JcaRes.get("filemanager.rename.error"), DBManager.getFileNameOnly(selectedFile), newName), e);
            }
        });
    }

    /**
     * Stores every selected tree item with the cut flag off; nothing on disk changes until paste.
     */
    private void copyToClipboard(ActionEvent event) {
        InternalClipboard.inst().set(new FileTreeEntryClipboardable(treeTable.getSelectionModel().getSelectedItems()));
        InternalClipboard.inst().setWantCut(false);
    }

    /**
     * Stores the selected items with the cut flag on; the sources are deleted only after a paste
     * copies them.
     */
    private void cutToClipboard(ActionEvent event) {
        InternalClipboard.inst().set(new FileTreeEntryClipboardable(treeTable.getSelectionModel().getSelectedItems()));
        InternalClipboard.inst().setWantCut(true);
    }

    /**
     * Copies a .jcat file chosen in an open dialog into the folder of the selected item, keeping
     * its name, then rebuilds the tree and selects the copy. It needs a selection, which is why
     * import is disabled without one.
     */
    private void doImport(ActionEvent event
    ) {
        FileChooser fileChooser = new FileChooser();
        if (lastUsedDirectory != null) {
            fileChooser.setInitialDirectory(lastUsedDirectory);
        }
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(JcaRes.get("sequence.home.nameAndSave.dialog.files"), "*.jcat"));
        File file = fileChooser.showOpenDialog(getScene().getWindow());
        if (file != null) {
            try {
                lastUsedDirectory = file.getParentFile();
                // Files.copy without REPLACE_EXISTING throws FileAlreadyExistsException when the
                // target exists, which is reported below as an info message rather than an error.
                Path copy = Files.copy(file.toPath(), Paths.get(treeTable.getSelectionModel().getSelectedItem().getValue().getFolder().toString(), file.getName()));
                // The whole tree is rebuilt so the new file shows wherever it landed; unlike
                // loadData, the copy is selected at once.
                root = FileTreeNode.createRoot();
                treeTable.setRoot(root);
                root.setExpanded(true);
                selectFile(copy.toFile());
            } catch (FileAlreadyExistsException e) {
                Message.info(Res.get("message.title.info"), JcaRes.get("filemanager.button.import.already.exists"));
            } catch (IOException e) {
                Message.exception(JcaRes.get("home.employee.import.failed"), e);
            }
        }
    }

    /**
     * Copies the selected file to a location chosen in a save dialog, replacing any file already
     * there, and reports the absolute target path.
     */
    private void doExport(ActionEvent event
    ) {
        if (!treeTable.getSelectionModel().getSelectedItem().getValue().getEntryType().equals(FileTreeEntry.EntryType.FILE)) {
            return;
        }
        FileChooser fileChooser = new FileChooser();
        if (lastUsedDirectory != null) {
            fileChooser.setInitialDirectory(lastUsedDirectory);
        }
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(JcaRes.get("sequence.home.nameAndSave.dialog.files"), "*.jcat"));
        File file = fileChooser.showSaveDialog(getScene().getWindow());
        if (file != null) {
            // Set before the copy, so the folder is remembered even if the copy fails.
            lastUsedDirectory = file.getParentFile();
            try {
                Path copy = Files.copy(treeTable.getSelectionModel().getSelectedItem().getValue().getFile().toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                Message.info(Res.get("message.title.info"), String.format(JcaRes.get("filemanager.button.export.success"), copy.toAbsolutePath().toString()));
            } catch (IOException e) {
                Message.exception(JcaRes.get("filemanager.button.export.failed"), e);
            }
        }
    }

    /**
     * Copies each clipboard entry into the selected folder under a name that does not clash, adds
     * a tree node for it and selects it. The target folder is read once, so every entry goes to
     * the same folder on disk. An IOException stops the loop and skips the remaining entries.
     */
    private void pasteFromClipborad(ActionEvent actionEvent
    ) {
        if (getSelectedFolder().isPresent()) {
            try {
                Path targetFolder = getSelectedFolder().get();
                // The clipboard value is cast to FileTreeEntryClipboardable, the type that
                // copyToClipboard and cutToClipboard store.
                for (FileTreeNode entry : ((FileTreeEntryClipboardable) InternalClipboard.inst().get()).getEntries()) {
                    String newName = checkForDuplicateNameInTarget(entry, targetFolder);
                    Path targetPath = Paths.get(targetFolder.toString(), newName);
                    if (entry.getValue().getEntryType().equals(FileTreeEntry.EntryType.FILE)) {
                        Path copy = Files.copy(entry.getValue().getFile().toPath(), targetPath);
                        // The companion path that DBManager.getSHAPath gives for the source is
                        // copied alongside, when it exists, to the matching path for the target.
                        Path sha = DBManager.getSHAPath(entry.getValue().getFile());
                        if (sha.toFile().exists()) {
                            Files.copy(sha, DBManager.getSHAPath(targetPath.toFile()));
                        }
                        getSelectedFolderNode().addChild(FileTreeNode.createTreeNode(copy.toFile()));
                        selectFile(copy.toFile());
                    } else {
                        // Folders are copied as a whole with FileUtil.copyDirectory and their node
                        // is selected directly.
                        FileUtil.copyDirectory(entry.getValue().getFile().toPath(), targetPath);
                        FileTreeNode newNode = FileTreeNode.createTreeNode(targetPath.toFile());
                        getSelectedFolderNode().setExpanded(true);
                        getSelectedFolderNode().addChild(newNode);
                        treeTable.getSelectionModel().select(newNode);
                    }
                    // For a cut, the source node and the source on disk are removed only after the
                    // copy above has succeeded, and the clipboard is cleared.
                    if (InternalClipboard.inst().isWantCut()) {
                        entry.getParent().getChildren().remove(entry);
                        DBManager.deleteFileOrFolder(entry.getValue().getFile());
                        InternalClipboard.inst().clear();
                    }
                }
            } catch (IOException e) {
                Message.exception("", e);
            }
        }
    }

    /**
     * Returns a file name not yet in the target folder, adding "_copy_N" before the .jcat
     * extension or at the end of other names. Example: with plan.jcat and plan_copy_1.jcat
     * present, plan.jcat becomes plan_copy_2.jcat; folder docs becomes docs_copy_1. Each try
     * builds on the original name. If the folder cannot be listed, the original name is returned
     * unchanged.
     */
    private String checkForDuplicateNameInTarget(FileTreeNode itemToPaste, Path targetFolder) {
        String name = itemToPaste.getValue().getFile().getName();
        String newName = name;
        try ( Stream<Path> pathStream = Files.list(targetFolder)) {
            List<String> targetFiles = pathStream.map(path -> path.getFileName().toString()).collect(Collectors.toList());
            int i = 1;
            while (targetFiles.contains(newName)) {
                if (name.endsWith(".jcat")) {
                    newName = StringUtils.removeEnd(name, ".jcat") + "_copy_" + i++ + ".jcat";
                } else {
                    newName = name + "_copy_" + i++;
                }
            }
        } catch (IOException e) {
            log.error("Error in checkForDuplicateNameInTarget", e);
        }
        return newName;
    }

    /**
     * Chooses where resultFile comes from (the selection or the typed name), whether the name row
     * is shown and whether files are dimmed.
     */
    public static enum FileManagerMode {
        /**
         * If mode is create, then the field fileName is shown otherwise not
         */
        CREATE_FILE,
        /**
         * open option is active
         */
        OPEN_FILE
    }
}
