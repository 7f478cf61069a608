/*
 * Decides whether the logged-in user's role permits an action on a subject. A target object is
 * first mapped to a required scope by comparing its employee with the current one through the
 * manager chain. The role's privileges are then searched for one whose subject and action match
 * and whose scope fulfils that requirement. A class-wide switch, read once at load, can turn most
 * checks off.
 */
package com.oe.jca.auth;

import com.oe.common.model.LoginContext;
import com.oe.common.model.Privilege;
import com.oe.common.model.RequiredScope;
import com.oe.common.model.Role;
import com.oe.common.services.IPropertyService;
import com.oe.common.util.ServiceUtil;
import com.oe.jca.model.AssessmentData;
import com.oe.jca.model.EmployeeInfo;
import com.oe.jca.services.JcaDocumentManager;

public class AccessControl {

    /**
     * Evaluated once when the class loads. It is false only when a property service exists, the
     * property is set and isTrue reports false, so later property changes have no effect.
     */
    private static boolean useAccessControl = (ServiceUtil.get(IPropertyService.class) == null ||
            ServiceUtil.get(IPropertyService.class).get("useAccessControl") == null ||
            ServiceUtil.get(IPropertyService.class).isTrue("useAccessControl"));


    private AccessControl() {
    }

    /**
     * Always checks the UTILITY scope and does not consult useAccessControl, so the role's
     * privileges apply even when the switch is off.
     */
    public static boolean hasAccessToUtility(String subject, String action) {
        Role role = LoginContext.inst().getAuthUser().getRole();
        if (role == null) return false;
        Privilege hasPrivilege = findPrivilege(role, subject, action, RequiredScope.UTILITY);
        return hasPrivilege != null;
    }

    public static boolean hasAccess(String subject, String action, Object object) {
        if (!useAccessControl) return true;
        EmployeeInfo loggedEmployee = getCurrentEmployee();
        // If no employee can be resolved for the logged-in user, access is denied.
        if (loggedEmployee == null) return false;

        Role role = LoginContext.inst().getAuthUser().getRole();
        RequiredScope requiredScope = determineRequiredScope(loggedEmployee, subject, action, object);
        Privilege hasPrivilege = findPrivilege(role, subject, action, requiredScope);
        return hasPrivilege != null;
    }

    /**
     * Scopes are tried in the given order and the first matching privilege wins; with no scopes
     * given, the result is false.
     */
    public static boolean hasAccessForScope(String subject, String action, RequiredScope... requiredScopes) {
        if (!useAccessControl) return true;
        Role role = LoginContext.inst().getAuthUser().getRole();
        if (role == null) return false;
        Privilege hasPrivilege = null;
        for (RequiredScope requiredScope : requiredScopes) {
            Privilege privilege = findPrivilege(role, subject, action, requiredScope);
            if (privilege != null) {
                hasPrivilege = privilege;
                break;
            }
        }
        return hasPrivilege != null;
    }

    protected static RequiredScope determineRequiredScope(EmployeeInfo currentEmployee, String subject, String action, Object object) {
        switch (subject) {
            case "tag":
            case "property":
                return RequiredScope.UTILITY;
            case "audit":
                return RequiredScope.ORGANIZATION;
            // For employee records or assessments, the scope is chosen by checking the closest
            // relation first. The same client ID gives SELF and no managers gives ORPHAN. The
            // current user as first manager gives DIRECT, the current user further up the
            // first-manager chain gives INDIRECT, and anything else gives ORGANIZATION. Only the
            // first manager in each list is followed.
            case "jca":
            case "user":
                EmployeeInfo employee = getEmployeeFromObject(subject, object);
                if (employee == null) return RequiredScope.UNAVAILABLE;
                if (employee.getClientID().equals(currentEmployee.getClientID())) return RequiredScope.SELF;
                if (employee.getManagers().size() == 0) return RequiredScope.ORPHAN;
                if (employee.getManagers().get(0).getClientID().equals(currentEmployee.getClientID()))
                    return RequiredScope.DIRECT;
                if ( isCurrentEmployeeManagerOf(currentEmployee, employee))
                    return RequiredScope.INDIRECT;
                return RequiredScope.ORGANIZATION;
            default:
                return RequiredScope.UNAVAILABLE;
        }
    }

    /**
     * Returns the first matching privilege in the role's own order; null means nothing grants the
     * action.
     */
    protected static Privilege findPrivilege(Role role, String subject, String action, RequiredScope requiredScope) {
        for (Privilege privilege : role.getPrivileges()) {
            if (privilege.getSubject().equals(subject) &&
                    privilege.getAction().equals(action) &&
                    requiredScope.fulfilledBy(privilege.getScope())) {
                return privilege;
            }
        }
        return null;
    }

    public static EmployeeInfo getCurrentEmployee() {
        if (LoginContext.inst().getAuthUser() == null
                || LoginContext.inst().getAuthUser().getUser() == null
                || LoginContext.inst().getAuthUser().getUser().getPerson() == null
                || LoginContext.inst().getAuthUser().getRole() == null) return null;
        // The person id is converted to a string and used as the key for the document manager's
        // employee lookup.
        return JcaDocumentManager.inst().getEmployee(String.valueOf(LoginContext.inst().getAuthUser().getUser().getPerson().getId()));
    }

    private static EmployeeInfo getEmployeeFromObject(String subject, Object object) {
        if ((subject.equals("user") || subject.equals("jca")) && object instanceof EmployeeInfo)
            return (EmployeeInfo) object;
        if (subject.equals("jca") && object instanceof AssessmentData)
            return ((AssessmentData) object).getEmployeeInfo();
        return null;
    }

    private static boolean isCurrentEmployeeManagerOf(EmployeeInfo currentEmployee, EmployeeInfo employeeInfo) {
        if (employeeInfo.getManagers().size() == 0 ) return false;
        // Example: if E's first manager is M and M's first manager is the current user C, res
        // becomes M, then C, and the method returns true. It returns false when a lookup gives
        // null or an employee without managers is reached first.
        EmployeeInfo res = JcaDocumentManager.inst().getEmployee(employeeInfo.getManagers().get(0).getClientID());
        // traverse up to top
        while (res != null && res.getManagers().size() > 0 && !res.getClientID().equals(currentEmployee.getClientID()))
            res = JcaDocumentManager.inst().getEmployee(res.getManagers().get(0).getClientID());
        return res != null && res.getClientID().equals(currentEmployee.getClientID());
    }


}
