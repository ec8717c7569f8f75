// Stand-in for the host (Atlassian Crowd): base of the permission exceptions (not a CrowdException).
package com.atlassian.crowd.exception;

public abstract class PermissionException extends Exception {

	public PermissionException(String message) {
		super(message);
	}
}
