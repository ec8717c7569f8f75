// Stand-in for the host (Atlassian Crowd): the factory of the Crowd single sign-on authenticator.
package com.atlassian.crowd.integration.rest.service.factory;

import com.atlassian.crowd.integration.http.CrowdHttpAuthenticator;

public class RestCrowdHttpAuthenticationFactory {

	/**
	 * @return null: Crowd single sign-on is not set up in the stand-in host
	 */
	public static CrowdHttpAuthenticator getAuthenticator() {
		// The real factory returns a working authenticator instead.
		return null;
	}
}
