// Stand-in for the host (Atlassian Bamboo): the user of the current request.
package com.atlassian.bamboo.user;

import com.atlassian.user.User;

public interface BambooAuthenticationContext {

	/**
	 * @return the logged-in user of the current request, or null
	 */
	User getUser();
}
