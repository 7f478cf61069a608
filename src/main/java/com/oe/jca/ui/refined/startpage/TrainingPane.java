/*
 * A start-page pane that hosts an embedded training course in a WebView and records quiz and
 * survey completions on the logged-in user. On launch it reads a version marker in the app-data
 * training folder. When the marker is missing or stale, the bundled training resources are copied
 * there on a background task while the shared service shows busy progress, and only then is the
 * course's index.html loaded. Each loaded document gets this pane as the script global "app", so
 * page scripts can call the jcat methods. A style rule is injected after each successful load, and
 * popups open in separate non-modal dialogs.
 */
package com.oe.jca.ui.refined.startpage;

import com.oe.common.model.LoginContext;
import com.oe.common.services.VersionService;
import com.oe.common.tasks.CommonTask;
import com.oe.common.ui.dialogs.WebViewDialog;
import com.oe.common.util.FileUtil;
import com.oe.common.util.FxmlHelper;
import com.oe.common.util.Message;
import com.oe.common.util.ServiceUtil;
import com.oe.common.util.TaskUtil;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.model.Certification;
import com.oe.jca.services.JCAAppControlService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.web.PopupFeatures;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Callback;

import netscape.javascript.JSObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TrainingPane extends CommonStartPage {
    private static final Logger log  = LoggerFactory.getLogger(TrainingPane.class);

    @FXML private VBox vBox;
    @FXML private VBox vbWebView;
    @FXML private ImageView butLaunchTraining;
    @FXML private VBox fChapters;
    @FXML ImageView imgChapters;
    @FXML private ImageView image;
    @FXML private Label lblLicense;
    @FXML HBox hbLicense;


    @FXML private WebView webView;


    private  JSONArray quizResults = new JSONArray();

    /**
     * Application-control service, used here to show and clear the busy indicator while training
     * files are copied.
     */
    private final JCAAppControlService service = ServiceUtil.get(JCAAppControlService.class);

    public TrainingPane( ) {
        new FxmlHelper(this, "/views/refined/startpage/trainingPane.fxml").root(this).controller(this).resources(JcaRes.getBundle()).load();

        // The image path is read from the resource bundle, so it can vary with the bundle's
        // locale.
        butLaunchTraining.setImage(new Image(JcaRes.get("sequence.home.training.button.image")));
        // collapse the license area

        hbLicense.setManaged(false);
        lblLicense.setManaged(false);

        // Hidden and left out of layout until showTraining swaps it in place of the chapter list
        // and launch button.
        vbWebView.setVisible(false);
        vbWebView.setManaged(false);

        // expose this pane to the page's scripts as "app" whenever a document is loaded
        webView.getEngine().documentProperty().addListener(
                (observable, oldValue, newValue) -> {
                    // The document property also changes to null while a new page begins loading,
                    // so the null check skips that step, and the "app" member is set again for
                    // each new document.
                    if (newValue != null) {
                        JSObject window = (JSObject) webView.getEngine().executeScript("window");
                        // Lets page scripts call this object's public methods, such as
                        // jcatQuizFinished and jcatSurveyFinished, passing string arguments.
                        window.setMember("app", this);
                    }
                });


        // CSS rule that replaces the ::before background image of correct-answer choice elements
        // with an inline SVG data URI; !important makes it win over the page's own styles.
        String css = ".choice-view__active-element.choice-view__active-element_correct::before {background-image: url(data:image/svg+xml;base64,PHN2ZyB4bWxucz0iaHR0cDovL3d3dy53My5vcmcvMjAwMC9zdmciIHdpZHRoPSIzNSIgaGVpZ2h0PSIyOSIgdmlld0JveD0iMCAwIDM1IDI5Ij4KICA8ZyBzdHlsZT0iZmlsbDogIzQ4YmE0MCI+CiAgICA8cGF0aCBpZD0icGF0aCIgZD0iTTE0LjQ3OSwyMS45ODhIMTMuNzNhMi42NDUsMi42NDUsMCwwLDEtMi4xMjgtMS4wNUw0Ljk4OSwxNC4xMjMsOS44NzQsOS4wODlsNC4xNzEsNC4zTDI0LjEyNCwyLjk5MiwyOS4wMSw4LjAyNywxNi40NzgsMjAuOTM4QTIuNzA5LDIuNzA5LDAsMCwxLDE0LjQ3OSwyMS45ODhaIiBzdHlsZT0ic3Ryb2tlLXdpZHRoOjJweDsgc3Ryb2tlOiB3aGl0ZTsgZmlsdGVyOiBub25lOyBmaWxsOiBpbmhlcml0Ii8+CiAgPC9nPgo8L3N2Zz4K) !important; }";

        webView.getEngine().getLoadWorker().stateProperty().addListener(new ChangeListener<Worker.State>() {
            @Override
            public void changed(ObservableValue<? extends Worker.State> observable, Worker.State oldValue, Worker.State newValue) {
                // Runs on every SUCCEEDED load, so each page navigated to gets its own style
                // element appended to its first head element.
                if (newValue == Worker.State.SUCCEEDED) {
                    Document doc =  webView.getEngine().getDocument();
                    Element styleNode = doc.createElement("style");
                    styleNode.appendChild(doc.createTextNode(css));
                    doc.getDocumentElement().getElementsByTagName("head").item(0).appendChild(styleNode);
                }
            }
        });

        // Returning the dialog's engine makes the WebView load the popup's content into that
        // dialog.
        webView.getEngine().setCreatePopupHandler(new Callback < PopupFeatures, WebEngine > () {
            @Override
            public WebEngine call(PopupFeatures param) {
                WebViewDialog dialog = new WebViewDialog();
                dialog.initModality(Modality.NONE);
                // Sized from the current window: the same width and 100 pixels less height, so a
                // 1280 by 800 window gives a 1280 by 700 pane.
                dialog.getDialogPane().setPrefWidth(getScene().getWindow().getWidth());
                dialog.getDialogPane().setPrefHeight(getScene().getWindow().getHeight() - 100);

                // The stage is reached through the pane's scene so the icon can be added before
                // the dialog is shown.
                Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
                stage.getIcons().add(new Image("/image/JCAT Icon Blue 2019.png"));

                dialog.show();
                return dialog.getWebView().getEngine();
            }
        });

    }


    /**
     * Called by page script through the "app" bridge. It starts from the user's certification
     * JSON, or an empty object if there is none, and overwrites the score fields. It stamps
     * quizDate and a custom_ key with the current epoch milliseconds, then stores the object and
     * saves both certification and prefs.
     */
    public void jcatQuizFinished (String passingScore, String awardedScore, String passingPercent, String awardedPercent, String quizStatus, String quizDuration) {
        log.info("quizFinished() called with: passingScore = [" + passingScore + "], awardedScore = [" + awardedScore + "], passingPercent = [" + passingPercent + "], awardedPercent = [" + awardedPercent + "], quizStatus = [" + quizStatus + "], quizDuration = [" + quizDuration + "]");

        JSONObject certInfo = LoginContext.inst().getAuthUser().getCertification() == null ? new JSONObject() : LoginContext.inst().getAuthUser().getCertification();
        certInfo.put("passingScore", passingScore);
        certInfo.put("awardedScore", awardedScore);
        certInfo.put("passingPercent", passingPercent);
        certInfo.put("awardedPercent", awardedPercent);
        certInfo.put("quizStatus", quizStatus);
        certInfo.put("quizDate", Instant.now().toEpochMilli());
        certInfo.put("quizDuration", quizDuration);
        // This key is built from the MAIN certification's number, while jcatSurveyFinished builds
        // its key from a certification's name.
        certInfo.put("custom_" + Certification.MAIN.getNumber(), Instant.now().toEpochMilli());
        LoginContext.inst().getAuthUser().setCertification(certInfo);

        LoginContext.inst().getAuthUser().saveCertification();
        LoginContext.inst().getAuthUser().savePrefs();
    }

    /**
     * number arrives as a string from page script and is parsed to look up the certification, so a
     * non-numeric value throws NumberFormatException before anything is stored. On success,
     * custom_ plus that certification's name is set to the current epoch milliseconds and both
     * saves run.
     */
    public void jcatSurveyFinished (String number) {
        JSONObject certInfo = LoginContext.inst().getAuthUser().getCertification() == null ? new JSONObject() : LoginContext.inst().getAuthUser().getCertification();
        certInfo.put("custom_" + Certification.getCertification(Integer.parseInt(number)).getName(), Instant.now().toEpochMilli());
        LoginContext.inst().getAuthUser().setCertification(certInfo);
        LoginContext.inst().getAuthUser().saveCertification();
        LoginContext.inst().getAuthUser().savePrefs();
        log.info("CE Survey finished: " + Certification.getCertification(Integer.parseInt(number)));
    }


    @Override
    public void OnActivate() {
        super.OnActivate();
        // Fills the license text's format pattern with two fixed numbers on each activation,
        // although the label stays unmanaged from the constructor.
        lblLicense.setText(String.format(JcaRes.get("sequence.home.training.license.valid"),99, 99999));
    }

    @Override
    public void OnDeactivate() {
        super.OnDeactivate();
    }

    @FXML
    void doLaunchTraining(MouseEvent event) {
        // The button always opens the main course; other callers can pass a different
        // certification whose folder has its own index.html.
        startTraining(Certification.MAIN);
    }
    
    public void startTraining(Certification certification) {
        // Training files live in a "training" folder under the app data directory, and
        // last.version records the app version they were copied for.
        Path appFolder = Paths.get(FileUtil.getAppDataFolder().toString(), "training");
        Path versionFile = Paths.get(appFolder.toString(), "last.version");
        VersionService versionService = ServiceUtil.get(VersionService.class);
        boolean needCopy;
        try {
            List<String> lines = Files.readAllLines(versionFile);
            // A copy is needed when the marker's first line differs in any way from the current
            // version string, including whitespace, or when the marker is empty; an absent or
            // unreadable marker also forces a copy.
            needCopy = lines.isEmpty() || !lines.get(0).equals(versionService.getVersionString());
        } catch (IOException e) {
            needCopy = true;
        }


        try {
            if ( needCopy ) {
                // The old folder is removed first so files no longer bundled do not remain; this
                // runs on the calling thread, and its IOException goes to the outer catch.
                if (appFolder.toFile().exists()) {
                    FileUtil.removeDirectory(appFolder);
                }
                CommonTask<Void> copyTask = new CommonTask<Void>("training", "copy") {
                    @Override
                    protected Void call() throws Exception {
                        FileUtil.copyResourceFolder(
                                this.getClass().getClassLoader(),
                                "training",
                                appFolder,
                                (workDone, totalWork) -> updateProgress(workDone, totalWork));

                        // The marker is written only after the whole copy succeeds, so an
                        // interrupted copy leaves a stale or missing marker and is redone on the
                        // next launch.
                        Files.write(versionFile, versionService.getVersionString().getBytes(StandardCharsets.UTF_8));
                        return null;
                    }
                };
                // Both handlers clear the busy state; only success goes on to load the course,
                // while failure logs and reports the task's exception.
                copyTask.setOnSucceeded(event -> {
                    service.setBusy(false);
                    showTraining(appFolder, certification);
                });
                copyTask.setOnFailed(event -> {
                    service.setBusy(false);
                    log.error("Error copying training materials", event.getSource().getException());
                    Message.exception(JcaRes.get("sequence.home.training.copy.failed"), event.getSource().getException());
                });
                // Forwards progress as rounded work-done and total-work counts from the copy
                // callback, so 37.6 of 120 is reported as 38 of 120.
                copyTask.progressProperty().addListener((observable, oldValue, newValue) -> service.setBusyProgress(Math.round(copyTask.getWorkDone()), Math.round(copyTask.getTotalWork())));
                service.setBusy(true, "Preparing training...");
                TaskUtil.start(copyTask);
            } else {
                // Files already match the running version, so the course loads at once without a
                // task.
                showTraining(appFolder, certification);
            }
        } catch (IOException e) {
            Message.exception("Can't start training", e);
            log.error("Error copying html files to appfolder: " + appFolder);
        }
    }

    private void showTraining(Path appFolder, Certification certification) {
        fChapters.setVisible(false);
        fChapters.setManaged(false);
        butLaunchTraining.setVisible(false);
        butLaunchTraining.setManaged(false);
        vbWebView.setVisible(true);
        vbWebView.setManaged(true);

        // The page path is appFolder, then the certification's name, then index.html, converted to
        // a file URI before loading.
        String htmlFile = Paths.get(appFolder.toString(), certification.getName(), "index.html").toString();
        log.info("Loading training from "+htmlFile);
        webView.getEngine().load(Paths.get(htmlFile).toUri().toString());
    }
}
