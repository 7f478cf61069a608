/*
 * Parses one privilege entry of a role into subject and action strings plus a scope.
 */
package com.oe.common.model;

import org.json.JSONObject;

/**
 * A right of a role: an action on a subject within a scope.
 */
public class Privilege {

    /** How far a privilege reaches, from nothing to the whole organization. */
    public enum Scope {
        /**
         * Declaration order is the reach order that RequiredScope compares with compareTo, so
         * reordering the constants changes which privileges suffice.
         */
        NONE, SELF, DIRECT, INDIRECT, ORGANIZATION
    }

    private final String subject;
    private final String action;
    private final Scope scope;

    public Privilege(JSONObject json) {
        subject = json.optString("subject");
        action = json.optString("action");
        // A missing or unknown scope falls back to NONE, which fulfils no required scope.
        scope = json.optEnum(Scope.class, "scope", Scope.NONE);
    }

    public String getSubject() {
        return subject;
    }

    public String getAction() {
        return action;
    }

    public Scope getScope() {
        return scope;
    }
}
