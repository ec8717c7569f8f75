// Stand-in for the host (Atlassian Seraph): an interceptor called around each login.
package com.atlassian.seraph.interceptor;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface LoginInterceptor extends Interceptor {

	void beforeLogin(HttpServletRequest request, HttpServletResponse response, String username, String password,
	    boolean cookieLogin);

	void afterLogin(HttpServletRequest request, HttpServletResponse response, String username, String password,
	    boolean cookieLogin, String loginStatus);
}
