/*
 * Drives the licence-key, EULA and initial sign-in screens inside one running application started
 * by AppHarness.start. The StandIn server behind it refuses every licence-level login. The tests
 * share the static WorkspaceManager and property service, and each one first shows the screen it
 * needs and sets license.key or eula.accepted right before the step that reads them. Scene access
 * goes through AppHarness.fx. Buttons whose handlers open a dialog are queued with
 * LoginSupport.fire, so the test thread stays free to answer the dialog.
 */
package com.oe.jca.ui;

import static com.oe.jca.AppHarness.fx;
import static com.oe.jca.ui.LoginSupport.KEY;
import static com.oe.jca.ui.LoginSupport.answer;
import static com.oe.jca.ui.LoginSupport.fire;
import static com.oe.jca.ui.LoginSupport.node;
import static com.oe.jca.ui.LoginSupport.screen;
import static com.oe.jca.ui.LoginSupport.setText;
import static com.oe.jca.ui.LoginSupport.waitScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.oe.common.framework.workspace.WorkspaceManager;
import com.oe.common.services.IPropertyService;
import com.oe.common.util.ServiceUtil;
import com.oe.jca.AppHarness;
import com.oe.jca.services.JCAAppControlService;

import javafx.event.Event;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Before the licence: the licence-key screen, the EULA and the first sign-in screen, with the stand-in refusing. */
public class LicenseKeyTest {

    private static WorkspaceManager<String> wsm;
    private static IPropertyService props;

    @BeforeClass
    public static void setUp() throws Exception {
        wsm = AppHarness.start();
        LoginSupport.startServer();
        // useServer reads the server's URL, so it must follow startServer; before that the static
        // server is still null.
        LoginSupport.useServer();
        props = ServiceUtil.get(IPropertyService.class);
    }

    @AfterClass
    public static void tearDown() {
        LoginSupport.stopServer();
    }

    /**
     * Sends one KEY_TYPED event per character, as typing does, so the field's own key handling
     * decides what is kept and when focus moves on, unlike setText.
     */
    private static void type(String id, String chars) {
        TextField field = node(id);
        for (char c : chars.toCharArray()) {
            fx(() -> Event.fireEvent(field, new KeyEvent(KeyEvent.KEY_TYPED, String.valueOf(c), "", KeyCode.UNDEFINED,
                    false, false, false, false)));
        }
    }

    /**
     * Joins the five segments with dashes on the FX thread; empty segments still give their dash,
     * e.g. "abCD-EFGH---" or "----".
     */
    private static String keyText() {
        return fx(() -> ((TextField) node("key1")).getText() + "-" + ((TextField) node("key2")).getText() + "-"
                + ((TextField) node("key3")).getText() + "-" + ((TextField) node("key4")).getText() + "-"
                + ((TextField) node("key5")).getText());
    }

    /**
     * Fills key1, key2 and so on for as many segments as given and leaves the others untouched,
     * then queues OK so an error dialog can be answered afterwards.
     */
    private static void enter(String... segments) {
        for (int i = 0; i < segments.length; i++) {
            setText("key" + (i + 1), segments[i]);
        }
        fire("btnOK");
    }

    /**
     * Cancel clears all segments and focuses key1 (see the paste test), so each test starts from
     * an empty key.
     */
    private static void showKeyScreen() {
        fx(() -> wsm.show("LicenseKey"));
        fire("btnCancel");
    }

    @Test
    public void segmentEntryAdvancesAndTakesOnlyKeyCharacters() throws Exception {
        showKeyScreen();
        // The dash is dropped and the four remaining characters fill key1, which moves focus to
        // key2.
        type("key1", "ab-CD");
        assertEquals(node("key2"), fx(() -> wsm.getScene().getFocusOwner()));
        // O and 0 are refused, EFGH fills key2 and moves focus to key3, and the trailing J, still
        // sent to key2, is not kept.
        type("key2", "O0EFGHJ");
        assertEquals("abCD-EFGH---", keyText());
        assertEquals(node("key3"), fx(() -> wsm.getScene().getFocusOwner()));
        // A carriage return adds no character but still moves focus on, here to key4.
        type("key3", "\r");
        assertEquals("abCD-EFGH---", keyText());
        assertEquals(node("key4"), fx(() -> wsm.getScene().getFocusOwner()));
    }

    @Test
    public void pastedWholeKeySpreadsOverTheSegmentsAndCancelClears() throws Exception {
        showKeyScreen();
        fx(() -> {
            ClipboardContent content = new ClipboardContent();
            // The spaces around the key show that the paste trims them; the twenty characters then
            // split into five groups of four.
            content.putString(" " + KEY + " ");
            Clipboard.getSystemClipboard().setContent(content);
            ((TextField) node("key1")).paste();
        });
        AppHarness.waitFor(() -> keyText().equals("ABCD-EFGH-JKLM-NPQR-STUV"), 10);
        fire("btnCancel");
        // After Cancel only the four joining dashes remain, and focus is back on the first
        // segment.
        AppHarness.waitFor(() -> keyText().equals("----"), 10);
        assertEquals(node("key1"), fx(() -> wsm.getScene().getFocusOwner()));
    }

    @Test
    public void malformedKeyShowsTheErrorAndIsNotSaved() throws Exception {
        showKeyScreen();
        // Emptying license.key first lets the last assertion prove the malformed key was not
        // stored.
        props.put("license.key", "");
        // Only key1 is filled, and with three characters, so OK rejects it with the "Invalid
        // licence key" dialog.
        enter("ABC");
        assertTrue(answer(ButtonType.OK).contains("Invalid licence key"));
        assertEquals("LicenseKey", screen());
        assertEquals("", props.get("license.key"));
    }

    @Test
    public void wellFormedKeyIsSavedAndLeadsToTheEulaOrWhenAcceptedToSignIn() throws Exception {
        // A value of "0" counts as not accepted, so a good key leads to the Eula screen; the
        // lower-case first group is stored upper-cased, equal to KEY.
        props.put("eula.accepted", "0");
        showKeyScreen();
        enter("abcd", "EFGH", "JKLM", "NPQR", "STUV");
        waitScreen("Eula");
        assertEquals(KEY, props.get("license.key"));

        // With a non-zero acceptance the same key skips the EULA and goes straight to
        // LoginInitial.
        props.put("eula.accepted", "1700000000000");
        showKeyScreen();
        enter("ABCD", "EFGH", "JKLM", "NPQR", "STUV");
        waitScreen("LoginInitial");
    }

    @Test
    public void eulaCheckboxSwitchesNextAndExitAgreeingStoresAcceptanceDecliningExits() throws Exception {
        props.put("eula.accepted", "0");
        fx(() -> wsm.show("Eula"));
        CheckBox agree = node("cbAgree");
        Button next = node("btnNext");
        fx(() -> agree.setSelected(true));
        // The checkbox drives the label of the one button: Next when agreed, Exit otherwise.
        assertEquals("Next", fx(next::getText));
        fx(() -> agree.setSelected(false));
        assertEquals("Exit", fx(next::getText));

        JCAAppControlService control = ServiceUtil.get(JCAAppControlService.class);
        boolean[] exit = {false};
        // Registers a replacement JCAAppControlService that only records requestExit, so declining
        // can be observed without the real exit; the finally block restores the original service.
        ServiceUtil.put(JCAAppControlService.class, new JCAAppControlService(null) {
            @Override
            public void requestExit() {
                exit[0] = true;
            }
        });
        try {
            fx(next::fire);
            assertTrue(exit[0]);
            assertEquals("Eula", screen());
        } finally {
            ServiceUtil.put(JCAAppControlService.class, control);
        }

        // Taken before agreeing, so the stored acceptance time has to be at or after it.
        long before = System.currentTimeMillis();
        fx(() -> agree.setSelected(true));
        fire(next);
        waitScreen("LoginInitial");
        assertTrue(Long.parseLong(props.get("eula.accepted")) >= before);
    }

    @Test
    public void signInChecksTheEmailThenTheStandInRefusesTheLicenceLevelLogin() throws Exception {
        props.put("license.key", KEY);
        fx(() -> wsm.show("LoginInitial"));
        // Blank input raises no dialog, so Next is fired directly on the FX thread; the field is
        // then empty, showing the input was trimmed.
        setText("txtEmail", "  ");
        fx(() -> ((Button) node("btnNext")).fire());
        assertEquals("", fx(() -> ((TextField) node("txtEmail")).getText()));

        setText("txtEmail", "Not-An-Email");
        fire("btnNext");
        assertTrue(answer(ButtonType.OK).contains("Invalid email"));

        setText("txtEmail", "Ann.Lee@Example.test");
        fire("btnNext");
        // The address passes the format check and is lower-cased, but the licence-level login is
        // refused, so this header and reason appear and the screen stays LoginInitial.
        assertEquals("Could not check the account. | Licence login refused", answer(ButtonType.OK));
        assertEquals("LoginInitial", screen());
        assertEquals("ann.lee@example.test", fx(() -> ((TextField) node("txtEmail")).getText()));
        LoginSupport.waitLog("Licence-level login refused for 'abcdefghjklmnpqrstuv@license.key'");
        // The refusal happens before any user/state request reaches the server.
        assertFalse(LoginSupport.serverLog().contains("user/state"));
    }

    @Test
    public void ctrlAltROpensTheLicenceKeyScreen() throws Exception {
        fx(() -> wsm.show("LoginInitial"));
        // The four flags are shift, control, alt and meta, so this is Ctrl+Alt+R pressed in the
        // email field.
        fx(() -> Event.fireEvent(node("txtEmail"), new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.R, false, true, true, false)));
        waitScreen("LicenseKey");
    }
}
