package com.belvolix.atlassian.common.rest;

import org.json.JSONObject;

/**
 * The QR code (Base64 PNG) and URL that bind a phone to an existing BelvoLix ID.
 */
public class BelvoLixIDRESTRestorationResponse {

	private final String qrCodeBase64;
	private final String restoreUrl;

	/**
	 * Missing members become "" rather than null, because optString falls back to the empty
	 * string.
	 */
	BelvoLixIDRESTRestorationResponse(JSONObject json) {
		this.qrCodeBase64 = json.optString("qrcodebase64");
		this.restoreUrl = json.optString("restoreurl");
	}

	public String getQrCodeBase64() {
		return qrCodeBase64;
	}

	public String getRestoreUrl() {
		return restoreUrl;
	}
}
