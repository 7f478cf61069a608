/*
 * Fetches the properties object from the server and flattens it into a string map keyed by the
 * JSON field names.
 */
package com.oe.common.tasks;

import java.util.HashMap;

import org.json.JSONObject;

import com.oe.common.services.RestClient;

/**
 * Reads the account properties (company name, logo ...) of the logged-in user from the server.
 */
public class PropGetAllTask extends CommonTask<HashMap<String, String>> {

    public PropGetAllTask() {
        super("properties", "get");
    }

    @Override
    protected HashMap<String, String> call() throws Exception {
        JSONObject answer = RestClient.getInstance().get("properties");
        HashMap<String, String> map = new HashMap<>();
        for (String key : answer.keySet()) {
            // optString turns numbers and booleans into their text and a JSON null into an empty
            // string, so no value in the map is null.
            map.put(key, answer.optString(key));
        }
        return map;
    }
}
