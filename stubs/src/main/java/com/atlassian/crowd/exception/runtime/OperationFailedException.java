// Stand-in for the host (Atlassian Crowd): a directory operation failed (unchecked).
package com.atlassian.crowd.exception.runtime;

public class OperationFailedException extends CrowdRuntimeException {

	public OperationFailedException(String message) {
		super(message);
	}
}
