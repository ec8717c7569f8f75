// Stand-in for the host (Atlassian SAL): the user manager and application properties Bamboo gives plug-ins.
package standin;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.user.User;

public final class HostSal {

	private HostSal() {
	}

	/**
	 * The logged-in user is the one Seraph keeps in the session attribute "seraph_defaultauthenticator_user".
	 * The launcher creates one: {@code new HostSal.SessionUserManager()}.
	 */
	public static final class SessionUserManager implements UserManager {

		public String getRemoteUsername(HttpServletRequest request) {
			HttpSession session = request.getSession(false);
			Object user = session == null ? null : session.getAttribute("seraph_defaultauthenticator_user");
			return user == null ? null : ((User) user).getName();
		}
	}

	/** The launcher passes its base URL, e.g. {@code new HostSal.BaseUrlProperties("http://localhost:8080")}. */
	public static final class BaseUrlProperties implements ApplicationProperties {

		private final String baseUrl;

		public BaseUrlProperties(String baseUrl) {
			this.baseUrl = baseUrl;
		}

		public String getBaseUrl() {
			return baseUrl;
		}
	}
}
