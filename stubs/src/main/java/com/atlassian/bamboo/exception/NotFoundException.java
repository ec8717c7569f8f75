// Stand-in for the host (Atlassian Bamboo): an object does not exist.
package com.atlassian.bamboo.exception;

public class NotFoundException extends RuntimeException {

	public NotFoundException(String message) {
		super(message);
	}
}
