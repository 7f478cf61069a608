/*
 * Shows a borderless, transparent splash window with a background image and the version text while
 * the main application loads. It hides the window once JavaFX reports that the application is
 * about to start. start builds and shows the stage and keeps a reference to it, which the
 * notification handler later uses to hide it.
 */
package com.oe.jca;

import com.oe.common.services.VersionService;
import com.oe.jca.bundles.JcaRes;

import javafx.application.Preloader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Background;
import javafx.scene.layout.BorderPane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SplashScreen extends Preloader {
    private static final Logger log = LoggerFactory.getLogger(SplashScreen.class);

    private Stage preloaderStage;
    ImageView background;

    public SplashScreen() {
    }

    @Override
    public void start(Stage stage) throws Exception {
        preloaderStage = stage;
        // The image location comes from the resource bundle, so JcaRes.init must have run before
        // the preloader starts or this lookup fails.
        background = new ImageView(JcaRes.get("splash.screen.url"));
        background.setEffect(null);
        BorderPane root = new BorderPane(background);
        root.setBackground(Background.EMPTY);
        VersionService versionService = new VersionService();

        Label label = new Label(versionService.getVersionString());
        label.setStyle("-fx-background-color: white;-fx-alignment: center;");
        root.setBottom(label);
        BorderPane.setAlignment(label, Pos.CENTER);
        // The negative top margin and equal bottom margin move the label 30 pixels up into the
        // image while the bottom region keeps its height.
        BorderPane.setMargin(label, new Insets(-30, 0, 30, 0));

        Scene scene = new Scene(root, Color.TRANSPARENT);
        stage.initStyle(StageStyle.TRANSPARENT);
        stage.setScene(scene);
        stage.show();
    }

    public void handleStateChangeNotification(StateChangeNotification stateChangeNotification) {
        // The sleep blocks the thread delivering the notification for 2000 ms; if it is
        // interrupted, the error is logged and hide is skipped, leaving the splash visible.
        if (stateChangeNotification.getType() == StateChangeNotification.Type.BEFORE_START) {
            try {
                Thread.sleep(2000); // Keep splash screen up a little bit longer
                preloaderStage.hide();
            } catch (InterruptedException e) {
                log.error(e.getMessage(), e);
            }
        }
    }
}
