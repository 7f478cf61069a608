/*
 * Exercises assessment file handling on a logged-in app through AssessmentManager, the dirty flag
 * in JcaDocumentManager and the property service. The first test takes one assessment through
 * create, save, edit, second save, reload and revert, checking the hash file, the archive copy and
 * the dirty flag after each step. The second test fills the recent-list property slots by hand,
 * feeds addFileToRecentList valid and invalid paths, then reads lastFilesOpened and the conf file
 * back. Both tests share the manager and property service fetched once at class start.
 */
package com.oe.jca.ui.refined;

import static com.oe.jca.AppHarness.fx;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.oe.common.Const;
import com.oe.common.services.IPropertyService;
import com.oe.common.util.FileUtil;
import com.oe.common.util.ServiceUtil;
import com.oe.jca.AppHarness;
import com.oe.jca.model.AssessmentData;
import com.oe.jca.services.JcaDocumentManager;
import com.oe.jca.ui.LoginSupport;
import com.oe.jca.ui.refined.filemanager.DBManager;

import java.io.File;
import java.io.FileReader;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.control.ButtonType;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/** Files behind the licence: save with hash and archive copy, reopen, revert, and the recent list. */
public class FileJobsTest {
    private static AssessmentManager am;
    private static IPropertyService prop;

    @BeforeClass
    public static void start() throws Exception {
        AppHarness.startLoggedIn();
        am = AssessmentManager.inst();
        prop = ServiceUtil.get(IPropertyService.class);
    }

    /**
     * Dirtiness is tracked per client document id, so this needs current assessment data and
     * throws without it.
     */
    private static boolean dirty() {
        return fx(() -> JcaDocumentManager.inst().isDirty(am.getAssessmentData().getClientDocumentId()));
    }

    @Test
    public void newAssessmentIsSavedWithHashAndArchiveCopyReopensEqualAndRevertsClean() throws Exception {
        File file = DBManager.getHomePath().resolve("saved.jcat").toFile();
        // File > New once its file chooser returned the file
        fx(() -> {
            am.setCurrentAssessmentFile(file);
            am.createAssessment();
            am.setCurrentStage(Stage.EVENT_DETAILS);
        });
        assertTrue(dirty());
        fx(() -> am.saveAssessment(false, true));
        // The hash lives beside the file under its name plus Const.SHA_SUFFIX.
        File sha = new File(file.getPath() + Const.SHA_SUFFIX);
        assertTrue(file.isFile() && sha.isFile());
        assertFalse(dirty());
        // First text and hash are kept to compare against after the second save.
        String firstVersion = FileUtils.readFileToString(file, "UTF-8");
        String firstHash = FileUtils.readFileToString(sha, "UTF-8");

        fx(() -> am.getAssessmentData().getIncident().setLocation("Dock 3"));
        assertTrue(dirty());
        fx(() -> am.saveAssessment(false, true));
        // The second save leaves the previous version in the archive folder next to the file;
        // exactly one entry, since the first save had nothing to archive.
        File[] archived = new File(file.getParentFile(), FileUtil.archiveFolderName).listFiles();
        assertEquals(1, archived.length);
        assertEquals(firstVersion, FileUtils.readFileToString(archived[0], "UTF-8"));
        // The hash follows the content, so the edit must change it.
        assertNotEquals(firstHash, FileUtils.readFileToString(sha, "UTF-8"));

        AssessmentData saved = am.getAssessmentData();
        // Reloading from disk must give data equal to what was saved and a clean document.
        fx(() -> am.loadAssessment(file, true));
        assertEquals(saved, am.getAssessmentData());
        assertFalse(dirty());

        fx(() -> am.getAssessmentData().getIncident().setLocation("Edited"));
        // Revert asks for confirmation, so it runs later on the FX thread while the test thread
        // answers OK; the value returns to the last saved "Dock 3".
        Platform.runLater(am::revertAssessment);
        LoginSupport.answer(ButtonType.OK);
        assertEquals("Dock 3", fx(() -> am.getAssessmentData().getIncident().getLocation()));
        assertFalse(dirty());
    }

    @Test
    public void recentListSkipsTemplatesDemoFilesAndMalformedEntriesAndKeepsTheNewestTwenty() throws Exception {
        // Recent files are stored under this key plus an index.
        String slot = "last.client.document.opened.list";
        // Twice the list size is blanked so entries from other tests can't count.
        for (int i = 0; i < Const.LAST_OPENED_FILES_LIST_SIZE * 2; i++) {
            prop.put(slot + i, "");
        }
        // Valid values are a path and a timestamp joined by %, as the check at the end shows;
        // these three break that form: no timestamp, an extra part, and text that is not a date.
        prop.put(slot + 0, "/x/no-date.jcat");
        prop.put(slot + 1, "/x/a%b%2020-01-01T10:00:00");
        prop.put(slot + 2, "/x/bad.jcat%yesterday");
        fx(() -> {
            // A .jcatx path and a path under getHomePath(true) must both be refused.
            am.addFileToRecentList("/x/plan.jcatx");
            am.addFileToRecentList(DBManager.getHomePath(true).resolve("demo.jcat").toString());
        });
        // None of the five entries above may be listed.
        assertEquals(0L, (long) fx(() -> am.lastFilesOpened(true).count()));

        // Twenty-one adds, f0 to f20; the 2 ms sleep gives each a distinct timestamp so
        // newest-first order is fixed.
        for (int i = 0; i <= 20; i++) {
            int n = i;
            fx(() -> am.addFileToRecentList("/x/f" + n + ".jcat"));
            Thread.sleep(2);
        }
        List<String> recent = fx(() -> am.lastFilesOpened(true).map(Map.Entry::getKey).collect(Collectors.toList()));
        // Capped at 20: f20 comes first and the oldest, f0, drops out.
        assertEquals(20, recent.size());
        assertEquals("/x/f20.jcat", recent.get(0));
        assertFalse(recent.contains("/x/f0.jcat"));

        // Read straight from the conf file to prove the list was written to disk, not only kept in
        // memory.
        Properties saved = new Properties();
        try (FileReader in = new FileReader(new File(System.getProperty("user.home"), ".outcomeengenuity/jca/conf/client.properties"))) {
            saved.load(in);
        }
        assertTrue(saved.values().stream().anyMatch(v -> v.toString().startsWith("/x/f20.jcat%")));
    }
}
