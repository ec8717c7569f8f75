// Stand-in for the host (Atlassian Bamboo): the user may not do this.
package com.atlassian.bamboo.exception;

public class UnauthorisedException extends RuntimeException {

	public UnauthorisedException(String message) {
		super(message);
	}
}
