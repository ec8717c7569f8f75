package com.belvolix.atlassian.common.rest;

import org.json.JSONObject;

/**
 * The server's answer to an access-token authorization: its id, and the auth session (phone) or the
 * FIDO request options (FIDO) with which the ID proves itself.
 */
public class BelvoLixIDRESTAccessTokenAuthorizationResponse {

	private final String tokenId;
	private final long authSessionId;
	private final String fido;

	BelvoLixIDRESTAccessTokenAuthorizationResponse(JSONObject json) {
		// Null, not empty, when the server sends no token id.
		this.tokenId = json.optString("tokenid", null);
		// Zero when the answer carries no auth session, as for a FIDO authorization.
		this.authSessionId = json.optLong("authsessionid");
		this.fido = BelvoLixIDServerRESTConnector.optText(json, "fido");
	}

	public String getTokenId() {
		return tokenId;
	}

	public long getAuthSessionId() {
		return authSessionId;
	}

	public String getFido() {
		return fido;
	}
}
