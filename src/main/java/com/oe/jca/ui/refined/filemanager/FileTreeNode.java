/*
 * Builds a JavaFX tree of FileTreeEntry items for the folder under the home path, and searches it.
 * createTreeNode and loadNodeChildren call each other, so a node's whole subtree is read from disk
 * at once, and each child list is sorted with childrenComparator. findChild walks down by path
 * prefix. The text searches walk the tree depth-first, parents before children: findNextByText
 * steps forward, and findPrevByText replays forward steps from the receiver.
 */
package com.oe.jca.ui.refined.filemanager;

import java.io.File;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.TreeItem;

public class FileTreeNode extends TreeItem<FileTreeEntry> {

	/**
	 * Directory names get a "---" prefix so they sort ahead of most file names in plain String
	 * order: folder "b" becomes "---b", which precedes file "a" because '-' is below 'a'. Names
	 * compare case-sensitively.
	 */
	public static final Comparator<TreeItem<FileTreeEntry>> childrenComparator = (o1, o2) -> {
		String s1, s2;
		if (o1.getValue().getFile().isDirectory())
			s1 = "---" + o1.getValue().getFile().getName();
		else
			s1 = o1.getValue().getFile().getName();

		if (o2.getValue().getFile().isDirectory())
			s2 = "---" + o2.getValue().getFile().getName();
		else
			s2 = o2.getValue().getFile().getName();
		return s1.compareTo(s2);
	};

	public FileTreeNode(FileTreeEntry value) {
		super(value);
	}

	public static FileTreeNode createRoot() {
		return createTreeNode(null);
	}

	public static FileTreeNode createTreeNode(File newfile) {
		// A null argument means the root, so the home path is used and typed ROOT. A missing path
		// is created as a directory first, so it is then typed FOLDER.
		File file = newfile == null ? DBManager.getHomePath().toFile() : newfile;
		if (!file.exists())
			file.mkdirs();

		FileTreeEntry.EntryType type = newfile == null ? FileTreeEntry.EntryType.ROOT
				: newfile.isDirectory() ? FileTreeEntry.EntryType.FOLDER : FileTreeEntry.EntryType.FILE;
		FileTreeNode node = new FileTreeNode(new FileTreeEntry(file, type));
		loadNodeChildren(node);
		return node;
	}

	public static void loadNodeChildren(FileTreeNode node) {
		// Clearing first makes a reload replace the children rather than append to them. Each
		// child comes from createTreeNode, which loads its own children, so the whole subtree is
		// rebuilt.
		node.getChildren().clear();
		if (node.getValue().getFile().isDirectory()) {
			List<Path> paths = DBManager.inst().loadLocalFiles(node.getValue().getFile().toPath());

			for (Path path : paths)
				node.getChildren().add(createTreeNode(path.toFile()));

			node.getChildren().sort(childrenComparator);
		}
	}

	@Override
	public boolean isLeaf() {
		// Only FILE entries are leaves, so an empty ROOT or FOLDER node still shows as expandable.
		// A null value counts as not a leaf.
		return getValue() != null && getValue().getEntryType().equals(FileTreeEntry.EntryType.FILE);
	}

	public FileTreeNode findChild(File file) {
		if (getValue().getFile().equals(file))
			return this;
		for (TreeItem<FileTreeEntry> c : getChildren()) {
			FileTreeNode child = (FileTreeNode) c;
			if (child.getValue().getFile().equals(file)) {
				return child;
			} else if (file.toPath().startsWith(child.getValue().getFile().toPath())) {
				child.setExpanded(true);
				return child.findChild(file);
			}
		}
		return null;
	}

	public FileTreeNode findByText(String text) {
		return findByText(text, -1);
	}

	private FileTreeNode findByText(String text, int startIndex) {
		ObservableList<TreeItem<FileTreeEntry>> searchChildren = FXCollections.observableArrayList(getChildren());
		for (TreeItem<FileTreeEntry> c : searchChildren) {
			FileTreeNode child = (FileTreeNode) c;
			// indexOfNode gives the child's position among this node's children, so only children
			// after startIndex are tried. The recursive call passes -1 and searches all of that
			// child's subtree.
			if (indexOfNode(child) > startIndex) { // Search only following items
				if (child.getValue().getText().toUpperCase().contains(text.toUpperCase()))
					return child;
				else {
					FileTreeNode res = child.findByText(text);
					if (res != null)
						return res;
				}
			}
		}
		return null;
	}

	public FileTreeNode findPrevByText(String text, FileTreeNode selectedNode) {

		FileTreeNode nextByText = findNextByText(text, this);
		if (selectedNode != null
				&& !selectedNode.getValue().getText().toUpperCase().contains(text.toUpperCase()))
			selectedNode = findNextByText(text, selectedNode);

		FileTreeNode curSelected = selectedNode;
		// Walks matches forward from the receiver and stops on reaching selectedNode; the last
		// match passed is the previous one. If selectedNode is the first match, it comes back
		// unchanged. If it is null, or no match lies at or after it, the last match in the tree is
		// returned.
		while (nextByText != selectedNode && nextByText != null) {
			curSelected = nextByText;
			nextByText = findNextByText(text, nextByText);
		}
		return curSelected;
	}

	public FileTreeNode findNextByText(String text, FileTreeNode selectedNode) {
		if (selectedNode == null)
			return null;
		// Search its children
		FileTreeNode found = selectedNode.findByText(text, indexOfNode(null));
		if (found != null)
			return found;
		else {
			int nextIndex = indexOfNode(selectedNode);
			FileTreeNode nextParent = (FileTreeNode) selectedNode.getParent();
			while (nextParent != null) {
				FileTreeNode byText = nextParent.findByText(text, nextIndex);
				if (byText != null)
					return byText;
				nextIndex = indexOfNode(nextParent);
				nextParent = (FileTreeNode) nextParent.getParent();
			}
		}
		return null;
	}

	private int indexOfNode(FileTreeNode selectedNode) {
		return selectedNode != null && selectedNode.getParent() != null
				? selectedNode.getParent().getChildren().indexOf(selectedNode)
				: -1;
	}

	public void sortChildren() {
		getChildren().sort(childrenComparator);
	}

	public void addChild(FileTreeNode node) {
		getChildren().add(node);
		sortChildren();
	}
}
