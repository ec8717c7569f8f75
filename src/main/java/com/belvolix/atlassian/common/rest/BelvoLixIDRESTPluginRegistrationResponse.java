/*
 * Reads the account name and password from the server's JSON reply; a key that is absent leaves
 * its field null rather than empty.
 */
package com.belvolix.atlassian.common.rest;

import org.json.JSONObject;

/**
 * The PIN account the server created for this plug-in installation.
 */
public class BelvoLixIDRESTPluginRegistrationResponse {

	private final String accountName;
	private final String password;

	BelvoLixIDRESTPluginRegistrationResponse(JSONObject json) {
		this.accountName = json.optString("accountname", null);
		this.password = json.optString("password", null);
	}

	public String getAccountName() {
		return accountName;
	}

	public String getPassword() {
		return password;
	}
}
