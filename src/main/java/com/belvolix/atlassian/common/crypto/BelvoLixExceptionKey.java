package com.belvolix.atlassian.common.crypto;

/**
 * Thrown when the key for the stored PIN-account password cannot be made or used, so the password
 * cannot be encrypted or decrypted.
 */
public class BelvoLixExceptionKey extends Exception {

	/**
	 * A fixed serialVersionUID keeps serialized instances readable after compatible changes to the
	 * class.
	 */
	private static final long serialVersionUID = 4120856203945417302L;

	public BelvoLixExceptionKey(String message) {
		super(message);
	}

	public BelvoLixExceptionKey(String message, Throwable cause) {
		super(message, cause);
	}
}
