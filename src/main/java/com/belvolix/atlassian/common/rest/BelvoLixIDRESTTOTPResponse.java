package com.belvolix.atlassian.common.rest;

import org.json.JSONObject;

/**
 * The TOTP secret of a BelvoLix ID as otpauth:// key URI and as QR code (Base64 PNG); each is ""
 * when absent.
 */
public class BelvoLixIDRESTTOTPResponse {

	private final String totpQRCodeBase64;
	private final String totpKeyUri;

	/**
	 * Package-private, so only classes of this package, such as the connector, build it from a
	 * server answer.
	 */
	BelvoLixIDRESTTOTPResponse(JSONObject json) {
		this.totpQRCodeBase64 = json.optString("totpqrcodebase64");
		this.totpKeyUri = json.optString("totpkeyuri");
	}

	public String getTotpQRCodeBase64() {
		return totpQRCodeBase64;
	}

	public String getTotpKeyUri() {
		return totpKeyUri;
	}
}
