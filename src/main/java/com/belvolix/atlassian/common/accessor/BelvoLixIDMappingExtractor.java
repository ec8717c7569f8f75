/*
 * Reads and writes BelvoLix IDs, activated 2FA methods and group 2FA settings as attributes of
 * directory users and groups, always through the data accessor taken from the static accessor.
 * Users are addressed by user key plus directory id, and results are keyed "userKey:dirid"; groups
 * are keyed by a lower-cased name with spaces turned into "___", then ";dirid". Reads choose a
 * Crowd client or the internal directory manager by directory type. Lookups by ID and all bulk
 * deletes scan every directory for entities that carry the attribute, then act on each one.
 */
package com.belvolix.atlassian.common.accessor;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.embedded.api.GroupWithAttributes;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.InvalidAuthenticationException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryPermissionException;
import com.atlassian.crowd.model.user.UserWithAttributes;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.builder.Restriction;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.restriction.PropertyUtils;
import com.atlassian.crowd.service.client.CrowdClient;
import com.belvolix.atlassian.common.data.BelvoLixID2FAActivatedSettings;
import com.belvolix.atlassian.common.data.BelvoLixID2FASettings;
import com.belvolix.atlassian.common.interfaces.BelvoLixIDDataAccessor;
import com.belvolix.atlassian.common.util.BelvoLixIDMappingUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The synchronised store: BelvoLix IDs, activated methods and group 2FA settings kept as
 * attributes of the users and groups in the directories (Crowd REST or internal directory),
 * reached through the data accessor. User attribute "secsignid" holds the comma-separated IDs,
 * "belvolix.activated" the activated methods; group attribute "belvolix.twofa" the group's 2FA
 * settings. The other attributes are the per-method ones of older versions.
 */
public class BelvoLixIDMappingExtractor {

	private static final Logger logger = LoggerFactory.getLogger(BelvoLixIDMappingExtractor.class);

	private static final String ATTR_BELVOLIX_ID = "secsignid";
	private static final String ATTR_ACTIVATED = "belvolix.activated";
	private static final String ATTR_TWOFA = "belvolix.twofa";
	/**
	 * These names are only read by the legacy getters and removed by the bulk deletes; nothing
	 * here writes them.
	 */
	private static final String[] OLD_USER_ATTRS = {"mailotpactive", "usedtotpbefore"};
	private static final String[] OLD_GROUP_ATTRS = {"pwdallowed", "passwordlessallowed", "twostepallowed", "mailotpallowed", "totpallowed"};

	/**
	 * Fetched again on every use instead of cached, so each call uses whatever accessor the static
	 * holder has at that moment.
	 */
	private static BelvoLixIDDataAccessor dataAccessor() {
		return BelvoLixIDCommonStaticAccessor.getBelvoLixIDDataAccessor();
	}

	/**
	 * Example: "Jira Admins" in directory 10001 gives "jira___admins;10001". groupname must be
	 * non-null.
	 */
	private static String groupMappingKey(String groupname, long dirid) {
		return groupname.toLowerCase().replace(" ", "___") + ";" + dirid;
	}

	/** A legacy flag counts as set when it has a value other than "false". */
	private static boolean isSet(String value) {
		// Examples: null, "" or "  " give false, " FALSE " gives false after trimming, while
		// "true", "yes" or "0" give true.
		return value != null && !value.trim().isEmpty() && !value.trim().equalsIgnoreCase("false");
	}

	/** Users of the directory that have the attribute (any value). */
	private static List<User> usersWithAttribute(long dirid, String attribute)
			throws OperationFailedException, DirectoryNotFoundException, InvalidAuthenticationException, ApplicationPermissionException {
		// containing("") matches any value, so this selects users that have the attribute at all;
		// returningAtMost(-1) asks for all results instead of a page.
		EntityQuery<User> query = QueryBuilder.queryFor(User.class, EntityDescriptor.user())
				.with(Restriction.on(PropertyUtils.ofTypeString(attribute)).containing("")).startingAt(0).returningAtMost(-1);
		return dataAccessor().searchUsers(dirid, query);
	}

	/** Names of the groups of the directory that have the attribute (any value). */
	private static List<String> groupsWithAttribute(long dirid, String attribute)
			throws OperationFailedException, DirectoryNotFoundException, InvalidAuthenticationException, ApplicationPermissionException {
		EntityQuery<String> query = QueryBuilder.queryFor(String.class, EntityDescriptor.group())
				.with(Restriction.on(PropertyUtils.ofTypeString(attribute)).containing("")).startingAt(0).returningAtMost(-1);
		// Same search as for users, but it returns only group names, which the callers pass
		// straight to the group attribute calls.
		return dataAccessor().searchGroups(dirid, query);
	}

	/** Value of a user attribute, or null when the directory type has no attributes or the value is absent. */
	private static String getUserAttribute(long dirid, String userKey, String attribute)
			throws OperationFailedException, DirectoryNotFoundException, InvalidAuthenticationException, ApplicationPermissionException, UserNotFoundException {
		BelvoLixIDDataAccessor dataAccessor = dataAccessor();
		// The user key is turned into a username first, because both lookups below search by name.
		Directory directory = dataAccessor.getDirectory(dirid);
		String username = dataAccessor.getUsernameForUserKey(userKey);
		UserWithAttributes user = null;
		// Only Crowd and internal directories are read; any other directory type leaves user null,
		// so the result is null just as for a missing value.
		if (DirectoryType.CROWD.equals(directory.getType())) {
			CrowdClient client = dataAccessor.getCrowdClientForDir(directory);
			// Without a client for the Crowd directory the attribute reads as absent instead of
			// failing.
			if (client != null)
				user = client.getUserWithAttributes(username);
		} else if (DirectoryType.INTERNAL.equals(directory.getType())) {
			user = dataAccessor.getDirectoryManager().findUserWithAttributesByName(dirid, username);
		}
		return user == null ? null : user.getValue(attribute);
	}

	/** Stores the value as the user's attribute; a null or empty value removes the attribute. */
	private static void setUserAttribute(long dirid, String userKey, String attribute, String value)
			throws DirectoryPermissionException, OperationFailedException, UserNotFoundException, DirectoryNotFoundException, InvalidAuthenticationException, ApplicationPermissionException {
		// Only null and "" remove; a whitespace-only string is stored as given.
		if (value == null || value.isEmpty()) {
			dataAccessor().removeUserAttributes(dirid, userKey, attribute);
			return;
		}
		// The attribute is written with exactly one value, the whole string.
		HashMap<String, Set<String>> attributes = new HashMap<String, Set<String>>();
		attributes.put(attribute, Collections.singleton(value));
		dataAccessor().storeUserAttributes(dirid, userKey, attributes);
	}

	private static String getGroupAttribute(long dirid, String groupname, String attribute)
			throws GroupNotFoundException, DirectoryNotFoundException, OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException {
		GroupWithAttributes group = dataAccessor().findGroupWithAttributesByName(dirid, groupname);
		// A null group reads as an absent value, the same as a group without the attribute.
		return group == null ? null : group.getValue(attribute);
	}

	/**
	 * Removes the activated-methods attribute and the old per-method user attributes of every user.
	 */
	public static void deleteAllUser2FASettings() throws DirectoryPermissionException, OperationFailedException, InvalidAuthenticationException,
			ApplicationPermissionException, DirectoryNotFoundException, UserNotFoundException {
		// The new activated-methods attribute and the old per-method ones are removed in one pass
		// over every directory.
		List<String> attributes = new ArrayList<String>();
		attributes.add(ATTR_ACTIVATED);
		Collections.addAll(attributes, OLD_USER_ATTRS);
		for (Directory directory : dataAccessor().getAllDirectories()) {
			long dirid = directory.getId().longValue();
			for (String attribute : attributes) {
				// Neither a UserNotFoundException nor a DirectoryNotFoundException is caught here,
				// so one failure stops all remaining removals.
				for (User user : usersWithAttribute(dirid, attribute))
					dataAccessor().removeUserAttributes(dirid, dataAccessor().getUserKeyForUsername(user.getName()), attribute);
			}
		}
	}

	/**
	 * Removes the BelvoLix ID attribute of every user. Users or directories that vanished meanwhile
	 * are skipped.
	 */
	public static void deleteLocalMappings() throws DirectoryPermissionException, OperationFailedException, InvalidAuthenticationException,
			ApplicationPermissionException {
		for (Directory directory : dataAccessor().getAllDirectories()) {
			long dirid = directory.getId().longValue();
			// The try sits around each directory, so a vanished directory skips only that
			// directory and the loop goes on with the next.
			try {
				for (User user : usersWithAttribute(dirid, ATTR_BELVOLIX_ID)) {
					// The inner try skips only the one vanished user and keeps removing the rest
					// of that directory.
					try {
						dataAccessor().removeUserAttributes(dirid, dataAccessor().getUserKeyForUsername(user.getName()), ATTR_BELVOLIX_ID);
					} catch (UserNotFoundException e) {
						logger.debug("User " + user.getName() + " vanished while deleting mappings");
					}
				}
			} catch (DirectoryNotFoundException e) {
				logger.debug("Directory " + dirid + " vanished while deleting mappings");
			}
		}
	}

	/**
	 * Removes the group 2FA settings attribute and the old per-method group attributes of every
	 * group.
	 */
	public static void deleteAllOldGroup2FASettings() throws DirectoryPermissionException, OperationFailedException, InvalidAuthenticationException,
			ApplicationPermissionException, DirectoryNotFoundException {
		List<String> attributes = new ArrayList<String>();
		attributes.add(ATTR_TWOFA);
		Collections.addAll(attributes, OLD_GROUP_ATTRS);
		for (Directory directory : dataAccessor().getAllDirectories()) {
			long dirid = directory.getId().longValue();
			for (String attribute : attributes) {
				// A vanished group is logged and skipped, but a DirectoryNotFoundException from
				// the search still ends the whole run.
				for (String groupname : groupsWithAttribute(dirid, attribute)) {
					try {
						dataAccessor().removeGroupAttributes(dirid, groupname, attribute);
					} catch (GroupNotFoundException e) {
						logger.debug("Group " + groupname + " vanished while deleting 2FA settings");
					}
				}
			}
		}
	}

	/**
	 * The group's 2FA settings as a one-entry map keyed by the group mapping key; a group without
	 * settings (or not found) gets fresh settings.
	 */
	public static Map<String, BelvoLixID2FASettings> get2FAGroupMappingsForGroup(String groupname, long dirid)
			throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException {
		HashMap<String, BelvoLixID2FASettings> mappings = new HashMap<String, BelvoLixID2FASettings>();
		// Starts from default settings so a missing group, missing directory, or empty attribute
		// still yields an entry.
		BelvoLixID2FASettings settings = new BelvoLixID2FASettings();
		try {
			String value = getGroupAttribute(dirid, groupname, ATTR_TWOFA);
			if (value != null && !value.trim().isEmpty())
				settings = new BelvoLixID2FASettings(value.trim());
		} catch (GroupNotFoundException e) {
			logger.debug("Group " + groupname + " not found in directory " + dirid);
		} catch (DirectoryNotFoundException e) {
			logger.debug("Directory " + dirid + " not found for group " + groupname);
		}
		// Example: "Dev Team" in directory 3 without the attribute gives {"dev___team;3": default
		// settings}, always exactly one entry.
		mappings.put(groupMappingKey(groupname, dirid), settings);
		return mappings;
	}

	/** All users of all active directories. */
	public static List<User> getAllUsers() throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException,
			DirectoryNotFoundException {
		List<User> users = new ArrayList<User>();
		// No restriction, so every user matches; the one query object is reused for each
		// directory.
		EntityQuery<User> query = QueryBuilder.queryFor(User.class, EntityDescriptor.user()).startingAt(0).returningAtMost(-1);
		for (Directory directory : dataAccessor().getAllDirectories())
			users.addAll(dataAccessor().searchUsers(directory.getId().longValue(), query));
		return users;
	}

	/** The old user attribute "mailotpactive" is set. */
	public static boolean getMailOTPActiveForUserKey(String userKey, long dirid) throws OperationFailedException, DirectoryNotFoundException,
			InvalidAuthenticationException, ApplicationPermissionException, UserNotFoundException {
		// Goes through isSet, so an absent attribute or a stored "false" both read as inactive.
		return isSet(getUserAttribute(dirid, userKey, "mailotpactive"));
	}

	/** The old user attribute "usedtotpbefore" is set. */
	public static boolean getTOTPActiveForUserKey(String userKey, long dirid) throws OperationFailedException, DirectoryNotFoundException,
			InvalidAuthenticationException, ApplicationPermissionException, UserNotFoundException {
		return isSet(getUserAttribute(dirid, userKey, "usedtotpbefore"));
	}

	/**
	 * One-entry map group mapping key to "activate" or "deactivate" from an old per-method group
	 * attribute.
	 */
	private static Map<String, String> getOldMappingForGroup(String groupname, long dirid, String attribute)
			throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException {
		String value = null;
		try {
			// On GroupNotFound or DirectoryNotFound value stays null, which below becomes
			// "deactivate".
			value = getGroupAttribute(dirid, groupname, attribute);
		} catch (GroupNotFoundException e) {
			logger.debug("Group " + groupname + " not found in directory " + dirid);
		} catch (DirectoryNotFoundException e) {
			logger.debug("Directory " + dirid + " not found for group " + groupname);
		}
		HashMap<String, String> mapping = new HashMap<String, String>();
		// Only the exact, case-sensitive "activate" counts; " activate", "ACTIVATE" or null all
		// map to "deactivate".
		mapping.put(groupMappingKey(groupname, dirid), "activate".equals(value) ? "activate" : "deactivate");
		return mapping;
	}

	/**
	 * These four wrappers differ only in the old group attribute they pass to
	 * getOldMappingForGroup.
	 */
	@Deprecated
	public static Map<String, String> getTOTPMappingsForGroup(String groupname, long dirid)
			throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException {
		return getOldMappingForGroup(groupname, dirid, "totpallowed");
	}

	@Deprecated
	public static Map<String, String> getMailOTPMappingsForGroup(String groupname, long dirid)
			throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException {
		return getOldMappingForGroup(groupname, dirid, "mailotpallowed");
	}

	@Deprecated
	public static Map<String, String> getTwoStepMappingsForGroup(String groupname, long dirid)
			throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException {
		return getOldMappingForGroup(groupname, dirid, "twostepallowed");
	}

	@Deprecated
	public static Map<String, String> getPasswordlessMappingsForGroup(String groupname, long dirid)
			throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException {
		return getOldMappingForGroup(groupname, dirid, "passwordlessallowed");
	}

	/** Clears the FIDO flag in the activated methods of every user that has it. */
	public static void resetAllFIDO() throws DirectoryNotFoundException, OperationFailedException, InvalidAuthenticationException,
			ApplicationPermissionException {
		for (Directory directory : dataAccessor().getAllDirectories()) {
			long dirid = directory.getId().longValue();
			// Only users that carry the activated-methods attribute are read, so users without it
			// are never touched.
			for (User user : usersWithAttribute(dirid, ATTR_ACTIVATED)) {
				// Resolved outside the try, so a failure here is not caught by the per-user
				// handler below.
				String userKey = dataAccessor().getUserKeyForUsername(user.getName());
				try {
					BelvoLixID2FAActivatedSettings settings = get2FAActivatedSettingsFromUserKey(userKey, dirid);
					// Saves only when the flag was set, so users without FIDO are not rewritten.
					if (settings.isFidoActive()) {
						settings.setFidoActive(false);
						save2FAActivatedSettingsForUserKey(userKey, dirid, settings);
					}
				} catch (UserNotFoundException | DirectoryPermissionException e) {
					logger.error(e.getClass().getSimpleName() + " on resetting FIDO of " + userKey);
				}
			}
		}
	}

	/** Writes the comma-separated IDs as the user's attribute; "" removes it. */
	public static void saveBelvoLixIDForUserKey(String userKey, long dirid, String belvoLixIds) throws DirectoryPermissionException,
			OperationFailedException, UserNotFoundException, DirectoryNotFoundException, InvalidAuthenticationException, ApplicationPermissionException {
		setUserAttribute(dirid, userKey, ATTR_BELVOLIX_ID, belvoLixIds);
	}

	/** The user's comma-separated IDs, or null when none are stored. */
	public static String getBelvoLixIdStringForApplicationUserKey(String userKey, long dirid) throws OperationFailedException,
			DirectoryNotFoundException, InvalidAuthenticationException, ApplicationPermissionException, UserNotFoundException {
		return getUserAttribute(dirid, userKey, ATTR_BELVOLIX_ID);
	}

	/** The user's activated methods; all off when none are stored. */
	public static BelvoLixID2FAActivatedSettings get2FAActivatedSettingsFromUserKey(String userKey, long dirid) throws OperationFailedException,
			DirectoryNotFoundException, InvalidAuthenticationException, ApplicationPermissionException, UserNotFoundException {
		String value = getUserAttribute(dirid, userKey, ATTR_ACTIVATED);
		// A missing or blank attribute gives all methods off instead of reaching the string
		// parser.
		if (value == null || value.trim().isEmpty())
			return new BelvoLixID2FAActivatedSettings();
		// The trimmed value must be in the form that save2FAActivatedSettingsForUserKey writes
		// with toString.
		return new BelvoLixID2FAActivatedSettings(value.trim());
	}

	/**
	 * settings must be non-null; its toString is the stored form, and an empty string removes the
	 * attribute through setUserAttribute.
	 */
	public static void save2FAActivatedSettingsForUserKey(String userKey, long dirid, BelvoLixID2FAActivatedSettings settings)
			throws DirectoryPermissionException, OperationFailedException, UserNotFoundException, DirectoryNotFoundException,
			InvalidAuthenticationException, ApplicationPermissionException {
		setUserAttribute(dirid, userKey, ATTR_ACTIVATED, settings.toString());
	}

	/** Writes each group's settings (keyed by group mapping key) as the group's attribute. */
	public static void save2FAGroupMappings(HashMap<String, BelvoLixID2FASettings> groupMappings) throws DirectoryPermissionException,
			OperationFailedException, GroupNotFoundException, DirectoryNotFoundException, InvalidAuthenticationException, ApplicationPermissionException {
		for (Map.Entry<String, BelvoLixID2FASettings> entry : groupMappings.entrySet()) {
			// The group name and directory id come back out of the mapping key, so maps built by
			// get2FAGroupMappingsForGroup can be passed back here.
			String groupname = BelvoLixIDMappingUtils.getGroupNameFromGroupMappingKey(entry.getKey());
			long dirid = BelvoLixIDMappingUtils.getDirIDFromGroupMappingKey(entry.getKey());
			HashMap<String, Set<String>> attributes = new HashMap<String, Set<String>>();
			attributes.put(ATTR_TWOFA, Collections.singleton(entry.getValue().toString()));
			// Errors are not caught per entry: a GroupNotFoundException stops the loop, and
			// entries already written stay written, in HashMap order.
			dataAccessor().storeGroupAttributes(dirid, groupname, attributes);
		}
	}

	/**
	 * Mapping key ("userKey:dirid") of the user whose IDs contain the ID (ignoring case), leaving
	 * out the mapping key given as notSame (may be null); null when there is none.
	 */
	public static String getMappingKeyForBelvoLixId(String belvoLixId, String notSame) throws OperationFailedException,
			InvalidAuthenticationException, ApplicationPermissionException {
		// A null ID cannot match, so the scan is skipped.
		if (belvoLixId == null)
			return null;
		for (Directory directory : dataAccessor().getAllDirectories()) {
			long dirid = directory.getId().longValue();
			try {
				for (User user : usersWithAttribute(dirid, ATTR_BELVOLIX_ID)) {
					String userKey = dataAccessor().getUserKeyForUsername(user.getName());
					// Built the same way as in getBelvoLixIdUserMappings, so notSame can be a key
					// taken from there to exclude the user being edited.
					String mappingKey = userKey + ":" + dirid;
					if (mappingKey.equals(notSame))
						continue;
					try {
						// The attribute is read again per user, so the stored IDs are split fresh,
						// never taken from the search result.
						for (String id : BelvoLixIDMappingUtils.getArrayOfBelvoLixIds(getUserAttribute(dirid, userKey, ATTR_BELVOLIX_ID))) {
							// The search ID is trimmed and compared ignoring case, so " ALICE "
							// matches a stored entry "alice"; the first match in directory order
							// wins.
							if (id.equalsIgnoreCase(belvoLixId.trim()))
								return mappingKey;
						}
					} catch (UserNotFoundException e) {
						logger.debug("User " + user.getName() + " vanished while searching " + belvoLixId);
					}
				}
			} catch (DirectoryNotFoundException e) {
				// A vanished directory only skips that directory; the search continues in the next
				// one.
				logger.debug("Directory " + dirid + " vanished while searching " + belvoLixId);
			}
		}
		return null;
	}

	/** Mapping key to IDs for those of the users that have IDs. */
	public static Map<String, String[]> getBelvoLixIdUserMappings(List<User> users) throws OperationFailedException,
			DirectoryNotFoundException, InvalidAuthenticationException, ApplicationPermissionException {
		HashMap<String, String[]> mappings = new HashMap<String, String[]>();
		// The HashSet removes duplicate users by equality, so each user is read only once; null
		// entries are skipped below.
		for (User user : new HashSet<User>(users)) {
			if (user == null)
				continue;
			String userKey = dataAccessor().getUserKeyForUsername(user.getName());
			try {
				// Each user is read in its own directory, taken from the user object, not from a
				// caller-supplied id.
				String ids = getBelvoLixIdStringForApplicationUserKey(userKey, user.getDirectoryId());
				// Users whose attribute is missing or blank get no entry at all, so a missing key
				// means no IDs.
				if (ids != null && !ids.trim().isEmpty())
					mappings.put(userKey + ":" + user.getDirectoryId(), BelvoLixIDMappingUtils.getArrayOfBelvoLixIds(ids));
			} catch (UserNotFoundException e) {
				logger.debug("User " + user.getName() + " vanished while reading mappings");
			}
		}
		return mappings;
	}
}
