// Stand-in for the host (Atlassian Seraph): the guard that asks for more proof (a captcha) after failed logins.
package com.atlassian.seraph.elevatedsecurity;

import javax.servlet.http.HttpServletRequest;

public interface ElevatedSecurityGuard {

	/**
	 * @return true if the login attempt may go on to the password check
	 */
	boolean performElevatedSecurityCheck(HttpServletRequest request, String username);

	void onFailedLoginAttempt(HttpServletRequest request, String username);

	void onSuccessfulLoginAttempt(HttpServletRequest request, String username);
}
