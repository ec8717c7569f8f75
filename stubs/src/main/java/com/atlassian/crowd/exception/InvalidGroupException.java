// Stand-in for the host (Atlassian Crowd): a group cannot be added.
package com.atlassian.crowd.exception;

public class InvalidGroupException extends CrowdException {

	public InvalidGroupException(String message) {
		super(message);
	}
}
