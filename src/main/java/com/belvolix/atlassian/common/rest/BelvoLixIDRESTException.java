package com.belvolix.atlassian.common.rest;

/**
 * Raised by every call of the BelvoLixIDServerRESTConnector. The message is the error text the
 * BelvoLix ID server answered with, or a short description of why the server could not be reached
 * or understood; callers show it to users.
 */
public class BelvoLixIDRESTException extends Exception {

	private static final long serialVersionUID = 4391027395712654102L;

	public BelvoLixIDRESTException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying failure as the cause while the message stays fit for users.
	 */
	public BelvoLixIDRESTException(String message, Throwable cause) {
		super(message, cause);
	}
}
