/*
 * Runs the licence code against the login server that LoginSupport starts, with KEY stored as
 * license.key. check runs a CheckLicenseTask synchronously and returns its status. Local licence
 * info saved through LoginTaskUtil decides whether the check calls the server at all. The tests
 * share the server, the property service and LoginContext, so the check test restores the API URL
 * in a finally block.
 */
package com.oe.jca.services;

import static com.oe.common.tasks.CheckLicenseTask.LicenseStatus.INCORRECT;
import static com.oe.common.tasks.CheckLicenseTask.LicenseStatus.LOGIN_REQUIRED;
import static com.oe.jca.ui.LoginSupport.KEY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.oe.common.model.LoginContext;
import com.oe.common.services.IPropertyService;
import com.oe.common.services.PropertyService;
import com.oe.common.services.RestClient;
import com.oe.common.tasks.CheckLicenseTask;
import com.oe.common.tasks.LoginAuthenticatedTask;
import com.oe.common.util.LicenseKeyUtil;
import com.oe.common.util.LoginTaskUtil;
import com.oe.jca.JcaConst;
import com.oe.jca.TestEnv;
import com.oe.jca.ui.LoginSupport;

import java.io.File;

import javafx.application.Platform;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The licence rules: key form, check outcomes, local licence info and the failed-check count. */
public class LicenceRulesTest {

    /** Local info as left by an earlier start whose licence the server confirmed. */
    private static final JSONObject CONFIRMED = new JSONObject("{token:'old-session',user:{id:'2',email:'bob.roe@example.test'},"
            + "license:{status:'license_active',expiresAt:1}}");
    private static IPropertyService props;

    @BeforeClass
    public static void setUp() throws Exception {
        // Starts the JavaFX platform once for the class; Platform.startup throws if the toolkit is
        // already running in this JVM.
        Platform.startup(() -> { });
        props = TestEnv.init();
        LoginSupport.startServer();
        // useServer points the API URL at the started server; it is called again later to undo a
        // changed URL.
        LoginSupport.useServer();
        props.put("license.key", KEY);
    }

    @AfterClass
    public static void tearDown() {
        LoginSupport.stopServer();
    }

    /**
     * The task runs on the calling thread, so get returns its result at once.
     */
    private static CheckLicenseTask.LicenseStatus check() throws Exception {
        CheckLicenseTask task = new CheckLicenseTask(JcaConst.productName);
        task.run();
        return task.get();
    }

    @Test
    public void keyFormIsCheckedOfflineOnly() {
        assertTrue(LicenseKeyUtil.verify(KEY));
        assertTrue(LicenseKeyUtil.verify("#&123456789XYZABCDEF"));
        // null, a key one character longer than KEY, a lowercase key, a dashed form and the other
        // variants must each be rejected by the offline check.
        for (String bad : new String[] {null, "ABCDEFGHJKLMNPQRSTU", KEY + "W", "ABCDEFGHJKLMNPQRSTUO", "ABCDEFGHJKLMNPQRSTU0",
                "abcdefghjklmnpqrstuv", "ABCD-EFGH-JKLM-NPQR-"}) {
            assertFalse(bad, LicenseKeyUtil.verify(bad));
        }
    }

    @Test
    public void checkOutcomesWithoutAndWithLocalLicenceInfo() throws Exception {
        // With no local info, the check stops at LOGIN_REQUIRED and the server log shows that the
        // server was never asked.
        LoginTaskUtil.clearLocalLicenseInfo();
        assertEquals(LOGIN_REQUIRED, check());
        assertFalse(LoginSupport.serverLog().contains("Licence check refused"));

        // a login whose session carries no active licence stores no local info
        RestClient.getInstance().setToken(LoginSupport.TOKEN);
        LoginAuthenticatedTask login = new LoginAuthenticatedTask("bob.roe@example.test", "bob-password-1", JcaConst.productName);
        login.run();
        // This user's session carries an inactive licence, so no local info is stored.
        assertEquals("license_inactive", login.get().getLicenseStatus());
        assertNull(LoginTaskUtil.getLocalLicenseInfo());

        // With confirmed local info the check does reach the server, which refuses the key and
        // gives INCORRECT. The stored user is restored into LoginContext, but not as logged in.
        LoginTaskUtil.saveLocalLicenseInfo(CONFIRMED);
        assertEquals(INCORRECT, check());
        LoginSupport.waitLog("Licence check refused \\(key '" + KEY + "', product '" + JcaConst.productName + "'\\)");
        assertEquals("bob.roe@example.test", LoginContext.inst().getAuthUser().getUser().getEmail());
        assertFalse(LoginContext.inst().isLoggedIn());

        // Even with the API URL changed so the server cannot be reached, the result is INCORRECT;
        // the finally block restores the URL for the other tests.
        props.put("api.url", "http://localhost:9/api/v1");
        try {
            assertEquals(INCORRECT, check());
        } finally {
            LoginSupport.useServer();
        }
    }

    @Test
    public void failedChecksAreCountedInTheSettingsAndResetByAConfirmedLicence() {
        // The count is read first because earlier tests may already have raised it.
        int before = LoginTaskUtil.getFailedLicenseChecks();
        LoginTaskUtil.incFailedLicenseChecks();
        LoginTaskUtil.incFailedLicenseChecks();
        // Reading client.properties through a new PropertyService shows that the count was written
        // to the file.
        File file = new File(System.getProperty("user.home"), ".outcomeengenuity/jca/conf/client.properties");
        assertEquals(String.valueOf(before + 2),
                new PropertyService(file.getPath(), "conf/application.properties").get("license.checks.failed"));
        // Saving info whose status is license_expired leaves the count as it was; saving the
        // license_active info resets it to 0.
        LoginTaskUtil.saveLocalLicenseInfo(new JSONObject(CONFIRMED.toString()).put("license", new JSONObject("{status:'license_expired'}")));
        assertEquals(before + 2, LoginTaskUtil.getFailedLicenseChecks());
        LoginTaskUtil.saveLocalLicenseInfo(CONFIRMED);
        assertEquals(0, LoginTaskUtil.getFailedLicenseChecks());
        // FAILS_ALLOWED is pinned to between 1 and 5.
        assertTrue(CheckLicenseTask.FAILS_ALLOWED > 0 && CheckLicenseTask.FAILS_ALLOWED <= 5);
    }
}
