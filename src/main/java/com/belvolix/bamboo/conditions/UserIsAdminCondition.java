/*
 * Decides whether a web item is shown. It finds the current user in the render context, or else in
 * the HTTP session. It allows display only when the Bamboo permission manager reports that user's
 * name as admin or system admin.
 */
package com.belvolix.bamboo.conditions;

import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;
import com.atlassian.user.User;
import com.belvolix.bamboo.accessor.BelvoLixIDStaticAccessor;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts2.ServletActionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserIsAdminCondition implements Condition {

	private static final Logger logger = LoggerFactory.getLogger(UserIsAdminCondition.class);

	/* (non-Javadoc)
	 * @see com.atlassian.plugin.web.Condition#init(java.util.Map)
	 */
	public void init(Map<String, String> params) throws PluginParseException {
	
	
	}

	/* (non-Javadoc)
	 * @see com.atlassian.plugin.web.Condition#shouldDisplay(java.util.Map)
	 */
	public boolean shouldDisplay(Map<String, Object> context) {

		User loggedInUser = null;

		// A "user" entry in the context wins. The session is read only when the context is null or
		// holds no user.
		if (context != null && context.get("user")!=null) {
			loggedInUser = (User)context.get("user");
		}
		else {

			HttpServletRequest req = ServletActionContext.getRequest();

			HttpSession session = req.getSession();
			// Reads the session attribute under the name the Seraph default authenticator uses. If
			// the attribute is absent, the user stays null.
			Object sessionUserObject = session.getAttribute("seraph_defaultauthenticator_user");

			if (sessionUserObject != null) {
				loggedInUser = (User)sessionUserObject;
			}

		}


		if (loggedInUser != null) {

			boolean isAdmin = BelvoLixIDStaticAccessor.getBambooPermissionManager().isAdmin(loggedInUser.getName());

			boolean isSystemAdmin = BelvoLixIDStaticAccessor.getBambooPermissionManager().isSystemAdmin(loggedInUser.getName());

			logger.debug("Logged in user '"+loggedInUser+"' is admin:"+(isAdmin || isSystemAdmin));
			return isAdmin || isSystemAdmin;

		}

		// When neither the context nor the session yields a user, the item is not shown.
		return false;
	}

}
