// Stand-in for the host (Atlassian Seraph): Bamboo's security configuration with its session authenticator and elevated security guard.
package standin;

import com.atlassian.bamboo.user.authentication.BambooElevatedSecurityGuard;
import com.atlassian.seraph.auth.Authenticator;
import com.atlassian.seraph.config.SecurityConfig;
import com.atlassian.seraph.elevatedsecurity.ElevatedSecurityGuard;
import com.atlassian.seraph.interceptor.Interceptor;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * The launcher creates it with {@code new HostSeraph(directory)}, passes it to
 * {@code SecurityConfigFactory.setSecurityConfig} and sets it as the servlet-context attribute
 * "seraph_config".
 */
public class HostSeraph implements SecurityConfig {

	/** The session attribute that holds the logged-in user (a {@link com.atlassian.user.User}). */
	public static final String SESSION_USER = "seraph_defaultauthenticator_user";

	private final Authenticator authenticator;
	private final ElevatedSecurityGuard elevatedSecurityGuard = new BambooElevatedSecurityGuard();

	public HostSeraph(HostDirectory directory) {
		this.authenticator = new SessionAuthenticator(directory);
	}

	public Authenticator getAuthenticator() {
		return authenticator;
	}

	public ElevatedSecurityGuard getElevatedSecurityGuard() {
		return elevatedSecurityGuard;
	}

	/**
	 * @return an empty list: the host has no interceptors
	 */
	public <T extends Interceptor> List<T> getInterceptors(Class<T> desiredInterceptorClass) {
		return new ArrayList<T>();
	}

	/**
	 * Logs a user in by putting the directory's user into the session attribute
	 * {@link #SESSION_USER} after checking the password, and out by removing it (the session stays).
	 */
	public static class SessionAuthenticator implements Authenticator {

		private final HostDirectory directory;

		public SessionAuthenticator(HostDirectory directory) {
			this.directory = directory;
		}

		public String getRemoteUser(HttpServletRequest request) {
			HttpSession session = request.getSession(false);
			Object user = session == null ? null : session.getAttribute(SESSION_USER);
			return user == null ? null : ((com.atlassian.user.User) user).getName();
		}

		/**
		 * storeCookie is ignored here, while Seraph's DefaultAuthenticator sets a remember-me
		 * cookie when it is true.
		 */
		public boolean login(HttpServletRequest request, HttpServletResponse response, String username,
		    String password, boolean storeCookie) {
			if (!directory.authenticate(username, password)) {
				return false;
			}
			request.getSession().setAttribute(SESSION_USER, directory.getUser(username));
			return true;
		}

		public boolean logout(HttpServletRequest request, HttpServletResponse response) {
			HttpSession session = request.getSession(false);
			if (session != null) {
				session.removeAttribute(SESSION_USER);
			}
			return true;
		}
	}
}
