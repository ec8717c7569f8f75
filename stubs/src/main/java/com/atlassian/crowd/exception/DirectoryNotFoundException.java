// Stand-in for the host (Atlassian Crowd): a directory does not exist.
package com.atlassian.crowd.exception;

public class DirectoryNotFoundException extends CrowdException {

	public DirectoryNotFoundException(String message) {
		super(message);
	}
}
