// Stand-in for the host (Atlassian Crowd): the application lacks a permission.
package com.atlassian.crowd.exception;

public class ApplicationPermissionException extends PermissionException {

	public ApplicationPermissionException(String message) {
		super(message);
	}
}
