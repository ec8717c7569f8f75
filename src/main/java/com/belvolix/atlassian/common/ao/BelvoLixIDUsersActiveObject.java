/*
 * Keeps the plugin's per-user and per-group authentication data in Active Objects tables:
 * user-to-id mappings, login options and activation flags, trusted-device tokens, IP mappings and
 * per-group method permissions. Every method that uses ActiveObjects gets it from
 * BelvoLixIDAOWrapper and skips the database when it is null, returning null, false, an empty
 * result or nothing. Users are addressed by a mapping key "userKey:directoryId"; the login-option
 * methods lowercase the user key first, while the user, IP and trust-token methods use it as
 * given. Duplicate checks use getMappingsContainingBelvoLixID, which retries with a quoted column
 * name when the unquoted query throws.
 */
package com.belvolix.atlassian.common.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.belvolix.atlassian.common.accessor.BelvoLixIDCommonStaticAccessor;
import com.belvolix.atlassian.common.data.BelvoLixID2FAActivatedSettings;
import com.belvolix.atlassian.common.data.BelvoLixID2FASettings;
import com.belvolix.atlassian.common.data.BelvoLixIDTrustDeviceToken;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTDevicesResponse;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTException;
import com.belvolix.atlassian.common.rest.BelvoLixIDServerRESTConnector;
import com.belvolix.atlassian.common.util.BelvoLixIDCommonConstants;
import com.belvolix.atlassian.common.util.BelvoLixIDMappingUtils;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.java.ao.ActiveObjectsException;
import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static methods and no instance state; each call opens its own transaction, so callers
 * can use these methods in any order.
 */
public class BelvoLixIDUsersActiveObject {

	/**
	 * Shared by all static methods; the id-lookup methods log their candidate mappings as a table
	 * at debug level.
	 */
	private static final Logger logger = LoggerFactory
			.getLogger(BelvoLixIDUsersActiveObject.class);

	/**
	 * Clears the user-id, IP, login-option, login-token, session and QR tables in one transaction.
	 * Trust-device tokens and group settings are left untouched.
	 */
	public static void deleteLocalMappings() {
		final ActiveObjects ao = BelvoLixIDAOWrapper.getActiveObjects();
		
		if (ao == null) {
			return; 
		}

		// All six deletions share one transaction, so a failure in any of them leaves every table
		// as it was.
		ao.executeInTransaction(new TransactionCallback<Boolean>() {
			@Override
			public Boolean doInTransaction() {
				BelvoLixIDCUsers[] userPairs = ao.find(BelvoLixIDCUsers.class);
				for (BelvoLixIDCUsers belvoLixIDUsers : userPairs) {
					ao.delete(belvoLixIDUsers);
				}
				BelvoLixIDCIPs[] ipPairs = ao.find(BelvoLixIDCIPs.class);
				for (BelvoLixIDCIPs ipPair : ipPairs) {
					ao.delete(ipPair);
				}
				BelvoLixIDCLoginOptions[] loginOptions = ao.find(BelvoLixIDCLoginOptions.class);
				for (BelvoLixIDCLoginOptions options : loginOptions) {
					ao.delete(options);
				}
				BelvoLixIDCLoginTokens[] loginTokens = ao.find(BelvoLixIDCLoginTokens.class);
				for (BelvoLixIDCLoginTokens tokens : loginTokens) {
					ao.delete(tokens);
				}
				BelvoLixIDSession[] sessions = ao.find(BelvoLixIDSession.class);
				for (BelvoLixIDSession session : sessions) {
					ao.delete(session);
				}
				BelvoLixIDCQR[] qrCodes = ao.find(BelvoLixIDCQR.class);
				for (BelvoLixIDCQR qrCode : qrCodes) {
					ao.delete(qrCode);
				}
				return Boolean.TRUE;
			}
		});
	}

	/**
	 * Returns the mapping key of the first user whose stored ids contain the given id, ignoring
	 * case and surrounding spaces, or null. Candidates come from getMappingsContainingBelvoLixID.
	 * Because they sit in a HashMap, the key returned when several users match depends on hash
	 * order.
	 */
	public static String getMappingKeyForBelvoLixId(String belvoLixId) {

		if (belvoLixId == null) {
			return null;
		}

		/**
		 * HashMap<String, String[]> mappings is <key, secsignids[]>
		 * 
		 * e.g. {key1: [secsignid1, secsignid2]}, { key2, [secsignid3] }
		 */
		HashMap<String, String[]> mappings = getMappingsContainingBelvoLixID(belvoLixId);

		// The formatted header is only for debug output; if formatting throws
		// IllegalArgumentException, a plain header is logged instead.
		try {
			logger.debug(String.format("%-15s %s   %s", "confluenceUserName",
					"<>", "belvoLixIds"));
			logger.debug(String.format("%-15s %s   %s", "------------", "  ",
					"----------"));
		} catch (java.lang.IllegalArgumentException ex) {
			logger.debug("jiraUserName <> belvoLixIds");
		}

		for (Iterator<String> it = mappings.keySet().iterator(); it.hasNext();) {
			String mappingKey = it.next();

			String[] belvoLixIds = mappings.get(mappingKey);

			// Logs one row per candidate mapping, with the same plain-text fallback as the header.
			try {
				logger.debug(String.format("  %-13s %s   %s", mappingKey, "<>",
						BelvoLixIDMappingUtils.getBelvoLixIdString(belvoLixIds)));
			} catch (java.lang.IllegalArgumentException ex) {
				logger.debug(mappingKey
						+ "<>"
						+ BelvoLixIDMappingUtils.getBelvoLixIdString(belvoLixIds));
			}

			// A null or empty id array is skipped, so a row with no parsable ids never matches.
			if (belvoLixIds != null && belvoLixIds.length > 0) {

				for (int i = 0; i < belvoLixIds.length; i++) {

					// Trimming writes back into the array built for this lookup, so " abc " in
					// storage matches "ABC".
					belvoLixIds[i] = belvoLixIds[i].trim();

					if (belvoLixIds[i].equalsIgnoreCase(belvoLixId)) {
						return mappingKey;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Reads the raw id string stored for "userKey:dirid" by primary key. The user key is not
	 * lowercased here, so it must match the stored case exactly. A missing row, a null key or a
	 * missing AO instance all give null; the last two are also logged as errors.
	 */
	public static String getBelvoLixIdStringForApplicationUserKey(
			String userKey, final long dirid) {

		final ActiveObjects ao = BelvoLixIDAOWrapper.getActiveObjects();
		
		if (ao == null) {
			logger.error("Cannot get belvolix ids for an application user. AO instance is null.");
			return null;
		}
		
		if (userKey == null) {
			logger.error("Cannot get belvolix ids for an application user. Application user name is null.");
			return null;
		}

		logger.debug("Get belvolix ids for application user '" + userKey + "'");

		// A single primary-key read; the result is the unsplit stored string, which callers break
		// up with BelvoLixIDMappingUtils.getArrayOfBelvoLixIds.
		String belvoLixId = ao
				.executeInTransaction(new TransactionCallback<String>() {
					@Override
					public String doInTransaction() {

						BelvoLixIDCUsers belvoLixIdUserPair = ao.get(
								BelvoLixIDCUsers.class, userKey + ":" + dirid);

						if (belvoLixIdUserPair != null) {
							return belvoLixIdUserPair.getBelvoLixId();
						}
						return null;
					}
				});

		logger.debug("Found " + belvoLixId + " belvolix ids for application user '"
				+ userKey + "'");
		return belvoLixId;
	}
	
	/**
	 * Reports whether the id is already mapped to some other user. Slot 0 holds a Boolean. When a
	 * match is found, slot 1 holds the directory id as a string and slot 2 holds the user key.
	 * Otherwise slots 1 and 2 stay null. The caller's own "username:dirid" row is excluded, so
	 * re-saving a user's own id is not a duplicate.
	 */
	public static Object[] checkDuplicates(String secsignid, String username, long dirid) {
		Object[] result = new Object[3];
		String duplicateUserMappingKey = getMappingKeyForBelvoLixIdNotSame(secsignid, username, dirid); 
		if (duplicateUserMappingKey != null && !duplicateUserMappingKey.equals("")) {

			// The key is split at its first colon. For "jdoe:10000", slot 2 gets "jdoe" and slot 1
			// gets "10000".
			int index = duplicateUserMappingKey.indexOf(":");
			String diridString = duplicateUserMappingKey.substring(index+1);
			String userKeyFound = duplicateUserMappingKey.substring(0, index);
			result[0] = true;
			result[1] = diridString;
			result[2] = userKeyFound;
			return result;
		}
		else {
			result[0] = false;
			result[1] = null;
			return result;
		}
	}
	
	/**
	 * Same result layout as the three-argument overload, but no user is excluded, so any existing
	 * owner of the id counts as a duplicate.
	 */
	public static Object[] checkDuplicates(String secsignid) {
		Object[] result = new Object[3];

		String duplicateUserMappingKey = getMappingKeyForBelvoLixId(secsignid);
		
		if (duplicateUserMappingKey != null && !duplicateUserMappingKey.equals("")) {

			int index = duplicateUserMappingKey.indexOf(":");
			String diridString = duplicateUserMappingKey.substring(index+1);
			String userKeyFound = duplicateUserMappingKey.substring(0, index);
			result[0] = true;
			result[1] = diridString;
			result[2] = userKeyFound;
			return result;
		}
		else {
			result[0] = false;
			result[1] = null;
			return result;
		}
	}
	
	/**
	 * Like getMappingKeyForBelvoLixId, but ignores the mapping of the given user, so an id already
	 * owned by that same user is not reported as a duplicate.
	 */
	private static String getMappingKeyForBelvoLixIdNotSame(String belvoLixId, String userKey, long dirid) {

		// A null id means there is nothing to look up and so no duplicate.
		if (belvoLixId == null) {
			return null;
		}

		/**
		 * HashMap<String, String[]> mappings is <key, secsignids[]>
		 * 
		 * e.g. {key1: [secsignid1, secsignid2]}, { key2, [secsignid3] }
		 */
		HashMap<String, String[]> mappings = getMappingsContainingBelvoLixID(belvoLixId);

		try {
			logger.debug(String.format("%-15s %s   %s", "jiraUserName",
					"<>", "belvoLixIds"));
			logger.debug(String.format("%-15s %s   %s", "------------", "  ",
					"----------"));
		} catch (java.lang.IllegalArgumentException ex) {
			logger.debug("jiraUserName <> belvoLixIds");
		}

		for (Iterator<String> it = mappings.keySet().iterator(); it.hasNext();) {
			String mappingKey = it.next();

			String[] belvoLixIds = mappings.get(mappingKey);

			try {
				logger.debug(String.format("  %-13s %s   %s", mappingKey, "<>",
						BelvoLixIDMappingUtils.getBelvoLixIdString(belvoLixIds)));
			} catch (java.lang.IllegalArgumentException ex) {
				logger.debug(mappingKey
						+ "<>"
						+ BelvoLixIDMappingUtils.getBelvoLixIdString(belvoLixIds));
			}

			if (belvoLixIds != null && belvoLixIds.length > 0) {

				for (int i = 0; i < belvoLixIds.length; i++) {

					belvoLixIds[i] = belvoLixIds[i].trim();

					// The exclusion compares the whole key case-sensitively, so a stored "JDoe:1"
					// is still reported when the caller passes "jdoe" and 1.
					if (belvoLixIds[i].equalsIgnoreCase(belvoLixId) && !mappingKey.equals(userKey + ":" + dirid)) {
						return mappingKey;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Creates or overwrites the id string for "userKey:dirid" without lowercasing the key. With no
	 * existing row, an empty id creates nothing. With an existing row, the new value replaces the
	 * old one even when it is empty, so the row stays with an empty id.
	 */
	public static void saveBelvoLixIDForUserKey(final String userKey,
			final long dirid, final String belvoLixID) {

		final ActiveObjects ao = BelvoLixIDAOWrapper.getActiveObjects();
		
		if (ao == null) {
			return; 
		}
		

		ao.executeInTransaction(new TransactionCallback<BelvoLixIDCUsers>() {
			@Override
			public BelvoLixIDCUsers doInTransaction() {
				BelvoLixIDCUsers belvoLixIdUserPair = ao.get(
						BelvoLixIDCUsers.class, userKey + ":" + dirid);
				if (belvoLixIdUserPair == null) {
					// Throws NullPointerException when belvoLixID is null and no mapping exists
					// yet.
					if (!belvoLixID.equals("")) {
						belvoLixIdUserPair = ao.create(
								BelvoLixIDCUsers.class,
								new DBParam("USER_NAME", userKey + ":"
										+ dirid), new DBParam("SEC_SIGN_ID",
										belvoLixID));
					}
				} else {
					// Rewriting the user name with the same key keeps the primary-key column
					// consistent with the lookup; only the id value really changes.
					belvoLixIdUserPair.setUserName(userKey + ":" + dirid);
					belvoLixIdUserPair.setBelvoLixId(belvoLixID);
				}

				// no entry is created for an empty belvolix id
				if (belvoLixIdUserPair != null) {
					belvoLixIdUserPair.save();
				}
				return null;
			}
		});
	}

	/**
	 * Builds a map from stored USER_NAME to parsed id arrays for the given users. Each user's key
	 * comes from the data accessor's getUserKeyForUsername plus ":" and the directory id. It is
	 * compared lowercased against LOWER(USER_NAME), so stored keys match whatever their case. The
	 * map keys keep the stored case.
	 */
	public static HashMap<String, String[]> getBelvoLixIdUserMappings(
			final List<User> userList) {

		final ActiveObjects ao = BelvoLixIDAOWrapper.getActiveObjects();
		final HashMap<String, String[]> belvoLixIdMappings = new HashMap<>();

		if (ao != null) {
			try {
				// The query uses an unquoted column name first; if Active Objects rejects it, the
				// catch below repeats the whole loop with the name in double quotes.
				ao.executeInTransaction(new TransactionCallback<BelvoLixIDCUsers>() {
					@Override
					public BelvoLixIDCUsers doInTransaction() {
						for(User user: userList) {
							for (BelvoLixIDCUsers belvoLixIdUserPair : ao.find(
									BelvoLixIDCUsers.class, Query.select().where(
											"LOWER(USER_NAME) = ?", (BelvoLixIDCommonStaticAccessor.getBelvoLixIDDataAccessor().getUserKeyForUsername(user.getName()) + ":" + user.getDirectoryId()).toLowerCase()))) {
								String belvoLixIdsStr = belvoLixIdUserPair
										.getBelvoLixId();
								
								belvoLixIdMappings.put(belvoLixIdUserPair.getUserName(), BelvoLixIDMappingUtils
										.getArrayOfBelvoLixIds(belvoLixIdsStr));
							}
						}
						
						return null;
					}
				});
			} catch (net.java.ao.ActiveObjectsException e) {
				// retry with a quoted column name
				ao.executeInTransaction(new TransactionCallback<BelvoLixIDCUsers>() {
					@Override
					public BelvoLixIDCUsers doInTransaction() {

						for(User user: userList) {
							for (BelvoLixIDCUsers belvoLixIdUserPair : ao.find(
									BelvoLixIDCUsers.class, Query.select().where(
											"LOWER(\"USER_NAME\") = ?", (BelvoLixIDCommonStaticAccessor.getBelvoLixIDDataAccessor().getUserKeyForUsername(user.getName()) + ":" + user.getDirectoryId()).toLowerCase()))) {
								String belvoLixIdsStr = belvoLixIdUserPair
										.getBelvoLixId();
								
								belvoLixIdMappings.put(belvoLixIdUserPair.getUserName(), BelvoLixIDMappingUtils
										.getArrayOfBelvoLixIds(belvoLixIdsStr));
							}
						}
						
						return null;
					}
				});
			}
		}

		return belvoLixIdMappings;
	}
	
	/**
	 * Reads the method queued for activation from the login-options row keyed by the lowercased
	 * user key, for example "jdoe:1" for "JDoe" and 1. Returns null with no row. The user key must
	 * be non-null, because it is lowercased before any check.
	 */
	public static String getMethodToActivate(String userKey, long dirId) {
		final String mappingKey = (userKey.toLowerCase()+":"+dirId);
		final ActiveObjects ao = BelvoLixIDAOWrapper.getActiveObjects();
		
		if (ao == null) {
			return null; 
		}

		return ao.executeInTransaction(new TransactionCallback<String>() {
			@Override
			public String doInTransaction() {
				BelvoLixIDCLoginOptions options = ao.get(BelvoLixIDCLoginOptions.class, mappingKey);
				if (options != null)
					return options.getMethodToActivate();
				else
					return null;
			}
		});
	}
	
	/**
	 * Upserts only the METHOD_TO_ACTIVATE column. A newly created row gets just the key and this
	 * value; its other columns stay at their database defaults.
	 */
	public static void saveMethodToActivate(String userKey, long dirId, String method) {
		final String mappingKey = (userKey.toLowerCase()+":"+dirId);
		final ActiveObjects ao = BelvoLixIDAOWrapper.getActiveObjects();

		if (ao == null) {
			return; 
		}
		
		ao.executeInTransaction(new TransactionCallback<Void>() {
			@Override
			public Void doInTransaction() {
				BelvoLixIDCLoginOptions options = ao.get(BelvoLixIDCLoginOptions.class, mappingKey);
				if (options == null) {
					options = ao.create(BelvoLixIDCLoginOptions.class, new DBParam("USER_NAME", mappingKey), new DBParam("METHOD_TO_ACTIVATE", method));
				} else {
					options.setMethodToActivate(method);
				}
				options.save();
				return null;
			}
		});
	}
	
	/**
	 * Reads the last method used from the same lowercased login-options row that
	 * saveMethodToActivate and the activation-flag methods use.
	 */
	public static String getLastMethodUsed(String userKey, long dirId) {
		final String mappingKey = (userKey.toLowerCase()+":"+dirId);
		final ActiveObjects ao = BelvoLixIDAOWrapper.getActiveObjects();

		if (ao == null) {
			return null; 
		}
		
		return ao.executeInTransaction(new TransactionCallback<String>() {
			@Override
			public String doInTransaction() {
				BelvoLixIDCLoginOptions options = ao.get(BelvoLixIDCLoginOptions.class, mappingKey);
				if (options != null)
					return options.getLastMethodUsed();
				else 
					return null;
			}
		});
	}
	
	/**
	 * Upserts only LAST_METHOD_USED on the shared login-options row, leaving the activation flags
	 * and method-to-activate as they were.
	 */
	public static void saveLastMethodUsed(String userKey, long dirId, String method) {
		final String mappingKey = (userKey.toLowerCase()+":"+dirId);
		final ActiveObjects ao = BelvoLixIDAOWrapper.getActiveObjects();

		if (ao == null) {
			return; 
		}
		
		ao.executeInTransaction(new TransactionCallback<Void>() {
			@Override
			public Void doInTransaction() {
				BelvoLixIDCLoginOptions options = ao.get(BelvoLixIDCLoginOptions.class, mappingKey);
				if (options == null) {
					options = ao.create(BelvoLixIDCLoginOptions.class, new DBParam("USER_NAME", mappingKey), new DBParam("LAST_METHOD_USED", method));
				} else {
					options.setLastMethodUsed(method);
				}
				options.save();
				return null;
			}
		});
	}
	
	/**
	 * Draws 32 bytes from SecureRandom and encodes them as standard Base64. That gives 44
	 * characters, the last being one padding "=". The value is stored as the token's primary key.
	 */
	private static String generateRandomTokenAsBase64(){
	      byte[] token =new byte[32];
	      SecureRandom random=new SecureRandom();
	      random.nextBytes(token);
		  return Base64.getEncoder().encodeToString(token);
	}
	
	/**
	 * Creates a trusted-device row whose primary key is a fresh random token, tied to
	 * "userKey:dirId" (not lowercased), the user agent and the current time. Returns the matching
	 * in-memory token object. The creation time saved here is the start point for expiry in
	 * removeExpiredTrustDeviceTokens.
	 */
	public static BelvoLixIDTrustDeviceToken createTrustDeviceToken(String userKey, long dirId, final String userAgent){
		final String mappingKey = (userKey+":"+dirId);
		final ActiveObjects ao = BelvoLixIDAOWrapper.getActiveObjects();

		if (ao == null) {
			return null; 
		}
		
		return ao.executeInTransaction(new TransactionCallback<BelvoLixIDTrustDeviceToken>() {
			@Override
			public BelvoLixIDTrustDeviceToken doInTransaction() {
				String tokenValue = generateRandomTokenAsBase64();
				long creation = System.currentTimeMillis();
				// The same tokenValue and creation value go into both the returned object and the
				// database row, so a later getTrustDeviceToken or removeTrustDeviceToken call can
				// match on them.
				BelvoLixIDTrustDeviceToken tokenToCreate = new BelvoLixIDTrustDeviceToken(tokenValue, userAgent, creation);
				BelvoLixIDCTrustDeviceTokens tokens = ao.create(BelvoLixIDCTrustDeviceTokens.class, new DBParam("ID", tokenValue), new DBParam("USER_NAME", mappingKey), new DBParam("USER_AGENT", userAgent), new DBParam("CREATION", creation));
				tokens.save();
				return tokenToCreate;
			}
		});
	}
	
	public static void removeTrustDeviceToken(String userKey, long dirId, final BelvoLixIDTrustDeviceToken token){
		final String mappingKey = (userKey+":"+dirId);
		final ActiveObjects ao = BelvoLixIDAOWrapper.getActiveObjects();

		if (ao == null) {
			return; 
		}
		
		ao.executeInTransaction(new TransactionCallback<Void>() {
			@Override
			public Void doInTransaction() {
				// Matches on token, user key and creation time together, so a token object from
				// another user or with another timestamp deletes nothing. Deleting an empty result
				// array removes no rows.
				BelvoLixIDCTrustDeviceTokens[] tokens = ao.find(BelvoLixIDCTrustDeviceTokens.class, Query.select().where("ID = ? AND USER_NAME = ? AND CREATION = ?", token.getToken(), mappingKey, token.getCreation()).limit(1));
				ao.delete(tokens);
				return null;
			}
		});
		
	}
	
	/**
	 * Finds a non-expired token that matches value, user key and user agent exactly. Returns null
	 * when none matches or the only match has expired. An expired match is deleted from the
	 * database as part of this read.
	 */
	public static BelvoLixIDTrustDeviceToken getTrustDeviceToken(String userKey, long dirId, final String tokenValue, final String userAgent){
		final String mappingKey = (userKey+":"+dirId);
		final ActiveObjects ao = BelvoLixIDAOWrapper.getActiveObjects();
		
		if (ao == null) {
			return null; 
		}
		
		return ao.executeInTransaction(new TransactionCallback<BelvoLixIDTrustDeviceToken>() {
			@Override
			public BelvoLixIDTrustDeviceToken doInTransaction() {
				// The query result is copied into an ArrayList because
				// removeExpiredTrustDeviceTokens removes expired entries through the list's
				// iterator, which a fixed-size Arrays.asList view would not allow.
				ArrayList<BelvoLixIDCTrustDeviceTokens> tokens = new ArrayList<BelvoLixIDCTrustDeviceTokens>(Arrays.asList(ao.find(BelvoLixIDCTrustDeviceTokens.class, Query.select().where("ID = ? AND USER_NAME = ? AND USER_AGENT = ?", tokenValue, mappingKey, userAgent).limit(1))));
				removeExpiredTrustDeviceTokens(tokens);

				if(tokens.size() != 0){
					BelvoLixIDCTrustDeviceTokens foundToken = tokens.get(0);
					return new BelvoLixIDTrustDeviceToken(foundToken.getId(), userAgent, foundToken.getCreation());
				}
				else {
					return null;
				}
			}
		});
	}
	
	/**
	 * Returns every non-expired token of "userKey:dirId" as a new list, purging expired ones from
	 * the database on the way. With no AO instance it returns null rather than an empty list.
	 */
	public static List<BelvoLixIDTrustDeviceToken> getAllTrustDeviceTokens(String userKey, long dirId){
		final String mappingKey = (userKey+":"+dirId);
		final ActiveObjects ao = BelvoLixIDAOWrapper.getActiveObjects();
		
		if (ao == null) {
			return null; 
		}
		
		return ao.executeInTransaction(new TransactionCallback<List<BelvoLixIDTrustDeviceToken>>() {
			@Override
			public List<BelvoLixIDTrustDeviceToken> doInTransaction() {
				ArrayList<BelvoLixIDCTrustDeviceTokens> tokens = new ArrayList<BelvoLixIDCTrustDeviceTokens>(Arrays.asList(ao.find(BelvoLixIDCTrustDeviceTokens.class, Query.select().where("USER_NAME = ?", mappingKey))));
				removeExpiredTrustDeviceTokens(tokens);
				
				ArrayList<BelvoLixIDTrustDeviceToken> tokensToReturn = new ArrayList<BelvoLixIDTrustDeviceToken>();
				for(BelvoLixIDCTrustDeviceTokens foundToken: tokens){
					tokensToReturn.add(new BelvoLixIDTrustDeviceToken(foundToken.getId(), foundToken.getUserAgent(), foundToken.getCreation()));
				}
				return tokensToReturn;
			}
		});
	}
	
	/**
	 * Deletes every trusted-device token of "userKey:dirId" in one call, expired or not.
	 */
	public static void removeAllTrustDeviceTokens(String userKey, long dirId){
		final String mappingKey = (userKey+":"+dirId);
		final ActiveObjects ao = BelvoLixIDAOWrapper.getActiveObjects();
		
		if (ao == null) {
			return; 
		}
		
		ao.executeInTransaction(new TransactionCallback<Void>() {
			@Override
			public Void doInTransaction() {
				BelvoLixIDCTrustDeviceTokens[] tokens = ao.find(BelvoLixIDCTrustDeviceTokens.class, Query.select().where("USER_NAME = ?", mappingKey));
				ao.delete(tokens);
				return null;
			}
		});
		
	}
	
	/**
	 * Deletes expired tokens from the database and from the passed list. A token expires once now
	 * reaches creation plus the configured number of days times 86,400,000 ms. With 30 days, a
	 * token created at t is purged from t + 2,592,000,000 onward.
	 */
	private static void removeExpiredTrustDeviceTokens(ArrayList<BelvoLixIDCTrustDeviceTokens> tokens) {
		final ActiveObjects ao = BelvoLixIDAOWrapper.getActiveObjects();
		
		if (ao == null) {
			return; 
		}
		// The 1000L literal makes the product long arithmetic; with int factors, durations above
		// 24 days would overflow 2,147,483,647 ms.
		long expirationDuration = (1000L * 60 * 60 * 24 * BelvoLixIDCommonStaticAccessor.getTrustDeviceDuration());
		long now = System.currentTimeMillis();
		Iterator<BelvoLixIDCTrustDeviceTokens> iterator = tokens.iterator();

		while (iterator.hasNext()) {
			BelvoLixIDCTrustDeviceTokens token = iterator.next();
			long expiration = token.getCreation() + expirationDuration;

			// The comparison uses >=, so a token read at exactly its expiry millisecond already
			// counts as expired.
			if (now >= expiration) {
				ao.delete(token);
				iterator.remove();
			}
		}
	}
	
	/**
	 * Writes one row per group into each of six permission tables (password, passwordless,
	 * two-step, mail OTP, TOTP and FIDO). Each row holds "activate" when the setting equals
	 * AuthIsAllowed and "deactivate" otherwise. The map key is used as the primary key unchanged,
	 * so it must already be in the form get2FAGroupMappingsForGroup builds. Every getter on each
	 * value must be non-null.
	 */
	public static void save2FAGroupMappings(final HashMap<String, BelvoLixID2FASettings> groupMappings) {
		final ActiveObjects ao = BelvoLixIDAOWrapper.getActiveObjects();
		
		if (ao == null) {
			return; 
		}
		
		ao.executeInTransaction(new TransactionCallback<BelvoLixIDCUsers>() {
			@Override
			public BelvoLixIDCUsers doInTransaction() {
				
				Set<String> groupKeys = groupMappings.keySet();
				Iterator<String> it = groupKeys.iterator();
				
				BelvoLixIDGroup passwordPair;
				BelvoLixMailOTPG mailOTPPair;
				BelvoLixTwoStepG twoStepPair;
				BelvoLixPwdlessG passwordlessPair;
				BelvoLixTOTPG totpPair;
				BelvoLixFIDOG fidoPair;
				
				String toSave;
				
				// All groups and all six tables are written inside one transaction, so a failure
				// leaves none of the groups changed.
				while (it.hasNext()) {
					String groupName = it.next();
					BelvoLixID2FASettings value = groupMappings.get(groupName);
					
					// Save password settings
					{
						toSave = "deactivate";
						if (value.getPwdAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed)) {
							toSave = "activate";
						}
						
						passwordPair = ao.get(BelvoLixIDGroup.class, groupName);
						if (passwordPair == null) {
							passwordPair = ao.create(BelvoLixIDGroup.class, new DBParam("GROUP_NAME", groupName), new DBParam("VALUE", toSave));
						} else {
							passwordPair.setGroupName(groupName);
							passwordPair.setValue(toSave);
						}
						passwordPair.save();
					}
					
					// Save Passwordless settings
					{
						toSave = "deactivate";
						if (value.getPasswordlessAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed)) {
							toSave = "activate";
						}
						
						passwordlessPair = ao.get(BelvoLixPwdlessG.class, groupName);
						if (passwordlessPair == null) {
							passwordlessPair = ao.create(BelvoLixPwdlessG.class, new DBParam("GROUP_NAME", groupName), new DBParam("VALUE", toSave));
						} else {
							passwordlessPair.setGroupName(groupName);
							passwordlessPair.setValue(toSave);
						}
						passwordlessPair.save();
					}
					// Save 2step settings
					{
						toSave = "deactivate";
						if (value.getTwoStepAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed)) {
							toSave = "activate";
						}
						
						twoStepPair = ao.get(BelvoLixTwoStepG.class, groupName);
						if (twoStepPair == null) {
							twoStepPair = ao.create(BelvoLixTwoStepG.class, new DBParam("GROUP_NAME", groupName), new DBParam("VALUE", toSave));
						} else {
							twoStepPair.setGroupName(groupName);
							twoStepPair.setValue(toSave);
						}
						twoStepPair.save();
					}
					// Save mailOTP settings
					{
						toSave = "deactivate";
						if (value.getMailOtpAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed)) {
							toSave = "activate";
						}
						
						mailOTPPair = ao.get(BelvoLixMailOTPG.class, groupName);
						if (mailOTPPair == null) {
							mailOTPPair = ao.create(BelvoLixMailOTPG.class, new DBParam("GROUP_NAME", groupName), new DBParam("VALUE", toSave));
						} else {
							mailOTPPair.setGroupName(groupName);
							mailOTPPair.setValue(toSave);
						}
						mailOTPPair.save();
					}
					// Save Totp Settings
					{
						toSave = "deactivate";
						if (value.getTotpAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed)) {
							toSave = "activate";
						}
						
						totpPair = ao.get(BelvoLixTOTPG.class, groupName);
						if (totpPair == null) {
							totpPair = ao.create(BelvoLixTOTPG.class, new DBParam("GROUP_NAME", groupName), new DBParam("VALUE", toSave));
						} else {
							totpPair.setGroupName(groupName);
							totpPair.setValue(toSave);
						}
						totpPair.save();
					}
					// Save Fido Settings
					{
						toSave = "deactivate";
						if (value.getFidoAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed)) {
							toSave = "activate";
						}
						
						fidoPair = ao.get(BelvoLixFIDOG.class, groupName);
						if (fidoPair == null) {
							fidoPair = ao.create(BelvoLixFIDOG.class, new DBParam("GROUP_NAME", groupName), new DBParam("VALUE", toSave));
						} else {
							fidoPair.setGroupName(groupName);
							fidoPair.setValue(toSave);
						}
						fidoPair.save();
					}
				}
				return null;
			}
		});
	}
	
	/**
	 * Clears the FIDO flag on every login-options row that has it set, across all users, in one
	 * transaction. Other flags are left as they are.
	 */
	public static void resetAllFIDO() {
		final ActiveObjects ao = BelvoLixIDAOWrapper.getActiveObjects();
		
		if (ao == null) {
			return; 
		}
		
		ao.executeInTransaction(new TransactionCallback<Void>() {
			@Override
			public Void doInTransaction() {
				BelvoLixIDCLoginOptions[] optionsList = ao.find(BelvoLixIDCLoginOptions.class, Query.select().where("FIDOACTIVE = ?", true));
				for (BelvoLixIDCLoginOptions options : optionsList) {
					options.setFIDOActive(false);
					options.save();
				}
				return null;
			}
		});
	}
	
	/**
	 * Saves the four activation flags for a user. If the user has mapped ids, the device count for
	 * the first id is fetched over REST first. When it is positive, twoStepActive is forced on in
	 * the caller's own settings object. A REST failure is only logged and leaves the flag as
	 * passed.
	 */
	public static void save2FAActivatedSettingsForUserKey(String userKey, long directoryID, final BelvoLixID2FAActivatedSettings settings) {
		final String mappingKey = (userKey.toLowerCase()+":"+directoryID);
		final ActiveObjects ao = BelvoLixIDAOWrapper.getActiveObjects();
		
		if (ao == null) {
			return; 
		}
		
		// This lookup uses the user key as given, while the login-options row below uses the
		// lowercased key; for a mixed-case key the two can refer to different stored casings.
		String belvoLixIdsString = getBelvoLixIdStringForApplicationUserKey(userKey, directoryID);
		String[] belvoLixIds = BelvoLixIDMappingUtils.getArrayOfBelvoLixIds(belvoLixIdsString);
		
		if (belvoLixIds != null && belvoLixIds.length > 0) {
			try {
				// The REST call runs before the database transaction starts, so a slow server
				// delays only this method and does not hold a transaction open.
				BelvoLixIDRESTDevicesResponse devicesResponse = BelvoLixIDServerRESTConnector.getDevicesOfBelvoLixID(belvoLixIds[0]);
				if (devicesResponse.getDeviceCount() > 0) {
					settings.setTwoStepActive(true);
				}
			} catch (BelvoLixIDRESTException e) {
				logger.error("Couldn't set two step to active.");
				logger.error(e.getMessage());
			}
		}

		// Upserts the login-options row so that its four flag columns mirror the settings object.
		// Existing method-to-activate and last-method values stay untouched.
		ao.executeInTransaction(new TransactionCallback<Void>() {
			@Override
			public Void doInTransaction() {
				BelvoLixIDCLoginOptions options = ao.get(BelvoLixIDCLoginOptions.class, mappingKey);
				if (options == null) {
					options = ao.create(BelvoLixIDCLoginOptions.class, new DBParam("USER_NAME", mappingKey), new DBParam("SEC_SIGN_IDACTIVE", settings.isTwoStepActive()), new DBParam("TOTPACTIVE", settings.isTotpActive()), new DBParam("FIDOACTIVE", settings.isFidoActive()), new DBParam("MAIL_OTPACTIVE", settings.isMailOtpActive()));
				} else {
					options.setBelvoLixIDActive(settings.isTwoStepActive());
					options.setTOTPActive(settings.isTotpActive());
					options.setFIDOActive(settings.isFidoActive());
					options.setMailOTPActive(settings.isMailOtpActive());
				}
				options.save();
				return null;
			}
		});
	}
	
	/**
	 * Reads the five method permissions for one group and returns them in a map with one entry,
	 * whether or not any rows exist. The key is the lowercased name with spaces replaced by "___"
	 * plus ";" and the directory id: "Dev Team" in directory 1 gives "dev___team;1". The password
	 * table is not read here.
	 */
	public static Map<String, BelvoLixID2FASettings> get2FAGroupMappingsForGroup(final String groupname, final long dirid) {
		final ActiveObjects ao = BelvoLixIDAOWrapper.getActiveObjects();
		final HashMap<String, BelvoLixID2FASettings> mappings = new HashMap<String, BelvoLixID2FASettings>();
		
		if (ao == null) {
			return mappings; 
		}
		
		ao.executeInTransaction(new TransactionCallback<BelvoLixTOTPG>() {
			@Override
			public BelvoLixTOTPG doInTransaction() {
				BelvoLixID2FASettings result = new BelvoLixID2FASettings();
				
				BelvoLixMailOTPG mailOTPPair = ao.get(BelvoLixMailOTPG.class, groupname.toLowerCase().replace(" ", "___") + ";" + dirid);
				BelvoLixTwoStepG twoStepPair = ao.get(BelvoLixTwoStepG.class, groupname.toLowerCase().replace(" ", "___") + ";" + dirid);
				BelvoLixPwdlessG pwdlessPair = ao.get(BelvoLixPwdlessG.class, groupname.toLowerCase().replace(" ", "___") + ";" + dirid);
				BelvoLixTOTPG totpPair = ao.get(BelvoLixTOTPG.class, groupname.toLowerCase().replace(" ", "___") + ";" + dirid);
				BelvoLixFIDOG fidoPair = ao.get(BelvoLixFIDOG.class, groupname.toLowerCase().replace(" ", "___") + ";" + dirid);
				
				// Only the exact value "activate" turns a method on; "deactivate", null, empty or
				// missing rows leave the default of the new settings object.
				if (mailOTPPair != null) {
					String value = mailOTPPair.getValue();
					if (value != null && !value.equals("") && value.equals("activate")) {
						result.setMailOtpAllowed(BelvoLixIDCommonConstants.AuthIsAllowed);
					}
				}
				if (twoStepPair != null) {
					String value = twoStepPair.getValue();
					if (value != null && !value.equals("") && value.equals("activate")) {
						result.setTwoStepAllowed(BelvoLixIDCommonConstants.AuthIsAllowed);
					}
				}
				if (pwdlessPair != null) {
					String value = pwdlessPair.getValue();
					if (value != null && !value.equals("") && value.equals("activate")) {
						result.setPasswordlessAllowed(BelvoLixIDCommonConstants.AuthIsAllowed);
					}
				}
				if (totpPair != null) {
					String value = totpPair.getValue();
					if (value != null && !value.equals("") && value.equals("activate")) {
						result.setTotpAllowed(BelvoLixIDCommonConstants.AuthIsAllowed);
					}
				}
				if (fidoPair != null) {
					String value = fidoPair.getValue();
					if (value != null && !value.equals("") && value.equals("activate")) {
						result.setFidoAllowed(BelvoLixIDCommonConstants.AuthIsAllowed);
					}
				}
				mappings.put(groupname.toLowerCase().replace(" ", "___") + ";" + dirid, result);
				
				return null;
			}
		});
		
		
		return mappings;
	}
	
	/**
	 * Builds activation flags from the user's lowercased login-options row. A null Boolean column
	 * is treated as false. With no row or no AO instance, all flags keep the defaults of a new
	 * settings object.
	 */
	public static BelvoLixID2FAActivatedSettings get2FAActivatedSettingsFromUserKey(String userKey, long directoryID) {
		final String mappingKey = (userKey.toLowerCase()+":"+directoryID);
		final ActiveObjects ao = BelvoLixIDAOWrapper.getActiveObjects();
		final BelvoLixID2FAActivatedSettings result = new BelvoLixID2FAActivatedSettings();
		
		if (ao == null) {
			return result; 
		}
		
		ao.executeInTransaction(new TransactionCallback<BelvoLixIDCLoginOptions>() {
			@Override
			public BelvoLixIDCLoginOptions doInTransaction() {
				BelvoLixIDCLoginOptions options = ao.get(BelvoLixIDCLoginOptions.class, mappingKey);
				if (options != null) {
					if (options.getBelvoLixIDActive() != null && options.getBelvoLixIDActive() == true) {
						result.setTwoStepActive(true);
					}
					if (options.getTOTPActive() != null && options.getTOTPActive() == true) {
						result.setTotpActive(true);
					}
					if (options.getFIDOActive() != null && options.getFIDOActive() == true) {
						result.setFidoActive(true);
					}
					if (options.getMailOTPActive() != null && options.getMailOTPActive() == true) {
						result.setMailOtpActive(true);
					}
				}
				return null;
			}
		});
		
		return result;
	}

	
	/**
	 * Finds the users whose stored id string contains the key as a substring, ignoring case. Users
	 * that cannot be resolved by key and directory are left out and only logged at debug level.
	 */
	public static List<User> findUsersForKey(final String key) {
		final List<User> result = new ArrayList<User>();

		final ActiveObjects ao = BelvoLixIDAOWrapper.getActiveObjects();

		if (ao != null) {
			ao.executeInTransaction(new TransactionCallback<BelvoLixIDCUsers>() {
				@Override
				public BelvoLixIDCUsers doInTransaction() {
					try {
						// The inner transaction runs inside the outer one so that the
						// ActiveObjectsException from an unquoted column name can be caught here,
						// and the quoted retry can run within the same outer call.
						ao.executeInTransaction(new TransactionCallback<BelvoLixIDCUsers>() {
							@Override
							public BelvoLixIDCUsers doInTransaction() {
								for (BelvoLixIDCUsers belvoLixIdUserPair : ao
										.find(BelvoLixIDCUsers.class, Query.select()
												.where("LOWER(SEC_SIGN_ID) LIKE ?", "%"+key.toLowerCase()+"%"))) {
									String belvoLixIdsStr = belvoLixIdUserPair
											.getBelvoLixId();

									if (belvoLixIdsStr.toLowerCase().contains(key.toLowerCase())) {
										String mappingKey = belvoLixIdUserPair.getUserName();
										// The stored mapping key is split back into user key and
										// directory id so that the user can be looked up in the
										// right directory.
										long dirid = BelvoLixIDMappingUtils.getDirIDFromMappingKey(mappingKey);
										String userKey = BelvoLixIDMappingUtils.getUserKeyFromMappingKey(mappingKey);
										try {
											result.add(BelvoLixIDCommonStaticAccessor.getBelvoLixIDDataAccessor().getUserForKey(userKey, dirid));
										} catch (DirectoryNotFoundException e) {
											logger.debug("DirectoryNotFoundException on findUsersForKey");
										} catch (OperationFailedException e) {
											logger.debug("OperationFailed on findUsersForKey");
										} catch (UserNotFoundException e) {
											logger.debug("UserNotFoundException on findUsersForKey");
										}
									}
								}
								return null;
							}
						});
					} catch (net.java.ao.ActiveObjectsException e) {
						// retry with a quoted column name
						ao.executeInTransaction(new TransactionCallback<BelvoLixIDCUsers>() {
							@Override
							public BelvoLixIDCUsers doInTransaction() {
								for (BelvoLixIDCUsers belvoLixIdUserPair : ao
										.find(BelvoLixIDCUsers.class, Query.select()
												.where("LOWER(\"SEC_SIGN_ID\") LIKE ?", "%"+key.toLowerCase()+"%"))) {
									String belvoLixIdsStr = belvoLixIdUserPair
											.getBelvoLixId();

									if (belvoLixIdsStr.toLowerCase().contains(key.toLowerCase())) {
										String mappingKey = belvoLixIdUserPair.getUserName();
										long dirid = BelvoLixIDMappingUtils.getDirIDFromMappingKey(mappingKey);
										String userKey = BelvoLixIDMappingUtils.getUserKeyFromMappingKey(mappingKey);
										try {
											result.add(BelvoLixIDCommonStaticAccessor.getBelvoLixIDDataAccessor().getUserForKey(userKey, dirid));
										} catch (DirectoryNotFoundException e) {
											logger.debug("DirectoryNotFoundException on findUsersForKey");
										} catch (OperationFailedException e) {
											logger.debug("OperationFailed on findUsersForKey");
										} catch (UserNotFoundException e) {
											logger.debug("UserNotFoundException on findUsersForKey");
										}
									}
								}
								return null;
							}
						});						
					}
					return null;
				}
			});
		}

		return result;
	}
	
	public static TreeMap<String, String> getIPMappings() {
		final ActiveObjects ao = BelvoLixIDAOWrapper.getActiveObjects();
		// The comparator orders and identifies entries only by the part before the first colon,
		// ignoring case. So "jdoe:1" and "JDOE:2" count as one key, and the later put replaces the
		// first IP. Every stored key must contain a colon, or substring throws.
		final TreeMap<String, String> ipMappings = new TreeMap<>(new Comparator<String>() {
			@Override
			public int compare(String s1, String s2) {
				return s1.substring(0, s1.indexOf(":")).compareToIgnoreCase(s2.substring(0, s2.indexOf(":")));
			}
		});

		if (ao != null) {
			ao.executeInTransaction(new TransactionCallback<BelvoLixIDCIPs>() {
				@Override
				public BelvoLixIDCIPs doInTransaction() {
					for (BelvoLixIDCIPs belvoLixIdIPPair : ao.find(BelvoLixIDCIPs.class)) {
						ipMappings.put(belvoLixIdIPPair.getUserName(), belvoLixIdIPPair.getIP());
					}
					return null;
				}
			});
		}

		return ipMappings;
	}
	
	/**
	 * Stores one IP per "userKey:dirid", creating the row or replacing the existing IP; the key is
	 * not lowercased.
	 */
	public static void addIPToMapping(final String userKey, final long dirid,
			final String ip) {

		final ActiveObjects ao = BelvoLixIDAOWrapper.getActiveObjects();
		
		if (ao == null) {
			return; 
		}

		ao.executeInTransaction(new TransactionCallback<BelvoLixIDCUsers>() {
			@Override
			public BelvoLixIDCUsers doInTransaction() {
				BelvoLixIDCIPs belvoLixIdIPPair = ao.get(
						BelvoLixIDCIPs.class, userKey + ":"+dirid);
				if (belvoLixIdIPPair == null) {
					belvoLixIdIPPair = ao.create(
							BelvoLixIDCIPs.class,
							new DBParam("USER_NAME", userKey + ":"+dirid),
							new DBParam("IP", ip));
				} else {
					belvoLixIdIPPair.setUserName(userKey + ":"+dirid);
					belvoLixIdIPPair.setIP(ip);
				}

				belvoLixIdIPPair.save();
				return null;
			}
		});
	}
	
	/**
	 * Deletes all user-id mappings and login options in one transaction. Returns TRUE on success
	 * and FALSE when no AO instance is available. Trust tokens, IPs and group settings stay in
	 * place.
	 */
	public static Boolean deleteAllMappings() {
		final ActiveObjects ao = BelvoLixIDAOWrapper.getActiveObjects();
		
		if (ao == null) {
			return Boolean.FALSE; 
		}

		return ao.executeInTransaction(new TransactionCallback<Boolean>() {
			@Override
			public Boolean doInTransaction() {
				BelvoLixIDCUsers[] users = ao.find(BelvoLixIDCUsers.class);
				for (BelvoLixIDCUsers belvoLixIDUsers : users) {
					ao.delete(belvoLixIDUsers);
				}
				BelvoLixIDCLoginOptions[] options = ao.find(BelvoLixIDCLoginOptions.class);
				for (BelvoLixIDCLoginOptions belvoLixIDLoginOption : options) {
					ao.delete(belvoLixIDLoginOption);
				}
				return Boolean.TRUE;
			}
		});
	}
	
	/**
	 * Checks every user-id row against the user directory. A row keyed "userKey:dirid" whose user
	 * or directory is gone is deleted; an OperationFailedException only logs and keeps the row. A
	 * row with no colon is rewritten under "userKey:directoryId" when a matching user is found. In
	 * that case the old row is dropped, and also when no user is found.
	 */
	public static void checkDataIntegrityInvoked() {

		final ActiveObjects ao = BelvoLixIDAOWrapper.getActiveObjects();
		
		if (ao != null) {
			ao.executeInTransaction(new TransactionCallback<BelvoLixIDCUsers>() {
				@Override
				public BelvoLixIDCUsers doInTransaction() {
					for (BelvoLixIDCUsers belvoLixIdUserPair : ao
							.find(BelvoLixIDCUsers.class)) {
						String belvoLixIdsStr = belvoLixIdUserPair
								.getBelvoLixId();
						
						String mappingKey = belvoLixIdUserPair.getUserName();
						if (mappingKey.contains(":")) {
							String userKey = BelvoLixIDMappingUtils.getUserKeyFromMappingKey(mappingKey);
							long dirid = BelvoLixIDMappingUtils.getDirIDFromMappingKey(mappingKey);
							try {
								// A null user is turned into UserNotFoundException so it ends in
								// the same delete-and-warn handling as a user the accessor cannot
								// find.
								if (BelvoLixIDCommonStaticAccessor.getBelvoLixIDDataAccessor().getUserForKey(userKey, dirid) == null) {
									throw new UserNotFoundException(userKey);
								}
							} catch (UserNotFoundException e) {
								ao.delete(belvoLixIdUserPair);
								logger.warn("User not found for "+mappingKey+", Entry deleted");
							} catch (DirectoryNotFoundException e) {
								ao.delete(belvoLixIdUserPair);
								logger.warn("Directory not found for "+mappingKey+", Entry deleted");
							} catch (OperationFailedException e) {
								logger.error("OperationFailedException on checkDataIntegrityInvoked for "+mappingKey);
							}
						} else {
							try {
								// First treats the colon-free value as a user key. If a user is
								// found, a row is created under its full key unless one already
								// exists, and the old row is deleted either way.
								User user = BelvoLixIDCommonStaticAccessor.getBelvoLixIDDataAccessor().getUserForKeyFirst(mappingKey);
								if (user != null) {
									BelvoLixIDCUsers[] objectsFound = ao.find(BelvoLixIDCUsers.class, "USER_NAME = ?", mappingKey+":"+user.getDirectoryId());
									if (objectsFound.length > 0) {
										ao.delete(belvoLixIdUserPair);
									} else {
										ao.create(BelvoLixIDCUsers.class,
												new DBParam("USER_NAME", mappingKey + ":" + user.getDirectoryId()),
												new DBParam("SEC_SIGN_ID", belvoLixIdsStr));
										ao.delete(belvoLixIdUserPair);
									}
								}
								else {
									// Otherwise the value is treated as a username and converted
									// to a user key, then handled the same way as in the branch
									// above.
									String userKey = BelvoLixIDCommonStaticAccessor.getBelvoLixIDDataAccessor().getUserKeyForUsername(mappingKey);
									User userWithUsername = BelvoLixIDCommonStaticAccessor.getBelvoLixIDDataAccessor().getUserForKeyFirst(userKey);
									if (userWithUsername != null) {
										BelvoLixIDCUsers[] objectsFound = ao.find(BelvoLixIDCUsers.class, "USER_NAME = ?", userKey+":"+userWithUsername.getDirectoryId());
										if (objectsFound.length > 0) {
											ao.delete(belvoLixIdUserPair);
										} else {
											ao.create(BelvoLixIDCUsers.class,
													new DBParam("USER_NAME", userKey + ":" + userWithUsername.getDirectoryId()),
													new DBParam("SEC_SIGN_ID", belvoLixIdsStr));
											ao.delete(belvoLixIdUserPair);
										}
									}
									ao.delete(belvoLixIdUserPair);
								}
							} catch (OperationFailedException e) {
								logger.error("OperationFailedException on checkDataIntegrityInvoked for "+mappingKey);
							}
						}
					}
						
					return null;

				}
			});
		}
		
	}
	
	/**
	 * Empties the group pattern table and all six per-group permission tables in one transaction.
	 */
	public static void deleteAllGroup2FASettings() {
		final ActiveObjects ao = BelvoLixIDAOWrapper.getActiveObjects();

		if (ao == null) {
			return; 
		}
		
		ao.executeInTransaction(new TransactionCallback<Boolean>() {
			@Override
			public Boolean doInTransaction() {
				BelvoLixIDGPattern[] patterns = ao.find(BelvoLixIDGPattern.class);
				for (BelvoLixIDGPattern group : patterns) {
					ao.delete(group);
				}
				BelvoLixIDGroup[] groups = ao.find(BelvoLixIDGroup.class);
				for (BelvoLixIDGroup group : groups) {
					ao.delete(group);
				}
				BelvoLixMailOTPG[] mailOtpGroups = ao.find(BelvoLixMailOTPG.class);
				for (BelvoLixMailOTPG group : mailOtpGroups) {
					ao.delete(group);
				}
				BelvoLixPwdlessG[] pwdlessGroups = ao.find(BelvoLixPwdlessG.class);
				for (BelvoLixPwdlessG group : pwdlessGroups) {
					ao.delete(group);
				}
				BelvoLixTOTPG[] totpGroups = ao.find(BelvoLixTOTPG.class);
				for (BelvoLixTOTPG group : totpGroups) {
					ao.delete(group);
				}
				BelvoLixTwoStepG[] twoStepGroups = ao.find(BelvoLixTwoStepG.class);
				for (BelvoLixTwoStepG group : twoStepGroups) {
					ao.delete(group);
				}
				BelvoLixFIDOG[] fidoGroups = ao.find(BelvoLixFIDOG.class);
				for (BelvoLixFIDOG group : fidoGroups) {
					ao.delete(group);
				}
				return Boolean.TRUE;
			}
		});
	}
	
	/**
	 * Collects, for every group with at least one method set to "activate", a settings object with
	 * those methods allowed. Each method is included only while its global switch from
	 * BelvoLixIDCommonStaticAccessor is on. Groups with nothing active, or only disabled methods
	 * active, do not appear. The password table is not read.
	 */
	public static HashMap<String, BelvoLixID2FASettings> getGroupMappingsWithOptions() {
		final ActiveObjects ao = BelvoLixIDAOWrapper.getActiveObjects();
		final HashMap<String, BelvoLixID2FASettings> mappings = new HashMap<String, BelvoLixID2FASettings>();

		if (ao == null) {
			return mappings; 
		}
		
		ao.executeInTransaction(new TransactionCallback<BelvoLixTOTPG>() {
			@Override
			public BelvoLixTOTPG doInTransaction() {

				// All five queries run before the global switches are checked, so the switches
				// only filter results and do not save queries.
				BelvoLixMailOTPG[] mailOTPPairs = ao.find(BelvoLixMailOTPG.class, "VALUE=?", "activate");
				BelvoLixTwoStepG[] twoStepPairs = ao.find(BelvoLixTwoStepG.class, "VALUE=?", "activate");
				BelvoLixPwdlessG[] pwdlessPairs = ao.find(BelvoLixPwdlessG.class, "VALUE=?", "activate");
				BelvoLixTOTPG[] totpPairs = ao.find(BelvoLixTOTPG.class, "VALUE=?", "activate");
				BelvoLixFIDOG[] fidoPairs = ao.find(BelvoLixFIDOG.class, "VALUE=?", "activate");

				if (BelvoLixIDCommonStaticAccessor.getMailotpAuthEnabled()) {
					for(BelvoLixMailOTPG belvoLixMailOTPG: mailOTPPairs){
						String groupName = belvoLixMailOTPG.getGroupName();
						
						// The first method seen for a group creates its settings object; later
						// methods set their flag on the same object, so a group allowed for mail
						// OTP and TOTP ends with both flags.
						if(mappings.get(groupName) != null){
							BelvoLixID2FASettings value = mappings.get(groupName);
							value.setMailOtpAllowed(BelvoLixIDCommonConstants.AuthIsAllowed);
							mappings.put(groupName, value);
						} else {
							BelvoLixID2FASettings value = new BelvoLixID2FASettings();
							value.setMailOtpAllowed(BelvoLixIDCommonConstants.AuthIsAllowed);
							mappings.put(groupName, value);
						}
					}
				}
				if (BelvoLixIDCommonStaticAccessor.getTwoStepAuthEnabled()) {
					for(BelvoLixTwoStepG belvoLixTwoStepG: twoStepPairs){
						String groupName = belvoLixTwoStepG.getGroupName();
						
						if(mappings.get(groupName) != null){
							BelvoLixID2FASettings value = mappings.get(groupName);
							value.setTwoStepAllowed(BelvoLixIDCommonConstants.AuthIsAllowed);
							mappings.put(groupName, value);
						} else {
							BelvoLixID2FASettings value = new BelvoLixID2FASettings();
							value.setTwoStepAllowed(BelvoLixIDCommonConstants.AuthIsAllowed);
							mappings.put(groupName, value);
						}
					}
				}
				if (BelvoLixIDCommonStaticAccessor.getPasswordlessAuthEnabled()) {
					for(BelvoLixPwdlessG belvoLixPwdlessG: pwdlessPairs){
						String groupName = belvoLixPwdlessG.getGroupName();
						
						if(mappings.get(groupName) != null){
							BelvoLixID2FASettings value = mappings.get(groupName);
							value.setPasswordlessAllowed(BelvoLixIDCommonConstants.AuthIsAllowed);
							mappings.put(groupName, value);
						} else {
							BelvoLixID2FASettings value = new BelvoLixID2FASettings();
							value.setPasswordlessAllowed(BelvoLixIDCommonConstants.AuthIsAllowed);
							mappings.put(groupName, value);
						}
					}
				}
				
				if (BelvoLixIDCommonStaticAccessor.getTotpAuthEnabled()) {
					for(BelvoLixTOTPG belvoLixTOTPG: totpPairs){
						String groupName = belvoLixTOTPG.getGroupName();
						
						if(mappings.get(groupName) != null){
							BelvoLixID2FASettings value = mappings.get(groupName);
							value.setTotpAllowed(BelvoLixIDCommonConstants.AuthIsAllowed);
							mappings.put(groupName, value);
						} else {
							BelvoLixID2FASettings value = new BelvoLixID2FASettings();
							value.setTotpAllowed(BelvoLixIDCommonConstants.AuthIsAllowed);
							mappings.put(groupName, value);
						}
					}
				}
				
				if (BelvoLixIDCommonStaticAccessor.getFidoAuthEnabled()) {
					for(BelvoLixFIDOG belvoLixFIDOG: fidoPairs){
						String groupName = belvoLixFIDOG.getGroupName();
						
						if(mappings.get(groupName) != null){
							BelvoLixID2FASettings value = mappings.get(groupName);
							value.setFidoAllowed(BelvoLixIDCommonConstants.AuthIsAllowed);
							mappings.put(groupName, value);
						} else {
							BelvoLixID2FASettings value = new BelvoLixID2FASettings();
							value.setFidoAllowed(BelvoLixIDCommonConstants.AuthIsAllowed);
							mappings.put(groupName, value);
						}
					}
				}
				return null;				
			}
		});
		
		return mappings;
	}

	/**
	 * Returns a map from stored USER_NAME to parsed id arrays for rows whose whole SEC_SIGN_ID
	 * equals the given id, ignoring case. Callers re-check each parsed id themselves. Returns an
	 * empty map when no AO instance is available or nothing matches.
	 */
	private static HashMap<String, String[]> getMappingsContainingBelvoLixID(
			final String belvoLixID) {

		final ActiveObjects ao = BelvoLixIDAOWrapper.getActiveObjects();
		final HashMap<String, String[]> belvoLixIdMappings = new HashMap<>();

		if (ao != null) {
			try {
				// The unquoted column name is tried first; on ActiveObjectsException the catch
				// repeats the query with the column name in double quotes.
				ao.executeInTransaction(new TransactionCallback<BelvoLixIDCUsers>() {
					@Override
					public BelvoLixIDCUsers doInTransaction() {
						for (BelvoLixIDCUsers belvoLixIdUserPair : ao
								.find(BelvoLixIDCUsers.class, Query.select()
										.where("LOWER(SEC_SIGN_ID) = ?", belvoLixID.toLowerCase()))) {
							String belvoLixIdsStr = belvoLixIdUserPair
									.getBelvoLixId();
							
							belvoLixIdMappings
									.put(belvoLixIdUserPair.getUserName(),
											BelvoLixIDMappingUtils
													.getArrayOfBelvoLixIds(belvoLixIdsStr));
						}
						
					return null;
					}
				});
			} catch (net.java.ao.ActiveObjectsException e) {
				// retry with a quoted column name
				ao.executeInTransaction(new TransactionCallback<BelvoLixIDCUsers>() {
					@Override
					public BelvoLixIDCUsers doInTransaction() {
						for (BelvoLixIDCUsers belvoLixIdUserPair : ao
								.find(BelvoLixIDCUsers.class, Query.select()
										.where("LOWER(\"SEC_SIGN_ID\") = ?", belvoLixID.toLowerCase()))) {
							String belvoLixIdsStr = belvoLixIdUserPair
									.getBelvoLixId();
							
							belvoLixIdMappings
									.put(belvoLixIdUserPair.getUserName(),
											BelvoLixIDMappingUtils
													.getArrayOfBelvoLixIds(belvoLixIdsStr));
						}
						return null;
					}
				});
			}
		}

		return belvoLixIdMappings;
	}

}
