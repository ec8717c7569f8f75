package com.belvolix.atlassian.common.rest;

import org.json.JSONObject;

/**
 * The state of an auth session: 1 waiting, 2 expired, 3 accepted, 4 denied, 5 suspended, 6 canceled,
 * 0 or 8 invalid.
 */
public class BelvoLixIDRESTCheckAuthSessionStateResponse {

	private final int authSessionStateValue;

	BelvoLixIDRESTCheckAuthSessionStateResponse(JSONObject json) {
		// A missing or non-numeric state reads as 8, so it counts as invalid, never waiting.
		this.authSessionStateValue = json.optInt("authsessionstate", 8);
	}

	public int getAuthSessionStateValue() {
		return authSessionStateValue;
	}
}
