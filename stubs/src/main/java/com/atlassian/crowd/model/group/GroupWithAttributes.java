// Stand-in for the host (Atlassian Crowd): a group with its attributes.
package com.atlassian.crowd.model.group;

public interface GroupWithAttributes extends Group {

	/**
	 * @return the first value of the attribute, or null
	 */
	String getValue(String key);
}
