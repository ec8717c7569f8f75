/*
 * Sends a FIDO assertion with the authorization's token id: toJSONObject builds on the parent's
 * object, which holds only tokenid, and adds the five assertion values under their own lowercase
 * keys.
 */
package com.belvolix.atlassian.common.rest;

import org.json.JSONObject;

/**
 * Exchanges an access-token authorization for a token by a FIDO assertion answering the challenge
 * of the authorization.
 */
public class BelvoLixIDRESTAccessTokenFIDORequest extends BelvoLixIDRESTAccessTokenRequest {

	private final String credentialId;
	private final String clientDataJson;
	private final String authenticatorData;
	private final String signature;
	private final String userHandle;

	public BelvoLixIDRESTAccessTokenFIDORequest(String tokenId, String credentialId, String clientDataJson, String authenticatorData, String signature, String userHandle) {
		super(tokenId);
		this.credentialId = credentialId;
		this.clientDataJson = clientDataJson;
		this.authenticatorData = authenticatorData;
		this.signature = signature;
		this.userHandle = userHandle;
	}

	@Override
	JSONObject toJSONObject() {
		// Each put returns the same object, so the chain extends the parent's JSON; a null value
		// adds no key.
		return super.toJSONObject().put("credentialid", credentialId).put("clientdatajson", clientDataJson)
				.put("authenticatordata", authenticatorData).put("signature", signature).put("userhandle", userHandle);
	}
}
