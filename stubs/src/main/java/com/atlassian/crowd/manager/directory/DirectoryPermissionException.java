// Stand-in for the host (Atlassian Crowd): a directory does not allow an operation.
package com.atlassian.crowd.manager.directory;

public class DirectoryPermissionException extends com.atlassian.crowd.exception.PermissionException {

	public DirectoryPermissionException(String message) {
		super(message);
	}
}
