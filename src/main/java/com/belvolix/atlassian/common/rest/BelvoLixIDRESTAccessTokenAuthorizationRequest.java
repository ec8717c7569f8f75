package com.belvolix.atlassian.common.rest;

import org.json.JSONObject;

/**
 * Asks the server to open an access-token authorization for a BelvoLix ID: the ID proves itself
 * with the given method, and the token then grants the given capability.
 */
public class BelvoLixIDRESTAccessTokenAuthorizationRequest {

	/**
	 * What an access token allows: binding a phone device, reading the TOTP secret, or
	 * registering a FIDO credential.
	 */
	public enum Capability {
		SEC_SIGN_ID_DEVICE, TOTP_SECRET, FIDO_DEVICE
	}

	private final String belvoLixId;
	private final BelvoLixIDRESTAuthenticationMethod authenticationMethod;
	private final Capability capability;

	BelvoLixIDRESTAccessTokenAuthorizationRequest(String belvoLixId, BelvoLixIDRESTAuthenticationMethod authenticationMethod, Capability capability) {
		this.belvoLixId = belvoLixId;
		this.authenticationMethod = authenticationMethod;
		this.capability = capability;
	}

	JSONObject toJSONObject() {
		JSONObject json = new JSONObject();
		// org.json's put drops a key whose value is null, so a null id leaves "id" out of the
		// request.
		json.put("id", belvoLixId);
		// String.valueOf sends the constant name, such as "TOTP"; a null method would be sent as
		// the text "null".
		json.put("authmethod", String.valueOf(authenticationMethod));
		json.put("capability", String.valueOf(capability));
		return json;
	}
}
