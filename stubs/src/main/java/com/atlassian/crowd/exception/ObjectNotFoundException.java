// Stand-in for the host (Atlassian Crowd): an entity does not exist.
package com.atlassian.crowd.exception;

public class ObjectNotFoundException extends CrowdException {

	public ObjectNotFoundException(String message) {
		super(message);
	}
}
