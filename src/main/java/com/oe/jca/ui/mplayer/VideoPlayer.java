/*
 * Wraps one media URL. play builds a MediaPlayer, shows it in a new window scaled to that window
 * with its aspect ratio kept, and starts playback. The player is disposed when the window is
 * hidden, and errors in opening or playing are logged, not thrown.
 */
package com.oe.jca.ui.mplayer;

import java.net.URL;

import javafx.scene.Scene;
import javafx.scene.layout.StackPane;
import javafx.scene.media.Media;
import javafx.scene.media.MediaException;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A window that plays one media file. Closing the window stops the playback.
 */
public class VideoPlayer {
    private static final Logger log = LoggerFactory.getLogger(VideoPlayer.class);

    private final URL media;

    public VideoPlayer(URL media) {
        this.media = media;
    }

    /** Opens the window and starts playing; a file that cannot be opened is only logged. */
    public void play() {
        MediaPlayer player;
        try {
            // Media takes a URI string, hence toExternalForm; on MediaException no window is
            // opened.
            player = new MediaPlayer(new Media(media.toExternalForm()));
        } catch (MediaException e) {
            log.error("Error trying to open video file: " + media, e);
            return;
        }
        MediaView view = new MediaView(player);
        view.setPreserveRatio(true);
        StackPane root = new StackPane(view);
        root.setStyle("-fx-background-color: black;");
        // Binding the fit size to the pane makes the video follow window resizes, and with
        // preserveRatio the unused area shows the black background.
        view.fitWidthProperty().bind(root.widthProperty());
        view.fitHeightProperty().bind(root.heightProperty());
        player.setOnError(() -> log.error("Error playing video file: " + media, player.getError()));

        Stage stage = new Stage();
        String path = media.getPath();
        // The title is the last path segment, so a path /clips/intro.mp4 gives intro.mp4; a path
        // without a slash gives lastIndexOf -1 and is used whole.
        stage.setTitle(path.substring(path.lastIndexOf('/') + 1));
        stage.setScene(new Scene(root, 960, 540));
        // Disposing on hide releases the player's resources each time the window closes.
        stage.setOnHidden(event -> player.dispose());
        stage.show();
        player.play();
    }
}
