package com.belvolix.atlassian.common.rest;

import org.json.JSONObject;

/**
 * A BelvoLix ID newly created on the server without devices, with the restore QR code (Base64 PNG)
 * and URL that bind its first phone.
 */
public class BelvoLixIDRESTCreateBelvoLixIDResponse {

	private final String qrCodeBase64;
	private final String restoreUrl;

	BelvoLixIDRESTCreateBelvoLixIDResponse(JSONObject json) {
		// Without a default optString yields an empty string, never null, so callers test for
		// empty.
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
