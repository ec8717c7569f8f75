/*
 * Intercepts Bamboo requests and sends users to the BelvoLix ID login servlet at
 * /plugins/servlet/secsignid instead of the standard login. When session timeout is enabled,
 * doFilter first lets the session manager expire a logged-in user's session and redirects on
 * expiry. Then filterUrlAndSendRedirect decides, for login-like URIs, whether to redirect; it
 * returns true when it has, and the chain is then not continued. Users in the data accessor's
 * created-users list, which the create user filter fills after a POST creates a user, are logged
 * out once on their next login-like request.
 */
package com.belvolix.bamboo.servlet.filter;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.seraph.auth.Authenticator;
import com.atlassian.seraph.auth.AuthenticatorException;
import com.atlassian.seraph.config.SecurityConfigFactory;
import com.belvolix.atlassian.common.accessor.BelvoLixIDCommonStaticAccessor;
import com.belvolix.atlassian.common.accessor.BelvoLixIDSessionManager;
import com.belvolix.atlassian.common.interfaces.BelvoLixIDDataAccessor;
import com.belvolix.atlassian.common.util.BelvoLixIDMappingUtils;
import com.belvolix.bamboo.accessor.BelvoLixIDStaticAccessor;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The servlet filter redirects login requests to the BelvoLix ID
 * login servlet.
 *
 */
public class BelvoLixIDAuthenticationFilter implements Filter {

	private static final Logger logger = LoggerFactory.getLogger(BelvoLixIDAuthenticationFilter.class);
	private final BelvoLixIDDataAccessor dataAccessor;
	private final BelvoLixIDSessionManager sessionManager;
	
	

	/**
	 * Both collaborators are supplied by the caller. The data accessor provides the base URL and
	 * the created-users list, and the session manager tracks timeouts.
	 */
	public BelvoLixIDAuthenticationFilter(BelvoLixIDDataAccessor dataAccessor, BelvoLixIDSessionManager sessionManager)	{
		this.dataAccessor = dataAccessor;
		this.sessionManager = sessionManager;
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {

	}

	@Override
	public void destroy() {

	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException,
	    ServletException {
	    
		HttpServletRequest httpServletReq = (HttpServletRequest) request;
		HttpServletResponse httpServletResp = (HttpServletResponse) response;
		
		String requestUri = httpServletReq.getRequestURI();

		logger.debug("Filtering request url '" + requestUri + "': " + "request parameter map: " +
		    BelvoLixIDMappingUtils.toString(request.getParameterMap()));

		//Before filtering, check whether the session is timed out
		//If we end up here without filtering before, the user is logged in, if not, the user object is null.
		if (BelvoLixIDCommonStaticAccessor.getSessionTimeoutEnabled()){
			
			Authenticator authenticator = SecurityConfigFactory.getInstance().getAuthenticator();
			
			String username = authenticator.getRemoteUser(httpServletReq);

			if (username != null){
				
				// A true result means the session timed out; the redirect then ends the request
				// before any URL filtering.
				boolean sessionExpired = sessionManager.updateSession(httpServletReq, httpServletResp);
			
				if (sessionExpired){
					final String baseUrl = dataAccessor.getBaseUrl();
					httpServletResp.sendRedirect(baseUrl + "/plugins/servlet/secsignid");
					return;
				}
			}
		}

		// getSession() creates a session when none exists; here it only feeds the timeout log
		// line.
		HttpSession session = httpServletReq.getSession();
		
		logger.debug("Session timeout is: " + session.getMaxInactiveInterval() + " seconds");
		
		boolean appliedFilterAndSentRedirect = filterUrlAndSendRedirect(requestUri, httpServletReq, httpServletResp);
		if (appliedFilterAndSentRedirect) {
			return;
		}
		logger.debug("Not filtered the request uri '" + requestUri + "' as login page.");
		filterChain.doFilter(request, httpServletResp);
	}

	private boolean filterUrlAndSendRedirect(String requestUri, HttpServletRequest httpServletReq,
	    HttpServletResponse httpServletResp) throws IOException {
		
		// Only the start page, project pages, login URIs and the bare context root are handled.
		// For example, with context /bamboo, /bamboo/ matches, but /bamboo/browse/X returns false
		// and passes through.
		if (requestUri.contains("/start.action") || requestUri.contains("/projects")
		    || requestUri.contains("userlogin") || isRequestUriBambooBaseUrl(httpServletReq)) {

			if (logoutAfterCreate(requestUri, httpServletReq, httpServletResp)) {
				// This redirect uses the context path, not the configured base URL that the other
				// redirects use.
				String servletPath = httpServletReq.getContextPath() + "/plugins/servlet/secsignid";
				httpServletResp.sendRedirect(servletPath);
				return true;
			}
			
			
			String bambooBaseUrl = getBambooBaseUrl();
			
			String remoteUsername = BelvoLixIDStaticAccessor.getUserManager().getRemoteUsername(httpServletReq);
			
			logger.debug("Assumed request url '" + requestUri + "' is login url. " + "Possibly logged in users: " +
			    "remoteUsername=" + remoteUsername);
			
			if (remoteUsername != null) {
				// User is logged in... 

				String osDestination = httpServletReq.getParameter("os_destination");
				
				// is not a os_destination maybe a relative redirect ...
				if (osDestination == null) {
					return false;
				}
				// check if user came from BelvoLix ID site --> atlassian.xsrf.token not null.
				Cookie[] cookies = httpServletReq.getCookies();
				boolean login = false;
				// login becomes true only when the atlassian.xsrf.token cookie's value contains
				// "lin".
				for (Cookie cookie : cookies) {
					if (cookie.getName().equals("atlassian.xsrf.token")) {
						if (cookie.getValue().contains("lin")) {
							login = true;
						}
					}
				}
				// A logged-in user who reaches the start page with os_destination but without that
				// marker loses the session and is sent to the BelvoLix ID login. Any other URI is
				// let through.
				if (!login && requestUri.contains("/start.action")) {
					// log out and redirect to BelvoLix ID Login
					httpServletReq.getSession().invalidate();
					httpServletResp.sendRedirect(bambooBaseUrl + "/plugins/servlet/secsignid");
					return true;
				}
				return false;
			}

			// A standard-login parameter keeps the regular Bamboo login reachable.
			boolean bambooLoginRequested = httpServletReq.getParameter("standard-login") != null;
			
			if (bambooLoginRequested) {
				return false;
			}

			// A request carrying login, os_username and os_password is a direct form login and
			// goes on down the chain.
			if (httpServletReq.getParameter("login") != null && httpServletReq.getParameter("os_username") != null
			    && httpServletReq.getParameter("os_password") != null) {
				return false;
			}

			// find os_destination parameter
			String osDestination = httpServletReq.getParameter("os_destination");

			// The return target is os_destination, then returnUrl, then the request URI itself
			// unless it is the context root or the start page; for example, /bamboo/projects
			// becomes the target.
			if (osDestination == null) {
				// find returnUrl parameter
				osDestination = httpServletReq.getParameter("returnUrl");

				if (osDestination == null) {
					String requestUriFromRequestObj = httpServletReq.getRequestURI();
					try {
						if (!isRequestUriBambooBaseUrl(httpServletReq) && requestUriFromRequestObj.indexOf("/start.action") < 0) {
							osDestination = requestUriFromRequestObj;
						}
						if (!requestUriFromRequestObj.startsWith(requestUri) && isRequestUriBambooBaseUrl(httpServletReq)) {
							osDestination = requestUri;
						}
					} catch (Exception ex) {
						logger.error("Cannot compare request uri '" + requestUriFromRequestObj + "'" + "with base url ' " +
						    bambooBaseUrl + "' : " + ex.getMessage());
					}
				}
			}

			if (bambooBaseUrl.length() > 0) {
				if (bambooBaseUrl.endsWith("/")) {
					bambooBaseUrl = bambooBaseUrl.substring(0, bambooBaseUrl.length() - 1);
				}
			}

			logger.debug("Send redirect to belvolix id authentication servlet: " + bambooBaseUrl +
			    "/plugins/servlet/secsignid");

			// The target is URL-encoded into returnUrl, e.g. ?returnUrl=%2Fbamboo%2Fprojects. An
			// empty or missing target gives the plain servlet URL.
			if (osDestination != null && osDestination.length() > 0) {
				httpServletResp.sendRedirect(bambooBaseUrl + "/plugins/servlet/secsignid" +
				    "?" + "returnUrl" + "=" + URLEncoder.encode(osDestination));
				
			} else {
				httpServletResp.sendRedirect(bambooBaseUrl + "/plugins/servlet/secsignid");
				
			}
			return true;
		}
		return false;
	} 

	/**
	 * True only for an exact match of the context path plus "/", so /bamboo/ counts and /bamboo
	 * does not.
	 */
	private boolean isRequestUriBambooBaseUrl(HttpServletRequest httpServletReq) {
		String requestUri = httpServletReq.getRequestURI();
		String contextPath = httpServletReq.getContextPath() + "/";
		return requestUri.equals(contextPath);
	}

	public static String getBambooBaseUrl() {
		final ApplicationProperties properties = BelvoLixIDStaticAccessor.getApplicationProperties();
		return properties.getBaseUrl();
	}

	/**
	 * Logs the user out if the user is logged in and was just created.
	 * 
	 * @param requestUri the requested uri
	 * @param httpServletReq the servlet request
	 * @param httpServletResp the servlet response
	 * @return true if the user has been logged out, otherwise false.
	 */
	private boolean logoutAfterCreate(String requestUri, HttpServletRequest httpServletReq,
	    HttpServletResponse httpServletResp) {
		// Uses the Seraph authenticator's remote user. Only names in the created-users list are
		// logged out, and the entry is removed after a successful logout so that this happens
		// once.
		Authenticator authenticator = SecurityConfigFactory.getInstance().getAuthenticator();
		String username = authenticator.getRemoteUser(httpServletReq);

		// user is not logged in, no need to log him out again
		if (username == null)
			return false;

		// user is logged in, but not registered with BelvoLix ID
			if (dataAccessor.getUsersCreated().contains(username)) {
				try {
					authenticator.logout(httpServletReq, httpServletResp);
					// clean up
					dataAccessor.deleteUserCreated(username);
					return true;
				} catch (AuthenticatorException e) {
					// A failed logout still reports true, so the caller redirects, but the name
					// stays in the list and the next matching request tries again.
					return true;
				}
			}
			return false;
	}
}
