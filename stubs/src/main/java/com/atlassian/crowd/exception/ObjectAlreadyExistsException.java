// Stand-in for the host (Atlassian Crowd): an entity exists already.
package com.atlassian.crowd.exception;

public class ObjectAlreadyExistsException extends CrowdException {

	public ObjectAlreadyExistsException(String message) {
		super(message);
	}
}
