// Stand-in for the host (Atlassian Crowd): a group does not exist.
package com.atlassian.crowd.exception;

public class GroupNotFoundException extends ObjectNotFoundException {

	public GroupNotFoundException(String message) {
		super(message);
	}
}
