// Stand-in for the host (Atlassian Crowd): a user directory.
package com.atlassian.crowd.embedded.api;

public interface Directory {

	Long getId();

	String getName();

	DirectoryType getType();

	boolean isActive();

	/**
	 * @return the first value of the directory attribute, or null
	 */
	String getValue(String key);
}
