/*
 * Turns one licence request into a status and, when there is a user, into the login data that
 * getLoginData returns. On the way it writes shared state: the RestClient token, the LoginContext
 * user and the stored licence info. Later requests therefore run with whatever session this task
 * leaves behind.
 */
package com.oe.common.tasks;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.oe.common.model.LoginContext;
import com.oe.common.model.LoginData;
import com.oe.common.services.IPropertyService;
import com.oe.common.services.RestClient;
import com.oe.common.util.LoginTaskUtil;
import com.oe.common.util.ServiceUtil;

/**
 * Checks the stored licence key with the server. Never fails: every outcome is a status.
 * <ul>
 * <li>no local licence info (no licence confirmed yet): LOGIN_REQUIRED, without asking the server;</li>
 * <li>otherwise the server's status; with OK and EXPIRES_SOON the server also reopens the session
 * of the stored login, which is set in LoginContext;</li>
 * <li>a refusal or no answer: INCORRECT. The user data of the last confirmed login is set in
 * LoginContext (without a server session), for the offline starts the application allows.</li>
 * </ul>
 */
public class CheckLicenseTask extends CommonTask<CheckLicenseTask.LicenseStatus> {

    private static final Logger log = LoggerFactory.getLogger(CheckLicenseTask.class);

    public enum LicenseStatus {
        OK, EXPIRES_SOON, EXPIRED, INCORRECT, LOGIN_REQUIRED
    }

    /** Number of starts allowed while the licence cannot be checked. */
    public static final int FAILS_ALLOWED = 3;

    private final String productName;
    /**
     * volatile because call sets it on the worker thread and getLoginData is read from another
     * thread; it stays null for LOGIN_REQUIRED.
     */
    private volatile LoginData loginData;

    public CheckLicenseTask(String productName) {
        super("license", "check");
        this.productName = productName;
    }

    public LoginData getLoginData() {
        return loginData;
    }

    @Override
    protected LicenseStatus call() {
        RestClient rest = RestClient.getInstance();
        JSONObject stored = LoginTaskUtil.getLocalLicenseInfo();
        if (stored == null) {
            return LicenseStatus.LOGIN_REQUIRED;
        }
        try {
            IPropertyService props = ServiceUtil.get(IPropertyService.class);
            // The stored session token is set first, so the licence request carries it as its
            // bearer token.
            rest.setToken(stored.optString("token", null));
            JSONObject answer = rest.post("license/check", new JSONObject()
                    .put("key", props.get("license.key")).put("product", productName));
            // A missing or unknown status counts as INCORRECT and takes the offline path below.
            LicenseStatus status = answer.optEnum(LicenseStatus.class, "status", LicenseStatus.INCORRECT);
            JSONObject session = answer.optJSONObject("session");
            if (status == LicenseStatus.OK || status == LicenseStatus.EXPIRES_SOON) {
                loginData = new LoginData(session);
                // The token is swapped for the new session's before the user is set and the
                // session is stored, so later requests use the reopened session.
                rest.setToken(session.getString("token"));
                LoginContext.inst().setAuthUser(loginData);
                LoginTaskUtil.saveLocalLicenseInfo(session);
                return status;
            }
            // For EXPIRED or LOGIN_REQUIRED from the server, the token is cleared and LoginContext
            // is left unchanged; loginData holds a user only if the server sent a session.
            if (status != LicenseStatus.INCORRECT) {
                rest.setToken(null);
                loginData = session == null ? null : new LoginData(session);
                return status;
            }
            log.warn("License refused by the server");
        } catch (Exception e) {
            log.warn("License check failed: {}", e.toString());
        }
        // Reached on a refusal and on any exception, including a failed request: requests go
        // without a token while the user of the stored info is set.
        rest.setToken(null);
        loginData = new LoginData(stored);
        LoginContext.inst().setAuthUser(loginData);
        return LicenseStatus.INCORRECT;
    }
}
