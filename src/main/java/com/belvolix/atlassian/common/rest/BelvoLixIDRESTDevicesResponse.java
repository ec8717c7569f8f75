package com.belvolix.atlassian.common.rest;

import org.json.JSONObject;

/**
 * How many phone devices are bound to a BelvoLix ID (0 for an unknown ID).
 */
public class BelvoLixIDRESTDevicesResponse {

	private final int deviceCount;

	BelvoLixIDRESTDevicesResponse(JSONObject json) {
		// Zero when the key is missing or not a number.
		this.deviceCount = json.optInt("devicecount");
	}

	public int getDeviceCount() {
		return deviceCount;
	}
}
