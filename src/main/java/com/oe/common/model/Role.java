/*
 * Builds a role's privilege list from the JSON array named privileges, in array order. A missing
 * array leaves the list empty.
 */
package com.oe.common.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The role of a user with its privileges.
 */
public class Role {

    private final List<Privilege> privileges = new ArrayList<>();

    public Role(JSONObject json) {
        JSONArray list = json.optJSONArray("privileges");
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                privileges.add(new Privilege(list.getJSONObject(i)));
            }
        }
    }

    public List<Privilege> getPrivileges() {
        // Returns the live list, so any change a caller makes affects this role.
        return privileges;
    }
}
