// Stand-in for the host (Atlassian Crowd): a membership exists already.
package com.atlassian.crowd.exception;

public class MembershipAlreadyExistsException extends ObjectAlreadyExistsException {

	public MembershipAlreadyExistsException(String message) {
		super(message);
	}
}
