// Stand-in for the host (Atlassian Crowd): a directory operation failed.
package com.atlassian.crowd.exception;

public class OperationFailedException extends CrowdException {

	public OperationFailedException(String message) {
		super(message);
	}
}
