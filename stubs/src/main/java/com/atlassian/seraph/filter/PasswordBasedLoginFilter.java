// Stand-in for the host (Atlassian Seraph): the login filter for user name and password.
package com.atlassian.seraph.filter;

/**
 * Unlike Seraph's class, login stays abstract here and UserPasswordPair carries no credentials.
 */
public abstract class PasswordBasedLoginFilter extends BaseLoginFilter {

	/** A user name and password read from a request. */
	public static final class UserPasswordPair {
	}
}
