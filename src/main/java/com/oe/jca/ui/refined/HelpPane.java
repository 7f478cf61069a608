/*
 * Context help panel that shows a definition, an example and an explanation for an id read from
 * the resource bundle, plus a training video played inline. setContext switches the id, stops any
 * running video, and hides every section when the id has no definition. showVideo toggles
 * playback: it builds a MediaPlayer and MediaView for the id's video file and adds them to vTexts
 * with a play/pause button and time slider. stopPlayer disposes the player and removes those nodes
 * again. The nowPlaying flag decides which way showVideo goes and whether queued slider updates
 * still run.
 */
package com.oe.jca.ui.refined;

import com.oe.common.util.FxmlHelper;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.model.AssessmentData;
import com.oe.jca.ui.refined.startpage.StartPage;

import java.io.File;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.media.Media;
import javafx.scene.media.MediaErrorEvent;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HelpPane extends WorkflowPage {
    private static final Logger log = LoggerFactory.getLogger(HelpPane.class);

    @FXML
    private VBox vTexts;
    @FXML
    private Label lblTitle;
    @FXML
    private Label lblEmpty;
    @FXML
    private Label lblDefHeader;
    @FXML
    private Label lblDefinition;
    @FXML
    private Label lblEmplHeader;
    @FXML
    private Label lblExample;
    @FXML
    private Label lblExplHeader;
    @FXML
    private Label lblExplanation;
    @FXML
    private Label lblVideoHeader;
    @FXML
    private Label lblShowVideo;
    @FXML
    private ImageView butLaunchTraining;

    /**
     * Id last passed to setContext; showVideo builds the video key from it.
     */
    private String currentID;
    private MediaPlayer mediaPlayer;
    private MediaView mediaView;
    /**
     * Set after showVideo has built and added the player, cleared by stopPlayer; stopPlayer is a
     * no-op while it is false.
     */
    private boolean nowPlaying = false;

    // Video controls
    private HBox mediaBar;
    /**
     * Media length read when the player is ready; the slider's 0 to 100 range maps onto it.
     */
    private Duration duration;
    private Slider timeSlider;

    /**
     * A flag to avoid infinite loops when syncing the time slider & media view
     */
    private volatile boolean fromUpdate = false;

    @Override
    protected void loadFXML() {
        new FxmlHelper(this, "/views/refined/helpPane.fxml")
                .root(this)
                .controller(this)
                .resources(JcaRes.getBundle())
                .load();

        butLaunchTraining.setImage(new Image(JcaRes.get("sequence.home.training.button.image")));
        // An empty context hides every help section until a real id arrives; nothing plays yet, so
        // the stopPlayer call inside is a no-op.
        setContext("");
    }

    @Override
    protected void bindControls(AssessmentData oldValue, AssessmentData newValue) {
    }

    @Override
    public boolean isCompleted() {
        // Always reports complete.
        return true;
    }

    public boolean shouldBeVisible(Stage value) {
        // Shown on every stage except the start page.
        return !value.equals(Stage.START_PAGE) ;
    }

    public void setContext(String id) {
        stopPlayer();
        currentID = id;

        // Only the definition key decides emptiness; e.g. id "x" with no "jcaid.def.x" entry hides
        // everything even if example or explanation entries exist.
        boolean empty = id.isEmpty() || JcaRes.getOrDefault("jcaid.def."+id,"").isEmpty();

        // lblTitle only toggles visibility and keeps its layout space, unlike the other labels;
        // lblEmpty is hidden and unmanaged in every case.
        lblTitle.setVisible(!empty);
        lblEmpty.setVisible(false);
        lblEmpty.setManaged(false);
        lblDefHeader.setVisible(!empty);
        lblDefHeader.setManaged(!empty);
        lblDefinition.setVisible(!empty);
        lblDefinition.setManaged(!empty);
        lblEmplHeader.setVisible(!empty);
        lblEmplHeader.setManaged(!empty);
        lblExample.setVisible(!empty);
        lblExample.setManaged(!empty);
        lblExplHeader.setVisible(!empty);
        lblExplHeader.setManaged(!empty);
        lblExplanation.setVisible(!empty);
        lblExplanation.setManaged(!empty);
        lblVideoHeader.setVisible(!empty);
        lblVideoHeader.setManaged(!empty);
        lblShowVideo.setVisible(!empty);
        lblShowVideo.setManaged(!empty);

        // Texts are set for any non-empty id, even one whose sections are hidden; an empty id
        // leaves the previous texts in the hidden labels.
        if(!id.isEmpty())   {
            lblDefinition.setText(JcaRes.getOrDefault("jcaid.def."+id,""));
            lblExample.setText(JcaRes.getOrDefault("jcaid.example."+id,""));
            lblExplanation.setText(JcaRes.getOrDefault("jcaid.expl."+id,""));
        }
    }

    private void stopPlayer()   {
        if(!nowPlaying)
            return;

        log.info("Stopping mediaPlayer");
        // dispose leaves the player unusable, so the next showVideo builds a new one.
        mediaPlayer.stop();
        mediaPlayer.dispose();
        log.info("Stopped mediaPlayer");
        vTexts.getChildren().removeAll(mediaView, mediaBar);
        lblShowVideo.setText("\uE602");
        nowPlaying = false;
    }
    @FXML
    void showVideo(MouseEvent event) {
        // A second click on the same control stops the video.
        if(nowPlaying)  {
            stopPlayer();
            return;
        }
        else    {
            // The path resolves against the working directory: user.dir, then conf/videos/, then
            // the file name stored under "jcaid.video." plus the current id.
            String name = System.getProperty("user.dir") + File.separator + "conf/videos/"
                    + JcaRes.get("jcaid.video."+currentID);
            File file = new File(name);
            try {
                // A missing file returns quietly and leaves nowPlaying false, so the next click
                // tries again.
                if(!file.exists())
                    return;

                Media media = new Media(file.toURI().toString());
                mediaPlayer = new MediaPlayer(media);

                mediaView = new MediaView();
                // Video width follows the pane width minus 40 pixels while keeping its aspect
                // ratio.
                mediaView.fitWidthProperty().bind(widthProperty().subtract(40));
                mediaView.setOnError((MediaErrorEvent errorEvent) -> {
                    log.error("Error trying to open video file: " + name + ", " + errorEvent.toString());
                });

                mediaView.setMediaPlayer(mediaPlayer);
                mediaView.setPreserveRatio(true);

                lblShowVideo.setText("\uE601");

                // Must run after mediaPlayer is assigned, because it attaches listeners to it.
                initVideoControls();
                vTexts.getChildren().addAll(mediaView, mediaBar);

                // Playback is queued on the FX thread, after the view and bar have been added.
                Platform.runLater(() -> {
                    log.info("Starting mediaPlayer.play()");
                    mediaPlayer.play();
                    log.info("Started mediaPlayer.play()");
                });

                nowPlaying = true;
            }
            catch(Exception ex)   {
                log.warn("Couldn't load Advisor video file: " + file.toURI().toString(), ex);
            }
        }
    }

    /**
     * Builds a fresh bar on each start: play/pause button, spacer and a growing time slider. Sync
     * runs both ways: player time updates the slider through updateValues, and slider moves seek
     * the player.
     */
    private void initVideoControls() {
        mediaBar = new HBox();

        String style = "-fx-font-family: GLYPHICONS; -fx-font-size: 15px; -fx-text-fill: grey; -fx-border-style: none; -fx-focus-color: transparent; -fx-faint-focus-color: transparent; -fx-background-color: transparent";
        String play = "\uE174";
        String pause = "\uE175";

        mediaBar.maxWidthProperty().bind(widthProperty().subtract(45));
        mediaBar.setAlignment(Pos.CENTER);

        // Add play button
        Button playButton = new Button(play);
        playButton.setStyle(style);

        playButton.setOnAction((ActionEvent e) -> {
            MediaPlayer.Status status = mediaPlayer.getStatus();

            // UNKNOWN means the media is not ready yet and HALTED means a player error; clicks are
            // ignored in both.
            if (status == MediaPlayer.Status.UNKNOWN || status == MediaPlayer.Status.HALTED) {
                // don't do anything in these states
                return;
            }

            // READY, PAUSED and STOPPED start playback; every other status, such as PLAYING or
            // STALLED, pauses.
            if (status == MediaPlayer.Status.PAUSED || status == MediaPlayer.Status.READY || status == MediaPlayer.Status.STOPPED) {
                mediaPlayer.play();
            }
            else {
                mediaPlayer.pause();
            }
        });

        mediaPlayer.currentTimeProperty().addListener((ov, old, newV) -> {
            updateValues();
        });

        // The button shows the pause glyph while PLAYING and the play glyph otherwise.
        mediaPlayer.statusProperty().addListener(observable -> {
            if(mediaPlayer.getStatus().equals(MediaPlayer.Status.PLAYING))    {
                playButton.setText(pause);
            } else {
                playButton.setText(play);
            }
        });

        // The duration is read here, once the media is ready, and pushed to the slider.
        mediaPlayer.setOnReady(() -> {
            duration = mediaPlayer.getMedia().getDuration();
            updateValues();
        });

        // Plays once; at the end it seeks back to the start and stops, and the bar stays so the
        // video can be replayed.
        mediaPlayer.setCycleCount(1);
        mediaPlayer.setOnEndOfMedia(() -> {
            playButton.setText(play);
            mediaPlayer.seek(mediaPlayer.getStartTime());

            mediaPlayer.stop();

        });

        mediaBar.getChildren().add(playButton);

        // Add spacer
        Label spacer = new Label("   ");
        mediaBar.getChildren().add(spacer);

        // Add time slider
        timeSlider = new Slider();
        HBox.setHgrow(timeSlider, Priority.ALWAYS);
        timeSlider.setMinWidth(50);
        timeSlider.setMaxWidth(Double.MAX_VALUE);
        // fromUpdate skips seeks caused by updateValues' own setValue; a user move to 25 on a 200
        // s video seeks to 50 s.
        timeSlider.valueProperty().addListener((observable, oldValue, newValue) -> {
            if (!fromUpdate) {
                mediaPlayer.seek(duration.multiply(timeSlider.getValue() / 100.0));
            }
        });

        mediaBar.getChildren().add(timeSlider);
    }

    /**
     * Moves the slider update onto the FX application thread and does nothing before the slider
     * exists.
     */
    protected void updateValues() {
        if (timeSlider != null) {
            Platform.runLater(() -> {
                // An update queued before stopPlayer disposed the player is dropped.
                if (!nowPlaying)
                    return;
                fromUpdate = true;
                Duration currentTime = mediaPlayer.getCurrentTime();
                // The slider stays disabled while the duration is unknown.
                timeSlider.setDisable(duration.isUnknown());
                // Skipped while the user drags or when the duration is zero; 30 s of 120 s gives
                // 0.25 * 100 = slider value 25.
                if (!timeSlider.isDisabled() && duration.greaterThan(Duration.ZERO) && !timeSlider.isValueChanging()) {
                    timeSlider.setValue(currentTime.divide(duration).toMillis() * 100.0);
                }
                fromUpdate = false;
            });
        }
    }

    @FXML
    void doLaunchTraning(MouseEvent event) {
        // Switches to the start page and then to its training screen; the cast expects that
        // stage's pane to be a StartPage.
        AssessmentManager.inst().setCurrentStage(Stage.START_PAGE);
        ((StartPage)Stage.START_PAGE.getPane()).setCurrentScreen(StartPage.Screens.TRAINING);
    }
}
