package com.belvolix.atlassian.common.accessor;

import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.belvolix.atlassian.common.crypto.BelvoLixExceptionKey;
import com.belvolix.atlassian.common.data.BelvoLixIDWhiteListItem;
import com.belvolix.atlassian.common.interfaces.BelvoLixIDDataAccessor;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTException;
import com.belvolix.atlassian.common.rest.BelvoLixIDServerRESTConnector;
import com.belvolix.atlassian.common.util.BelvoLixIDMappingUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the injected services in static fields and reads and writes every plugin setting. All
 * settings are global plugin settings stored as strings; a key that is absent yields the default
 * named in the getter's comment.
 */
public class BelvoLixIDCommonStaticAccessor {

	private static final Logger logger = LoggerFactory.getLogger(BelvoLixIDCommonStaticAccessor.class);

	private static PluginSettingsFactory pluginSettingsFactory;
	private static I18nResolver i18nResolver;
	private static BelvoLixIDDataAccessor belvoLixIDDataAccessor;

	/** One-time code for sharing the settings with another installation; null when none is open. */
	private static String sharingOTP;

	private static final String KEY_SERVER_URL = "com.belvolix.idserverurl";
	private static final String KEY_FALLBACK_URL = "com.belvolix.idserverurl.fallback";
	private static final String KEY_USE_FALLBACK = "com.belvolix.usefallback";
	private static final String KEY_PIN_USER = "com.belvolix.pinuser";
	private static final String KEY_PIN_PASSWORD = "com.belvolix.pinpassword";
	/** AES key that encrypts the PIN account password, Base64. */
	private static final String KEY_PIN_KEY = "com.belvolix.pinkey";
	private static final String KEY_CACHED_BASE_URL = "com.belvolix.cachedbaseurl";
	private static final String KEY_COMPANY_NAME = "com.belvolix.companyname";
	private static final String KEY_SERVICE_NAME = "com.belvolix.servicename";

	/** Keys of the settings another installation may copy (see getSettingsToShare). */
	private static final String[] SHARED_KEYS = {KEY_SERVER_URL, KEY_FALLBACK_URL, KEY_USE_FALLBACK, KEY_COMPANY_NAME,
			KEY_SERVICE_NAME, "com.belvolix.userestore", "com.belvolix.noaccesspass", "com.belvolix.autofillusername",
			"com.belvolix.autofillusernamecompany", "com.belvolix.autofillmail", "com.belvolix.autofillpattern",
			"com.belvolix.autofillpatternpattern", "com.belvolix.allow.user.create", "com.belvolix.allow.user.existing",
			"com.belvolix.inform.user", "com.belvolix.inform.admin", "com.belvolix.basicauth", "com.belvolix.accesstoken",
			"com.belvolix.safezone", "com.belvolix.safezonerange", "com.belvolix.useforwardedheader",
			"com.belvolix.userchange", "com.belvolix.customlogin", "com.belvolix.logincolor", "com.belvolix.logintitle",
			"com.belvolix.loginsubtitle", "com.belvolix.customlogo", "com.belvolix.customlink",
			"com.belvolix.customlinktext", "com.belvolix.iOSUrl", "com.belvolix.androidUrl", "com.belvolix.windowsUrl",
			"com.belvolix.macOSUrl", "com.belvolix.sessiontimeout", "com.belvolix.sessiontimeout.duration",
			"com.belvolix.trustdevice", "com.belvolix.trustdevice.duration"};

	/** Characters a BelvoLix ID may contain. */
	private static final String ID_CHARACTERS = "[a-zA-Z0-9@._+\\-]*";

	/**
	 * Instance constructor for dependency injection that fills the static fields. Until it has run,
	 * every getter of a service returns null.
	 */
	public BelvoLixIDCommonStaticAccessor(PluginSettingsFactory pluginSettingsFactory, I18nResolver i18nResolver,
			BelvoLixIDDataAccessor belvoLixIDDataAccessor) {
		// The fields are static, so a second construction replaces the services for every caller.
		BelvoLixIDCommonStaticAccessor.pluginSettingsFactory = pluginSettingsFactory;
		BelvoLixIDCommonStaticAccessor.i18nResolver = i18nResolver;
		BelvoLixIDCommonStaticAccessor.belvoLixIDDataAccessor = belvoLixIDDataAccessor;
	}

	public static PluginSettingsFactory getPluginSettingsFactory() {
		return pluginSettingsFactory;
	}

	public static I18nResolver getI18nResolver() {
		return i18nResolver;
	}

	public static BelvoLixIDDataAccessor getBelvoLixIDDataAccessor() {
		return belvoLixIDDataAccessor;
	}

	// ---------- storage helpers ----------

	private static PluginSettings settings() {
		// The factory is null until the constructor has run, so any setting read or write before
		// injection throws a NullPointerException.
		return pluginSettingsFactory.createGlobalSettings();
	}

	private static String getString(String key, String defaultValue) {
		Object value = settings().get(key);
		return value == null ? defaultValue : value.toString();
	}

	private static boolean getBoolean(String key, boolean defaultValue) {
		Object value = settings().get(key);
		// A missing or blank value gives the default. Any other text except "true" (in any case)
		// reads as false, so "yes" is false.
		if (value == null || value.toString().trim().isEmpty())
			return defaultValue;
		return Boolean.parseBoolean(value.toString().trim());
	}

	private static int getInt(String key, int defaultValue) {
		Object value = settings().get(key);
		if (value == null)
			return defaultValue;
		try {
			// The value is trimmed, so " 45 " gives 45. Text that is no number is logged and gives
			// the default.
			return Integer.parseInt(value.toString().trim());
		} catch (NumberFormatException e) {
			logger.warn("Setting " + key + " holds no number: " + value);
			return defaultValue;
		}
	}

	/** A null value removes the key. */
	private static void putString(String key, String value) {
		// Removing the key makes the getter return its default again. Storing "" instead would be
		// read as a value.
		if (value == null)
			settings().remove(key);
		else
			settings().put(key, value);
	}

	private static void putBoolean(String key, boolean value) {
		settings().put(key, String.valueOf(value));
	}

	// ---------- helpers ----------

	public static String getStackTraceOfError(Throwable e) {
		StringWriter writer = new StringWriter();
		// printStackTrace also writes the chained causes, so the text covers the whole cause
		// chain.
		e.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	/**
	 * An ID may contain letters, digits and the characters "@", ".", "_", "+" and "-" only.
	 */
	public static boolean belvoLixIdContainsIllegalCharacters(String belvoLixId) {
		// String.matches needs the whole ID to fit. A null ID counts as illegal, while "" fits the
		// "*" pattern and is allowed.
		return belvoLixId == null || !belvoLixId.matches(ID_CHARACTERS);
	}

	/**
	 * The company name in lower case with every character an ID may not contain after the "@"
	 * removed, e.g. "ACME Corp." gives "acmecorp.".
	 */
	public static String getCleanLowerCaseCompanyName() {
		// toLowerCase uses the default locale. Every character outside a-z, 0-9, ".", "_" and "-"
		// is removed, including "@", "+" and accented letters, so "Müller+Co" gives "mllerco".
		return getCompanyName().toLowerCase().replaceAll("[^a-z0-9._\\-]", "");
	}

	/**
	 * True when one of the given group mapping keys ("name;dirid") is one of the observed groups.
	 * Names are compared in lower case with blanks as "___", the form the mapping keys use.
	 */
	public static boolean isUserObserved(List<String> groupMappingKeys) {
		String observeGroup = getObserveGroup();
		if (observeGroup == null || observeGroup.isEmpty() || groupMappingKeys == null)
			return false;
		for (String observed : observeGroup.split(",")) {
			// Both sides get the same lower-casing and blank replacement, so "Jira Users;1"
			// matches "jira___users;1". Empty entries, e.g. from ",,", are skipped.
			String observedKey = observed.trim().toLowerCase().replace(" ", "___");
			if (observedKey.isEmpty())
				continue;
			for (String groupMappingKey : groupMappingKeys) {
				if (groupMappingKey != null && groupMappingKey.toLowerCase().replace(" ", "___").equals(observedKey))
					return true;
			}
		}
		return false;
	}

	/**
	 * WebAuthn runs in the browser only in a secure context: the base URL must be https, or the
	 * host must be the local machine.
	 */
	public static boolean isFIDOSupported() {
		if (belvoLixIDDataAccessor == null)
			return false;
		String baseUrl = belvoLixIDDataAccessor.getBaseUrl();
		if (baseUrl == null)
			return false;
		try {
			URI uri = new URI(baseUrl);
			String host = uri.getHost();
			// A URL with no scheme or no host leaves those parts null, and the comparisons then
			// give false. A base URL that cannot be parsed is also false.
			return "https".equalsIgnoreCase(uri.getScheme()) || "localhost".equalsIgnoreCase(host) || "127.0.0.1".equals(host);
		} catch (Exception e) {
			logger.warn("Base URL '" + baseUrl + "' cannot be parsed: " + e.getMessage());
			return false;
		}
	}

	/**
	 * The settings another installation may copy, each under its settings key as a string, plus
	 * the five "com.belvolix.share.*.enabled" flags for the globally enabled methods. The PIN
	 * account, directory-bound and life-cycle settings are not shared.
	 */
	public static JSONObject getSettingsToShare() {
		JSONObject result = new JSONObject();
		PluginSettings pluginSettings = settings();
		for (String key : SHARED_KEYS) {
			Object value = pluginSettings.get(key);
			if (value != null)
				result.put(key, value.toString());
		}
		// These flags go out under "share" names that are not in SHARED_KEYS. saveSettingsFromJSON
		// and getChangeMapFromJSON therefore never store or list them.
		result.put("com.belvolix.share.passwordless.enabled", getPasswordlessAuthEnabled());
		result.put("com.belvolix.share.belvolix.enabled", getTwoStepAuthEnabled());
		result.put("com.belvolix.share.fido.enabled", getFidoAuthEnabled());
		result.put("com.belvolix.share.totp.enabled", getTotpAuthEnabled());
		result.put("com.belvolix.share.mailotp.enabled", getMailotpAuthEnabled());
		return result;
	}

	/**
	 * Stores the shared settings of the reply {success, settings}. Only the keys getSettingsToShare
	 * sends are taken over; anything else in the reply is ignored.
	 */
	public static void saveSettingsFromJSON(JSONObject wholeAnswer) {
		// getJSONObject throws when the reply has no "settings" object, and then nothing is
		// stored.
		JSONObject sharedSettings = wholeAnswer.getJSONObject("settings");
		PluginSettings pluginSettings = settings();
		for (String key : SHARED_KEYS) {
			if (sharedSettings.has(key))
				pluginSettings.put(key, String.valueOf(sharedSettings.get(key)));
		}
	}

	/**
	 * Setting key to imported value, for each shared setting the reply carries, sorted by key.
	 */
	public static TreeMap<String, String> getChangeMapFromJSON(JSONObject sharedSettings) {
		// TreeMap keeps the entries in key order, whatever order SHARED_KEYS uses.
		TreeMap<String, String> changes = new TreeMap<String, String>();
		for (String key : SHARED_KEYS) {
			if (sharedSettings.has(key))
				changes.put(key, String.valueOf(sharedSettings.get(key)));
		}
		return changes;
	}

	/**
	 * Creates a new eight-character one-time code for sharing the settings and remembers it in
	 * memory, replacing any earlier one.
	 */
	public static synchronized String createAndStoreOTPForSharingSettings() {
		// The alphabet has 24 letters (no I, no O) and 8 digits (2 to 9), 32 characters in all.
		// Eight picks give 32^8 = 2^40 possible codes.
		String characters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
		SecureRandom random = new SecureRandom();
		StringBuilder otp = new StringBuilder();
		// The loop is bound to the same 8 characters that the method comment promises.
		for (int i = 0; i < 8; i++)
			otp.append(characters.charAt(random.nextInt(characters.length())));
		sharingOTP = otp.toString();
		return sharingOTP;
	}

	/**
	 * True when the code equals the open one-time code. The code is used up by the check, whatever
	 * its result.
	 */
	public static synchronized boolean checkOTPForSharingSettings(String otp) {
		String expected = sharingOTP;
		// The open code is cleared before it is compared, so each code admits exactly one try,
		// right or wrong.
		sharingOTP = null;
		if (expected == null || otp == null)
			return false;
		// isEqual compares without stopping at the first difference. The input is trimmed and
		// upper-cased because the alphabet holds only capitals and digits, so " abcd2345 " matches
		// "ABCD2345".
		return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), otp.trim().toUpperCase().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Keeps the BelvoLix ID server in step with the base URL: when it changed since the last
	 * enable, the server is told, and the URL is remembered under "com.belvolix.cachedbaseurl".
	 */
	public static void updateBaseUrl(String baseUrl) {
		String cached = getString(KEY_CACHED_BASE_URL, null);
		// A null URL is ignored. The server is told only when the URL differs from the cached one.
		if (baseUrl != null && !baseUrl.equals(cached)) {
			try {
				BelvoLixIDServerRESTConnector.updateBaseUrl(baseUrl);
				logger.info("Base URL changed from '" + cached + "' to '" + baseUrl + "'");
				// The cache is updated only after the server accepted the URL. After a failure the
				// old value stays, so the next call tries again.
				putString(KEY_CACHED_BASE_URL, baseUrl);
			} catch (BelvoLixIDRESTException e) {
				logger.error("The BelvoLix ID server was not told the base URL " + baseUrl + ": " + e.getMessage());
			}
		}
	}

	// ---------- server and PIN account ----------

	/** Own ID server URL; "" (default) means the default server. */
	public static String getBelvoLixIdServerUrl() {
		return getString(KEY_SERVER_URL, "");
	}

	public static void saveServerUrl(String serverUrl) {
		putString(KEY_SERVER_URL, serverUrl);
	}

	public static String getFallbackBelvoLixIdServerUrl() {
		return getString(KEY_FALLBACK_URL, "");
	}

	public static void saveFallbackServerUrl(String fallbackServerUrl) {
		putString(KEY_FALLBACK_URL, fallbackServerUrl);
	}

	/** Default true. */
	public static boolean getUseFallback() {
		return getBoolean(KEY_USE_FALLBACK, true);
	}

	public static void saveUseFallback(boolean useFallback) {
		putBoolean(KEY_USE_FALLBACK, useFallback);
	}

	/**
	 * The legacy "no fallback" value: the settings migration copied the old no-fallback flag under
	 * the use-fallback key, so the stored value is read as it is (default false).
	 */
	public static boolean getNoFallback() {
		return getBoolean(KEY_USE_FALLBACK, false);
	}

	/** True when no own ID server URL is configured. */
	public static boolean isDefaultServer() {
		return getBelvoLixIdServerUrl().trim().isEmpty();
	}

	/**
	 * True when the default server is used, either by an empty URL or by the URL the JVM property
	 * "belvolix.default.idserver.url" names.
	 */
	public static boolean isUsingCloudServer() {
		String defaultUrl = System.getProperty(BelvoLixIDServerRESTConnector.DEFAULT_SERVER_URL_PROPERTY);
		// When the property is not set, defaultUrl is null and only an empty URL counts as the
		// default server.
		return isDefaultServer() || getBelvoLixIdServerUrl().trim().equals(defaultUrl);
	}

	/** A PIN account the admin entered for his own ID server. */
	public static boolean hasOwnPinAccount() {
		// This and hasPluginPinAccount read the same stored account. Which of the two is true
		// depends only on the current server mode, so changing the server URL changes the meaning
		// of an account that is already stored.
		return !isUsingCloudServer() && getPinAccount() != null;
	}

	/** A PIN account this installation registered with the default server. */
	public static boolean hasPluginPinAccount() {
		return isUsingCloudServer() && getPinAccount() != null;
	}

	/**
	 * Name and password of the stored PIN account, or null when none is stored or its password
	 * cannot be decrypted.
	 */
	public static String[] getPinAccount() {
		String name = getString(KEY_PIN_USER, "");
		String encrypted = getString(KEY_PIN_PASSWORD, "");
		// An incomplete account gives null without loading the key.
		if (name.isEmpty() || encrypted.isEmpty())
			return null;
		try {
			SecretKey key = loadPinKey(false);
			// A read never creates a key. Without a stored key the account counts as absent.
			if (key == null)
				return null;
			byte[] data = BelvoLixIDMappingUtils.stringToByteArray(encrypted);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			// The stored bytes are the 12-byte IV followed by the GCM output, which ends in the
			// 128-bit tag. This layout must match savePinAccount. Data shorter than 12 bytes, a
			// changed key or altered bytes all fail here and give null.
			cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, data, 0, 12));
			// Decrypts everything after the IV. A 5-byte password is stored as 12 + 5 + 16 = 33
			// bytes.
			byte[] password = cipher.doFinal(data, 12, data.length - 12);
			return new String[] {name, new String(password, StandardCharsets.UTF_8)};
		} catch (GeneralSecurityException | RuntimeException e) {
			logger.error("PIN account password cannot be decrypted: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Stores name and password of the PIN account; the password is encrypted with AES-GCM under
	 * the installation's key (created on first use) and kept as "b;b;..." bytes.
	 *
	 * @throws BelvoLixExceptionKey when the password cannot be encrypted
	 */
	public static void savePinAccount(String[] pinAccount) throws BelvoLixExceptionKey {
		// A null password is encrypted as the empty string, and a null name is stored as "".
		String password = pinAccount[1] == null ? "" : pinAccount[1];
		try {
			// The key is created and stored before the password is encrypted under it. If the
			// stored key were ever replaced, the old password would no longer decrypt and
			// getPinAccount would return null.
			SecretKey key = loadPinKey(true);
			byte[] iv = new byte[12];
			// Each save draws a fresh IV, because GCM must never see the same IV twice under one
			// key. The key is kept across saves, so a fixed IV would break both the secrecy and
			// the tag check.
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
			byte[] encrypted = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
			byte[] data = new byte[iv.length + encrypted.length];
			System.arraycopy(iv, 0, data, 0, iv.length);
			System.arraycopy(encrypted, 0, data, iv.length, encrypted.length);
			// Name and password are written only after encryption succeeded, so a failure keeps
			// the previously stored account.
			putString(KEY_PIN_USER, pinAccount[0] == null ? "" : pinAccount[0]);
			putString(KEY_PIN_PASSWORD, BelvoLixIDMappingUtils.arrayToString(data));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new BelvoLixExceptionKey("PIN account password cannot be encrypted: " + e.getMessage());
		}
	}

	public static void deletePinAccount() {
		// The key is left in place, so the next savePinAccount reuses it.
		settings().remove(KEY_PIN_USER);
		settings().remove(KEY_PIN_PASSWORD);
	}

	/**
	 * The AES key for the PIN password; with create, a new 128-bit key is made and stored when
	 * there is none. Returns null when there is none and create is false.
	 */
	private static SecretKey loadPinKey(boolean create) throws GeneralSecurityException {
		String stored = getString(KEY_PIN_KEY, "");
		if (!stored.isEmpty())
			return new SecretKeySpec(Base64.getDecoder().decode(stored), "AES");
		if (!create)
			return null;
		KeyGenerator generator = KeyGenerator.getInstance("AES");
		// A 128-bit key is 16 bytes and is stored as 24 Base64 characters, padding included.
		generator.init(128);
		SecretKey key = generator.generateKey();
		putString(KEY_PIN_KEY, Base64.getEncoder().encodeToString(key.getEncoded()));
		return key;
	}

	/**
	 * Service name shown on the phone; when none is stored, the company name followed by the
	 * application name.
	 */
	public static String getServiceName() {
		String serviceName = getString(KEY_SERVICE_NAME, "");
		// Before the data accessor is injected, a missing service name stays "".
		if (serviceName.isEmpty() && belvoLixIDDataAccessor != null)
			serviceName = (getCompanyName() + " " + belvoLixIDDataAccessor.getApplication()).trim();
		return serviceName;
	}

	public static void saveServiceName(String serviceName) {
		putString(KEY_SERVICE_NAME, serviceName);
	}

	public static String getCompanyName() {
		return getString(KEY_COMPANY_NAME, "");
	}

	public static void saveCompanyName(String companyName) {
		putString(KEY_COMPANY_NAME, companyName);
	}

	// ---------- life cycle ----------

	/** True until the tutorial is finished. */
	public static boolean getFirstStart() {
		// Stored as a string like every flag, so a blank value also reads as true.
		return getBoolean("com.belvolix.firststart", true);
	}

	public static void saveFirstStart(boolean firstStart) {
		putBoolean("com.belvolix.firststart", firstStart);
	}

	public static boolean newAuthenticationFixStarted() {
		// Only set to true in this class; no method here clears it.
		return getBoolean("fixFor4_5_0_groups_started", false);
	}

	public static void saveAuthenticationFixStarted() {
		putBoolean("fixFor4_5_0_groups_started", true);
	}

	public static boolean newAuthenticationFixed() {
		// Only set to true in this class; no method here clears it.
		return getBoolean("fixFor4_5_0_groups_done", false);
	}

	public static void saveAuthenticationFixed() {
		putBoolean("fixFor4_5_0_groups_done", true);
	}

	public static boolean getGroupsCreated() {
		return getBoolean("com.belvolix.groups.created", false);
	}

	public static void saveGroupsCreated(boolean groupsCreated) {
		putBoolean("com.belvolix.groups.created", groupsCreated);
	}

	// ---------- methods enabled globally (each default true) ----------

	public static boolean getTwoStepAuthEnabled() {
		return getBoolean("com.belvolix.belvolix.enabled", true);
	}

	public static void saveBelvoLixEnabled(boolean enabled) {
		putBoolean("com.belvolix.belvolix.enabled", enabled);
	}

	public static boolean getFidoAuthEnabled() {
		return getBoolean("com.belvolix.fido.enabled", true);
	}

	public static void saveFIDOEnabled(boolean enabled) {
		putBoolean("com.belvolix.fido.enabled", enabled);
	}

	public static boolean getTotpAuthEnabled() {
		return getBoolean("com.belvolix.totp.enabled", true);
	}

	public static void saveTOTPEnabled(boolean enabled) {
		putBoolean("com.belvolix.totp.enabled", enabled);
	}

	public static boolean getMailotpAuthEnabled() {
		return getBoolean("com.belvolix.mailotp.enabled", true);
	}

	public static void saveMailOTPEnabled(boolean enabled) {
		putBoolean("com.belvolix.mailotp.enabled", enabled);
	}

	public static boolean getPasswordlessAuthEnabled() {
		return getBoolean("com.belvolix.passwordless.enabled", true);
	}

	public static void savePasswordlessEnabled(boolean enabled) {
		putBoolean("com.belvolix.passwordless.enabled", enabled);
	}

	public static boolean getHidePasswordlessLink() {
		return getBoolean("com.belvolix.hidepasswordlesslink", false);
	}

	// ---------- automatic BelvoLix ID creation ----------

	/** The user-name mode is on until the admin saves the auto-fill modes. */
	public static boolean getAutoFillUsername() {
		return getBoolean("com.belvolix.autofillusername", true);
	}

	public static void saveAutoFillUsername(boolean autoFill) {
		putBoolean("com.belvolix.autofillusername", autoFill);
	}

	public static boolean getAutoFillUsernameCompany() {
		return getBoolean("com.belvolix.autofillusernamecompany", false);
	}

	public static void saveAutoFillUsernameCompany(boolean autoFill) {
		putBoolean("com.belvolix.autofillusernamecompany", autoFill);
	}

	public static boolean getAutoFillMail() {
		return getBoolean("com.belvolix.autofillmail", false);
	}

	public static void saveAutoFillMail(boolean autoFill) {
		putBoolean("com.belvolix.autofillmail", autoFill);
	}

	public static boolean getAutoFillPattern() {
		return getBoolean("com.belvolix.autofillpattern", false);
	}

	public static void saveAutoFillPattern(boolean autoFill) {
		putBoolean("com.belvolix.autofillpattern", autoFill);
	}

	/** Pattern with the placeholders %username%, %displayname%, %mail% and %index%. */
	public static String getAutoFillPatternPattern() {
		return getString("com.belvolix.autofillpatternpattern", "");
	}

	public static void saveAutoFillPatternPattern(String pattern) {
		putString("com.belvolix.autofillpatternpattern", pattern);
	}

	public static boolean getAllowUserCreate() {
		return getBoolean("com.belvolix.allow.user.create", false);
	}

	public static void saveAllowUserCreate(boolean allow) {
		putBoolean("com.belvolix.allow.user.create", allow);
	}

	public static boolean getAllowUserExisting() {
		return getBoolean("com.belvolix.allow.user.existing", false);
	}

	public static void saveAllowUserExisting(boolean allow) {
		putBoolean("com.belvolix.allow.user.existing", allow);
	}

	public static boolean getUseRestore() {
		return getBoolean("com.belvolix.userestore", false);
	}

	public static boolean getNoAccessPass() {
		return getBoolean("com.belvolix.noaccesspass", false);
	}

	// ---------- notifications ----------

	public static boolean getInformUser() {
		return getBoolean("com.belvolix.inform.user", false);
	}

	public static void saveInformUser(boolean inform) {
		putBoolean("com.belvolix.inform.user", inform);
	}

	public static boolean getInformAdmin() {
		return getBoolean("com.belvolix.inform.admin", false);
	}

	public static void saveInformAdmin(boolean inform) {
		putBoolean("com.belvolix.inform.admin", inform);
	}

	/** Comma-separated group mapping keys ("name;dirid") whose members are mailed. */
	public static String getInformGroup() {
		return getString("com.belvolix.inform.group", "");
	}

	public static void saveInformGroup(String groups) {
		putString("com.belvolix.inform.group", groups);
	}

	/** Comma-separated group mapping keys ("name;dirid") whose members' changes are reported. */
	public static String getObserveGroup() {
		return getString("com.belvolix.observe.group", "");
	}

	public static void saveObserveGroup(String groups) {
		putString("com.belvolix.observe.group", groups);
	}

	// ---------- access protection, sessions, trusted devices, synchronisation ----------

	public static boolean isBasicAuthDisabled() {
		return getBoolean("com.belvolix.basicauth", false);
	}

	public static void saveDisableBasicAuth(boolean disable) {
		putBoolean("com.belvolix.basicauth", disable);
	}

	public static boolean isAccessTokenDisabled() {
		return getBoolean("com.belvolix.accesstoken", false);
	}

	public static void saveDisableAccessToken(boolean disable) {
		putBoolean("com.belvolix.accesstoken", disable);
	}

	/**
	 * Requests allowed past a disabled basic auth or access token, stored as a JSON array of
	 * {ipAddress, url, description}. The list is a new, modifiable one.
	 */
	public static List<BelvoLixIDWhiteListItem> getWhiteList() {
		List<BelvoLixIDWhiteListItem> whiteList = new ArrayList<BelvoLixIDWhiteListItem>();
		String stored = getString("com.belvolix.whitelist", "");
		// A missing or blank value gives an empty list, not an error.
		if (stored.trim().isEmpty())
			return whiteList;
		try {
			JSONArray array = new JSONArray(stored);
			for (int i = 0; i < array.length(); i++) {
				JSONObject entry = array.getJSONObject(i);
				BelvoLixIDWhiteListItem item = new BelvoLixIDWhiteListItem();
				// A missing field reads as "", never null.
				item.setIpAddress(entry.optString("ipAddress", ""));
				item.setUrl(entry.optString("url", ""));
				item.setDescription(entry.optString("description", ""));
				whiteList.add(item);
			}
		} catch (RuntimeException e) {
			logger.error("Stored whitelist cannot be read: " + e.getMessage());
		}
		return whiteList;
	}

	public static void saveWhiteList(List<BelvoLixIDWhiteListItem> whiteList) {
		JSONArray array = new JSONArray();
		for (BelvoLixIDWhiteListItem item : whiteList) {
			if (item == null)
				continue;
			JSONObject entry = new JSONObject();
			// org.json drops a key whose value is null, so a null field is stored as absent and
			// reads back as "".
			entry.put("ipAddress", item.getIpAddress());
			entry.put("url", item.getUrl());
			entry.put("description", item.getDescription());
			array.put(entry);
		}
		putString("com.belvolix.whitelist", array.toString());
	}

	public static boolean getSafeZone() {
		return getBoolean("com.belvolix.safezone", false);
	}

	public static void saveSafeZone(boolean safeZone) {
		putBoolean("com.belvolix.safezone", safeZone);
	}

	/**
	 * Safe zone ranges "ip/prefix", stored comma-separated. The list is a new, modifiable one.
	 */
	public static List<String> getIPRanges() {
		List<String> ranges = new ArrayList<String>();
		// Splitting "" gives one empty piece, which the check below skips, so an unset value gives
		// an empty list.
		for (String range : getString("com.belvolix.safezonerange", "").split(",")) {
			if (!range.trim().isEmpty())
				ranges.add(range.trim());
		}
		return ranges;
	}

	public static void saveIPRange(List<String> ranges) {
		StringBuilder stored = new StringBuilder();
		for (String range : ranges) {
			// Null and blank entries are dropped and the rest trimmed. An empty list stores "",
			// which reads back as an empty list.
			if (range == null || range.trim().isEmpty())
				continue;
			if (stored.length() > 0)
				stored.append(",");
			stored.append(range.trim());
		}
		putString("com.belvolix.safezonerange", stored.toString());
	}

	/** Whether the safe-zone check uses the client address of the X-Forwarded-For header. */
	public static boolean getUseForwardedHeader() {
		return getBoolean("com.belvolix.useforwardedheader", false);
	}

	public static void saveUseForwardedHeader(boolean useForwardedHeader) {
		putBoolean("com.belvolix.useforwardedheader", useForwardedHeader);
	}

	public static boolean getUserChange() {
		return getBoolean("com.belvolix.userchange", false);
	}

	public static void saveUserChange(boolean userChange) {
		putBoolean("com.belvolix.userchange", userChange);
	}

	public static boolean getSessionTimeoutEnabled() {
		return getBoolean("com.belvolix.sessiontimeout", false);
	}

	public static void saveSessionTimeoutEnabled(boolean enabled) {
		putBoolean("com.belvolix.sessiontimeout", enabled);
	}

	/** Inactivity after which a session expires, in minutes (default 30). */
	public static int getSessionTimeoutDuration() {
		return getInt("com.belvolix.sessiontimeout.duration", 30);
	}

	public static void saveSessionTimeoutDuration(int minutes) {
		// An int is never null, so the value is always written, never removed.
		settings().put("com.belvolix.sessiontimeout.duration", String.valueOf(minutes));
	}

	public static boolean getTrustDeviceEnabled() {
		return getBoolean("com.belvolix.trustdevice", false);
	}

	public static void saveTrustDeviceEnabled(boolean enabled) {
		putBoolean("com.belvolix.trustdevice", enabled);
	}

	/** How long a device stays trusted, in days (default 30). */
	public static int getTrustDeviceDuration() {
		return getInt("com.belvolix.trustdevice.duration", 30);
	}

	public static void saveTrustDeviceDuration(int days) {
		// Stored in days, as a string, like every other setting.
		settings().put("com.belvolix.trustdevice.duration", String.valueOf(days));
	}

	/** Mappings kept in directory attributes instead of the plugin's tables. */
	public static boolean isSynchronizable() {
		return getBoolean("com.belvolix.synchid", false);
	}

	public static void saveSynchronizable(boolean synchronizable) {
		putBoolean("com.belvolix.synchid", synchronizable);
	}

	/** In synchronised mode, whether IDs are also written to the directory attributes. */
	public static boolean isSynchronizableWrite() {
		return getBoolean("com.belvolix.synchwrite", false);
	}

	public static void saveSynchronizableWrite(boolean synchronizableWrite) {
		putBoolean("com.belvolix.synchwrite", synchronizableWrite);
	}

	// ---------- login page layout ----------

	public static boolean getCustomLogin() {
		return getBoolean("com.belvolix.customlogin", false);
	}

	public static void saveCustomLogin(boolean customLogin) {
		putBoolean("com.belvolix.customlogin", customLogin);
	}

	public static String getLoginColor() {
		return getString("com.belvolix.logincolor", "");
	}

	public static void saveLoginColor(String color) {
		putString("com.belvolix.logincolor", color);
	}

	public static boolean getUseNewCrowdLogin() {
		return getBoolean("com.belvolix.crowdnewlogin", false);
	}

	public static void saveUseNewCrowdLogin(boolean useNewCrowdLogin) {
		putBoolean("com.belvolix.crowdnewlogin", useNewCrowdLogin);
	}

	public static String getLoginTitle() {
		return getString("com.belvolix.logintitle", "");
	}

	public static void saveLoginTitle(String title) {
		putString("com.belvolix.logintitle", title);
	}

	public static String getLoginSubtitle() {
		return getString("com.belvolix.loginsubtitle", "");
	}

	public static void saveLoginSubtitle(String subtitle) {
		putString("com.belvolix.loginsubtitle", subtitle);
	}

	/** Logo data of the login page; "" means none. */
	public static String getCustomLogo() {
		return getString("com.belvolix.customlogo", "");
	}

	public static void saveCustomLogo(String logoData) {
		putString("com.belvolix.customlogo", logoData);
	}

	public static String getCustomLink() {
		return getString("com.belvolix.customlink", "");
	}

	public static void saveCustomLink(String link) {
		putString("com.belvolix.customlink", link);
	}

	public static String getCustomLinkText() {
		return getString("com.belvolix.customlinktext", "");
	}

	public static void saveCustomLinkText(String linkText) {
		putString("com.belvolix.customlinktext", linkText);
	}

	public static String getIOSUrl() {
		return getString("com.belvolix.iOSUrl", "");
	}

	public static void saveIOSUrl(String url) {
		putString("com.belvolix.iOSUrl", url);
	}

	public static String getAndroidUrl() {
		return getString("com.belvolix.androidUrl", "");
	}

	public static void saveAndroidUrl(String url) {
		putString("com.belvolix.androidUrl", url);
	}

	public static String getWindowsUrl() {
		return getString("com.belvolix.windowsUrl", "");
	}

	public static void saveWindowsUrl(String url) {
		putString("com.belvolix.windowsUrl", url);
	}

	public static String getMacOSUrl() {
		return getString("com.belvolix.macOSUrl", "");
	}

	public static void saveMacOSUrl(String url) {
		putString("com.belvolix.macOSUrl", url);
	}

	/**
	 * Whether the login page is shown without the app advertising. No setting, admin page or
	 * server answer records an ad-free state, so the login page is always the unpaid one.
	 */
	public static boolean getIsAdFree() {
		return false;
	}

	// ---------- Crowd, Jira Service Desk and Bitbucket options ----------

	public static boolean getResetOnCrowd() {
		return getBoolean("com.belvolix.resetcrowd", false);
	}

	public static void saveResetOnCrowd(boolean resetOnCrowd) {
		putBoolean("com.belvolix.resetcrowd", resetOnCrowd);
	}

	public static String getCrowdBaseUrl() {
		return getString("com.belvolix.crowdurl", "");
	}

	public static void saveCrowdBaseUrl(String url) {
		putString("com.belvolix.crowdurl", url);
	}

	public static boolean getLocalEnable() {
		return getBoolean("com.belvolix.localenable", false);
	}

	public static void saveLocalEnable(boolean enable) {
		putBoolean("com.belvolix.localenable", enable);
	}

	public static boolean getLDAPEnable() {
		return getBoolean("com.belvolix.ldapenable", false);
	}

	public static void saveLDAPEnable(boolean enable) {
		putBoolean("com.belvolix.ldapenable", enable);
	}

	public static String getLDAPBelvoLixIDAttr() {
		return getString("com.belvolix.ldapattr", "");
	}

	public static void saveLDAPBelvoLixIDAttr(String attribute) {
		putString("com.belvolix.ldapattr", attribute);
	}

	public static boolean getWriteLDAPEnable() {
		return getBoolean("com.belvolix.writeldap", false);
	}

	public static void saveWriteLDAPEnable(boolean enable) {
		putBoolean("com.belvolix.writeldap", enable);
	}

	public static boolean getServiceDesk() {
		return getBoolean("com.belvolix.servicedesk", false);
	}

	public static void saveServiceDesk(boolean serviceDesk) {
		putBoolean("com.belvolix.servicedesk", serviceDesk);
	}

	public static boolean getServiceDesk2FA() {
		return getBoolean("com.belvolix.servicedesk.2fa", false);
	}

	public static void saveServiceDesk2FA(boolean serviceDesk2FA) {
		putBoolean("com.belvolix.servicedesk.2fa", serviceDesk2FA);
	}

	public static String getServiceDeskGroups() {
		return getString("com.belvolix.servicedeskgroup", "");
	}

	public static void saveServiceDeskGroups(String groups) {
		putString("com.belvolix.servicedeskgroup", groups);
	}

	public static boolean getGitAccessSecuredBy2FA() {
		return getBoolean("com.belvolix.gitaccess.2fa.enabled", false);
	}

	public static void saveGitAccessSecuredBy2FA(boolean secured) {
		putBoolean("com.belvolix.gitaccess.2fa.enabled", secured);
	}

	public static String getGitAccessEnabledForGroups() {
		return getString("com.belvolix.gitaccess.enabled.for.group", "");
	}

	public static void saveGitAccessEnabledForGroups(String groups) {
		putString("com.belvolix.gitaccess.enabled.for.group", groups);
	}

	public static boolean getGitAccessIPSafeZoneEnabled() {
		return getBoolean("com.belvolix.gitaccess.ipsafezone.enabled", false);
	}

	public static void saveGitAccessIPSafeZoneEnabled(boolean enabled) {
		putBoolean("com.belvolix.gitaccess.ipsafezone.enabled", enabled);
	}

	public static Integer getGitAccessNew2FARequiredAfterHours() {
		// Never null on read. A missing or non-numeric value gives 0.
		return Integer.valueOf(getInt("com.belvolix.gitaccess.new2fa.required.after.hours", 0));
	}

	public static void saveGitAccessNew2FARequiredAfterHours(Integer hours) {
		// A null argument removes the key, which then reads back as 0.
		putString("com.belvolix.gitaccess.new2fa.required.after.hours", hours == null ? null : hours.toString());
	}

	public static boolean getGitAccessProtectReadAccessBy2FA() {
		return getBoolean("com.belvolix.gitaccess.protect.read.commands", false);
	}

	public static void saveGitAccessProtectReadAccessBy2FA(boolean protect) {
		putBoolean("com.belvolix.gitaccess.protect.read.commands", protect);
	}

	public static boolean getGitAccessBlockUserWithoutBelvoLixId() {
		return getBoolean("com.belvolix.gitaccess.block.user.without.secsignid", false);
	}

	public static void saveGitAccessBlockUserWithoutBelvoLixId(boolean block) {
		putBoolean("com.belvolix.gitaccess.block.user.without.secsignid", block);
	}
}
