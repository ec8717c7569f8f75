package com.belvolix.atlassian.common.rest;

import org.json.JSONObject;

/**
 * Exchanges an access-token authorization for a token by a TOTP code of the ID.
 */
public class BelvoLixIDRESTAccessTokenTOTPRequest extends BelvoLixIDRESTAccessTokenRequest {

	private final String totp;

	public BelvoLixIDRESTAccessTokenTOTPRequest(String tokenId, String totp) {
		super(tokenId);
		this.totp = totp;
	}

	@Override
	JSONObject toJSONObject() {
		// Adds the code beside tokenid; a null code leaves "totp" out.
		return super.toJSONObject().put("totp", totp);
	}
}
