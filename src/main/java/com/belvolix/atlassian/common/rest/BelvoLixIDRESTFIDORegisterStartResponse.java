package com.belvolix.atlassian.common.rest;

import org.json.JSONObject;

/**
 * The WebAuthn creation options (JSON text) for registering a FIDO credential.
 */
public class BelvoLixIDRESTFIDORegisterStartResponse {

	private final String creationOptions;

	BelvoLixIDRESTFIDORegisterStartResponse(JSONObject json) {
		// Kept as text, not a JSONObject, so this class never reads the options' fields.
		this.creationOptions = BelvoLixIDServerRESTConnector.optText(json, "creationoptions");
	}

	public String getCreationOptions() {
		return creationOptions;
	}
}
