/*
 * Checks AccessControl in two steps. determineRequiredScope maps where a target stands relative to
 * employee 42's reporting chain to a RequiredScope. hasAccess then compares that scope with the
 * scope of the matching privilege in the logged-in role. The employee tree is built once and
 * registered with JcaDocumentManager, because the logged-in person needs an employee record there
 * (see the person 7 case). logIn swaps the LoginContext user between assertions, so the tests rely
 * on that shared login state.
 */
package com.oe.jca.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.oe.common.model.LoginContext;
import com.oe.common.model.LoginData;
import com.oe.common.model.RequiredScope;
import com.oe.jca.TestEnv;
import com.oe.jca.model.AssessmentData;
import com.oe.jca.model.EmployeeInfo;
import com.oe.jca.services.JcaDocumentManager;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** Scopes: the relation of the logged-in employee (person 42) to the target decides the scope a privilege needs. */
public class AccessControlTest {

    /**
     * The tree: report has me as manager, indirect has report, orphan has no manager, and stranger
     * has a manager outside my chain.
     */
    private static EmployeeInfo me, report, indirect, orphan, stranger;

    @BeforeClass
    public static void setUp() throws Exception {
        TestEnv.init();
        me = employee("42", null);
        report = employee("r", me);
        indirect = employee("i", report);
        orphan = employee("o", null);
        stranger = employee("s", employee("boss", null));
    }

    /**
     * Creates an employee with at most one manager and registers it, so in setUp each employee
     * must be created after its manager.
     */
    private static EmployeeInfo employee(String clientId, EmployeeInfo manager) {
        EmployeeInfo e = new EmployeeInfo();
        e.setClientID(clientId);
        if (manager != null) {
            e.getManagers().add(manager);
        }
        JcaDocumentManager.inst().putEmployee(e);
        return e;
    }

    /**
     * Replaces the authenticated user with person 42 holding the given privileges; the text is
     * spliced into the JSON as is, so it must be a valid JSON array.
     */
    private static void logIn(String privileges) {
        LoginContext.inst().setAuthUser(new LoginData(new JSONObject("{user:{id:'1',person:{id:42}},role:{privileges:" + privileges + "}}")));
    }

    @Test
    public void requiredScopeFollowsTheRelationToTheTarget() {
        AssessmentData ofIndirect = new AssessmentData();
        ofIndirect.setEmployeeInfo(indirect);
        assertEquals(RequiredScope.SELF, AccessControl.determineRequiredScope(me, "jca", "read", me));
        assertEquals(RequiredScope.DIRECT, AccessControl.determineRequiredScope(me, "user", "read", report));
        // An AssessmentData target counts through its employee, so an assessment of the indirect
        // report needs INDIRECT.
        assertEquals(RequiredScope.INDIRECT, AccessControl.determineRequiredScope(me, "jca", "read", ofIndirect));
        assertEquals(RequiredScope.ORPHAN, AccessControl.determineRequiredScope(me, "jca", "read", orphan));
        assertEquals(RequiredScope.ORGANIZATION, AccessControl.determineRequiredScope(me, "jca", "read", stranger));
        // A target that is neither an employee nor an assessment gives UNAVAILABLE. With a null
        // target the subject decides: tag needs UTILITY and audit needs ORGANIZATION.
        assertEquals(RequiredScope.UNAVAILABLE, AccessControl.determineRequiredScope(me, "jca", "read", "no employee"));
        assertEquals(RequiredScope.UTILITY, AccessControl.determineRequiredScope(me, "tag", "write", null));
        assertEquals(RequiredScope.ORGANIZATION, AccessControl.determineRequiredScope(me, "audit", "read", null));
    }

    @Test
    public void privilegeScopeGrantsUpToItsReach() {
        logIn("[{subject:'jca',action:'read',scope:'SELF'}]");
        assertTrue(AccessControl.hasAccess("jca", "read", me));
        // SELF reaches only me, so reading a direct report fails, and a read privilege does not
        // cover write.
        assertFalse(AccessControl.hasAccess("jca", "read", report));
        assertFalse(AccessControl.hasAccess("jca", "write", me));

        logIn("[{subject:'jca',action:'write',scope:'INDIRECT'},{subject:'tag',action:'write',scope:'ORGANIZATION'}]");
        assertTrue(AccessControl.hasAccess("jca", "write", report));
        // INDIRECT covers both direct and indirect reports, but neither the orphan nor someone
        // outside the chain.
        assertTrue(AccessControl.hasAccess("jca", "write", indirect));
        assertFalse(AccessControl.hasAccess("jca", "write", orphan));
        assertFalse(AccessControl.hasAccess("jca", "write", stranger));
        // hasAccessForScope passes when one of the given scopes is covered: with DIRECT included
        // it passes, with ORGANIZATION alone it does not.
        assertTrue(AccessControl.hasAccessForScope("jca", "write", RequiredScope.ORGANIZATION, RequiredScope.DIRECT));
        assertFalse(AccessControl.hasAccessForScope("jca", "write", RequiredScope.ORGANIZATION));
        // Utility access is granted per subject: tag has an ORGANIZATION write privilege, property
        // has none.
        assertTrue(AccessControl.hasAccessToUtility("tag", "write"));
        assertFalse(AccessControl.hasAccessToUtility("property", "write"));

        // without an employee record for the logged-in person, or with nobody logged in, nothing is granted
        LoginContext.inst().setAuthUser(new LoginData(new JSONObject("{user:{id:'1',person:{id:7}},role:{privileges:[]}}")));
        assertFalse(AccessControl.hasAccess("jca", "write", stranger));
        LoginContext.inst().setAuthUser(null);
        assertFalse(AccessControl.hasAccess("jca", "read", me));
    }
}
