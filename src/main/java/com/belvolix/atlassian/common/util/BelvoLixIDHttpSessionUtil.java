package com.belvolix.atlassian.common.util;

import javax.servlet.http.HttpSession;

/**
 * Null-safe access to the login state kept in the HTTP session. The user who passed the first
 * factor is kept under {@link #USER_MAPPING_KEY} ("userKey:dirid") and {@link #USERNAME_KEY}.
 */
public class BelvoLixIDHttpSessionUtil {

	/** Session attribute holding the mapping key "userKey:dirid" of the user who passed the password check. */
	public static final String USER_MAPPING_KEY = "authenticator.usermappingkey";

	/** Session attribute holding the username of that user. */
	public static final String USERNAME_KEY = "authenticator.username";

	/**
	 * @return the attribute's value, or null when it or the session is missing
	 */
	public static Object getAttribute(HttpSession session, String name) {
		if (session == null) {
			// Lets callers pass getSession(false) straight through when no session exists.
			return null;
		}
		return session.getAttribute(name);
	}

	public static void setAttribute(HttpSession session, String name, Object value) {
		// Without a session the value is dropped; no session is created here.
		if (session != null) {
			session.setAttribute(name, value);
		}
	}

	/**
	 * Removes every named attribute.
	 */
	public static void removeAttribute(HttpSession session, String... names) {
		if (session == null) {
			return;
		}
		// Names that are not set are skipped by the session without error.
		for (String name : names) {
			session.removeAttribute(name);
		}
	}

	/**
	 * Remembers the user who passed the first factor, as mapping key "userKey:dirid".
	 */
	public static void setUserMappingKey(HttpSession session, String mappingKey) {
		setAttribute(session, USER_MAPPING_KEY, mappingKey);
	}

	public static void setUsername(HttpSession session, String username) {
		setAttribute(session, USERNAME_KEY, username);
	}
}
