// Stand-in for the host (Atlassian Crowd): an application does not exist.
package com.atlassian.crowd.exception;

public class ApplicationNotFoundException extends ObjectNotFoundException {

	public ApplicationNotFoundException(String message) {
		super(message);
	}
}
