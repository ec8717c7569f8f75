package com.belvolix.atlassian.common.rest;

import org.json.JSONObject;

/**
 * The WebAuthn request options (JSON text) for a FIDO assertion.
 */
public class BelvoLixIDRESTFIDOAuthenticateStartResponse {

	private final String requestOptions;

	BelvoLixIDRESTFIDOAuthenticateStartResponse(JSONObject json) {
		// Kept as text, not a JSONObject, so this class never reads the options' fields.
		this.requestOptions = BelvoLixIDServerRESTConnector.optText(json, "requestoptions");
	}

	public String getRequestOptions() {
		return requestOptions;
	}
}
