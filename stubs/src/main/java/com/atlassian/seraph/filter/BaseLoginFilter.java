// Stand-in for the host (Atlassian Seraph): the base of the login filters.
package com.atlassian.seraph.filter;

import com.atlassian.seraph.auth.Authenticator;
import com.atlassian.seraph.config.SecurityConfig;
import com.atlassian.seraph.config.SecurityConfigFactory;
import com.atlassian.seraph.elevatedsecurity.ElevatedSecurityGuard;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Tries a login on each request (see {@link #login}), puts the result into the request attribute
 * "os_authstatus" and goes on with the chain.
 */
public abstract class BaseLoginFilter implements Filter {

	private FilterConfig filterConfig;

	public void init(FilterConfig config) {
		this.filterConfig = config;
	}

	public void destroy() {
	}

	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
	    throws IOException, ServletException {
		if (req.getAttribute("os_authstatus") == null) {
			req.setAttribute("os_authstatus", login((HttpServletRequest) req, (HttpServletResponse) res));
		}
		chain.doFilter(req, res);
	}

	/**
	 * @return "success", "failed" or "noattempt"
	 */
	public abstract String login(HttpServletRequest request, HttpServletResponse response);

	/**
	 * @return the configuration of the filter's servlet context, else the factory's
	 */
	protected SecurityConfig getSecurityConfig() {
		if (filterConfig != null) {
			return (SecurityConfig) filterConfig.getServletContext().getAttribute("seraph_config");
		}
		return SecurityConfigFactory.getInstance();
	}

	protected Authenticator getAuthenticator() {
		return getSecurityConfig().getAuthenticator();
	}

	protected ElevatedSecurityGuard getElevatedSecurityGuard() {
		return getSecurityConfig().getElevatedSecurityGuard();
	}
}
