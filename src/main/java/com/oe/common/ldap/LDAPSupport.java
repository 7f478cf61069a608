/*
 * Builds login data for the current Windows user from Active Directory through com4j COM calls.
 * getLoginData finds the user's directory entry with an ADO search over the domain's default
 * naming context. It then checks membership in the configured allowed group and packs the name and
 * mail into the JSON shape LoginData parses. All settings come from the property service and count
 * as absent when it is not registered. Every use of the naming context asks RootDSE again.
 */
package com.oe.common.ldap;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.oe.common.model.LoginData;
import com.oe.common.services.IPropertyService;
import com.oe.common.util.OsUtil;
import com.oe.common.util.ServiceUtil;

import com4j.COM4J;
import com4j.Com4jObject;
import com4j.Variant;
import com4j.typelibs.activeDirectory.IADs;
import com4j.typelibs.activeDirectory.IADsContainer;
import com4j.typelibs.activeDirectory.IADsGroup;
import com4j.typelibs.activeDirectory.IADsUser;
import com4j.typelibs.ado20.ClassFactory;
import com4j.typelibs.ado20.Fields;
import com4j.typelibs.ado20._Command;
import com4j.typelibs.ado20._Connection;

/**
 * Windows Active Directory login through the ADO and ADSI COM libraries (com4j). Used only on
 * Windows with the setting {@code ldap.enabled}; members of the group named by
 * {@code ldap.allowedGroup} may use the application.
 */
public class LDAPSupport {

    private static final Logger log = LoggerFactory.getLogger(LDAPSupport.class);

    /**
     * Read once when the class is initialised, so later changes to the property are not seen. A
     * null value here makes every membership check fail, so getLoginData returns null.
     */
    public static String allowedGroup = setting("ldap.allowedGroup");

    private LDAPSupport() {
    }

    public static boolean isLDAPSupported() {
        // Both conditions must hold. A missing setting counts as disabled, because
        // equalsIgnoreCase with null is false.
        return OsUtil.isWindows() && "true".equalsIgnoreCase(setting("ldap.enabled"));
    }

    /** Login data of the Windows user, or null when the user is not in the allowed group. */
    public static LoginData getLoginData() {
        // Failures in the COM calls, including the search, propagate to the caller, since none are
        // caught here.
        IADsUser user = getADUser(getContainer());
        if (!isUserInGroup(user, allowedGroup)) {
            log.warn("User {} is not a member of {}", getWinUserName(), allowedGroup);
            return null;
        }
        // The keys mirror what LoginData reads: user id, email and names, an empty certification,
        // and a licence whose expiresAt of 0 becomes Instant.EPOCH. With no role key, the
        // resulting getRole is null.
        JSONObject json = new JSONObject()
                .put("user", new JSONObject().put("id", getWinUserName()).put("email", user.emailAddress())
                        .put("firstName", user.firstName()).put("lastName", user.lastName()))
                .put("certification", new JSONObject())
                // No licence was confirmed by the server: inactive, expired at the epoch.
                .put("license", new JSONObject().put("status", "license_inactive").put("expiresAt", 0));
        return new LoginData(json);
    }

    public static String getWinUserName() {
        String name = System.getenv("USERNAME");
        // USERNAME comes from the Windows environment, and the Java user.name property is the
        // fallback when it is unset.
        return name != null ? name : System.getProperty("user.name");
    }

    /** Runs an ADO query over the whole domain and returns the fields of the first record. */
    public static Fields search(String ldapQuery, String commaSeparatedFields) {
        _Connection con = ClassFactory.createConnection();
        con.provider("ADsDSOObject");
        con.open("Active Directory Provider", "", "", -1);
        _Command cmd = ClassFactory.createCommand();
        cmd.activeConnection(con);
        cmd.commandText("<LDAP://" + namingContext() + ">;" + ldapQuery + ";" + commaSeparatedFields + ";subTree");
        if ("true".equalsIgnoreCase(setting("ldap.debug"))) {
            log.info("LDAP query: {}", cmd.commandText());
        }
        // Returns the fields of the recordset's current row, which right after execute is the
        // first record.
        return cmd.execute(null, Variant.getMissing(), -1).fields();
    }

    /** The root container of the domain. */
    public static IADsContainer getContainer() {
        return COM4J.getObject(IADsContainer.class, "LDAP://" + namingContext(), null);
    }

    /** The directory entry of the Windows user, looked up below the given container. */
    public static IADsUser getADUser(IADsContainer container) {
        String query = "(&(sAMAccountName=" + getWinUserName() + ")(objectCategory=person))";
        String dn = search(query, "distinguishedName").item(0).value().toString();
        // Cuts the naming context and its separating comma off the DN to get a path relative to
        // the domain container. For example, CN=U1,OU=Staff,DC=ex,DC=com (27 characters) with
        // context DC=ex,DC=com (12 characters) keeps 27-12-1=14 characters, which gives
        // CN=U1,OU=Staff.
        String relative = dn.substring(0, dn.length() - namingContext().length() - 1);
        // Looks up the entry by the class name user and the relative path, then casts it to
        // IADsUser through COM queryInterface.
        return container.getObject("user", relative).queryInterface(IADsUser.class);
    }

    public static boolean isUserInGroup(IADsUser user, String group) {
        if (group == null) {
            return false;
        }
        for (Com4jObject member : user.groups()) {
            String name = member.queryInterface(IADsGroup.class).name();
            // Matches the group's name either as CN= followed by the setting or exactly as the
            // setting, ignoring case. The setting may therefore be written with or without the CN=
            // prefix.
            if (name.equalsIgnoreCase("CN=" + group) || name.equalsIgnoreCase(group)) {
                return true;
            }
        }
        return false;
    }

    private static String namingContext() {
        IADs rootDSE = COM4J.getObject(IADs.class, "LDAP://RootDSE", null);
        // Asks RootDSE for the domain's default naming context. search, getContainer and getADUser
        // each call this afresh.
        return rootDSE.get("defaultNamingContext").toString();
    }

    private static String setting(String key) {
        IPropertyService props = ServiceUtil.get(IPropertyService.class);
        // Returns null when the property service is not registered or the key is unset.
        return props == null ? null : props.get(key);
    }
}
