/*
 * Holds a list of selected file tree nodes for the internal clipboard and hands the same list back
 * for both cut and copy.
 */
package com.oe.jca.ui.refined.filemanager;

import com.oe.common.framework.IClipboardable;

import javafx.beans.property.SimpleListProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.TreeItem;

public class FileTreeEntryClipboardable implements IClipboardable {

    

    ObservableList<FileTreeNode> entries = FXCollections.observableArrayList(new SimpleListProperty<>());

    public FileTreeEntryClipboardable(ObservableList<TreeItem<FileTreeEntry>> entries) {
        for(TreeItem<FileTreeEntry> entry : entries) {
            // Every tree item passed in must be a FileTreeNode, or the cast throws
            // ClassCastException.
            this.entries.add((FileTreeNode)entry);
        }
    }

    public ObservableList<FileTreeNode> getEntries() {
        return entries;
    }

    @Override
    public void removeAfterCut() {

    }

    @Override
    public Object getValueForCut() {
        return entries;
    }

    @Override
    public Object getValueForCopy() {
        return entries;
    }
}
