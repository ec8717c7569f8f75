// Stand-in for the host (Atlassian Crowd): base of Crowd's checked exceptions.
package com.atlassian.crowd.exception;

public abstract class CrowdException extends Exception {

	public CrowdException(String message) {
		super(message);
	}
}
