package com.belvolix.bamboo.servlet.filter;

import com.atlassian.crowd.directory.ssl.LdapHostnameVerificationSSLSocketFactory;
import com.atlassian.seraph.auth.AuthenticatorException;
import com.atlassian.seraph.config.SecurityConfig;
import com.atlassian.seraph.filter.BaseLoginFilter;
import com.atlassian.seraph.filter.PasswordBasedLoginFilter;
import com.atlassian.seraph.interceptor.LoginInterceptor;
import com.belvolix.bamboo.accessor.BelvoLixIDStaticAccessor;
import com.belvolix.bamboo.util.BelvoLixIDUserManager;

import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @see BelvoLixIDAuthenticationFilter
 * This is the modified PasswordBasedLoginFilter, it only handles direct logins,
 * not logins through the filter chain like in the PasswordBasedLoginFilter.
 */
public class BelvoLixIDPasswordLoginFilter extends BaseLoginFilter {

	private final static Logger logger = LoggerFactory.getLogger(BelvoLixIDPasswordLoginFilter.class);
	/**
	 * When set, the security config is read from this context's "seraph_config" attribute instead
	 * of the superclass.
	 */
	private ServletContext servletContext;

	/**
	 * For internal use within this class.
	 *
	 */
	private class BelvoLixIDUserPwdPair {

		/**
		 * userName is already lower-cased, and either userName or password may be null.
		 */
		final String	userName;
		final String	password;
		final boolean	persistent;

		public BelvoLixIDUserPwdPair(final String userName, final String password, boolean persistent) {
			super();
			this.userName = userName;
			this.password = password;
			this.persistent = persistent;
		}
	}

	/**
	 * Logs the user in with the user name and password of the request.
	 */
	public String login(final HttpServletRequest request, final HttpServletResponse response) {
		// The context class loader is switched to that of the LDAP SSL socket factory for the
		// login. Classes loaded by name during directory authentication then resolve there. The
		// finally block restores the original loader even when login throws.
		ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
		try {

			Thread.currentThread().setContextClassLoader(LdapHostnameVerificationSSLSocketFactory.class.getClassLoader());

			// read username and password
			BelvoLixIDUserPwdPair userPair = extractBambooUserPasswordPair(request);

			// The status is "noattempt", "success" or "failed". It is both returned and passed to
			// every afterLogin call.
			String status = "noattempt";

			// try to login
			if (userPair != null && userPair.userName != null && userPair.password != null) {

				// Interceptors run only when both name and password are present. Otherwise nothing
				// is called and "noattempt" is returned.
				final List<LoginInterceptor> interceptors = getSecurityConfig().getInterceptors(LoginInterceptor.class);

				try {
					for (final LoginInterceptor loginInterceptor : interceptors) {
						loginInterceptor.beforeLogin(request, response, userPair.userName, userPair.password,
						    userPair.persistent);
					}

					// When the guard refuses, the attempt counts as failed and the authenticator
					// is never called.
					if (getElevatedSecurityGuard().performElevatedSecurityCheck(request, userPair.userName)) {
						final boolean loggedIn = getAuthenticator().login(request, response, userPair.userName,
						    userPair.password, userPair.persistent);

						status = loggedIn ? "success" : "failed";

						if (!loggedIn) {
							getElevatedSecurityGuard().onFailedLoginAttempt(request, userPair.userName);
						} else {
							getElevatedSecurityGuard().onSuccessfulLoginAttempt(request, userPair.userName);
					}
					} else {
						getElevatedSecurityGuard().onFailedLoginAttempt(request, userPair.userName);
						status = "failed";
					}
				} catch (final Exception ex) {
					logger.error(ex.getMessage(), ex);
					status = "failed";
				} finally {

					for (final LoginInterceptor loginInterceptor : interceptors) {
						loginInterceptor.afterLogin(request, response, userPair.userName, userPair.password,
						    userPair.persistent, status);
					}
				}
			}

			return status;
		} finally {
			Thread.currentThread().setContextClassLoader(originalClassLoader);
		}
	}

	/**
	 * Logs the current user out.
	 */
	public boolean logout(final HttpServletRequest request, final HttpServletResponse response)
	    throws AuthenticatorException {
		return getAuthenticator().logout(request, response);

	}

	/**
	 * Checks the user name and password of the request.
	 * 
	 * @param request {@link HttpServletRequest}
	 * @param response {@link HttpServletResponse}
	 * @return true for success or false otherwise
	 * @throws AuthenticatorException {@link AuthenticatorException}
	 */
	public boolean checkLogin(final HttpServletRequest request, final HttpServletResponse response) throws AuthenticatorException {

		// Unlike login, this runs no interceptors and calls no Seraph authenticator. It checks the
		// password through the Bamboo user manager and uses the same class-loader switch.
		ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
		try {

			Thread.currentThread().setContextClassLoader(LdapHostnameVerificationSSLSocketFactory.class.getClassLoader());

			// An unknown user returns false before the guard is asked, so no failed attempt is
			// recorded.
			BelvoLixIDUserPwdPair userPair = extractBambooUserPasswordPair(request);

			// determine if the user exists in Bamboo
			if (BelvoLixIDUserManager.getBambooUser(userPair.userName) == null) { return false; }

			// check with the elevated security guard
			final boolean success = getElevatedSecurityGuard().performElevatedSecurityCheck(request, userPair.userName);

			if (!success) {
				getElevatedSecurityGuard().onFailedLoginAttempt(request, userPair.userName);
			} else {
				final boolean successFull = BelvoLixIDStaticAccessor.getBambooUserManager().authenticate(userPair.userName,
				    userPair.password);

				if (successFull) {
					getElevatedSecurityGuard().onSuccessfulLoginAttempt(request, userPair.userName);
					return true;
				} else {
					getElevatedSecurityGuard().onFailedLoginAttempt(request, userPair.userName);
					return false;
				}
			}

			return false;
		} finally {
			Thread.currentThread().setContextClassLoader(originalClassLoader);
		}
	}

	/**
	 * Extract username and password, falls back to the BelvoLix ID parameter names.
	 * 
	 * For internal use by the other methods in this class.
	 * 
	 * @param httpServletReq The servlet request
	 * @return A {@link BelvoLixIDUserPwdPair} object containing the username and password
	 */
	protected BelvoLixIDUserPwdPair extractBambooUserPasswordPair(HttpServletRequest httpServletReq) {

		// The belvolix_ names are used only when both os_ parameters are absent. If just one os_
		// parameter is given, there is no fallback.
		String userName = httpServletReq.getParameter("os_username");
		String password = httpServletReq.getParameter("os_password");
		// Only "true", in any case, turns on persistence. A missing parameter or any other value
		// gives false.
		boolean persistent = Boolean
		    .parseBoolean(httpServletReq.getParameter("os_cookie"));
		
		if (userName == null && password == null) {
			userName = httpServletReq.getParameter("belvolix_os_username");
			password = httpServletReq.getParameter("belvolix_os_password");
		}
		// Only the name is lower-cased, so "Admin" and "admin" log in as the same user. The
		// password stays unchanged.
		if (userName != null) {
			// for case-insensitive work
			userName = userName.toLowerCase();
		}
		return new BelvoLixIDUserPwdPair(userName, password, persistent);
	}

	PasswordBasedLoginFilter.UserPasswordPair extractUserPasswordPair(final HttpServletRequest request) {
		return null;
	}

	public void setServletContext(ServletContext servletContext) {
		this.servletContext = servletContext;
	}

	@Override
	protected SecurityConfig getSecurityConfig() {

		// Without a context the superclass supplies the config. If that throws, the error is
		// logged and null is returned.
		if (servletContext != null) {
			return (SecurityConfig) servletContext.getAttribute("seraph_config");
		} else {
			try {
				return super.getSecurityConfig();
			} catch (Exception ex) {
				logger.error("Could not get filter config or servlet context");
			}
		}
		return null;
	}
}
