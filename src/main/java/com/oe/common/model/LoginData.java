/*
 * Parses the server's session JSON into user, role, licence, certification and preference objects,
 * tolerating missing sections. An absent user or role gives null, and an absent certification or
 * prefs section gives an empty object. saveCertification and savePrefs each snapshot their JSON as
 * text and PUT it to the server on a background CommonTask started by TaskUtil. Failures are only
 * logged and never reach the caller.
 */
package com.oe.common.model;

import java.time.Instant;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.oe.common.services.RestClient;
import com.oe.common.tasks.CommonTask;
import com.oe.common.util.TaskUtil;

/**
 * The logged-in user with role, licence, certification and preferences, built from the
 * session answer of the server.
 */
public class LoginData {

    private static final Logger log = LoggerFactory.getLogger(LoginData.class);

    public static class Person {
        private final long id;

        Person(JSONObject json) {
            // optLong yields 0 when the id is missing or not a number.
            id = json.optLong("id");
        }

        public long getId() {
            return id;
        }
    }

    public static class User {
        private final String id;
        private final String email;
        private final String firstName;
        private final String lastName;
        private final Person person;

        User(JSONObject json) {
            // optString gives an empty string for a missing key, so none of these string fields is
            // ever null.
            id = json.optString("id");
            email = json.optString("email");
            firstName = json.optString("firstName");
            lastName = json.optString("lastName");
            JSONObject p = json.optJSONObject("person");
            person = p == null ? null : new Person(p);
        }

        public String getId() {
            return id;
        }

        public String getEmail() {
            return email;
        }

        public String formatFullName() {
            // Trimming removes the stray space when a part is empty. For example, "Ann" with an
            // empty last name gives "Ann ", which trims to "Ann", and both parts empty give an
            // empty string.
            return (firstName + " " + lastName).trim();
        }

        public Person getPerson() {
            return person;
        }
    }

    private final User user;
    private final Role role;
    private final String licenseStatus;
    private final Instant licenseExpirationTime;
    private final JSONObject prefs;
    /**
     * The only mutable field, replaced through setCertification. It becomes null if null is set.
     */
    private JSONObject certification;

    public LoginData(JSONObject json) {
        JSONObject u = json.optJSONObject("user");
        user = u == null ? null : new User(u);
        JSONObject r = json.optJSONObject("role");
        role = r == null ? null : new Role(r);
        JSONObject license = json.optJSONObject("license");
        // The null default keeps an absent status null rather than an empty string.
        licenseStatus = license == null ? null : license.optString("status", null);
        // expiresAt is in epoch milliseconds, so a value of 0 gives Instant.EPOCH. getLong throws
        // JSONException when the key is present but not numeric.
        licenseExpirationTime = license == null || !license.has("expiresAt") ? null
                : Instant.ofEpochMilli(license.getLong("expiresAt"));
        JSONObject c = json.optJSONObject("certification");
        certification = c == null ? new JSONObject() : c;
        JSONObject p = json.optJSONObject("prefs");
        prefs = p == null ? new JSONObject() : p;
    }

    public User getUser() {
        return user;
    }

    public Role getRole() {
        return role;
    }

    public String getLicenseStatus() {
        return licenseStatus;
    }

    public Instant getLicenseExpirationTime() {
        return licenseExpirationTime;
    }

    public JSONObject getCertification() {
        return certification;
    }

    public void setCertification(JSONObject certification) {
        this.certification = certification;
    }

    /** Stores the certification on the server in the background. */
    public void saveCertification() {
        // A null certification is stored as an empty object.
        store("user/certification", certification == null ? new JSONObject() : certification);
    }

    /** Stores the preferences on the server in the background. */
    public void savePrefs() {
        store("user/prefs", prefs);
    }

    private void store(String path, JSONObject body) {
        // The body is frozen to text now, so later changes to the JSON object do not reach the
        // request. The background thread also never shares the live object.
        final String text = body.toString();
        CommonTask<Void> task = new CommonTask<Void>(path, "save") {
            @Override
            protected Void call() throws Exception {
                RestClient.getInstance().put(path, new JSONObject(text));
                return null;
            }
        };
        // A failure is only logged, with no retry and no notice to the caller.
        task.setOnFailed(e -> log.error("Could not save " + path, task.getException()));
        TaskUtil.start(task);
    }
}
