/*
 * Checks the application-wide services reached from the start page and menus: the what's-new
 * dialog, the uncaught-error dialog and the Honeybadger report it sends, the links that open the
 * browser or a mail message, the quick-start video and the About dialog. Windows open on their own
 * schedule, so each test polls Window.getWindows with waitFor and finds the window by title or by
 * its contents. Browser and mail openings are captured through StartPageSupport.recordBrowser into
 * the shared opened list, which a test clears before it clicks.
 */
package com.oe.jca.ui.refined.startpage;

import static com.oe.jca.AppHarness.fx;
import static com.oe.jca.AppHarness.waitFor;
import static com.oe.jca.ui.refined.startpage.StartPageSupport.fire;
import static com.oe.jca.ui.refined.startpage.StartPageSupport.node;
import static com.oe.jca.ui.refined.startpage.StartPageSupport.opened;
import static com.oe.jca.ui.refined.startpage.StartPageSupport.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.oe.common.bundles.Res;
import com.oe.common.framework.UncaughtExceptionReporter;
import com.oe.common.framework.workspace.WorkspaceManager;
import com.oe.common.services.IPropertyService;
import com.oe.common.services.VersionService;
import com.oe.common.util.ServiceUtil;
import com.oe.jca.StandIn;
import com.oe.jca.App;
import com.oe.jca.AppHarness;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.services.JCAAppControlService;

import io.honeybadger.reporter.config.StandardConfigContext;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;
import javafx.scene.layout.Pane;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.Test;

public class AppServicesTest {

    static {
        // no mail client here: the support mail goes to the desktop's URL handler, which the test records
        System.setProperty("java.awt.headless", "true");
    }

    /**
     * Formatted with the running version, so it matches the title the what's-new window gets for
     * this build.
     */
    private static final String WHATS_NEW = String.format(Res.get("whatsnew.title"),
            new VersionService().getVersionString());

    private static List<Stage> stages(String title) {
        // Keeps only showing Stages whose title equals the given one, read on the FX thread.
        return StartPageSupport.onFx(() -> Window.getWindows().stream().filter(w -> w instanceof Stage && w.isShowing()
                && title.equals(((Stage) w).getTitle())).map(Stage.class::cast).collect(Collectors.toList()));
    }

    private static MenuItem menuItem(WorkspaceManager<String> wsm, String key) {
        // Looks through the menus of every menu bar for the item whose text is the resource for
        // key; get throws when none matches.
        return fx(() -> wsm.lookupAll(".menu-bar").stream().flatMap(b -> ((MenuBar) b).getMenus().stream())
                .flatMap(m -> m.getItems().stream()).filter(i -> JcaRes.get(key).equals(i.getText())).findFirst().get());
    }

    private static Hyperlink link(Node parent, String key) {
        return fx(() -> (Hyperlink) parent.lookupAll(".hyperlink").stream()
                .filter(n -> JcaRes.get(key).equals(((Hyperlink) n).getText())).findFirst().get());
    }

    @Test
    public void whatsNewShowsOncePerVersionAndWhenForced() throws Exception {
        AppHarness.start();
        JCAAppControlService control = ServiceUtil.get(JCAAppControlService.class);
        VersionService version = ServiceUtil.get(VersionService.class);
        waitFor(() -> stages(WHATS_NEW).size() == 1, 20);   // shown at the first start of this version
        Stage shown = stages(WHATS_NEW).get(0);
        // The page loaded in the dialog's WebView ends with "-v", the major number, "_" and the
        // minor number, so each version gets its own page.
        assertTrue(fx(() -> ((WebView) ((DialogPane) shown.getScene().getRoot()).getContent()).getEngine().getLocation())
                .endsWith("-v" + version.getMajor() + "_" + version.getMinor()));
        fx(shown::close);

        // Once the version has been recorded as shown, an unforced check opens nothing; the fixed
        // sleep is there because an absent window cannot be waited for.
        fx(() -> control.checkWhatsNew(false));
        Thread.sleep(500);
        assertEquals(0, stages(WHATS_NEW).size());
        fx(() -> control.checkWhatsNew(true));
        waitFor(() -> stages(WHATS_NEW).size() == 1, 10);
        fx(() -> stages(WHATS_NEW).get(0).close());

        // A different recorded version makes the unforced check show the dialog again.
        ServiceUtil.get(IPropertyService.class).put("whatsnew.shown.version", "0.0.1");   // last shown for another version
        fx(() -> control.checkWhatsNew(false));
        waitFor(() -> stages(WHATS_NEW).size() == 1, 10);
        fx(() -> stages(WHATS_NEW).get(0).close());
    }

    @Test
    public void uncaughtErrorShowsDialogAndSendsReport() throws Exception {
        AppHarness.startLoggedIn();
        try (StandIn server = new StandIn()) {
            // the reporter takes honeybadger.url when the program starts: start it again for the stand-in
            ServiceUtil.get(IPropertyService.class).put("honeybadger.url", server.url);
            // The default handler's first declared field holds the App; reflection reads App's
            // private config and replaces its reporter with one built from that config, so the
            // reporter picks up the new URL property.
            Object handler = Thread.getDefaultUncaughtExceptionHandler();
            Field captured = handler.getClass().getDeclaredFields()[0];
            captured.setAccessible(true);
            Object app = captured.get(handler);
            Field config = App.class.getDeclaredField("honeyBadgerConfig");
            Field reporter = App.class.getDeclaredField("honeyBadgerReporter");
            config.setAccessible(true);
            reporter.setAccessible(true);
            reporter.set(app, new UncaughtExceptionReporter((StandardConfigContext) config.get(app)));

            // An exception thrown on the FX thread reaches the default handler, which opens the
            // error dialog.
            Platform.runLater(() -> {
                throw new IllegalStateException("deliberate test error");
            });
            String header = JcaRes.get("app.unexpected.error.header");
            waitFor(() -> StartPageSupport.dialog(header) != null, 20);
            fx(() -> {
                DialogPane pane = StartPageSupport.dialog(header);
                // The expandable text area carries the exception text; pressing the OK_DONE button
                // is what sends the report.
                assertTrue(((TextArea) pane.getExpandableContent()).getText().contains("deliberate test error"));
                pane.getButtonTypes().stream().filter(b -> b.getButtonData() == ButtonBar.ButtonData.OK_DONE)
                        .map(b -> (ButtonBase) pane.lookupButton(b)).findFirst().get().fire();
            });
            // The server log must record an error notice for the exact exception class and
            // message.
            waitFor(() -> server.log().contains("ERROR NOTICE java.lang.IllegalStateException: deliberate test error"), 30);
        }
    }

    @Test
    public void linksOpenBrowserAndSupportMail() throws Exception {
        WorkspaceManager<String> wsm = AppHarness.startLoggedIn();
        StartPageSupport.recordBrowser();
        IPropertyService props = ServiceUtil.get(IPropertyService.class);
        props.put("academy.url", "http://academy.test/");
        props.put("help.url", "http://help.test/");
        props.put("quickstart.url", "http://guide.test/qs.pdf");
        props.put("support.email", "support@test.example");
        props.put("api.url", "http://server.test:8443/api/v1");
        // Cleared after the properties are set, so only the clicks below are recorded, in order.
        opened.clear();

        CommonStartPage profile = screen(StartPage.Screens.PROFILE);
        fire(node(wsm, "lnkAcademy"));
        fire(node(wsm, "lnkHelp"));
        fire(link(wsm, "app.menu.help.qsguide.pdf"));
        fire(node(profile, "lblManageAccount"));
        // The support item is posted rather than fired inside fx, and waitFor then collects all
        // five openings.
        Platform.runLater(menuItem(wsm, "app.menu.help.get.support")::fire);
        // The account link keeps the API URL's scheme, host and port but not its path, then adds
        // the users path and id 7; the mail link has an empty subject and body.
        List<String> expected = Arrays.asList("http://academy.test/", "http://help.test/", "http://guide.test/qs.pdf",
                "http://server.test:8443/users/7", "mailto:support@test.example?subject=&body=");
        waitFor(() -> opened.size() >= expected.size(), 10);
        assertEquals(expected, opened);
    }

    @Test
    public void quickStartVideoPlaysAndAboutShowsVersion() throws Exception {
        WorkspaceManager<String> wsm = AppHarness.startLoggedIn();
        screen(StartPage.Screens.OPEN);
        fire(link(wsm, "app.menu.help.qsguide.video"));
        String clip = JcaRes.get("tutorial.video");
        waitFor(() -> stages(clip).size() == 1, 20);
        // The video window's root pane holds the MediaView as its first child.
        MediaPlayer player = fx(() -> ((MediaView) ((Pane) stages(clip).get(0).getScene().getRoot()).getChildren().get(0)).getMediaPlayer());
        // STOPPED is accepted as well as PLAYING, so a clip that ends before polling starts still
        // passes.
        waitFor(() -> player.getStatus() == MediaPlayer.Status.PLAYING || player.getStatus() == MediaPlayer.Status.STOPPED, 20);
        fx(() -> stages(clip).get(0).close());

        Platform.runLater(menuItem(wsm, "app.menu.help.about")::fire);
        String version = ServiceUtil.get(VersionService.class).getVersionString();
        // The About dialog is found as a showing DialogPane holding a label equal to the version
        // string; until then the callable returns null, which waitFor keeps polling on.
        Callable<DialogPane> about = () -> Window.getWindows().stream().filter(w -> w.isShowing() && w.getScene().getRoot() instanceof DialogPane
                && w.getScene().getRoot().lookupAll(".label").stream().anyMatch(l -> version.equals(((Label) l).getText())))
                .map(w -> (DialogPane) w.getScene().getRoot()).findFirst().orElse(null);
        waitFor(() -> fx(about) != null, 20);
        fx(() -> {
            ((ButtonBase) about.call().lookupButton(ButtonType.CLOSE)).fire();
            return null;
        });
    }
}
