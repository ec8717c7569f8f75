package com.belvolix.atlassian.common.contextprovider;

import com.atlassian.crowd.embedded.api.User;
import com.belvolix.atlassian.common.accessor.BelvoLixIDCommonStaticAccessor;
import com.belvolix.atlassian.common.data.BelvoLixID2FAActivatedSettings;
import com.belvolix.atlassian.common.data.BelvoLixID2FASettings;
import com.belvolix.atlassian.common.interfaces.BelvoLixIDDataAccessor;
import com.belvolix.atlassian.common.util.BelvoLixIDCommonConstants;
import com.belvolix.atlassian.common.util.BelvoLixIDMappingUtils;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Supplies the 2FA information of a user for the profile views: his BelvoLix IDs, the methods his
 * groups allow and the methods he has activated.
 */
public class BelvoLixIDUserInfoProvider {

	private static final Logger logger = LoggerFactory.getLogger(BelvoLixIDUserInfoProvider.class);

	public BelvoLixIDUserInfoProvider() {
	}

	/**
	 * Reads the user named by the context ("name", optionally "dirid" as String; "req" gives the
	 * context path) and returns the values for the profile template. "infoAvailable" is false when the user or his data cannot be
	 * read; the other per-user keys are then missing.
	 */
	public Map<String, Object> getContextMap(Map<String, Object> context) {
		BelvoLixIDDataAccessor dataAccessor = BelvoLixIDCommonStaticAccessor.getBelvoLixIDDataAccessor();
		Map<String, Object> result = new HashMap<String, Object>();

		// methods switched on for the whole installation
		result.put("passwordlessAuthEnabled", BelvoLixIDCommonStaticAccessor.getPasswordlessAuthEnabled());
		result.put("twoStepAuthEnabled", BelvoLixIDCommonStaticAccessor.getTwoStepAuthEnabled());
		result.put("mailotpAuthEnabled", BelvoLixIDCommonStaticAccessor.getMailotpAuthEnabled());
		result.put("totpAuthEnabled", BelvoLixIDCommonStaticAccessor.getTotpAuthEnabled());
		result.put("fidoAuthEnabled", BelvoLixIDCommonStaticAccessor.getFidoAuthEnabled());
		boolean fidoSupported = BelvoLixIDCommonStaticAccessor.isFIDOSupported();
		result.put("fidoSupported", fidoSupported);

		// "req" is optional; without it the template gets no contextPath key.
		if (context.get("req") != null) {
			result.put("contextPath", ((HttpServletRequest) context.get("req")).getContextPath());
		}

		String username = dataAccessor.getUserNameForProfile(context);
		try {
			String userKey = dataAccessor.getUserKeyForUsername(username);
			long dirid;
			// The dirid arrives as a String. Text that is not a number makes Long.parseLong throw,
			// and the catch below then reports infoAvailable false.
			if (context.get("dirid") != null) {
				dirid = Long.parseLong((String) context.get("dirid"));
			} else {
				// Without a dirid in the context, the first user found for the key decides which
				// directory's data is shown.
				User user = dataAccessor.getUserForKeyFirst(userKey);
				if (user == null) {
					logger.error("No user found for profile of " + username);
					result.put("infoAvailable", false);
					return result;
				}
				dirid = user.getDirectoryId();
			}

			String[] belvoLixIds = BelvoLixIDMappingUtils.getArrayOfBelvoLixIds(
					dataAccessor.getBelvoLixIdStringForApplicationUserKey(userKey, dirid));
			BelvoLixID2FASettings settings = dataAccessor.get2FASettingsFromUserKey(userKey, dirid);
			BelvoLixID2FAActivatedSettings activated = dataAccessor.get2FAActivatedSettingsFromUserKey(userKey, dirid);

			result.put("username", username);
			result.put("userKey", userKey);
			result.put("dirid", String.valueOf(dirid));
			result.put("secsignidstr", BelvoLixIDMappingUtils.getBelvoLixIdString(belvoLixIds));
			// Only the first ID is shown as belvoLixID, and it is "" when the user has none, so
			// the template never gets null here.
			result.put("belvoLixID", belvoLixIds.length > 0 ? belvoLixIds[0] : "");
			result.put("hasBelvoLixID", belvoLixIds.length > 0);

			result.put("user2FASettings", settings);
			result.put("user2FAActivatedSettings", activated);
			result.put("pwdAllowed", isAllowed(settings.getPwdAllowed()));
			result.put("passwordlessAllowed", isAllowed(settings.getPasswordlessAllowed()));
			result.put("twoStepAllowed", isAllowed(settings.getTwoStepAllowed()));
			result.put("mailOtpAllowed", isAllowed(settings.getMailOtpAllowed()));
			result.put("totpAllowed", isAllowed(settings.getTotpAllowed()));
			// FIDO is only offered where it is supported at all
			result.put("fidoAllowed", isAllowed(settings.getFidoAllowed()) && fidoSupported);

			result.put("twoStepActive", activated.isTwoStepActive());
			result.put("totpActive", activated.isTotpActive());
			result.put("fidoActive", activated.isFidoActive());
			result.put("mailOtpActive", activated.isMailOtpActive());
			result.put("infoAvailable", true);
		} catch (Exception e) {
			logger.error("Could not read the 2FA information of " + username + ": " + e.getMessage());
			result.put("infoAvailable", false);
		}
		return result;
	}

	/**
	 * Compared with equals, because the flags are boxed Integers and == would compare references.
	 * A null flag throws NullPointerException.
	 */
	private static boolean isAllowed(Integer flag) {
		return flag.equals(BelvoLixIDCommonConstants.AuthIsAllowed);
	}
}
