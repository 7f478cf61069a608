/*
 * Exercises the sign-in screens inside one running application against the StandIn server. setUp
 * stores the licence key and registers a request filter on RestClient's private JAX-RS client. The
 * filter answers the licence-level login with TOKEN, so the flows get past the licence check while
 * every other request reaches the server. Before each test the user is cleared, TOKEN is restored
 * and the recorded browser addresses are emptied. The OAuth tests act as the browser themselves:
 * they request the authorize address and follow its redirect to the program's local callback.
 */
package com.oe.jca.ui;

import static com.oe.jca.AppHarness.fx;
import static com.oe.jca.AppHarness.waitFor;
import static com.oe.jca.ui.LoginSupport.TOKEN;
import static com.oe.jca.ui.LoginSupport.answer;
import static com.oe.jca.ui.LoginSupport.fire;
import static com.oe.jca.ui.LoginSupport.screen;
import static com.oe.jca.ui.LoginSupport.setText;
import static com.oe.jca.ui.LoginSupport.waitScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.oe.common.framework.workspace.WorkspaceManager;
import com.oe.common.model.AuthService;
import com.oe.common.model.LoginContext;
import com.oe.common.services.IPropertyService;
import com.oe.common.services.RestClient;
import com.oe.common.tasks.RequestNewPasswordTask;
import com.oe.common.util.ServiceUtil;
import com.oe.jca.AppHarness;
import com.oe.jca.JcaConst;
import com.oe.jca.services.ServerPropertiesService;

import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Labeled;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.core.Response;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Behind the licence check: the sign-in screens against the stand-in, which accepts the test
 * licence-level session token.
 */
public class LoginTest {

    private static WorkspaceManager<String> wsm;
    private static IPropertyService props;
    /** Addresses the program opened in the "browser". */
    private static final List<String> opened = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void setUp() throws Exception {
        wsm = AppHarness.start();
        LoginSupport.startServer();
        LoginSupport.useServer();
        props = ServiceUtil.get(IPropertyService.class);
        props.put("license.key", LoginSupport.KEY);
        // Test only: the licence-level login (which the stand-in refuses) answers the test session token,
        // as a licensed server would; everything after it goes to the stand-in.
        Field client = RestClient.class.getDeclaredField("client");
        // Reflection reaches the private "client" field of the RestClient singleton; if that field
        // is renamed, setUp fails with NoSuchFieldException.
        client.setAccessible(true);
        ((Client) client.get(RestClient.getInstance())).register((ClientRequestFilter) request -> {
            if (request.getUri().getPath().endsWith("/login/unauthenticated")) {
                // abortWith stops the request before it is sent and hands back this JSON token
                // body as the response.
                request.abortWith(Response.ok("{\"token\":\"" + TOKEN + "\"}", "application/json").build());
            }
        });
        // The user's browser: records the address the program opens.
        AppHarness.recordBrowser(opened);
    }

    @AfterClass
    public static void tearDown() {
        LoginSupport.stopServer();
    }

    @Before
    public void licenceSession() {
        // Earlier tests log in or leave a failed session, so each test starts with no user and the
        // licence session token.
        LoginContext.inst().setAuthUser(null);
        RestClient.getInstance().setToken(TOKEN);
        opened.clear();
    }

    /**
     * Shows LoginInitial again, enters the email and queues Next; it returns at once, so the
     * caller waits for the screen or answers the dialog.
     */
    private static String signIn(String email) {
        fx(() -> wsm.show("LoginInitial"));
        setText("txtEmail", email);
        fire("btnNext");
        return email;
    }

    /**
     * Finds a control by its visible text among buttons and hyperlinks, for controls without an
     * id; get() throws when nothing matches.
     */
    private static ButtonBase button(String text) {
        return fx(() -> (ButtonBase) java.util.stream.Stream.concat(wsm.lookupAll(".button").stream(),
                wsm.lookupAll(".hyperlink").stream()).filter(n -> text.equals(((Labeled) n).getText())).findFirst().get());
    }

    /** Opens an address like the browser does, without following a redirect; returns the redirect target. */
    private static String browse(String address) throws Exception {
        // Sends one request without following redirects; getResponseCode triggers it, and the
        // Location header is null when the answer is not a redirect.
        HttpURLConnection http = (HttpURLConnection) new URL(address).openConnection();
        http.setInstanceFollowRedirects(false);
        http.getResponseCode();
        return http.getHeaderField("Location");
    }

    /**
     * count is 1-based: the method waits until at least count addresses are recorded and returns
     * that one, e.g. 2 gives the second address opened.
     */
    private static String waitOpened(int count) throws InterruptedException {
        waitFor(() -> opened.size() >= count, 20);
        return opened.get(count - 1);
    }

    private static String callback(String authorizeUrl) {
        // The URL-decoded redirect_uri parameter is the program's local callback address.
        Matcher m = Pattern.compile("redirect_uri=([^&]+)").matcher(authorizeUrl);
        assertTrue(m.find());
        return java.net.URLDecoder.decode(m.group(1), java.nio.charset.StandardCharsets.UTF_8);
    }

    /**
     * A refused connection means nothing listens on that callback any more; any other failure
     * propagates out of the test.
     */
    private static boolean closed(String address) throws Exception {
        try {
            browse(address);
            return false;
        } catch (ConnectException e) {
            return true;
        }
    }

    @Test
    public void signInRoutesEachUserState() throws Exception {
        signIn("Ann.Lee@example.test");
        waitScreen("LoginPassword");
        // The address is stored lower-cased as last.login and the password flow is selected.
        assertEquals("ann.lee@example.test", props.get("last.login"));
        assertEquals(AuthService.OE, LoginContext.inst().getAuthService());
        signIn("gail.green@example.test");
        waitScreen("LoginOauth");
        // The OAuth screen opens the authorize address in the recorded browser; Cancel then
        // returns to LoginInitial.
        waitOpened(1);
        fire("btnCancel");
        waitScreen("LoginInitial");
        signIn("pat.new@example.test");
        waitScreen("LoginSetPassword");
        signIn("rita.no@example.test");
        waitScreen("LoginRejected");
        signIn("wes.wait@example.test");
        assertEquals("Awaiting approval | Your account is waiting for approval.", answer(ButtonType.OK));
        signIn("dan.off@example.test");
        assertEquals("Account deactivated | Your account has been deactivated.", answer(ButtonType.OK));
        signIn("nobody@example.test");
        assertTrue(answer(ButtonType.OK).contains("No account was found for nobody@example.test"));
        assertEquals("LoginInitial", screen());
        // last.login still names the OAuth account, so none of the later states (set password,
        // rejected, waiting, deactivated, unknown) overwrote it.
        assertEquals("gail.green@example.test", props.get("last.login"));
    }

    @Test
    public void passwordLoginChecksInputThenOpensMainWithCompanyProperties() throws Exception {
        fx(() -> wsm.show("LoginPassword"));
        // The checks run in order, first email, then password, then the server's verdict, and each
        // failure keeps LoginPassword shown.
        setText("txtEmail", "");
        fire("btnLogin");
        assertTrue(answer(ButtonType.OK).contains("Email missing"));
        setText("txtEmail", "bob.roe@example.test");
        fire("btnLogin");
        assertTrue(answer(ButtonType.OK).contains("Password missing"));
        setText("txtPassword", "wrong");
        fire("btnLogin");
        assertEquals("Login failed. | Wrong email or password", answer(ButtonType.OK));
        assertEquals("LoginPassword", screen());
        setText("txtPassword", "bob-password-1");
        fire("btnLogin");
        waitScreen("main");
        assertTrue(LoginContext.inst().isLoggedIn());
        assertEquals("Bob Roe", LoginContext.inst().getAuthUser().getUser().formatFullName());
        assertEquals("bob.roe@example.test", props.get("last.login"));
        // The company name arrives after the main screen shows, so it is polled rather than
        // asserted at once.
        waitFor(() -> "Example Test Company".equals(ServiceUtil.get(ServerPropertiesService.class).getCompanyName()), 10);
    }

    @Test
    public void oauthLoginWithTheCodeFromTheAuthorizePageAfterTryAgain() throws Exception {
        LoginContext.inst().setAuthService(AuthService.Google);
        fx(() -> wsm.show("LoginOauth"));
        String first = waitOpened(1);
        assertTrue(first.startsWith(LoginSupport.baseUrl() + "/oauth/google/authorize?"));
        fire("btnTryAgain");
        String second = waitOpened(2);
        // Try again opens a new authorize address with a different callback and closes the server
        // on the first one.
        assertNotEquals(callback(first), callback(second));
        assertTrue(closed(callback(first)));
        // The account is given to the authorize page through login_hint; its redirect carries the
        // answer to the second callback, and requesting that address completes the login.
        String redirect = browse(second + "&login_hint=gail.green@example.test");
        assertTrue(redirect.startsWith(callback(second) + "?"));
        browse(redirect);
        waitScreen("main");
        assertEquals("gail.green@example.test", LoginContext.inst().getAuthUser().getUser().getEmail());
    }

    @Test
    public void oauthCancelStopsWaitingAndGoesBack() throws Exception {
        LoginContext.inst().setAuthService(AuthService.GitHub);
        fx(() -> wsm.show("LoginOauth"));
        fire("btnTryAgain");   // before the first server started: still one server
        String url = waitOpened(1);
        // The pause shows that while waiting no further address is opened, so the count stays at
        // one.
        Thread.sleep(4000);
        assertEquals(1, opened.size());
        assertTrue(url.startsWith(LoginSupport.baseUrl() + "/oauth/github/authorize?"));
        fire("btnCancel");
        waitScreen("LoginInitial");
        // Cancel also closes the local callback server and leaves no user set.
        assertTrue(closed(callback(url)));
        assertNull(LoginContext.inst().getAuthUser());
    }

    @Test
    public void setPasswordChecksItsInputThenSetsAndLogsIn() throws Exception {
        String email = "ann.lee@example.test";
        // Requests a reset directly; the server logs the reset token, and waitLog returns it as
        // the first regex group.
        new RequestNewPasswordTask(email, JcaConst.productName).run();
        String token = LoginSupport.waitLog("RESET TOKEN for " + email + ": (\\w+)");
        LoginContext.inst().setEmail(email);
        fx(() -> wsm.show("LoginSetPassword"));
        fire("btnOK");
        assertTrue(answer(ButtonType.OK).contains("Code missing"));
        // A wrong code passes the input checks and is only refused by the server, which gives
        // "Password not set" below.
        setText("authToken", " wrong ");
        fire("btnOK");
        assertTrue(answer(ButtonType.OK).contains("Passwords missing"));
        setText("passwordValue", "ann-password-2");
        setText("confirmValue", "ann-password-3");
        fire("btnOK");
        assertTrue(answer(ButtonType.OK).contains("Passwords differ"));
        // The pair counts as equal yet too short, so surrounding spaces are trimmed before
        // comparing and measuring.
        setText("passwordValue", " short  ");
        setText("confirmValue", "short");
        fire("btnOK");
        assertTrue(answer(ButtonType.OK).contains("Password too short"));
        setText("passwordValue", "ann-password-2");
        setText("confirmValue", "ann-password-2");
        fire("btnOK");
        assertTrue(answer(ButtonType.OK).contains("Password not set"));
        setText("authToken", token);
        fire("btnOK");
        waitScreen("main");
        assertEquals(email, LoginContext.inst().getAuthUser().getUser().getEmail());
        assertEquals(email, props.get("last.login"));
    }

    @Test
    public void forgotPasswordRefusesAnUnknownEmailAndRequestsAReset() throws Exception {
        // The prefilled unknown address is refused before any reset is requested, and the screen
        // stays LoginForgot.
        LoginContext.inst().setEmail("nobody@example.test");
        fx(() -> wsm.show("LoginForgot"));
        fire("btnOK");
        assertTrue(answer(ButtonType.OK).contains("Invalid email"));
        assertEquals("LoginForgot", screen());
        setText("txtEmail", "hal.hub@example.test");
        fire("btnOK");
        assertTrue(answer(ButtonType.OK).contains("Email sent"));
        waitScreen("LoginInitial");
        // Success shows in the server's reset-token log line for the new address.
        LoginSupport.waitLog("RESET TOKEN for hal.hub@example.test");
    }

    @Test
    public void rejectedScreenStaysForTheMissingNewUserScreenAsksBeforeExitAndCancels() throws Exception {
        fx(() -> wsm.show("LoginRejected"));
        ButtonBase next = button("Next");
        ButtonBase request = button("Request access");
        // Neither button has a visible effect here and neither opens a dialog, so both are fired
        // directly and the screen stays LoginRejected.
        fx(next::fire);
        fx(request::fire);
        assertEquals("LoginRejected", screen());
        fire("btnExit");
        // Exit asks first, and CANCEL keeps the rejected screen.
        assertTrue(answer(ButtonType.CANCEL).contains("Do you want to exit"));
        assertEquals("LoginRejected", screen());
        fire(button("Cancel"));
        waitScreen("LoginInitial");
    }
}
