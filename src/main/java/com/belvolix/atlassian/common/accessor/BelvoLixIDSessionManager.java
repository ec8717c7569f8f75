package com.belvolix.atlassian.common.accessor;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.belvolix.atlassian.common.ao.BelvoLixIDSession;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.java.ao.DBParam;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ends logged-in sessions that were inactive for longer than the configured session timeout. The
 * last access of each HTTP session is kept in the session table, keyed by the session id, in
 * milliseconds since the epoch.
 */
public class BelvoLixIDSessionManager {

	private static final Logger logger = LoggerFactory.getLogger(BelvoLixIDSessionManager.class);

	private final ActiveObjects activeObjects;

	public BelvoLixIDSessionManager(ActiveObjects activeObjects) {
		this.activeObjects = activeObjects;
	}

	/**
	 * Records this request as the session's last access. When the time since the previous access
	 * exceeds the timeout (getSessionTimeoutDuration, minutes), the user is logged out, the session
	 * ends and true is returned; otherwise false.
	 */
	public boolean updateSession(HttpServletRequest request, HttpServletResponse response) {
		// getSession(false) never creates a session, so requests without one are never tracked or
		// expired. Without ActiveObjects nothing expires.
		HttpSession session = request.getSession(false);
		if (session == null || activeObjects == null)
			return false;
		final String sessionId = session.getId();
		final long now = System.currentTimeMillis();
		// The timeout is in minutes: 30 gives 1,800,000 ms.
		final long timeout = 60L * 1000L * BelvoLixIDCommonStaticAccessor.getSessionTimeoutDuration();

		// Read, comparison and write run in one transaction.
		Boolean expired = activeObjects.executeInTransaction(new TransactionCallback<Boolean>() {
			@Override
			public Boolean doInTransaction() {
				BelvoLixIDSession stored = activeObjects.get(BelvoLixIDSession.class, sessionId);
				if (stored == null) {
					// The first request of a session only records the time and never expires it.
					activeObjects.create(BelvoLixIDSession.class, new DBParam("ID", sessionId), new DBParam("LAST_ACCESS_TIME", now));
					return Boolean.FALSE;
				}
				// Strictly greater, so an idle time of exactly the timeout still counts as active.
				// The row is deleted, so a new session starts a fresh one.
				if (now - stored.getLastAccessTime() > timeout) {
					activeObjects.delete(stored);
					return Boolean.TRUE;
				}
				stored.setLastAccessTime(now);
				stored.save();
				return Boolean.FALSE;
			}
		});

		// A null result counts as not expired.
		if (!Boolean.TRUE.equals(expired))
			return false;
		logger.info("Session " + sessionId + " expired after " + BelvoLixIDCommonStaticAccessor.getSessionTimeoutDuration() + " minutes of inactivity");
		// Logout runs while the session is still valid; invalidation follows.
		BelvoLixIDCommonStaticAccessor.getBelvoLixIDDataAccessor().logoutUser(request, response);
		try {
			session.invalidate();
		} catch (IllegalStateException e) {
			logger.debug("Session " + sessionId + " was already invalidated");
		}
		return true;
	}
}
