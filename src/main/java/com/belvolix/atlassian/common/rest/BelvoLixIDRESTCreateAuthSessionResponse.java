package com.belvolix.atlassian.common.rest;

import org.json.JSONObject;

/**
 * A new auth session pushed to the phone app: its id and access-pass picture (Base64 PNG, may be
 * null); for a frozen ID only the frozen flag is set.
 */
public class BelvoLixIDRESTCreateAuthSessionResponse {

	private final long authSessionId;
	private final String authSessionIconData;
	private final boolean frozen;

	BelvoLixIDRESTCreateAuthSessionResponse(JSONObject json) {
		// Zero when no id is sent, as for a frozen ID; the icon is then null and frozen false only
		// when absent.
		this.authSessionId = json.optLong("authsessionid");
		this.authSessionIconData = json.optString("authsessionicondata", null);
		this.frozen = json.optBoolean("frozen");
	}

	public long getAuthSessionId() {
		return authSessionId;
	}

	public String getAuthSessionIconData() {
		return authSessionIconData;
	}

	public boolean getFrozen() {
		return frozen;
	}
}
