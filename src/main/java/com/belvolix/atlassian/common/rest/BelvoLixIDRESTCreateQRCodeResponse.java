package com.belvolix.atlassian.common.rest;

import org.json.JSONObject;

/**
 * The QR code (Base64 PNG) and URL with which the phone app creates a BelvoLix ID with its device.
 */
public class BelvoLixIDRESTCreateQRCodeResponse {

	private final String qrCodeBase64;
	private final String createUrl;

	BelvoLixIDRESTCreateQRCodeResponse(JSONObject json) {
		// Without a default optString yields an empty string, never null, when a field is missing.
		this.qrCodeBase64 = json.optString("qrcodebase64");
		this.createUrl = json.optString("createurl");
	}

	public String getQrCodeBase64() {
		return qrCodeBase64;
	}

	public String getCreateUrl() {
		return createUrl;
	}
}
