/*
 * A JavaFX label that shows a photo held as a base64 string, scaled to fixed bounds, and shows
 * fallback text when there is no photo. Writing stringPhoto fires a listener that decodes and
 * rescales the string, then hands the image to setImage(Image), which updates the empty flag and
 * switches between graphic and text. Dropped image files travel the other way: they are encoded
 * and given to the drop handler, and the label changes only if that handler writes the result back
 * into stringPhoto.
 */
package com.oe.jca.ui.components;

import com.oe.common.util.FileUtil;
import com.oe.jca.util.PhotoUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Dragboard;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Base64ImageLabel extends Label {
	private static final Logger log = LoggerFactory.getLogger(Base64ImageLabel.class);
	private int maxWidth;
	private int maxHeight;
	private String emptyText;
	private Consumer<String> dropHandler;

	/**
	 * Starts true because no photo is shown yet; only setImage(Image) changes it in this class.
	 */
	private BooleanProperty empty = new SimpleBooleanProperty(true);
	private StringProperty stringPhoto = new SimpleStringProperty();

	/**
	 * This constructor leaves emptyText null, so clearing the photo sets the label text to null.
	 */
	public Base64ImageLabel(int maxWidth, int maxHeight) {
		super();
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;

		// A change listener fires only when the new value differs from the old one, so writing the
		// same string again does not reload the image.
		stringPhoto.addListener((observable, oldValue, newValue) -> {
			setImage(newValue);
		});
	}

	public Base64ImageLabel(String emptyText, int maxWidth, int maxHeight) {
		super(emptyText);
		this.emptyText = emptyText;
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;

		stringPhoto.addListener((observable, oldValue, newValue) -> setImage(newValue));
	}

	public boolean isEmpty() {
		return empty.get();
	}

	public BooleanProperty emptyProperty() {
		return empty;
	}

	public void setEmpty(boolean b) {
		empty.set(b);
	}

	public StringProperty stringPhotoProperty() {
		return stringPhoto;
	}

	/**
	 * With an image, the old text is kept but hidden by GRAPHIC_ONLY; without one, the old graphic
	 * is kept but hidden by TEXT_ONLY.
	 */
	public void setImage(Image image) {

		if (image != null) {
			setEmpty(false);
			setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
			ImageView value = new ImageView(image);
			setGraphic(value);
		} else {
			setEmpty(true);
			setContentDisplay(ContentDisplay.TEXT_ONLY);
			setText(emptyText);
		}
	}

	public void setImage(String base64String) {
		// Null and the empty string are treated alike and both clear the photo.
		if (base64String != null && !base64String.isEmpty()) {
			Image image = PhotoUtil.fromBase64String(base64String);
			setImage(PhotoUtil.rescaleImage(image, maxWidth, maxHeight));
		} else {
			setImage((Image) null);
		}
	}

	/**
	 * The first existing dropped file is read, rescaled to the label's bounds and passed to the
	 * handler as a string. A drop with no existing file does nothing. The handler decides what to
	 * store. Read errors are logged and the handler is not called. A null handler removes drop
	 * handling.
	 */
	public void setDropHandler(Consumer<String> dropHandler) {
		if (dropHandler != null) {
			setOnDragDropped(event -> {
				Dragboard db = event.getDragboard();
				// Dropped paths that no longer exist are removed first; of the rest, only the
				// first file is used.
				List<File> files = FileUtil.filterExistingFiles(db.getFiles());
				// A drop without an existing file is not taken.
				event.setDropCompleted(!files.isEmpty());
				event.consume();
				if (files.isEmpty()) {
					return;
				}
				File file = files.get(0);
					try {
						dropHandler.accept(PhotoUtil.convertBufferedImageToString(
								ImageIO.read(file), maxWidth, maxHeight));
					} catch (IOException e) {
						log.error("Error loading image " + file.getName(), e);
					}
				});
		} else {
			setOnDragDropped(null);
		}
	}
}
