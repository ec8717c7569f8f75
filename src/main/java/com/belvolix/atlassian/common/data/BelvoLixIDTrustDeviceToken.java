package com.belvolix.atlassian.common.data;

/**
 * A trusted-device token: the random value kept in the browser's cookie, the browser's user agent
 * and the creation time in milliseconds since the epoch.
 */
public class BelvoLixIDTrustDeviceToken {

	/**
	 * All fields are final and set only in the constructor, so a token cannot change after
	 * creation.
	 */
	private final String token;
	private final String userAgent;
	private final long creation;

	public BelvoLixIDTrustDeviceToken(String token, String userAgent, long creation) {
		this.token = token;
		this.userAgent = userAgent;
		this.creation = creation;
	}

	public String getToken() {
		return token;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public long getCreation() {
		return creation;
	}
}
