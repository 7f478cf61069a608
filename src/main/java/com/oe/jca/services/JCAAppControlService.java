/*
 * Routes application-wide user actions to the JavaFX App: logout, exit, workspace screens, help
 * links, tutorial and training media, and version checks. Logout and exit follow one pattern:
 * validate the app through verify, ask for confirmation, then let the document manager close every
 * open document as tasks. Only after all those tasks succeed is the session cleared, or properties
 * saved and the app stopped. A failure in that closing step is logged, reported and ends the
 * process with status 1. setWorkspaceManager must be called before logout or showScreen, since wsm
 * starts null.
 */
package com.oe.jca.services;

import com.oe.common.bundles.Res;
import com.oe.common.framework.Concerns;
import com.oe.common.framework.workspace.WorkspaceManager;
import com.oe.common.model.LoginContext;
import com.oe.common.reports.IReportService;
import com.oe.common.services.IPropertyService;
import com.oe.common.services.VersionService;
import com.oe.common.tasks.CommonTask;
import com.oe.common.ui.dialogs.WebViewDialog;
import com.oe.common.ui.dialogs.WhatsNewDialog;
import com.oe.common.util.Message;
import com.oe.common.util.OsUtil;
import com.oe.common.util.ServiceUtil;
import com.oe.common.util.TaskUtil;
import com.oe.jca.App;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.ui.mplayer.VideoPlayer;
import com.oe.jca.ui.refined.AssessmentManager;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javafx.application.HostServices;
import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JCAAppControlService {

    private static final Logger log = LoggerFactory.getLogger(JCAAppControlService.class);

    private App app;

    /**
     * Shared singleton document manager; its closeAll tasks drive both logout and shutdown.
     */
    private JcaDocumentManager docMgr = JcaDocumentManager.inst();
    private WorkspaceManager<String> wsm;

    private final IPropertyService prop;
    @SuppressWarnings("unused")
    private final VersionService versionService;

    private WebViewDialog trainingDialog;
    private Stage trainingDialogStage;

    public JCAAppControlService(App app) {
        this.app = app;
        prop = ServiceUtil.get(IPropertyService.class);
        versionService = ServiceUtil.get(VersionService.class);
    }
    /**
     * Masks the UI and waits through checkBusy for the document manager to be free, then closes
     * all documents. On success it saves properties, cleans up report files and stops the app; on
     * any task failure it unmasks, logs only the first error and exits with status 1.
     */
    private void shutdown() {
        setBusy(true, JcaRes.get("appcontrol.waiting.background"));
        docMgr.checkBusy(() -> {
            ObservableList<CommonTask> tasks = docMgr.closeAll();
            TaskUtil.startAllTasks(tasks,
                    () -> {
                        prop.save();
                        IReportService reportService = ServiceUtil.get(IReportService.class);
                        reportService.cleanup();
                        TaskUtil.stopApp();
                    },
                    (errors) -> {
                        setBusy(false);
                        log.error("Could not showdown gracefully because: ", errors.get(0).getException());
                        String title = JcaRes.get("message.type.internal.error");
                        String msg =  JcaRes.get("appcontrol.shutdown.failed");
                        Message.error(title, msg);
                        System.exit(1);
                    });

        });

    }

    public void setBusy(boolean busy) {
        app.setBusy(busy);
    }
    public void setBusy(boolean busy, String text) {
        app.setBusy(busy, text);
    }
    public void setBusyProgress(long progress, long max) {
        app.setBusyProgress(progress, max);
    }

    /**
     * Returns silently if verify finds concerns, since verify shows its own error, and logs out
     * only when the user confirms; the confirmation text names the count of unsaved documents.
     */
    public void requestLogout() {
        if (!verify("appcontrol.cannot.logout")) {
            return;
        }

        String title = JcaRes.get("appcontrol.logout.title");
        String header = JcaRes.get("appcontrol.logout.sure");
        String msg = buildConfirmationMessage();

        if (Message.confirm(title, header, msg)) {
            logout();
        }
    }

    private void logout() {
        // A false result from unloadCurrentController cancels the logout with no message.
        if (wsm.unloadCurrentController()) {
            docMgr.checkBusy(() -> {
                setBusy(true, JcaRes.get("appcontrol.logout.masker"));
                ObservableList<CommonTask> tasks = docMgr.closeAll();

                TaskUtil.startAllTasks(tasks,
                        () -> {
                            // Session clearing and screen changes are posted to the JavaFX
                            // application thread; setBusy(false) on the next line is not posted,
                            // so it can run before them.
                            Platform.runLater(() -> {
                                LoginContext.inst().clear();
                                app.gotoLoginScreen();
                                app.reset();
                            });
                            setBusy(false);
                        },
                        (errors) -> {
                            setBusy(false);
                            log.error("Could not log out gracefully because: ", errors.get(0).getException());
                            String title = JcaRes.get("message.type.internal.error");
                            String msg =  JcaRes.get("appcontrol.logout.failed");
                            Platform.runLater(() -> {
                                Message.error(title, msg);
                                System.exit(1);
                            });
                        });
            });
        }
    }

    /**
     * For example, 3 dirty documents give the localized template formatted with the string "3";
     * with none the body is empty.
     */
    private String buildConfirmationMessage() {
        int count = docMgr.countDirty();
        String msg;
        if (count > 0) {
            msg = String.format(JcaRes.get("appcontrol.logout.with.open.docs"), Integer.toString(count));
        } else {
            msg = "";
        }
        return msg;

    }

    public void requestExit() {
        // Closing the current file comes first; a false return aborts the exit before any
        // validation or prompt.
        if (!AssessmentManager.inst().closeCurrentFile()) {
            return;
        }

        log.info("requestExit() called.");

        if (!verify("appcontrol.cannot.exit")) {
            return;
        }

        // The property key doubles as the message key; when the property is not true the app shuts
        // down without asking.
        if (!prop.isTrue("appcontrol.confirm.exit")) {
            shutdown();
        } else {
            String title = Res.get("message.title.confirm");
            String msg = Res.get("appcontrol.confirm.exit");

            if (Message.confirm(title, msg)) {
                shutdown();
            }
        }
    }

    public void showDocument(String docPath) {
        HostServices hostServices = app.getHostServices();
        hostServices.showDocument(docPath);
    }

    public void setWorkspaceManager(WorkspaceManager<String> workspaceManager) {
        this.wsm = workspaceManager;
    }
    /**
     * Throws NullPointerException if setWorkspaceManager has not run yet.
     */
    public void showScreen(String key) {
        wsm.show(key);
    }

    public void showAcademy() {
        OsUtil.openBrowser(ServiceUtil.get(IPropertyService.class).getOrDefault("academy.url", "https://www.vendor.example/online-training/"));
    }

    public void showHelp() {
        OsUtil.openBrowser(ServiceUtil.get(IPropertyService.class).getOrDefault("help.url", "https://www.vendor.example/contact"));
    }

    public void showQuickStartGuide() {
        OsUtil.openBrowser(ServiceUtil.get(IPropertyService.class).getOrDefault("quickstart.url", "https://www.vendor.example/wp-content/uploads/2017/12/JCAT_QuickStartGuide.pdf"));
    }

    public void manageAccount() {
        try {
            URL url = new URL(ServiceUtil.get(IPropertyService.class).get("api.url"));
            OsUtil.openBrowser(StringUtils.removeEnd(url.toString(), url.getFile()) + "/users/" + LoginContext.inst().getAuthUser().getUser().getId());
        } catch (MalformedURLException e) {
            log.error("manageAccount: can't open profile url");
        }
    }

    public void showQuickStartTutorial() {
        // The video path is resolved against the working directory, with the file name taken from
        // the localized bundle; a bad URL only prints a stack trace.
        String name = System.getProperty("user.dir") + File.separator + "conf/videos/" + JcaRes.get("tutorial.video");
        try {
            new VideoPlayer(new File(name).toURI().toURL()).play();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }
    public void showTrainingVideo() {
        // The dialog and its stage are built once and reused; Modality.NONE keeps the main window
        // usable while it is open.
        if (trainingDialog == null) {
            trainingDialog = new WebViewDialog();

            Scene scene = trainingDialog.getDialogPane().getScene();
            scene.getStylesheets().add("/views/refined/SequenceView.css");
            trainingDialogStage = (Stage)scene.getWindow();
            trainingDialog.initModality(Modality.NONE);

            trainingDialog.setTitle(JcaRes.get("sequence.home.training.title"));

            trainingDialogStage.getIcons().add(new Image("/image/JCAT Icon Blue 2019.png"));
        }

        String url = JcaRes.getOrDefault("training.url", "http://training-files.example/2019-training-sample/index.html");

        // Navigation happens only when the dialog is shown again; an already visible dialog is
        // just raised, keeping its current page.
        if (!trainingDialog.isShowing()) {
            trainingDialog.show();
            trainingDialog.navigate(url);
        }
        else {
            trainingDialogStage.toFront();
        }
    }

    /**
     * Lets the app collect validation concerns. None means true; otherwise it shows an error whose
     * header comes from headerKey and whose body lists the concerns, and returns false.
     */
    private boolean verify(String headerKey) {
        Concerns c = new Concerns();
        app.verify(c);

        if (c.isEmpty()) {
            return true;
        } else {
            String title = JcaRes.get("message.type.input.error");
            String header = JcaRes.get(headerKey);
            String msg = c.format();
            Message.error(title, header, msg);
            return false;
        }
    }



    public void checkWhatsNew(boolean force) {
        String apiUrl = prop.getOrDefault("whatsnew.url", "");
        // An absent or empty whatsnew.url falls back to the built-in address.
        if (apiUrl.isEmpty()){
            apiUrl = "https://www.vendor.example/jcat-updates";
        }
        // Appends the version, so major 3 and minor 2 give the suffix "-v3_2".
        String link = apiUrl + "-v" + ServiceUtil.get(VersionService.class).getMajor() + "_" + ServiceUtil.get(VersionService.class).getMinor();

        String version = ServiceUtil.get(VersionService.class).getVersionString();
        WhatsNewDialog dialog = new WhatsNewDialog(version, ServiceUtil.get(VersionService.class).getMinor(), link);
        dialog.showIfNeeded(force);
    }

    /**
     * Checks this application's version.
     */
    public void checkVersion() {
        VersionService versionService = ServiceUtil.get(VersionService.class);
        versionService.checkVersion();
    }
}
