// Stand-in for the host (Atlassian Seraph): the authenticator failed.
package com.atlassian.seraph.auth;

public class AuthenticatorException extends Exception {

	public AuthenticatorException(String message) {
		super(message);
	}
}
