// Stand-in for the host (Atlassian Crowd): a user does not exist (unchecked).
package com.atlassian.crowd.exception.runtime;

public class UserNotFoundException extends CrowdRuntimeException {

	public UserNotFoundException(String message) {
		super(message);
	}
}
