// Stand-in for the host (Atlassian Crowd): an operation is not allowed.
package com.atlassian.crowd.exception;

public class OperationNotPermittedException extends CrowdException {

	public OperationNotPermittedException(String message) {
		super(message);
	}
}
