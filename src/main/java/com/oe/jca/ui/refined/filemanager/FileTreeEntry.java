/*
 * Wraps a file with its role in the file tree, which is root, folder or file, and supplies what
 * the tree shows for it: a display text, an icon and the folder that holds the entry or is the
 * entry.
 */
package com.oe.jca.ui.refined.filemanager;

import com.oe.jca.bundles.JcaRes;
import com.oe.jca.ui.refined.AssessmentManager;

import java.io.File;
import java.nio.file.Path;

import javafx.scene.image.ImageView;

public class FileTreeEntry {

    private final EntryType entryType;
    private final File file;
    private String text;

    public enum EntryType {
        ROOT(""),
        FOLDER(""),
        FILE("");

        private final String image;

        EntryType(String image) {
            this.image = "/image/" + image;
        }

        public String getImage() {
            return image;
        }
    }

    public String getText() {
        // The text is worked out once and cached. Folders show their name and files show their
        // assessment title. Any exception while reading the title gives a placeholder instead.
        if(text == null) {
            if(file.isDirectory()) {
                text = getFileNameOnly();
            }
            else {
                try {
                    text = AssessmentManager.getAssessmentFileTitle(file);
                }
                catch (Exception e) {
                    text = "< file not found>";
                }
            }
        }
        return text;
    }

    FileTreeEntry(File file, EntryType entryType) {
        this.file = file;
        this.entryType = entryType;
    }

    public ImageView getIcon() {
        ImageView result = new ImageView(entryType.getImage());
        result.setFitWidth(result.getImage().getWidth());
        return result;
    }
    public File getFile() {
        return file;
    }

    public String getFileNameOnly() {
        // The home folder itself, or a null file, is shown with the "all files" label instead of a
        // name.
        if(getFile() != null && !getFile().equals(DBManager.getHomePath().toFile()))
            return DBManager.getFileNameOnly(getFile());
        return JcaRes.get("filemanager.all.files");
    }

    public EntryType getEntryType() {
        return entryType;
    }
    public Path getFolder() {
        // A file entry maps to its parent folder; root and folder entries are their own folder.
        if(entryType.equals(EntryType.FILE))
            return getFile().getParentFile().toPath();
        return getFile().toPath();
    }

}
