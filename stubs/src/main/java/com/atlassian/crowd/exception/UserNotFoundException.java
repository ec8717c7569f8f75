// Stand-in for the host (Atlassian Crowd): a user does not exist.
package com.atlassian.crowd.exception;

public class UserNotFoundException extends ObjectNotFoundException {

	public UserNotFoundException(String message) {
		super(message);
	}
}
