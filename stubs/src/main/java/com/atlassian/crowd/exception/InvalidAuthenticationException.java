// Stand-in for the host (Atlassian Crowd): the application could not authenticate.
package com.atlassian.crowd.exception;

public class InvalidAuthenticationException extends CrowdException {

	public InvalidAuthenticationException(String message) {
		super(message);
	}
}
