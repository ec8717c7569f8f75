// Stand-in for the host (Atlassian Crowd): the single sign-on authenticator of a remote Crowd server.
package com.atlassian.crowd.integration.http;

import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.crowd.exception.InvalidAuthenticationException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.model.user.User;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Declares only the password-less sign-in of the real Crowd authenticator, which also offers
 * password authentication, logout and checks on the current session.
 */
public interface CrowdHttpAuthenticator {

	User authenticateWithoutValidatingPassword(HttpServletRequest request, HttpServletResponse response, String username)
	    throws ApplicationPermissionException, InvalidAuthenticationException, OperationFailedException,
	    UserNotFoundException;
}
