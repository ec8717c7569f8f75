// Stand-in for the host (Atlassian Crowd): a group cannot be changed.
package com.atlassian.crowd.exception;

public class ReadOnlyGroupException extends CrowdException {

	public ReadOnlyGroupException(String message) {
		super(message);
	}
}
