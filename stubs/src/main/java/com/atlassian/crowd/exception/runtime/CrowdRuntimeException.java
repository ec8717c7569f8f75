// Stand-in for the host (Atlassian Crowd): base of Crowd's unchecked exceptions.
package com.atlassian.crowd.exception.runtime;

public class CrowdRuntimeException extends RuntimeException {

	public CrowdRuntimeException(String message) {
		super(message);
	}
}
