// Stand-in for the host (Atlassian Crowd): a user with its attributes.
package com.atlassian.crowd.model.user;

public interface UserWithAttributes extends User {

	/**
	 * @return the first value of the attribute, or null
	 */
	String getValue(String key);
}
