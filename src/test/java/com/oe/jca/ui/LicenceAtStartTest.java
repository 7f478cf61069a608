/*
 * Writes a client.properties file that holds a stored key, a non-zero EULA acceptance and the
 * StandIn API address, then runs App.main as a normal start. The key check at start is refused, so
 * the test expects three results: an OK dialog with the refusal text, the LicenseKey screen and
 * the refusal line in the server log. No authenticated user may remain.
 */
package com.oe.jca.ui;

import static com.oe.jca.ui.LoginSupport.KEY;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.oe.common.model.LoginContext;
import com.oe.jca.App;
import com.oe.jca.AppHarness;

import java.io.File;
import java.nio.file.Files;

import javafx.scene.control.ButtonType;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.Test;

/** The start after a key was entered: the server check runs, the stand-in refuses it. */
public class LicenceAtStartTest {

    @AfterClass
    public static void tearDown() {
        // LoginSupport keeps the StandIn process in a static field, so it is stopped here once for
        // the class.
        LoginSupport.stopServer();
    }

    @Test
    public void storedKeyIsCheckedAtStartAndTheRefusalEndsOnTheLicenceKeyScreen() throws Exception {
        LoginSupport.startServer();
        File conf = new File(System.getProperty("user.home"), ".outcomeengenuity/jca/conf");
        // conf's grandparent is the .outcomeengenuity folder, so only the settings written below
        // exist at start.
        FileUtils.deleteDirectory(conf.getParentFile().getParentFile());
        conf.mkdirs();
        Files.writeString(new File(conf, "client.properties").toPath(), "license.key=" + KEY
                + "\neula.accepted=1700000000000\napi.url=" + LoginSupport.baseUrl() + "/api/v1\n");
        Thread main = new Thread(() -> App.main(new String[0]), "app-main");
        main.setDaemon(true);
        main.start();
        AppHarness.waitFor(() -> App.getCurrentWorkspaceManager() != null, 60);
        assertTrue(LoginSupport.answer(ButtonType.OK).contains("Your licence is not valid for this account."));
        LoginSupport.waitScreen("LicenseKey");
        // The logged account name is the key lower-cased with @license.key appended.
        LoginSupport.waitLog("Licence-level login refused for 'abcdefghjklmnpqrstuv@license.key'");
        assertNull(LoginContext.inst().getAuthUser());
    }
}
