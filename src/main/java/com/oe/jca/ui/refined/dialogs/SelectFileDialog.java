/*
 * Wraps the file manager in a dialog that returns the chosen file, titled for opening or for
 * creating. The OK button tracks the manager's result file, and the manager's keyboard and
 * double-click shortcuts feed the same result. Any outcome other than OK clears the internal
 * clipboard and yields null.
 */
package com.oe.jca.ui.refined.dialogs;

import com.oe.common.framework.InternalClipboard;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.ui.refined.filemanager.JCATFileManager;
import com.oe.jca.ui.refined.filemanager.JCATFileManager.FileManagerMode;

import java.io.File;

import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;

/**
 * <code>SelectFileDialog</code> used for the RefinedJCAT file manager
 *
 */
public class SelectFileDialog extends Dialog<File> {

    private JCATFileManager fileManager;

    public SelectFileDialog(FileManagerMode mode) {
        setTitle(JcaRes.get(mode.equals(FileManagerMode.OPEN_FILE) ? "filemanager.title.open" : "filemanager.title.create"));
        getDialogPane().setMinWidth(1000);
        getDialogPane().setPrefWidth(1000);
        getDialogPane().setPrefHeight(600);
        setResizable(true);

        fileManager = new JCATFileManager(mode);

        getDialogPane().setContent(fileManager);

        getDialogPane().getStylesheets().add("/views/refined/SequenceView.css");
        getDialogPane().getStyleClass().add("filemanager");
        getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        Node butOk = getDialogPane().lookupButton(ButtonType.OK);
        butOk.getStyleClass().add("jfx-button-blue");
        // In create mode OK starts disabled until a valid new file is chosen.
        butOk.setDisable(mode.equals(FileManagerMode.CREATE_FILE));
        getDialogPane().lookupButton(ButtonType.CANCEL).getStyleClass().add("jfx-button-blue");

        fileManager.resultFileProperty().addListener((observable, oldValue, newValue) -> {
            // OK is allowed only for a non-null file that is not a directory, and in create mode
            // only if that file does not exist yet.
            butOk.setDisable(newValue == null || newValue.isDirectory() || (mode.equals(FileManagerMode.CREATE_FILE) && newValue.exists()));
        });

        setResultConverter(param -> {
            if(param == ButtonType.OK)
                return fileManager.getResultFile();
            else {
                // Cancelling or closing the window empties the internal clipboard before returning
                // no file.
                InternalClipboard.inst().clear();
                return null;
            }
        });

        if(mode.equals(FileManagerMode.OPEN_FILE)) {
            fileManager.setOnDoubleClick(() -> setResult(fileManager.getResultFile()));
        }

        fileManager.setOnEnter(() -> {
            // Enter applies the same check as OK, so it cannot return a file that the OK button
            // would reject.
            if(!butOk.isDisable())
                setResult(fileManager.getResultFile());
        });

        fileManager.setOnEscape(this::close);

    }
}
