package com.belvolix.atlassian.common.util;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.InvalidAuthenticationException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.OperationNotPermittedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryPermissionException;
import com.belvolix.atlassian.common.accessor.BelvoLixIDCommonStaticAccessor;
import com.belvolix.atlassian.common.interfaces.BelvoLixIDDataAccessor;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTAccessTokenInfoResponse;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTAuthenticationMethod;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTException;
import com.belvolix.atlassian.common.rest.BelvoLixIDServerRESTConnector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers of the login and activation flows: the user who passed the password check in this
 * session, his BelvoLix ID, automatic ID proposals and the access-token rules for activating a
 * further method.
 */
public class BelvoLixIDAuthenticationUtil {

	private static final Logger logger = LoggerFactory.getLogger(BelvoLixIDAuthenticationUtil.class);

	/**
	 * @return the mapping key "userKey:dirid" of the user who passed the password check in this
	 *         session, or null
	 */
	public static String getMappingKeyFromRequest(HttpServletRequest request) {
		// getSession(false) creates no session just to read; without a session the answer is null.
		return (String) BelvoLixIDHttpSessionUtil.getAttribute(request.getSession(false),
				BelvoLixIDHttpSessionUtil.USER_MAPPING_KEY);
	}

	/**
	 * @return the user key of the user who passed the password check in this session, or null
	 */
	public static String getUserKeyFromRequest(HttpServletRequest request) {
		String mappingKey = getMappingKeyFromRequest(request);
		if (mappingKey == null) {
			return null;
		}
		return BelvoLixIDMappingUtils.getUserKeyFromMappingKey(mappingKey);
	}

	/**
	 * @return the user who passed the password check in this session, or null when there is none
	 *         or he cannot be found
	 */
	public static User getUserFromRequest(HttpServletRequest request, BelvoLixIDDataAccessor dataAccessor) {
		String mappingKey = getMappingKeyFromRequest(request);
		if (mappingKey == null) {
			return null;
		}
		try {
			// Any failure is logged and becomes null, so callers see "no user" instead of an
			// exception.
			return dataAccessor.getUserForKey(BelvoLixIDMappingUtils.getUserKeyFromMappingKey(mappingKey),
					BelvoLixIDMappingUtils.getDirIDFromMappingKey(mappingKey));
		} catch (Exception e) {
			logger.error("Could not get the user for " + mappingKey + ": " + e.getMessage());
			return null;
		}
	}

	/**
	 * @return the first BelvoLix ID stored for the user, or null when none is stored
	 */
	public static String getBelvoLixIdForUser(BelvoLixIDDataAccessor dataAccessor, User user, String userKey)
			throws OperationFailedException, ApplicationPermissionException, InvalidAuthenticationException,
			DirectoryNotFoundException, UserNotFoundException {
		String idString = dataAccessor.getBelvoLixIdStringForApplicationUserKey(userKey, user.getDirectoryId());
		String[] ids = BelvoLixIDMappingUtils.getArrayOfBelvoLixIds(idString);
		// Several IDs may be stored in the one string; nothing stored gives an empty array and so
		// null.
		return ids.length == 0 ? null : ids[0];
	}

	/**
	 * Proposes a BelvoLix ID from the auto-fill settings, taking the first enabled mode in the order
	 * mail address, username, username@company, pattern (%username%, %displayname%, %mail%; %index%
	 * is dropped); with no mode enabled the username is proposed. Usernames are lower-cased with
	 * spaces as "_". With findFree an index 1, 2, ... is appended while the server already knows
	 * the ID; without it the plain proposal is returned.
	 */
	public static String tryFindAutoFillBelvoLixId(User user, boolean findFree) throws BelvoLixIDRESTException {
		// E.g. "Build Agent" becomes "build_agent".
		String username = user.getName().toLowerCase().replace(" ", "_");
		String proposal;
		if (BelvoLixIDCommonStaticAccessor.getAutoFillMail()) {
			proposal = user.getEmailAddress().toLowerCase();
		} else if (BelvoLixIDCommonStaticAccessor.getAutoFillUsername()) {
			proposal = username;
		} else if (BelvoLixIDCommonStaticAccessor.getAutoFillUsernameCompany()) {
			// E.g. "build_agent@" followed by the cleaned, lower-case company name.
			proposal = username + "@" + BelvoLixIDCommonStaticAccessor.getCleanLowerCaseCompanyName();
		} else if (BelvoLixIDCommonStaticAccessor.getAutoFillPattern()) {
			// Display names lose their spaces instead of getting "_". The final toLowerCase also
			// lowers the pattern's own letters.
			proposal = BelvoLixIDCommonStaticAccessor.getAutoFillPatternPattern()
					.replace("%username%", username)
					.replace("%displayname%", user.getDisplayName().replace(" ", "").toLowerCase())
					.replace("%mail%", user.getEmailAddress().toLowerCase())
					.replace("%index%", "")
					.toLowerCase();
		} else {
			proposal = username;
		}

		// Without findFree the server is never asked. With it, one call checks the plain proposal.
		if (!findFree || !BelvoLixIDServerRESTConnector.checkBelvoLixID(proposal)) {
			return proposal;
		}
		int indexToAdd = 1;
		// One server call per attempt. E.g. with "build_agent" and "build_agent1" taken the answer
		// is "build_agent2".
		while (BelvoLixIDServerRESTConnector.checkBelvoLixID(proposal + indexToAdd)) {
			indexToAdd++;
		}
		return proposal + indexToAdd;
	}

	/**
	 * Stores the ID for the user, writes the automatic change to the audit log with the client
	 * address and informs the user and, if he is observed, the inform group, as configured.
	 */
	public static void saveBelvoLixIdForUser(HttpServletRequest request, BelvoLixIDDataAccessor dataAccessor, User user,
			String belvoLixId) throws OperationFailedException, ApplicationPermissionException,
			InvalidAuthenticationException, DirectoryPermissionException, DirectoryNotFoundException,
			UserNotFoundException, OperationNotPermittedException, NamingException {
		// The key is looked up by username; the directory comes from the user object.
		String userKey = dataAccessor.getUserKeyForUsername(user.getName());
		long dirid = user.getDirectoryId();

		dataAccessor.saveBelvoLixIDForUserKey(userKey, dirid, belvoLixId);
		// Logged only after the save, with the client address the servlet container reports.
		dataAccessor.logAutomaticUserChangeToAuditLog(userKey, dirid, belvoLixId, request.getRemoteAddr());

		if (BelvoLixIDCommonStaticAccessor.getInformUser()) {
			dataAccessor.mailChangeBelvoLixIDToUser(userKey, dirid, userKey, dirid, belvoLixId);
		}
		// The group lookup runs only when admin mails are switched on.
		if (BelvoLixIDCommonStaticAccessor.getInformAdmin() && BelvoLixIDCommonStaticAccessor
				.isUserObserved(dataAccessor.getGroupMappingKeysForUserKey(userKey, dirid))) {
			dataAccessor.mailChangeBelvoLixIDToInformGroup(userKey, dirid, userKey, dirid, belvoLixId);
		}
	}

	/**
	 * @return true if the server wants an access token before the method can be activated for the
	 *         ID; mail OTP and unknown methods never need one
	 */
	public static boolean isAccessTokenRequiredForActivation(String belvoLixId,
			BelvoLixIDRESTAuthenticationMethod methodToActivate) throws BelvoLixIDRESTException {
		// These two return without a server call.
		if (methodToActivate == BelvoLixIDRESTAuthenticationMethod.MAIL_OTP
				|| methodToActivate == BelvoLixIDRESTAuthenticationMethod.UNKNOWN) {
			return false;
		}
		return !BelvoLixIDServerRESTConnector.getAccessTokenInfo(belvoLixId).isAccessAllowedWithoutToken();
	}

	/**
	 * @return the methods the user may authorise the activation of another method with: every
	 *         method when he has no ID yet or the server allows access without a token, otherwise
	 *         the methods the server lists for the ID
	 */
	public static List<BelvoLixIDRESTAuthenticationMethod> getAvailableMethodsForActivation(HttpServletRequest request,
			User user, String userKey, String belvoLixId) throws BelvoLixIDRESTException {
		// With no ID yet the server is not asked.
		if (belvoLixId != null) {
			BelvoLixIDRESTAccessTokenInfoResponse info = BelvoLixIDServerRESTConnector.getAccessTokenInfo(belvoLixId);
			if (!info.isAccessAllowedWithoutToken()) {
				// Copied into an ArrayList because Arrays.asList is fixed-size and callers may
				// change the list.
				return new ArrayList<BelvoLixIDRESTAuthenticationMethod>(Arrays.asList(info.getAuthenticationMethods()));
			}
		}
		// Listed in the order the methods are offered.
		return new ArrayList<BelvoLixIDRESTAuthenticationMethod>(Arrays.asList(BelvoLixIDRESTAuthenticationMethod.SEC_SIGN_ID,
				BelvoLixIDRESTAuthenticationMethod.TOTP, BelvoLixIDRESTAuthenticationMethod.FIDO,
				BelvoLixIDRESTAuthenticationMethod.MAIL_OTP));
	}
}
