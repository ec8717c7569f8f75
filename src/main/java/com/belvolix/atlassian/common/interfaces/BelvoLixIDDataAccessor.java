/*
 * Abstract base that each application's accessor extends. Subclasses supply the directory, user,
 * login, audit and mail operations; the concrete methods here send every BelvoLix read and write
 * to either directory attributes or plugin tables, choosing by the flags of
 * BelvoLixIDCommonStaticAccessor, which are checked again on each call. Group settings become a
 * user's effective settings in get2FASettingsFromUserKey, which ORs the groups together through
 * addEnabledMethods and drops methods that are switched off for the whole installation. ID lookups
 * in synchronised mode without write access fall back to the tables, because saves go there in
 * that mode. The text builders at the end resolve i18n keys and put a greeting in front.
 */
package com.belvolix.atlassian.common.interfaces;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.GroupWithAttributes;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.exception.ApplicationNotFoundException;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.InvalidAuthenticationException;
import com.atlassian.crowd.exception.InvalidGroupException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.OperationNotPermittedException;
import com.atlassian.crowd.exception.ReadOnlyGroupException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.manager.directory.DirectoryPermissionException;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.service.client.CrowdClient;
import com.belvolix.atlassian.common.accessor.BelvoLixIDCommonStaticAccessor;
import com.belvolix.atlassian.common.accessor.BelvoLixIDMappingExtractor;
import com.belvolix.atlassian.common.ao.BelvoLixIDUsersActiveObject;
import com.belvolix.atlassian.common.data.BelvoLixID2FAActivatedSettings;
import com.belvolix.atlassian.common.data.BelvoLixID2FASettings;
import com.belvolix.atlassian.common.data.BelvoLixIDTrustDeviceToken;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTException;
import com.belvolix.atlassian.common.util.BelvoLixIDCommonConstants;
import com.belvolix.atlassian.common.util.BelvoLixIDMappingUtils;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.naming.NamingException;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Data accessor shared by every application: the application-specific part (directories, users,
 * login, audit log, mails) is abstract, while the BelvoLix data (IDs, group 2FA settings, activated
 * methods, login options, trusted devices, IPs) is stored here. With the setting isSynchronizable
 * the IDs, activated methods and group settings live as directory attributes
 * (BelvoLixIDMappingExtractor), otherwise in the plugin's tables (BelvoLixIDUsersActiveObject).
 * User mapping keys are "userKey:dirid", group mapping keys "lower_case_name;dirid".
 */
public abstract class BelvoLixIDDataAccessor {

	/**
	 * Used when getGroupMappingsWithOptions cannot list the directories' groups and for the debug
	 * line of showExpiredForCrowd.
	 */
	private static final Logger logger = LoggerFactory.getLogger(BelvoLixIDDataAccessor.class);

	/** Users created by sign-up who must log in again through BelvoLix ID. */
	private final List<String> usersCreated = Collections.synchronizedList(new ArrayList<String>());

	// ---------- directories, users and groups (application specific) ----------

	public abstract List<Directory> getAllDirectories();

	/**
	 * Implemented by each application accessor; the base class never calls it itself.
	 */
	public abstract Collection<String> findGroupMembersUsernames(long dirid, String groupname) throws DirectoryNotFoundException, OperationFailedException;

	public abstract Collection<String> findAllUsernames(long dirid) throws DirectoryNotFoundException, OperationFailedException;

	public abstract void deleteAllOptionsAndMappings() throws InvalidAuthenticationException, ApplicationPermissionException;

	public abstract String getAllOptionsAsString();

	/**
	 * BelvoLixIDUserInfoProvider calls this when its context has no "dirid" and reads a null
	 * result as "no such user".
	 */
	public abstract User getUserForKeyFirst(String userKey) throws OperationFailedException;

	public abstract User getUserForKey(String userKey, long dirid) throws DirectoryNotFoundException, OperationFailedException, UserNotFoundException;

	/**
	 * The two checkLoggedinAdmin methods use it to turn the logged-in user's name into the key
	 * that the settings lookup needs.
	 */
	public abstract String getUserKeyForUsername(String username);

	/** "Bamboo", "Jira", "Confluence", "Crowd" or "Bitbucket". */
	public abstract String getApplication();

	public abstract List<String> getGroups(int page, long dirid) throws DirectoryNotFoundException, OperationFailedException;

	public abstract int getPagesGroup(long dirid) throws DirectoryNotFoundException, OperationFailedException;

	public abstract String getVersion();

	public abstract void deleteLocalMappings() throws DirectoryPermissionException, OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException;

	public abstract List<User> getUsersByGroup(long dirid, String groupName, int page) throws DirectoryNotFoundException, OperationFailedException;

	public abstract List<User> getUsersBySearchKey(String searchKey) throws DirectoryNotFoundException, OperationFailedException;

	public abstract long getPagesForGroup(long dirid, String groupName) throws DirectoryNotFoundException, OperationFailedException;

	public abstract boolean isChangeable(User user);

	public abstract void updateAllMappings(boolean synchronizable, boolean synchwrite) throws DirectoryPermissionException, OperationFailedException,
			ApplicationPermissionException, InvalidAuthenticationException, DirectoryNotFoundException, GroupNotFoundException, UserNotFoundException;

	public abstract String getUsernameForUserKey(String userKey);

	public abstract String getUserProfileLink(User appUser, String baseUrl);

	public abstract String getBaseUrl();

	public abstract String getEmailForUserKey(String userKey, long dirid) throws UserNotFoundException, ApplicationNotFoundException,
			OperationFailedException, DirectoryNotFoundException;

	/** Null when nobody is logged in. */
	public abstract User getUserCurrentlyLoggedIn();

	public abstract Boolean canWrite();

	public abstract boolean isUserAdmin(User userToTest);

	public abstract void createGroupsWithSettings() throws InvalidGroupException, DirectoryPermissionException, DirectoryNotFoundException,
			OperationFailedException, GroupNotFoundException, ApplicationPermissionException, InvalidAuthenticationException;

	public abstract List<String> findGroupsForTerm(String searchTerm) throws DirectoryNotFoundException, OperationFailedException;

	public abstract int findPageForGroup(String groupName, long dirid) throws DirectoryNotFoundException, OperationFailedException;

	/**
	 * In synchronised mode getGroupMappingsWithOptions iterates these keys. Each must be parseable
	 * by the group-key helpers of BelvoLixIDMappingUtils into a name and a directory id.
	 */
	public abstract Set<String> getAllUserGroupsMappingKeys() throws DirectoryNotFoundException, OperationFailedException;

	/**
	 * Supplies the group keys that get2FASettingsFromUserKey merges. An empty list leaves the user
	 * with password-only settings.
	 */
	public abstract List<String> getGroupMappingKeysForUserKey(String userKey, long dirid) throws OperationFailedException;

	public abstract String getGroupLink(String groupName, long dirid);

	public abstract String getGroupLinkToAdd(String groupName, long dirid);

	public abstract String getUPMLink();

	public abstract boolean checkGroupExists(String groupName, long dirid) throws OperationFailedException;

	/**
	 * addGroupMembersToGroup calls this with a plain group name, after any ";dirid" part has been
	 * cut off.
	 */
	public abstract void addUserToGroup(String username, String groupName) throws UserNotFoundException, GroupNotFoundException,
			DirectoryPermissionException, DirectoryNotFoundException, OperationFailedException, ReadOnlyGroupException;

	/** Members of a group given as "name;dirid" (one directory) or as a plain name (all directories). */
	protected abstract Set<String> getUsernamesForGroupname(String groupToAdd) throws DirectoryNotFoundException, OperationFailedException;

	public abstract void addUserToPasswordless(String userKey, long dirid) throws UserNotFoundException, GroupNotFoundException,
			DirectoryPermissionException, DirectoryNotFoundException, OperationFailedException, ReadOnlyGroupException;

	public abstract void addUserToTwoStep(String userKey, long dirid) throws UserNotFoundException, GroupNotFoundException,
			DirectoryPermissionException, DirectoryNotFoundException, OperationFailedException, ReadOnlyGroupException;

	public abstract void addUserToMailOTP(String userKey, long dirid) throws UserNotFoundException, GroupNotFoundException,
			DirectoryPermissionException, DirectoryNotFoundException, OperationFailedException, ReadOnlyGroupException;

	public abstract void addUserToTOTP(String userKey, long dirid) throws UserNotFoundException, GroupNotFoundException,
			DirectoryPermissionException, DirectoryNotFoundException, OperationFailedException, ReadOnlyGroupException;

	public abstract void addUserToFIDO(String userKey, long dirid) throws UserNotFoundException, GroupNotFoundException,
			DirectoryPermissionException, DirectoryNotFoundException, OperationFailedException, ReadOnlyGroupException;

	/**
	 * BelvoLixIDUserInfoProvider calls this first, passing its whole context map.
	 */
	public abstract String getUserNameForProfile(Map<String, Object> context);

	public abstract DirectoryManager getDirectoryManager();

	public abstract Directory getDirectory(long dirid) throws OperationFailedException, DirectoryNotFoundException;

	public abstract CrowdClient getCrowdClientForDir(Directory dir);

	public abstract void storeUserAttributes(long dirid, String userKey, HashMap<String, Set<String>> attrMap) throws DirectoryPermissionException,
			OperationFailedException, UserNotFoundException, DirectoryNotFoundException, InvalidAuthenticationException, ApplicationPermissionException;

	public abstract void removeUserAttributes(long dirid, String userKey, String attributeKey) throws DirectoryNotFoundException,
			DirectoryPermissionException, OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException, UserNotFoundException;

	public abstract List<User> searchUsers(long dirid, EntityQuery<User> query) throws OperationFailedException, DirectoryNotFoundException,
			InvalidAuthenticationException, ApplicationPermissionException;

	public abstract List<User> searchUsers(EntityQuery<User> query) throws OperationFailedException, DirectoryNotFoundException,
			InvalidAuthenticationException, ApplicationPermissionException;

	public abstract List<String> searchUserStrings(long dirid, EntityQuery<String> query) throws OperationFailedException, DirectoryNotFoundException,
			InvalidAuthenticationException, ApplicationPermissionException;

	public abstract List<String> searchGroups(long dirid, EntityQuery<String> query) throws OperationFailedException, DirectoryNotFoundException,
			InvalidAuthenticationException, ApplicationPermissionException;

	public abstract GroupWithAttributes findGroupWithAttributesByName(long dirid, String groupName) throws GroupNotFoundException,
			DirectoryNotFoundException, OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException;

	public abstract void storeGroupAttributes(long dirid, String groupName, HashMap<String, Set<String>> attrMap) throws DirectoryPermissionException,
			OperationFailedException, GroupNotFoundException, DirectoryNotFoundException, InvalidAuthenticationException, ApplicationPermissionException;

	public abstract void removeGroupAttributes(long dirid, String groupName, String attributeKey) throws DirectoryPermissionException,
			OperationFailedException, GroupNotFoundException, DirectoryNotFoundException, InvalidAuthenticationException, ApplicationPermissionException;

	public abstract void resetAllFIDO() throws DirectoryNotFoundException, OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException;

	// ---------- login (application specific) ----------

	/** Base Velocity context of the login page. */
	public abstract HashMap<String, Object> getAuthenticatorContextMap(HttpServletRequest httpServletReq);

	public abstract String loginWithUsernameAndPassword(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext);

	public abstract String checkLoginWithUsernameAndPassword(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext);

	public abstract boolean checkForElevatedSecurityCheck(HttpServletRequest httpServletReq, HttpServletResponse httpServletResp);

	public abstract void prepareContextForCaptcha(HttpServletRequest request, HashMap<String, Object> context);

	public abstract String getLoginReason(HttpServletRequest httpServletReq, HttpServletResponse httpServletResp, ServletContext servletContext);

	public abstract void loginUserWithoutPassword(HttpServletRequest request, HttpServletResponse response, User user);

	public abstract void sendRedirect(HttpServletRequest httpServletReq, HttpServletResponse httpServletResp) throws IOException;

	public abstract void sendRedirectForNotAuthed(HttpServletRequest httpServletReq, HttpServletResponse httpServletResp) throws IOException;

	public abstract boolean logoutUser(HttpServletRequest httpServletReq, HttpServletResponse httpServletResp);

	// ---------- maintenance and migrations (application specific) ----------

	public abstract void deleteAllSettingsForNewAuthentication();

	public abstract void changeToOneAttribute() throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException,
			DirectoryPermissionException;

	public abstract void changeToDirID();

	public abstract void checkGroupsCreated();

	// ---------- audit log and mails (application specific) ----------

	public abstract void logAutomaticUserChangeToAuditLog(String userKey, long dirid, String belvoLixID, String ip);

	public abstract void logChangeBelvoLixIDToAuditLog(String userKey, long dirid, String belvoLixID, String ip);

	public abstract void logActivateTOTP(String userKey, long dirid, String ip);

	public abstract void logActivateFIDO(String userKey, long dirid, String ip);

	public abstract void logActivateBelvoLixID(String userKey, long dirid, String ip);

	public abstract void logActivateMailOTP(String userKey, long dirid, String ip);

	public abstract void logGroup2FAChangeToAuditLog(String groupname, long dirid, boolean newValuePwdAllowed, boolean newValuePasswordless,
			boolean newValueTwoStep, boolean newValueMailOTP, boolean newValueTOTP, boolean newValueFIDO, String ip);

	public abstract void logChangeSettingToAuditLog(String settingName, String newValue, String oldValue, String ip);

	public abstract void mailChangeBelvoLixIDToInformGroup(String userKey, long diridChanged, String changedByUserKey, long changedByDirid,
			String belvoLixID) throws OperationFailedException;

	public abstract void mailChangeBelvoLixIDToUser(String userKey, long dirid, String changedByUserKey, long changedByDirid, String belvoLixID)
			throws OperationFailedException;

	public abstract void mail2FAChangeToGroupMembers(String groupnameChanged, long diridChanged);

	public abstract void mail2FAChangeOfGroupToInformGroup(String groupnameChanged, long diridChanged, boolean newValuePwdAllowed,
			boolean newValuePasswordless, boolean newValueTwoStep, boolean newValueMailOTP, boolean newValueTOTP, boolean newValueFIDO,
			String changedByUserKey, long changedByDirid);

	public abstract void mailActivateTOTPToUser(String userKey, long dirid) throws OperationFailedException;

	public abstract void mailActivateFIDOToUser(String userKey, long dirid) throws OperationFailedException;

	public abstract void mailActivateBelvoLixIDToUser(String userKey, long dirid) throws OperationFailedException;

	public abstract void mailActivateMailOTPToUser(String userKey, long dirid) throws OperationFailedException;

	public abstract void mailActivateTOTPToInformGroup(String userKey, long dirid) throws OperationFailedException;

	public abstract void mailActivateFIDOToInformGroup(String userKey, long dirid) throws OperationFailedException;

	public abstract void mailActivateBelvoLixIDToInformGroup(String userKey, long dirid) throws OperationFailedException;

	public abstract void mailActivateMailOTPToInformGroup(String userKey, long dirid) throws OperationFailedException;

	public abstract void mailChangeSettingToInformGroup(String settingName, String newValue, String oldValue, String changedByUserKey,
			long changedByDirid);

	// ---------- application features the base has not got ----------

	/**
	 * Access for a Crowd server is set up by the Crowd accessor only.
	 */
	public void activateCrowdAccess() {
		// Base behaviour for every non-Crowd accessor. The exception names the calling application
		// through getApplication, so the message shows which accessor was asked.
		throw new UnsupportedOperationException("Crowd access can only be activated on Crowd, not on " + getApplication());
	}

	/** Jira 7 and 8 serve the service desk customer login this plugin checks. */
	public boolean isJira7OrJira8() {
		// The answer depends only on the application name; no version is checked, so every Jira
		// accessor answers true unless it overrides this.
		return "Jira".equals(getApplication());
	}

	/**
	 * Public sign-up mode is a Jira setting; a Jira accessor reports it by overriding this. Other
	 * applications have no public mode.
	 */
	public boolean isJiraPublicMode() {
		// Base default; only an overriding accessor can make this true.
		return false;
	}

	/** Only Crowd has the new login layout. */
	public boolean isNewCrowd() {
		// The answer depends only on the application name, like isJira7OrJira8.
		return "Crowd".equals(getApplication());
	}

	/**
	 * The expired-password page exists on Crowd only; a Crowd accessor marks the user there by
	 * overriding this. Elsewhere the caller's redirect alone handles the expired password.
	 */
	public void showExpiredForCrowd(HttpServletRequest request, HttpServletResponse response, String username) throws IOException {
		// Only logs at debug level and writes nothing to the response, so the caller's own
		// redirect remains the whole response.
		logger.debug("No expired-password page on " + getApplication() + " for " + username);
	}

	// ---------- users created by sign-up ----------

	public Collection<String> getUsersCreated() {
		// Returns the synchronized list itself, not a copy. Single calls on it are synchronized,
		// but a caller that iterates it must hold the list's own lock, as
		// Collections.synchronizedList requires.
		return usersCreated;
	}

	public void deleteUserCreated(String username) {
		// List.remove drops only the first equal entry, so a name that is in the list twice needs
		// two calls.
		usersCreated.remove(username);
	}

	// ---------- groups ----------

	/** Adds every member of groupToAdd ("name;dirid" or plain name) to the group groupName. */
	public void addGroupMembersToGroup(String groupName, String groupToAdd) throws UserNotFoundException, GroupNotFoundException,
			DirectoryPermissionException, DirectoryNotFoundException, OperationFailedException, ReadOnlyGroupException {
		// A target given as a mapping key, such as "dev___team;10001", is reduced to its
		// group-name part by BelvoLixIDMappingUtils. The directory id is dropped, and
		// addUserToGroup resolves the plain name itself.
		String targetGroup = groupName.contains(";") ? BelvoLixIDMappingUtils.getGroupNameFromGroupMappingKey(groupName) : groupName;
		// Members are added one by one. If addUserToGroup throws, the remaining members are
		// skipped, while those already added stay in the group.
		for (String username : getUsernamesForGroupname(groupToAdd))
			addUserToGroup(username, targetGroup);
	}

	/** True when no 2FA method is enabled globally. */
	public boolean getAllDeactivated() {
		// True only when all five global switches are off. With TOTP alone switched on, the OR is
		// true and the result is false.
		return !(BelvoLixIDCommonStaticAccessor.getTwoStepAuthEnabled() || BelvoLixIDCommonStaticAccessor.getFidoAuthEnabled()
				|| BelvoLixIDCommonStaticAccessor.getTotpAuthEnabled() || BelvoLixIDCommonStaticAccessor.getMailotpAuthEnabled()
				|| BelvoLixIDCommonStaticAccessor.getPasswordlessAuthEnabled());
	}

	/** Settings of each group mapping key, from the directory attributes or the plugin's tables. */
	public HashMap<String, BelvoLixID2FASettings> get2FASettingsForGroups(List<String> groupMappingKeys) throws OperationFailedException,
			InvalidAuthenticationException, ApplicationPermissionException, DirectoryNotFoundException {
		// Keys of the result are the ones the store returns, not necessarily the keys passed in.
		// get2FASettingsForGroup looks its own key up in this map.
		HashMap<String, BelvoLixID2FASettings> result = new HashMap<String, BelvoLixID2FASettings>();
		for (String groupMappingKey : groupMappingKeys) {
			String groupname = BelvoLixIDMappingUtils.getGroupNameFromGroupMappingKey(groupMappingKey);
			long dirid = BelvoLixIDMappingUtils.getDirIDFromGroupMappingKey(groupMappingKey);
			// Group settings come from one store only, chosen by isSynchronizable alone. Unlike
			// the IDs, there is no fallback to the other store.
			if (BelvoLixIDCommonStaticAccessor.isSynchronizable())
				result.putAll(BelvoLixIDMappingExtractor.get2FAGroupMappingsForGroup(groupname, dirid));
			else
				result.putAll(BelvoLixIDUsersActiveObject.get2FAGroupMappingsForGroup(groupname, dirid));
		}
		// putAll lets a later group's entry replace an earlier entry with the same key. Groups the
		// store knows nothing about add no entry.
		return result;
	}

	/** Settings of one group; fresh settings when the group has none. */
	public BelvoLixID2FASettings get2FASettingsForGroup(String groupName, long dirid) throws OperationFailedException,
			InvalidAuthenticationException, ApplicationPermissionException, DirectoryNotFoundException {
		// Builds the same key form the stores use: "Dev Team" in directory 10001 becomes
		// "dev___team;10001". If the form differs, the lookup below gets null.
		String groupMappingKey = groupName.toLowerCase().replace(" ", "___") + ";" + dirid;
		BelvoLixID2FASettings settings = get2FASettingsForGroups(Collections.singletonList(groupMappingKey)).get(groupMappingKey);
		// A group without stored settings gets fresh settings, which allow the password alone.
		return settings == null ? new BelvoLixID2FASettings() : settings;
	}

	public void save2FAGroupMappings(HashMap<String, BelvoLixID2FASettings> groupMappings) throws GroupNotFoundException,
			OperationFailedException, DirectoryNotFoundException, DirectoryPermissionException, ApplicationPermissionException,
			InvalidAuthenticationException {
		// The store is chosen by isSynchronizable alone, without the write flag that
		// saveBelvoLixIDForUserKey also checks.
		if (BelvoLixIDCommonStaticAccessor.isSynchronizable())
			BelvoLixIDMappingExtractor.save2FAGroupMappings(groupMappings);
		else
			BelvoLixIDUsersActiveObject.save2FAGroupMappings(groupMappings);
	}

	/**
	 * Copies the methods that "from" allows and that are enabled globally into "into"; returns
	 * whether "from" allowed at least one such method.
	 */
	private static boolean addEnabledMethods(BelvoLixID2FASettings into, BelvoLixID2FASettings from) {
		// Only ever sets flags to allowed and never clears them, so repeated calls OR the groups
		// together. The result is true when "from" has at least one globally enabled method, even
		// if "into" had that method already.
		boolean any = false;
		// A group allowing passwordless counts only while passwordless is switched on globally.
		// The four blocks below follow the same rule for their methods.
		if (BelvoLixIDCommonStaticAccessor.getPasswordlessAuthEnabled() && from.getPasswordlessAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed)) {
			into.setPasswordlessAllowed(BelvoLixIDCommonConstants.AuthIsAllowed);
			any = true;
		}
		if (BelvoLixIDCommonStaticAccessor.getTwoStepAuthEnabled() && from.getTwoStepAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed)) {
			into.setTwoStepAllowed(BelvoLixIDCommonConstants.AuthIsAllowed);
			any = true;
		}
		if (BelvoLixIDCommonStaticAccessor.getMailotpAuthEnabled() && from.getMailOtpAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed)) {
			into.setMailOtpAllowed(BelvoLixIDCommonConstants.AuthIsAllowed);
			any = true;
		}
		if (BelvoLixIDCommonStaticAccessor.getTotpAuthEnabled() && from.getTotpAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed)) {
			into.setTotpAllowed(BelvoLixIDCommonConstants.AuthIsAllowed);
			any = true;
		}
		if (BelvoLixIDCommonStaticAccessor.getFidoAuthEnabled() && from.getFidoAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed)) {
			into.setFidoAllowed(BelvoLixIDCommonConstants.AuthIsAllowed);
			any = true;
		}
		return any;
	}

	/**
	 * Effective settings of a user: a method is allowed when it is enabled globally and one of the
	 * user's groups allows it; password login stays allowed only when no method is.
	 */
	public BelvoLixID2FASettings get2FASettingsFromUserKey(String userKey, long dirid) throws OperationFailedException,
			InvalidAuthenticationException, ApplicationPermissionException, DirectoryNotFoundException {
		// Starts from fresh settings (nothing allowed, so the derived password flag is allowed). A
		// user in no group therefore keeps password-only login.
		BelvoLixID2FASettings result = new BelvoLixID2FASettings();
		// Example: group A allows TOTP; group B allows two-step and FIDO, but FIDO is off
		// globally. The user then gets TOTP and two-step, and getPwdAllowed reports not allowed.
		// The boolean result of addEnabledMethods is not needed here.
		for (BelvoLixID2FASettings groupSettings : get2FASettingsForGroups(getGroupMappingKeysForUserKey(userKey, dirid)).values())
			addEnabledMethods(result, groupSettings);
		return result;
	}

	/** Groups that allow at least one globally enabled method, with only those methods. */
	public HashMap<String, BelvoLixID2FASettings> getGroupMappingsWithOptions() throws OperationFailedException, InvalidAuthenticationException,
			ApplicationPermissionException {
		// In table mode the table store's own method produces the whole result; the filtering
		// below runs only in synchronised mode.
		if (!BelvoLixIDCommonStaticAccessor.isSynchronizable())
			return BelvoLixIDUsersActiveObject.getGroupMappingsWithOptions();
		HashMap<String, BelvoLixID2FASettings> result = new HashMap<String, BelvoLixID2FASettings>();
		Set<String> groupMappingKeys;
		try {
			// Only DirectoryNotFoundException is caught here, giving an empty map after logging.
			// The other declared exceptions propagate to the caller.
			groupMappingKeys = getAllUserGroupsMappingKeys();
		} catch (DirectoryNotFoundException e) {
			logger.error("DirectoryNotFoundException on getGroupMappingsWithOptions");
			return result;
		}
		for (String groupMappingKey : groupMappingKeys) {
			String groupname = BelvoLixIDMappingUtils.getGroupNameFromGroupMappingKey(groupMappingKey);
			long dirid = BelvoLixIDMappingUtils.getDirIDFromGroupMappingKey(groupMappingKey);
			// The directory store may return several entries for one group; each is judged on its
			// own.
			for (Map.Entry<String, BelvoLixID2FASettings> entry : BelvoLixIDMappingExtractor.get2FAGroupMappingsForGroup(groupname, dirid).entrySet()) {
				// Fresh settings per entry, so the stored value keeps only the methods that are
				// enabled both globally and for that group.
				BelvoLixID2FASettings enabled = new BelvoLixID2FASettings();
				// Groups whose allowed methods are all switched off globally, or that allow none,
				// are left out of the result.
				if (addEnabledMethods(enabled, entry.getValue()))
					result.put(entry.getKey(), enabled);
			}
		}
		return result;
	}

	/**
	 * Is the logged-in user in a group that allows the BelvoLix ID app (two-step or passwordless)?
	 */
	public boolean checkLoggedinAdminIsInBelvoLixGroup() throws OperationFailedException, ApplicationPermissionException,
			InvalidAuthenticationException, DirectoryNotFoundException {
		// With nobody logged in, the answer is false and no store is read.
		User user = getUserCurrentlyLoggedIn();
		if (user == null)
			return false;
		// The logged-in user's effective settings, merged over his groups and filtered by the
		// global switches.
		BelvoLixID2FASettings settings = get2FASettingsFromUserKey(getUserKeyForUsername(user.getName()), user.getDirectoryId());
		// Only the two app-based methods count here; a group allowing only TOTP, mail OTP or FIDO
		// gives false.
		return settings.getTwoStepAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed)
				|| settings.getPasswordlessAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed);
	}

	/** Is the logged-in user in a group that requires a second factor? */
	public boolean checkLoggedinAdminIsIn2FAGroup() throws OperationFailedException, ApplicationPermissionException,
			InvalidAuthenticationException, DirectoryNotFoundException {
		// With nobody logged in, the answer is false.
		User user = getUserCurrentlyLoggedIn();
		if (user == null)
			return false;
		BelvoLixID2FASettings settings = get2FASettingsFromUserKey(getUserKeyForUsername(user.getName()), user.getDirectoryId());
		// A second factor is required exactly when the password alone is not allowed, which means
		// at least one enabled method is allowed for the user.
		return !settings.getPwdAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed);
	}

	// ---------- BelvoLix IDs ----------

	/** IDs are written to the directory only in synchronised mode with write access. */
	private static boolean writesIDsToDirectory() {
		// Both flags are needed. Synchronised mode without write access reads IDs from the
		// directory but saves them in the tables.
		return BelvoLixIDCommonStaticAccessor.isSynchronizable() && BelvoLixIDCommonStaticAccessor.isSynchronizableWrite();
	}

	/**
	 * Comma-separated IDs of the user, or null. In synchronised mode they come from the directory;
	 * without write access, IDs saved locally are used when the directory holds none.
	 */
	public String getBelvoLixIdStringForApplicationUserKey(String userKey, long dirid) throws OperationFailedException,
			ApplicationPermissionException, InvalidAuthenticationException, DirectoryNotFoundException, UserNotFoundException {
		// In table mode the directory is not consulted.
		if (!BelvoLixIDCommonStaticAccessor.isSynchronizable())
			return BelvoLixIDUsersActiveObject.getBelvoLixIdStringForApplicationUserKey(userKey, dirid);
		String ids = BelvoLixIDMappingExtractor.getBelvoLixIdStringForApplicationUserKey(userKey, dirid);
		// Null and "" both trigger the table lookup, but only without write access. With write
		// access the directory's answer, even null, is final.
		if ((ids == null || ids.isEmpty()) && !writesIDsToDirectory())
			ids = BelvoLixIDUsersActiveObject.getBelvoLixIdStringForApplicationUserKey(userKey, dirid);
		// Example: synchronised and read-only, the directory holds nothing, and the tables hold
		// "alice,alice2". The result is "alice,alice2".
		return ids;
	}

	/** Stores the user's comma-separated IDs; "" clears them. */
	public void saveBelvoLixIDForUserKey(String userKey, long dirid, String belvoLixIds) throws OperationFailedException,
			ApplicationPermissionException, InvalidAuthenticationException, DirectoryPermissionException, DirectoryNotFoundException,
			UserNotFoundException, OperationNotPermittedException, NamingException {
		// Uses the same two flags as the reads above, so an ID saved here is found again by
		// getBelvoLixIdStringForApplicationUserKey in every mode.
		if (writesIDsToDirectory())
			BelvoLixIDMappingExtractor.saveBelvoLixIDForUserKey(userKey, dirid, belvoLixIds);
		else
			BelvoLixIDUsersActiveObject.saveBelvoLixIDForUserKey(userKey, dirid, belvoLixIds);
	}

	/** Mapping key ("userKey:dirid") of the user owning the ID (ignoring case), or null. */
	public String getMappingKeyForBelvoLixID(String belvoLixId) throws OperationFailedException, ApplicationPermissionException,
			InvalidAuthenticationException, DirectoryNotFoundException {
		// A null user key means no mapping is left out of the search.
		return findMappingKey(belvoLixId, null, 0);
	}

	/**
	 * Like getMappingKeyForBelvoLixID, leaving out the mapping of the user notSameUserKey in
	 * directory notSameDirid (no user is left out when notSameUserKey is null).
	 */
	private String findMappingKey(String belvoLixId, String notSameUserKey, long notSameDirid) throws OperationFailedException,
			ApplicationPermissionException, InvalidAuthenticationException {
		String mappingKey = null;
		// The directory is searched first in synchronised mode; the tables are searched in table
		// mode and as a fallback.
		if (BelvoLixIDCommonStaticAccessor.isSynchronizable()) {
			// The excluded mapping is passed in the "userKey:dirid" form, or as null when nobody
			// is to be left out.
			mappingKey = BelvoLixIDMappingExtractor.getMappingKeyForBelvoLixId(belvoLixId,
					notSameUserKey == null ? null : notSameUserKey + ":" + notSameDirid);
			// A hit in the directory is returned. With write access a miss is final too, since the
			// tables are not used for IDs then.
			if (mappingKey != null || writesIDsToDirectory())
				return mappingKey;
		}
		// The table store answers in the array layout of duplicateResult: found flag, directory
		// id, user key.
		Object[] found = notSameUserKey == null ? BelvoLixIDUsersActiveObject.checkDuplicates(belvoLixId)
				: BelvoLixIDUsersActiveObject.checkDuplicates(belvoLixId, notSameUserKey, notSameDirid);
		// Rebuilds the mapping key from that array, e.g. {true, "10001", "u42"} gives "u42:10001".
		// Anything other than Boolean.TRUE in the first slot counts as not found.
		return Boolean.TRUE.equals(found[0]) ? found[2] + ":" + found[1] : null;
	}

	/** {Boolean found, String dirid, String userKey}; dirid and userKey are null when not found. */
	private static Object[] duplicateResult(String mappingKey) {
		// Both null and "" give {false, null, null}.
		Object[] result = new Object[3];
		if (mappingKey == null || mappingKey.isEmpty()) {
			result[0] = false;
			return result;
		}
		// The key is split at its first ':'. The precondition is that any non-empty key contains
		// one, because an index of -1 would make substring(0, index) throw.
		int index = mappingKey.indexOf(":");
		result[0] = true;
		// Example: "u42:10001" gives {true, "10001", "u42"}, with the directory id kept as a
		// String.
		result[1] = mappingKey.substring(index + 1);
		result[2] = mappingKey.substring(0, index);
		return result;
	}

	/** Whether another user already owns the ID: {Boolean found, String dirid, String userKey}. */
	public Object[] checkDuplicates(String belvoLixId) throws OperationFailedException, ApplicationPermissionException,
			InvalidAuthenticationException, DirectoryNotFoundException {
		// The layout matches what BelvoLixIDUsersActiveObject.checkDuplicates returns, so callers
		// handle both modes the same way.
		return duplicateResult(findMappingKey(belvoLixId, null, 0));
	}

	/** Like checkDuplicates, leaving out the given user's own mapping. */
	public Object[] checkDuplicatesWithUserKey(String belvoLixId, long dirid, String userKey) throws OperationFailedException,
			ApplicationPermissionException, InvalidAuthenticationException, DirectoryNotFoundException {
		// The parameter order differs between the two methods: this one takes (id, dirid,
		// userKey), while findMappingKey takes (id, userKey, dirid).
		return duplicateResult(findMappingKey(belvoLixId, userKey, dirid));
	}

	/** Mapping key to IDs, for those of the users that have IDs in the store in use. */
	public Map<String, String[]> getBelvoLixIDMappingForUsers(List<User> users) throws OperationFailedException, ApplicationPermissionException,
			InvalidAuthenticationException, DirectoryNotFoundException {
		// In table mode the tables answer alone.
		if (!BelvoLixIDCommonStaticAccessor.isSynchronizable())
			return BelvoLixIDUsersActiveObject.getBelvoLixIdUserMappings(users);
		Map<String, String[]> mappings = BelvoLixIDMappingExtractor.getBelvoLixIdUserMappings(users);
		// In synchronised read-only mode the table entries fill gaps. A user with IDs in the
		// directory keeps those even if the tables hold others.
		if (!writesIDsToDirectory()) {
			for (Map.Entry<String, String[]> entry : BelvoLixIDUsersActiveObject.getBelvoLixIdUserMappings(users).entrySet()) {
				if (!mappings.containsKey(entry.getKey()))
					mappings.put(entry.getKey(), entry.getValue());
			}
		}
		return mappings;
	}

	/** Removes mappings of users or directories that no longer exist and completes old keys. */
	public void checkDataIntegrity() {
		// Runs on the tables only, whatever the synchronisation mode.
		BelvoLixIDUsersActiveObject.checkDataIntegrityInvoked();
	}

	// ---------- activated methods, login options, trusted devices, IPs ----------

	/** Methods the user has activated; never null. */
	public BelvoLixID2FAActivatedSettings get2FAActivatedSettingsFromUserKey(String userKey, long dirid) throws OperationFailedException,
			ApplicationPermissionException, InvalidAuthenticationException, BelvoLixIDRESTException, UserNotFoundException, DirectoryNotFoundException {
		// Read by isSynchronizable alone, like the group settings.
		if (BelvoLixIDCommonStaticAccessor.isSynchronizable())
			return BelvoLixIDMappingExtractor.get2FAActivatedSettingsFromUserKey(userKey, dirid);
		return BelvoLixIDUsersActiveObject.get2FAActivatedSettingsFromUserKey(userKey, dirid);
	}

	public void save2FAActivatedSettingsForUserKey(String userKey, long dirid, BelvoLixID2FAActivatedSettings settings) throws OperationFailedException,
			ApplicationPermissionException, InvalidAuthenticationException, DirectoryPermissionException, DirectoryNotFoundException, UserNotFoundException {
		// Saved to the same store the read above uses, so a save is always read back from the same
		// place.
		if (BelvoLixIDCommonStaticAccessor.isSynchronizable())
			BelvoLixIDMappingExtractor.save2FAActivatedSettingsForUserKey(userKey, dirid, settings);
		else
			BelvoLixIDUsersActiveObject.save2FAActivatedSettingsForUserKey(userKey, dirid, settings);
	}

	/** "id", "totp", "fido", "mail-otp", "none"/"" or null. */
	public String getMethodToActivate(String userKey, long dirid) throws OperationFailedException, ApplicationPermissionException,
			InvalidAuthenticationException, DirectoryNotFoundException, UserNotFoundException {
		// The activation method is always kept in the tables, even in synchronised mode. The same
		// holds for the last method, trusted devices and IPs below.
		return BelvoLixIDUsersActiveObject.getMethodToActivate(userKey, dirid);
	}

	public void saveMethodToActivate(String userKey, long dirid, String method) throws OperationFailedException, DirectoryPermissionException,
			ApplicationPermissionException, InvalidAuthenticationException, UserNotFoundException, DirectoryNotFoundException {
		// Same table store as getMethodToActivate.
		BelvoLixIDUsersActiveObject.saveMethodToActivate(userKey, dirid, method);
	}

	/** "id", "totp", "fido", "mail-otp" or null. */
	public String getLastMethodUsed(String userKey, long dirid) throws OperationFailedException, ApplicationPermissionException,
			InvalidAuthenticationException, DirectoryNotFoundException, UserNotFoundException {
		// A table read, whatever the synchronisation mode.
		return BelvoLixIDUsersActiveObject.getLastMethodUsed(userKey, dirid);
	}

	public void saveLastMethodUsed(String userKey, long dirid, String method) throws OperationFailedException, ApplicationPermissionException,
			InvalidAuthenticationException, DirectoryPermissionException, DirectoryNotFoundException, UserNotFoundException {
		// Same table store as getLastMethodUsed.
		BelvoLixIDUsersActiveObject.saveLastMethodUsed(userKey, dirid, method);
	}

	/** A new trusted-device token for the user's browser (user agent). */
	public BelvoLixIDTrustDeviceToken createTrustDeviceToken(String userKey, long dirId, String userAgent) throws UserNotFoundException,
			OperationFailedException, DirectoryNotFoundException, InvalidAuthenticationException, ApplicationPermissionException,
			DirectoryPermissionException {
		// Tokens live only in the tables, so a synchronised directory does not carry them between
		// installations.
		return BelvoLixIDUsersActiveObject.createTrustDeviceToken(userKey, dirId, userAgent);
	}

	/** The user's unexpired token with this value and user agent, or null. */
	public BelvoLixIDTrustDeviceToken getTrustDeviceToken(String userKey, long dirId, String tokenValue, String userAgent)
			throws UserNotFoundException, OperationFailedException, DirectoryNotFoundException, InvalidAuthenticationException,
			ApplicationPermissionException, DirectoryPermissionException {
		// Both the token value and the user agent are passed, so the table store can match the
		// browser as well as the value.
		return BelvoLixIDUsersActiveObject.getTrustDeviceToken(userKey, dirId, tokenValue, userAgent);
	}

	/** Stores the address text of the user's last login. */
	public void saveIPForUserKey(String userKey, long dirid, String ipText) {
		// Kept in the tables in every mode.
		BelvoLixIDUsersActiveObject.addIPToMapping(userKey, dirid, ipText);
	}

	/** Mapping key to the address text of the last login. */
	public TreeMap<String, String> getIPMappings() {
		// The map type is a TreeMap, keyed by mapping key.
		return BelvoLixIDUsersActiveObject.getIPMappings();
	}

	// ---------- texts of audit entries and mails ----------

	private static String text(String key, Serializable... arguments) {
		// The arguments fill the placeholders of the resolved text in the order they are passed,
		// so each caller below must keep the order the key expects.
		return BelvoLixIDCommonStaticAccessor.getI18nResolver().getText(key, arguments);
	}

	private static String nameOf(User user) {
		// A missing user gives "", so a greeting or mail text still renders.
		if (user == null)
			return "";
		String displayName = user.getDisplayName();
		// Null or empty display names fall back to the login name.
		return displayName == null || displayName.isEmpty() ? user.getName() : displayName;
	}

	private static String greeting(User user) {
		// The blank line separates the greeting from the body that each builder appends.
		return text("secsignid.mail.body.hello", nameOf(user)) + "\n\n";
	}

	public String getAllowedStringForBoolean(boolean allowed) {
		// Resolves to the localised word for allowed or not allowed, used for the six method
		// values in the 2FA mails.
		return text(allowed ? "secsignid.allowed" : "secsignid.notallowed");
	}

	/** To a member of the inform group: the ID of user was changed by changedBy. */
	public String getChangeMailForUserToInform(User user, User changedBy, User userToInform, String belvoLixID) {
		// Arguments in order: changed user, new ID, changer. The greeting goes to the recipient,
		// not to the changed user.
		return greeting(userToInform) + text("secsignid.mail.body.secsignid.changed.inform", nameOf(user), belvoLixID, nameOf(changedBy));
	}

	/** To the user: the 2FA methods allowed for you now. */
	public String getChange2FAMailForUser(User user, boolean pwd, boolean passwordless, boolean twoStep, boolean mailOtp, boolean totp, boolean fido) {
		// The six values follow the fixed order password, passwordless, two-step, mail OTP, TOTP,
		// FIDO, which the key's placeholders must match.
		return greeting(user) + text("secsignid.mail.body.2fa.changed", getAllowedStringForBoolean(pwd), getAllowedStringForBoolean(passwordless),
				getAllowedStringForBoolean(twoStep), getAllowedStringForBoolean(mailOtp), getAllowedStringForBoolean(totp),
				getAllowedStringForBoolean(fido));
	}

	/** To a member of the inform group: changedBy changed the 2FA methods of a group. */
	public String getChange2FAMailForGroupToInform(User userToInform, User changedBy, String groupnameChanged, boolean pwd, boolean passwordless,
			boolean twoStep, boolean mailOtp, boolean totp, boolean fido) {
		// Group name and changer come first, then the six method values in the same order as
		// getChange2FAMailForUser.
		return greeting(userToInform) + text("secsignid.mail.body.2fa.changed.group", groupnameChanged, nameOf(changedBy),
				getAllowedStringForBoolean(pwd), getAllowedStringForBoolean(passwordless), getAllowedStringForBoolean(twoStep),
				getAllowedStringForBoolean(mailOtp), getAllowedStringForBoolean(totp), getAllowedStringForBoolean(fido));
	}

	/** To the user: changedBy set your BelvoLix ID. */
	public String getChangeMailForBelvoLixIDToUser(User user, User changedBy, String belvoLixID) {
		// Here the ID comes before the changer, unlike the inform-group mail, where the changed
		// user comes first.
		return greeting(user) + text("secsignid.mail.body.secsignid.changed", belvoLixID, nameOf(changedBy));
	}

	public String getChangeMailForBelvoLixIDToUser(User user) {
		// The same key is reused as the method name inside getChangeMailForBelvoLixIDToGroup.
		return greeting(user) + text("secsignid.mail.changed.secsignid.activated");
	}

	public String getChangeMailForTOTPToUser(User user) {
		// The same key is reused as the method name in getChangeMailForTOTPToGroup.
		return greeting(user) + text("secsignid.mail.changed.totp.activated");
	}

	public String getChangeMailForFIDOToUser(User user) {
		// The same key is reused as the method name in getChangeMailForFIDOToGroup.
		return greeting(user) + text("secsignid.mail.changed.fido.activated");
	}

	public String getChangeMailForMailOTPToUser(User user) {
		// The same key is reused as the method name in getChangeMailForMailOTPToGroup.
		return greeting(user) + text("secsignid.mail.changed.mailotp.activated");
	}

	/** To a member of the inform group: changedUser activated a method. */
	private static String getActivatedMailToGroup(User changedUser, User userToInform, String activatedKey) {
		// The method's text is resolved first and then passed as the second argument of the inform
		// text, after the changed user's name.
		return greeting(userToInform) + text("secsignid.mail.body.activated.inform", nameOf(changedUser), text(activatedKey));
	}

	public String getChangeMailForTOTPToGroup(User changedUser, User userToInform) {
		// Reuses the TOTP activation text that the user mail shows.
		return getActivatedMailToGroup(changedUser, userToInform, "secsignid.mail.changed.totp.activated");
	}

	public String getChangeMailForFIDOToGroup(User changedUser, User userToInform) {
		// Reuses the FIDO activation text that the user mail shows.
		return getActivatedMailToGroup(changedUser, userToInform, "secsignid.mail.changed.fido.activated");
	}

	public String getChangeMailForBelvoLixIDToGroup(User changedUser, User userToInform) {
		// Reuses the BelvoLix ID activation text that the user mail shows.
		return getActivatedMailToGroup(changedUser, userToInform, "secsignid.mail.changed.secsignid.activated");
	}

	public String getChangeMailForMailOTPToGroup(User changedUser, User userToInform) {
		// Reuses the mail OTP activation text that the user mail shows.
		return getActivatedMailToGroup(changedUser, userToInform, "secsignid.mail.changed.mailotp.activated");
	}

	/** To a member of the inform group: changedBy changed a plugin setting. */
	public String getChangeMailForChangeSettingsToGroup(User changedBy, User userToInform, String settingName, String newValue, String oldValue) {
		// The key receives the old value before the new one, the reverse of this method's
		// parameter order, so callers pass (newValue, oldValue) as declared.
		return greeting(userToInform) + text("secsignid.mail.body.setting.changed", settingName, oldValue, newValue, nameOf(changedBy));
	}
}
