/*
 * Drives the profile screen of the start page on a started, signed-in application and checks what
 * it shows and what its controls do. Each test starts the program through AppHarness, switches to
 * the profile screen with screen, and triggers controls through StartPageSupport helpers that only
 * queue the action on the FX thread. The test then polls with waitFor or answers the modal dialog
 * the action opened with answer. Shared state such as LoginContext, the property service and the
 * RestClient token is set up before the screen is shown. The certificate test reads the PDF bytes
 * out of the viewer by reflection and opens them with PDFBox to check encryption, permissions and
 * form fields.
 */
package com.oe.jca.ui.refined.startpage;

import static com.oe.jca.AppHarness.fx;
import static com.oe.jca.AppHarness.waitFor;
import static com.oe.jca.ui.refined.startpage.StartPageSupport.answer;
import static com.oe.jca.ui.refined.startpage.StartPageSupport.click;
import static com.oe.jca.ui.refined.startpage.StartPageSupport.fire;
import static com.oe.jca.ui.refined.startpage.StartPageSupport.node;
import static com.oe.jca.ui.refined.startpage.StartPageSupport.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.oe.common.bundles.Res;
import com.oe.common.framework.workspace.WorkspaceManager;
import com.oe.common.model.LoginContext;
import com.oe.common.services.IPropertyService;
import com.oe.common.services.RestClient;
import com.oe.common.services.VersionService;
import com.oe.common.ui.dialogs.PDFViewDialog;
import com.oe.common.util.LocalDateConverter;
import com.oe.common.util.ServiceUtil;
import com.oe.jca.StandIn;
import com.oe.jca.AppHarness;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.ui.refined.filemanager.DBManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.json.JSONObject;
import org.junit.Test;

public class ProfilePaneTest {

    /**
     * Reads a label's text on the FX thread; an unknown id makes lookup return null and fails with
     * a NullPointerException, and a node that is not a Label fails with a ClassCastException.
     */
    private static String text(Node pane, String id) {
        return fx(() -> ((Label) pane.lookup("#" + id)).getText());
    }

    /** Opens the certificate through the link and returns the PDF the viewer shows (and saves). */
    private static byte[] shownCertificate(Hyperlink link) throws Exception {
        // fire only queues the click, so the viewer opens after this returns. The wait recognises
        // the viewer as a showing application-modal stage that contains a scroll pane, and the
        // same test is repeated below to pick it out.
        fire(link);
        waitFor(() -> fx(() -> Window.getWindows().stream().anyMatch(w -> w instanceof Stage && w.isShowing()
                && ((Stage) w).getModality() == Modality.APPLICATION_MODAL && w.getScene().lookup(".scroll-pane") != null)), 30);
        return fx(() -> {
            Stage viewer = (Stage) Window.getWindows().stream().filter(w -> w instanceof Stage && w.isShowing()
                    && ((Stage) w).getModality() == Modality.APPLICATION_MODAL && w.getScene().lookup(".scroll-pane") != null)
                    .findFirst().get();
            // the Save button's handler holds the viewer; its PDF is what the user sees and saves
            Object handler = ((Button) viewer.getScene().lookup(".button")).getOnAction();
            // Takes the handler's first declared field as the reference to the PDFViewDialog.
            // getDeclaredFields promises no order, so this holds only while the handler has that
            // one field.
            Field owner = handler.getClass().getDeclaredFields()[0];
            owner.setAccessible(true);
            // The private pdf field holds the bytes the dialog displays and saves, so the checks
            // below see exactly that document.
            Field pdf = PDFViewDialog.class.getDeclaredField("pdf");
            pdf.setAccessible(true);
            byte[] bytes = (byte[]) pdf.get(owner.get(handler));
            // Closing the viewer before returning means the next certificate's wait and findFirst
            // can only find the newly opened viewer, not this one.
            viewer.close();
            return bytes;
        });
    }

    @Test
    public void profileShowsAccountAndBothCertificatesFilledAndProtected() throws Exception {
        AppHarness.startLoggedIn();
        // Two different timestamps, so each certificate's date field can be matched to its own
        // source below.
        long quizDate = 1700000000000L;
        long ceDate = 1710000000000L;
        // The certification JSON feeds the labels and both certificates. custom_ce_nurse carries
        // the CE date, and the test expects the quizDuration of 150 to appear as 2 min in lblTime.
        LoginContext.inst().getAuthUser().setCertification(new JSONObject().put("quizStatus", "Passed").put("quizDate", quizDate)
                .put("awardedScore", "90").put("awardedPercent", "90").put("quizDuration", "150").put("custom_ce_nurse", ceDate));
        // the owner password of the protected PDF derives from the stored key (a licensed profile has one)
        ServiceUtil.get(IPropertyService.class).put("license.key", "ABCDEFGHJKLMNPQRSTUV");
        CommonStartPage pane = screen(StartPage.Screens.PROFILE);

        assertEquals("Ann Lee", text(pane, "lblLicensedTo"));
        // Expected texts are built from the same bundle keys and formats, so the test does not
        // depend on the wording.
        assertEquals(String.format(JcaRes.get("sequence.start.profile.license.state"), JcaRes.get("sequence.start.profile.license.state.yes")),
                text(pane, "lblLicenseValid"));
        assertEquals(String.format(JcaRes.get("sequence.start.profile.software.version"),
                ServiceUtil.get(VersionService.class).getVersionString()), text(pane, "lblVersion"));
        // Only checks that the data folder path appears somewhere in the label text.
        assertTrue(text(pane, "lblSaveLocation").contains(DBManager.getHomePath().toString()));
        assertEquals("2 min", text(pane, "lblTime"));
        // the directory labels belong to LDAP sign-on, which this platform doesn't support
        assertTrue(fx(() -> pane.lookup("#lblManageAccount").isVisible() && !pane.lookup("#lblWinLogon").isVisible()
                && !pane.lookup("#lblWinReadLDAP").isVisible() && !pane.lookup("#lblWinUpdateLDAP").isVisible()));

        // Each row pairs a certificate link id with the date its PDF must carry: the quiz date for
        // the main certificate, the CE date for the CE one.
        Object[][] certificates = {{"lblShowCert", quizDate}, {"lblShowCECert", ceDate}};
        for (Object[] certificate : certificates) {
            byte[] pdf = shownCertificate(node(pane, (String) certificate[0]));
            // The document has to open without the owner password and still report encryption; the
            // permissions checked next are the restricted ones that opener gets.
            try (PDDocument doc = PDDocument.load(pdf, "")) {
                assertTrue(doc.isEncrypted());
                assertFalse(doc.getCurrentAccessPermission().canModify());
                assertFalse(doc.getCurrentAccessPermission().canExtractContent());
                // Counts matched fields, so the test fails if the form lacks a name or a date
                // field or has a second one of either kind. A field whose name contains both NAME
                // and DATE counts only as a name field; fields with neither are ignored.
                int filled = 0;
                for (PDField field : doc.getDocumentCatalog().getAcroForm().getFields()) {
                    String name = field.getFullyQualifiedName().toUpperCase();
                    if (name.contains("NAME")) {
                        assertEquals("Ann Lee", field.getValueAsString());
                        filled++;
                    } else if (name.contains("DATE")) {
                        // The date is expected as year, abbreviated month and day, with month
                        // names fixed to the US locale so the machine's default locale does not
                        // matter.
                        assertEquals(DateTimeFormatter.ofPattern("yyyy-MMM-dd", Locale.US)
                                .format(LocalDateConverter.getLocalDateTimeFromLong((Long) certificate[1])), field.getValueAsString());
                        filled++;
                    }
                }
                assertEquals(2, filled);
            }
        }
    }

    @Test
    public void checkForUpdatesTellsNewerVersionOrUpToDate() throws Exception {
        AppHarness.startLoggedIn();
        CommonStartPage pane = screen(StartPage.Screens.PROFILE);
        // The update link has no id, so it is found by its displayed text; get throws if no
        // hyperlink has that text.
        Hyperlink check = fx(() -> (Hyperlink) pane.lookupAll(".hyperlink").stream()
                .filter(n -> JcaRes.get("app.menu.help.updates").equals(((Hyperlink) n).getText())).findFirst().get());
        VersionService running = ServiceUtil.get(VersionService.class);
        int major = running.getMajor(), minor = running.getMinor(), build = running.getBuild();
        // Each case is the version the server reports and whether an update must be offered. A
        // higher build, minor or major is newer, and the same version is not. The last case has a
        // lower major but larger minor and build; with 3.2.5 running it is 2.12.15 and must count
        // as older, so major must rank before minor and minor before build.
        Object[][] cases = {{major + "." + minor + "." + (build + 1), true}, {major + "." + (minor + 1) + ".0", true},
                {(major + 1) + ".0.0", true}, {running.getVersionString(), false},
                {(major - 1) + "." + (minor + 10) + "." + (build + 10), false}};
        for (Object[] c : cases) {
            // Each case gets its own StandIn started with that version as the latest, and it is
            // closed before the next case starts.
            try (StandIn server = new StandIn("--latest-version", (String) c[0])) {
                fire(check);
                String expected = (Boolean) c[1] ? String.format(Res.get("version.check.available"), c[0], running.getVersionString())
                        : String.format(Res.get("version.check.uptodate"), running.getVersionString());
                // answer waits for the dialog that mentions the running version, presses OK and
                // returns header and content joined by a bar; the header is expected to be null.
                // The case's version is the failure message.
                assertEquals((String) c[0], "null | " + expected, answer(running.getVersionString(), ButtonType.OK));
            }
        }
    }

    @Test
    public void confirmOnExitToggleMakesExitAsk() throws Exception {
        WorkspaceManager<String> wsm = AppHarness.startLoggedIn();
        CommonStartPage pane = screen(StartPage.Screens.PROFILE);
        // fire only queues the toggle, so the property is polled until it turns true.
        fire(node(pane, "toggleConfirm"));
        IPropertyService props = ServiceUtil.get(IPropertyService.class);
        waitFor(() -> props.isTrue("appcontrol.confirm.exit"), 10);
        File saved = new File(System.getProperty("user.home"), ".outcomeengenuity/jca/conf/client.properties");
        // The setting must also reach the client properties file under the user's home; a plain
        // text search is enough to find the key=value line.
        assertTrue(new String(Files.readAllBytes(saved.toPath())).contains("appcontrol.confirm.exit=true"));

        // closing the window asks first; cancel keeps the program running
        Stage stage = fx(() -> (Stage) wsm.getScene().getWindow());
        // The close request is posted with runLater so the confirmation dialog it opens cannot
        // block the test thread, which then cancels it through answer.
        javafx.application.Platform.runLater(() -> stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST)));
        assertEquals("null | " + Res.get("appcontrol.confirm.exit"), answer(Res.get("appcontrol.confirm.exit"), ButtonType.CANCEL));
        // Cancelling must leave the main window showing.
        assertTrue(fx(stage::isShowing));
    }

    @Test
    public void changeLicenceAsksThenShowsTheKeyScreen() throws Exception {
        WorkspaceManager<String> wsm = AppHarness.startLoggedIn();
        CommonStartPage pane = screen(StartPage.Screens.PROFILE);
        String question = JcaRes.get("sequence.start.profile.license.confirm.text");
        // The first request is cancelled and the key screen, recognised by its key1 field, must
        // not appear; the second is confirmed and the key screen must appear within the wait.
        fire(node(pane, "lblChangeLicense"));
        answer(question, ButtonType.CANCEL);
        assertNull(node(wsm, "key1"));
        fire(node(pane, "lblChangeLicense"));
        answer(question, ButtonType.OK);
        waitFor(() -> node(wsm, "key1") != null, 10);
    }

    @Test
    public void logoutAsksClearsTheSessionAndShowsSignIn() throws Exception {
        WorkspaceManager<String> wsm = AppHarness.startLoggedIn();
        // A token is set first so the test can see logout clear it.
        RestClient.getInstance().setToken("user-session");
        CommonStartPage pane = screen(StartPage.Screens.PROFILE);
        // The logout control is a Label found by its text; a Label cannot be fired, so it gets a
        // synthetic mouse click.
        Node logout = fx(() -> pane.lookupAll(".label").stream()
                .filter(n -> JcaRes.get("sequence.start.profile.logout").equals(((Label) n).getText())).findFirst().get());
        click(logout);
        answer(JcaRes.get("appcontrol.logout.sure"), ButtonType.OK);
        // The sign-in screen is recognised by its btnNext node.
        waitFor(() -> node(wsm, "btnNext") != null, 20);
        // After logout both the signed-in user and the REST token must be gone.
        assertNull(LoginContext.inst().getAuthUser());
        assertNull(RestClient.getInstance().getToken());
    }
}
