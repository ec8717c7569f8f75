package com.belvolix.atlassian.common.util;

import org.json.JSONObject;

/**
 * Text forms of objects for log messages.
 */
public class BelvoLixIDLoggingHelper {

	/**
	 * @return the JSON object as indented text, one member per line, or "null"
	 */
	public static String jsonTOString(JSONObject json) {
		if (json == null) {
			return "null";
		}
		// Two spaces per nesting level.
		return json.toString(2);
	}
}
