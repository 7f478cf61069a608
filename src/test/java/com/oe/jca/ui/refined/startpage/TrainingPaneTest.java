/*
 * Runs the training screen's embedded web courses end to end against a StandIn server. It checks
 * that quiz and CE results reach both the server and the profile screen. It also checks that the
 * unpacked training files are refreshed only when the program version differs from the one
 * recorded beside them. Course pages are driven by JavaScript run through the WebView's engine on
 * the FX thread. startAndWaitFor treats a page as loaded once its title matches.
 */
package com.oe.jca.ui.refined.startpage;

import static com.oe.jca.AppHarness.fx;
import static com.oe.jca.AppHarness.waitFor;
import static com.oe.jca.ui.refined.startpage.StartPageSupport.click;
import static com.oe.jca.ui.refined.startpage.StartPageSupport.fire;
import static com.oe.jca.ui.refined.startpage.StartPageSupport.node;
import static com.oe.jca.ui.refined.startpage.StartPageSupport.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.oe.common.model.LoginContext;
import com.oe.common.services.VersionService;
import com.oe.common.util.FileUtil;
import com.oe.common.util.ServiceUtil;
import com.oe.jca.StandIn;
import com.oe.jca.AppHarness;
import com.oe.jca.model.Certification;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebView;
import javafx.stage.Window;

import org.json.JSONObject;
import org.junit.Test;

public class TrainingPaneTest {

    private static WebView startAndWaitFor(TrainingPane pane, String title, Runnable start) throws Exception {
        WebView web = node(pane, "webView");
        // A blank page goes in first so a title left from an earlier course cannot end the wait;
        // the wait ends only on the new page's title.
        fx(() -> web.getEngine().loadContent("<html><head></head><body></body></html>"));
        start.run();
        waitFor(() -> fx(() -> title.equals(web.getEngine().getTitle())), 30);
        return web;
    }

    @Test
    public void takeCourseThenCeSurveyReachProfileAndServer() throws Exception {
        AppHarness.startLoggedIn();
        try (StandIn server = new StandIn()) {
            server.login();
            TrainingPane pane = (TrainingPane) screen(StartPage.Screens.TRAINING);
            WebView web = startAndWaitFor(pane, "Training", () -> click(node(pane, "butLaunchTraining")));

            // the course notes link opens a popup window
            fx(() -> web.getEngine().executeScript("document.getElementById('notes').click()"));
            // The popup is recognised as any window whose dialog pane holds a WebView showing the
            // notes page title.
            waitFor(() -> fx(() -> Window.getWindows().stream().anyMatch(w -> w.getScene() != null && w.getScene().getRoot() instanceof DialogPane
                    && ((DialogPane) w.getScene().getRoot()).getContent() instanceof WebView
                    && "Course notes (placeholder)".equals(((WebView) ((DialogPane) w.getScene().getRoot()).getContent()).getEngine().getTitle()))), 20);

            // four of five right: 80 points, just enough to pass
            fx(() -> web.getEngine().executeScript("['q1','q2','q4','q5'].forEach(function (q) {"
                    + " document.querySelector('input[name=' + q + '][value=\"1\"]').click(); });"
                    + " document.querySelector('input[name=q3][value=\"0\"]').click();"
                    + " document.getElementById('finish').click();"));
            // The finish click stores the result with a PUT of user prefs. The wait needs exactly
            // one such PUT, so an extra one would make it run out.
            waitFor(() -> server.count("PUT /api/v1/user/prefs") == 1, 20);
            JSONObject stored = server.login().getJSONObject("certification");
            assertEquals("Passed", stored.getString("quizStatus"));
            assertEquals("80", stored.getString("awardedScore"));
            // The main certificate's key uses the certification number, while the CE key checked
            // below uses the certification name.
            assertTrue(stored.has("custom_" + Certification.MAIN.getNumber()));

            CommonStartPage profile = screen(StartPage.Screens.PROFILE);
            assertEquals("Passed", fx(() -> ((Label) profile.lookup("#lblPass")).getText()));
            assertEquals("80/100", fx(() -> ((Label) profile.lookup("#lblScore")).getText()));
            // The profile shows today's date as month/day/year, with month names fixed to the US
            // locale.
            assertEquals(DateTimeFormatter.ofPattern("MMM/dd/yyyy", Locale.US).format(LocalDate.now()),
                    fx(() -> ((Label) profile.lookup("#lblDate")).getText()));

            // passed without CE: the profile offers the CE course, whose survey records the CE entry
            VBox ce = node(profile, "vbCreateCeVerification");
            assertTrue(fx(ce::isVisible));
            // The CE course starts from the first child of the verification box, which must be a
            // button. It loads into the same training WebView, so web is reused for the finish
            // click.
            startAndWaitFor(pane, "CE verification", () -> fire((javafx.scene.control.ButtonBase) ce.getChildren().get(0)));
            fx(() -> web.getEngine().executeScript("document.getElementById('finish').click()"));
            // The second PUT carries the CE entry, which must appear on the server and in the
            // local signed-in user.
            waitFor(() -> server.count("PUT /api/v1/user/prefs") == 2, 20);
            assertTrue(server.login().getJSONObject("certification").has("custom_" + Certification.NURSE.getName()));
            assertTrue(LoginContext.inst().getAuthUser().getCertification().has("custom_" + Certification.NURSE.getName()));
            // The profile is shown again before checking that the CE certificate link is now
            // visible and the CE offer hidden.
            screen(StartPage.Screens.PROFILE);
            assertTrue(fx(() -> profile.lookup("#lblShowCECert").isVisible() && !ce.isVisible()));
        }
    }

    @Test
    public void trainingFilesAreCopiedOnlyWhenTheVersionChanged() throws Exception {
        AppHarness.startLoggedIn();
        TrainingPane pane = (TrainingPane) screen(StartPage.Screens.TRAINING);
        String version = ServiceUtil.get(VersionService.class).getVersionString();
        // Training files sit under the app data folder, with last.version naming the version they
        // were copied for; stray.txt shows whether the folder was cleared.
        Path folder = FileUtil.getAppDataFolder().resolve("training");
        Path versionFile = folder.resolve("last.version");
        Path stray = folder.resolve("stray.txt");
        Files.createDirectories(folder);

        for (String last : new String[] {"0.0.1", null}) {   // another version, no version file
            // A fresh stray file each round. When the copy runs it must remove the file, write the
            // running version to last.version and unpack the course pages.
            Files.write(stray, new byte[0]);
            if (last == null) {
                Files.deleteIfExists(versionFile);
            } else {
                Files.write(versionFile, last.getBytes());
            }
            startAndWaitFor(pane, "Training", () -> fx(() -> pane.startTraining(Certification.MAIN)));
            assertEquals(version, new String(Files.readAllBytes(versionFile)));
            assertFalse(Files.exists(stray));
            // The CE course page is expected even though MAIN was started, so the copy covers
            // every course.
            assertTrue(Files.exists(folder.resolve("ce_nurse/index.html")));
        }

        Files.write(stray, new byte[0]);   // same version: the folder is used as it is
        startAndWaitFor(pane, "Training", () -> fx(() -> pane.startTraining(Certification.MAIN)));
        // The stray file survives because last.version already matches the running version.
        assertTrue(Files.exists(stray));
    }
}
