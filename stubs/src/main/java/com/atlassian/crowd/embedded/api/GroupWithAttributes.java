// Stand-in for the host (Atlassian Crowd): a group with its attributes (embedded API).
package com.atlassian.crowd.embedded.api;

public interface GroupWithAttributes {

	/**
	 * @return the first value of the attribute, or null
	 */
	String getValue(String key);
}
