/*
 * Runs the whole exit path once on a logged-in app. It creates an assessment, edits it, records a
 * setting and generates summary reports, then requests exit on the FX thread and answers the
 * unsaved-changes prompt with Yes. A temporary security manager turns System.exit on the FX thread
 * into a recorded status and an exception, so the JVM keeps running and the test can inspect the
 * disk afterwards. It then checks that the saved file holds the edit, the properties file holds
 * the setting, and the reports and any new temp images are gone.
 */
package com.oe.jca.ui.refined;

import static com.oe.jca.AppHarness.fx;
import static com.oe.jca.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.oe.common.reports.IReportService;
import com.oe.common.reports.ReportType;
import com.oe.common.services.IPropertyService;
import com.oe.common.util.ServiceUtil;
import com.oe.jca.AppHarness;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.services.JCAAppControlService;
import com.oe.jca.ui.LoginSupport;
import com.oe.jca.ui.refined.filemanager.DBManager;

import java.io.File;
import java.security.Permission;
import java.util.Arrays;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.ButtonType;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * File > Exit with unsaved changes: Yes saves the assessment, then the settings are saved, the report temp files
 * removed and the program ends.
 */
public class FileExitTest {

    @Test
    public void exitSavesTheChangedAssessmentAndTheSettingsAndRemovesReports() throws Exception {
        AppHarness.startLoggedIn();
        AssessmentManager am = AssessmentManager.inst();
        // Nothing is written here before exit; the file only gets content when Yes saves it.
        File file = DBManager.getHomePath().resolve("exit.jcat").toFile();
        fx(() -> {
            am.setCurrentAssessmentFile(file);
            am.createAssessment();
            am.setCurrentStage(Stage.EVENT_DETAILS);
            // This edit makes the assessment unsaved, which is what makes exit ask the question.
            am.getAssessmentData().getIncident().setLocation("Gate 9");
        });
        // Only put into the property service; finding it in the conf file later proves exit wrote
        // the settings.
        ServiceUtil.get(IPropertyService.class).put("last.login", "exit@example.com");
        File tmp = new File(System.getProperty("java.io.tmpdir"));
        // Snapshot of the temp folder, so image files left by earlier runs don't fail the final
        // check.
        List<String> tmpBefore = Arrays.asList(tmp.list());
        List<File> reports = ServiceUtil.get(IReportService.class).generate(ReportType.SUMMARY,
                am.getAssessmentData().getClientDocumentId());
        // At least two report files are expected; both must exist before exit so their removal
        // means something.
        assertTrue(reports.get(0).exists() && reports.get(1).exists());

        // One-element array so the anonymous manager can write to it; -1 means no exit was seen.
        int[] exitStatus = {-1};
        System.setSecurityManager(new SecurityManager() {
            // Every other permission is allowed, so the test can still run normally and remove the
            // manager afterwards.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // Only exits on the FX thread are intercepted; any other thread's exit passes this
                // check.
                if (Platform.isFxApplicationThread()) {
                    exitStatus[0] = status;
                    // Throwing blocks the exit and unwinds the FX-thread code that called it,
                    // leaving the status for the test thread.
                    throw new SecurityException("exit " + status);
                }
            }
        });
        try {
            // runLater rather than fx, because the unsaved-changes prompt waits for an answer and
            // would block fx; the test thread answers it next.
            Platform.runLater(() -> ServiceUtil.get(JCAAppControlService.class).requestExit());
            // The prompt's text must contain the appcontrol.modified.close resource string.
            assertTrue(LoginSupport.answer(ButtonType.YES).contains(JcaRes.get("appcontrol.modified.close")));
            // Status 0 means the exit went through the save path to the end.
            waitFor(() -> exitStatus[0] == 0, 60);
        } finally {
            // Removed in finally, so a failed wait never leaves the manager installed for later
            // tests.
            System.setSecurityManager(null);
        }
        assertTrue(FileUtils.readFileToString(file, "UTF-8").contains("Gate 9"));
        assertTrue(FileUtils.readFileToString(new File(System.getProperty("user.home"),
                ".outcomeengenuity/jca/conf/client.properties"), "UTF-8").contains("last.login=exit@example.com"));
        assertFalse(reports.get(0).exists() || reports.get(1).exists());
        // Only names containing _image_ that were not in the earlier snapshot count.
        assertEquals("no report image is left in the temp folder", List.of(),
                Arrays.stream(tmp.list()).filter(n -> n.contains("_image_") && !tmpBefore.contains(n)).toList());
    }
}
