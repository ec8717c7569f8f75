// Stand-in for the host (Atlassian Seraph): the authenticator that logs users in and out of the session.
package com.atlassian.seraph.auth;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface Authenticator {

	/**
	 * @return the name of the user logged in to the request's session, or null
	 */
	String getRemoteUser(HttpServletRequest request);

	boolean login(HttpServletRequest request, HttpServletResponse response, String username, String password,
	    boolean storeCookie) throws AuthenticatorException;

	boolean logout(HttpServletRequest request, HttpServletResponse response) throws AuthenticatorException;
}
