package com.belvolix.atlassian.common.rest;

import org.json.JSONObject;

/**
 * An access token granting one capability for one BelvoLix ID.
 */
public class BelvoLixIDRESTAccessTokenResponse {

	private final String token;

	BelvoLixIDRESTAccessTokenResponse(JSONObject json) {
		// Null, not empty, when the server sends no token.
		this.token = json.optString("token", null);
	}

	public String getToken() {
		return token;
	}
}
