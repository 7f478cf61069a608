/*
 * Starts the whole application with the demo_mode argument on a separate daemon thread, waits for
 * its workspace manager, and then checks three things: demo mode is on, demo.properties was
 * written, and the run ends on the first sign-in screen with nobody logged in.
 */
package com.oe.jca.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.oe.common.model.LoginContext;
import com.oe.jca.App;
import com.oe.jca.AppHarness;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/** Demo mode skips the key and EULA screens; its auto-login needs the licence-level login first. */
public class DemoModeTest {

    @Test
    public void demoStartTriesTheAutoLoginAndEndsOnSignInWhenTheLicenceLoginFails() throws Exception {
        FileUtils.deleteDirectory(new File(System.getProperty("user.home")));
        Thread main = new Thread(() -> App.main(new String[] {"demo_mode"}), "app-main");
        // A daemon thread lets the JVM end after the test even though App.main keeps running.
        main.setDaemon(true);
        main.start();
        AppHarness.waitFor(() -> App.getCurrentWorkspaceManager() != null, 60);
        LoginSupport.waitScreen("LoginInitial");
        assertTrue(App.isDemoMode());
        assertTrue(new File(System.getProperty("user.home"), ".outcomeengenuity/jca_demo/conf/demo.properties").exists());
        assertFalse(LoginContext.inst().isLoggedIn());
    }
}
