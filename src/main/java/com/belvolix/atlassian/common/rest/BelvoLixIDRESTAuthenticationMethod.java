package com.belvolix.atlassian.common.rest;

/**
 * The ways a BelvoLix ID can prove itself: the phone app (SEC_SIGN_ID), TOTP, FIDO and mail
 * one-time codes. The server sends the constant names; a name it does not know becomes UNKNOWN.
 */
public enum BelvoLixIDRESTAuthenticationMethod {
	SEC_SIGN_ID, TOTP, FIDO, MAIL_OTP, UNKNOWN;

	/**
	 * The method for a name sent by the server, UNKNOWN for any other name.
	 */
	static BelvoLixIDRESTAuthenticationMethod fromName(String name) {
		// A null or unlisted name matches no constant and falls through to UNKNOWN; the name
		// "UNKNOWN" itself lands there too.
		for (BelvoLixIDRESTAuthenticationMethod method : values()) {
			if (method.name().equals(name)) {
				return method;
			}
		}
		return UNKNOWN;
	}
}
