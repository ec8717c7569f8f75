// Stand-in for the host (Atlassian SAL): who is logged in on a request; standin.HostSal.SessionUserManager implements it.
package com.atlassian.sal.api.user;

import javax.servlet.http.HttpServletRequest;

public interface UserManager {

	String getRemoteUsername(HttpServletRequest request);
}
