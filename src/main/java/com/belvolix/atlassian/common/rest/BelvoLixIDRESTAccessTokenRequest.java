package com.belvolix.atlassian.common.rest;

import org.json.JSONObject;

/**
 * Exchanges an access-token authorization for a token. This plain form succeeds once the auth
 * session that belongs to the authorization has been accepted on the phone.
 */
public class BelvoLixIDRESTAccessTokenRequest {

	private final String tokenId;

	public BelvoLixIDRESTAccessTokenRequest(String tokenId) {
		this.tokenId = tokenId;
	}

	public String getTokenId() {
		return tokenId;
	}

	/**
	 * Subclasses add their proof fields to this object, so tokenid is in every exchange request.
	 */
	JSONObject toJSONObject() {
		JSONObject json = new JSONObject();
		json.put("tokenid", tokenId);
		return json;
	}
}
