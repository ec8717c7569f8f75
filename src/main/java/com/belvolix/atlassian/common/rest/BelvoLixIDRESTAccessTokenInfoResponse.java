package com.belvolix.atlassian.common.rest;

import org.json.JSONObject;

/**
 * Whether the ID may be changed without an access token, and the methods it can authorize a token
 * with.
 */
public class BelvoLixIDRESTAccessTokenInfoResponse {

	private final boolean accessAllowedWithoutToken;
	private final BelvoLixIDRESTAuthenticationMethod[] authenticationMethods;

	BelvoLixIDRESTAccessTokenInfoResponse(JSONObject json) {
		// False when the key is missing, so a missing flag means a token is required.
		this.accessAllowedWithoutToken = json.optBoolean("accessallowedwithouttoken");
		// optJSONArray gives null when the key is missing or not an array.
		this.authenticationMethods = BelvoLixIDServerRESTConnector.methods(json.optJSONArray("authmethods"));
	}

	public boolean isAccessAllowedWithoutToken() {
		return accessAllowedWithoutToken;
	}

	public BelvoLixIDRESTAuthenticationMethod[] getAuthenticationMethods() {
		return authenticationMethods;
	}
}
