package com.belvolix.atlassian.common.rest;

import org.json.JSONObject;

/**
 * Whether a mail one-time code is outstanding for the ID, and whether the code given matches it.
 */
public class BelvoLixIDRESTVerifyMailCodeResponse {

	private final boolean exists;
	private final boolean valid;

	/**
	 * A missing member reads as false, so such an answer counts as no outstanding code and no
	 * match.
	 */
	BelvoLixIDRESTVerifyMailCodeResponse(JSONObject json) {
		this.exists = json.optBoolean("exists");
		this.valid = json.optBoolean("valid");
	}

	public boolean getExists() {
		return exists;
	}

	public boolean getValid() {
		return valid;
	}
}
