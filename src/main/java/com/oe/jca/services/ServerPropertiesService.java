/*
 * Holds the company name and logo as observable string properties that start empty and are
 * refilled from the server. refresh starts a PropGetAllTask only when a user is logged in, and
 * when that task succeeds it copies the "company_name" and "company_logo" entries into the
 * properties.
 */
package com.oe.jca.services;

import com.oe.common.model.LoginContext;
import com.oe.common.tasks.PropGetAllTask;
import com.oe.common.util.TaskUtil;

import java.util.HashMap;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Holds the company properties fetched from the server.
 */
public class ServerPropertiesService {

	private StringProperty companyName = new SimpleStringProperty("");
	private StringProperty companyLogo = new SimpleStringProperty("");

	public String getCompanyName() {
		return companyName.get();
	}

	public StringProperty companyNameProperty() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName.set(companyName);
	}

	public String getCompanyLogo() {
		return companyLogo.get();
	}

	public StringProperty companyLogoProperty() {
		return companyLogo;
	}

	public void setCompanyLogo(String companyLogo) {
		this.companyLogo.set(companyLogo);
	}

	/**
	 * Refresh properties from the server
	 */
	public void refresh() {
		// With no login no task starts, so both properties keep whatever values they already had.
		if (!LoginContext.inst().isLoggedIn()) return;

		PropGetAllTask task = new PropGetAllTask();
		// Only a successful task updates the properties; a failed one leaves them unchanged.
		task.setOnSucceeded(e -> {
			HashMap<String, String> map = task.getValue();
			setAllProperties(map);
		});
		TaskUtil.start(task);
	}

	/**
	 * Sets all account properties from a hash map.
	 *
	 * @param map property values by key
	 */
	private void setAllProperties(HashMap<String, String> map) {
		// A missing or null entry sets the property to an empty string rather than keeping its
		// previous value.
		if (map.get("company_name") != null) {
			this.companyName.set(map.get("company_name"));
		} else {
			this.companyName.set("");
		}

		if (map.get("company_logo") != null) {
			this.companyLogo.set(map.get("company_logo"));
		} else {
			this.companyLogo.set(""); // blank
		}
	}
}
