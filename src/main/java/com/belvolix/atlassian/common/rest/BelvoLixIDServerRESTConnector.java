package com.belvolix.atlassian.common.rest;

import com.belvolix.atlassian.common.accessor.BelvoLixIDCommonStaticAccessor;
import com.belvolix.atlassian.common.interfaces.BelvoLixIDDataAccessor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Talks to the BelvoLix ID server. Every method is one {@code POST <server>/rest/<method name>}
 * with the arguments as a JSON object; the server answers 200 with a JSON object, or another
 * status with {"error": "..."}, which becomes a BelvoLixIDRESTException carrying that text.
 * The server is the one set in com.belvolix.idserverurl, or the default server (JVM system
 * property belvolix.default.idserver.url) when that setting is empty. When the server cannot be
 * reached and the fallback is switched on, the call is repeated at the fallback server. The PIN
 * account, when one is stored, goes along as HTTP Basic credentials.
 */
public final class BelvoLixIDServerRESTConnector {

	private static final Logger logger = LoggerFactory.getLogger(BelvoLixIDServerRESTConnector.class);

	/** JVM system property holding the address of the default (cloud) BelvoLix ID server. */
	public static final String DEFAULT_SERVER_URL_PROPERTY = "belvolix.default.idserver.url";

	private BelvoLixIDServerRESTConnector() {
	}

	/** Whether the ID exists on the server. */
	public static boolean checkBelvoLixID(String belvoLixId) throws BelvoLixIDRESTException {
		// A missing "exists" member reads as false, so the ID then counts as unknown.
		return call("checkBelvoLixID", args("id", belvoLixId)).optBoolean("exists");
	}

	/** Creates the ID on the server without devices; the answer holds the restore QR code for its first phone. */
	public static BelvoLixIDRESTCreateBelvoLixIDResponse createBelvoLixID(String belvoLixId, String email) throws BelvoLixIDRESTException {
		return new BelvoLixIDRESTCreateBelvoLixIDResponse(call("createBelvoLixID", args("id", belvoLixId, "email", email)));
	}

	/** The QR code with which the phone app creates the ID; nothing changes on the server. */
	public static BelvoLixIDRESTCreateQRCodeResponse getCreateBelvoLixIDQrCode(String belvoLixId) throws BelvoLixIDRESTException {
		return new BelvoLixIDRESTCreateQRCodeResponse(call("getCreateBelvoLixIDQrCode", args("id", belvoLixId)));
	}

	public static BelvoLixIDRESTDevicesResponse getDevicesOfBelvoLixID(String belvoLixId) throws BelvoLixIDRESTException {
		return new BelvoLixIDRESTDevicesResponse(call("getDevicesOfBelvoLixID", args("id", belvoLixId)));
	}

	/** The QR code that binds a phone to an existing ID; the access token may be null. */
	public static BelvoLixIDRESTRestorationResponse getRestoreQRCode(String belvoLixId, String accessToken) throws BelvoLixIDRESTException {
		return new BelvoLixIDRESTRestorationResponse(call("getRestoreQRCode", args("id", belvoLixId, "accesstoken", accessToken)));
	}

	/** The TOTP secret of the ID, created on first use; the access token may be null. */
	public static BelvoLixIDRESTTOTPResponse getTOTPQRCode(String belvoLixId, String accessToken) throws BelvoLixIDRESTException {
		return new BelvoLixIDRESTTOTPResponse(call("getTOTPQRCode", args("id", belvoLixId, "accesstoken", accessToken)));
	}

	/** Whether the TOTP code is right for the ID now. */
	public static boolean verifyOTPCode(String belvoLixId, String code) throws BelvoLixIDRESTException {
		return call("verifyOTPCode", args("id", belvoLixId, "code", code)).optBoolean("valid");
	}

	/** Lets the server mail a new one-time code for the ID to the address. */
	public static void startMailAuth(String belvoLixId, String email) throws BelvoLixIDRESTException {
		call("startMailAuth", args("id", belvoLixId, "email", email));
	}

	public static BelvoLixIDRESTVerifyMailCodeResponse verifyMailCode(String belvoLixId, String code) throws BelvoLixIDRESTException {
		return new BelvoLixIDRESTVerifyMailCodeResponse(call("verifyMailCode", args("id", belvoLixId, "code", code)));
	}

	/** Pushes an auth session for the ID to its phone. */
	public static BelvoLixIDRESTCreateAuthSessionResponse getAuthSession(String belvoLixId, String serviceName, String serviceAddress, boolean showAccessPass) throws BelvoLixIDRESTException {
		JSONObject arguments = args("id", belvoLixId, "servicename", serviceName, "serviceaddress", serviceAddress);
		// Added separately because args takes only strings, and the server gets a JSON boolean
		// here.
		arguments.put("showaccesspass", showAccessPass);
		return new BelvoLixIDRESTCreateAuthSessionResponse(call("getAuthSession", arguments));
	}

	public static BelvoLixIDRESTCheckAuthSessionStateResponse checkAuth(String authSessionId) throws BelvoLixIDRESTException {
		return new BelvoLixIDRESTCheckAuthSessionStateResponse(call("checkAuth", args("authsessionid", authSessionId)));
	}

	public static void cancelAuthSession(String authSessionId) throws BelvoLixIDRESTException {
		call("cancelAuthSession", args("authsessionid", authSessionId));
	}

	public static BelvoLixIDRESTAccessTokenInfoResponse getAccessTokenInfo(String belvoLixId) throws BelvoLixIDRESTException {
		return new BelvoLixIDRESTAccessTokenInfoResponse(call("getAccessTokenInfo", args("id", belvoLixId)));
	}

	/**
	 * Opens an access-token authorization for the capability, to be proven with the method. For
	 * the phone the server starts an auth session named after this service.
	 */
	public static BelvoLixIDRESTAccessTokenAuthorizationResponse requestAccessTokenAuthorization(String belvoLixId, BelvoLixIDRESTAuthenticationMethod authenticationMethod, BelvoLixIDRESTAccessTokenAuthorizationRequest.Capability capability) throws BelvoLixIDRESTException {
		JSONObject arguments = new BelvoLixIDRESTAccessTokenAuthorizationRequest(belvoLixId, authenticationMethod, capability).toJSONObject();
		// getBaseUrl is null while no data accessor is registered; putting null removes the key,
		// so "serviceaddress" is then not sent.
		arguments.put("servicename", BelvoLixIDCommonStaticAccessor.getServiceName());
		arguments.put("serviceaddress", getBaseUrl());
		return new BelvoLixIDRESTAccessTokenAuthorizationResponse(call("requestAccessTokenAuthorization", arguments));
	}

	/** Exchanges an authorization for a token; throws when the proof is missing or wrong. */
	public static BelvoLixIDRESTAccessTokenResponse requestAccessToken(BelvoLixIDRESTAccessTokenRequest request) throws BelvoLixIDRESTException {
		return new BelvoLixIDRESTAccessTokenResponse(call("requestAccessToken", request.toJSONObject()));
	}

	public static BelvoLixIDRESTFIDORegisterStartResponse startFIDORegister(String belvoLixId, String credentialNickname, String accessToken) throws BelvoLixIDRESTException {
		return new BelvoLixIDRESTFIDORegisterStartResponse(call("startFIDORegister", args("id", belvoLixId, "credentialnickname", credentialNickname, "accesstoken", accessToken)));
	}

	public static void finishFIDORegister(String belvoLixId, String credentialId, String clientDataJson, String attestationObject, String accessToken) throws BelvoLixIDRESTException {
		call("finishFIDORegister", args("id", belvoLixId, "credentialid", credentialId, "clientdatajson", clientDataJson,
				"attestationobject", attestationObject, "accesstoken", accessToken));
	}

	public static BelvoLixIDRESTFIDOAuthenticateStartResponse startFIDOAuthenticate(String belvoLixId) throws BelvoLixIDRESTException {
		return new BelvoLixIDRESTFIDOAuthenticateStartResponse(call("startFIDOAuthenticate", args("id", belvoLixId)));
	}

	/** Returns only when the server accepts the assertion. */
	public static void finishFIDOAuthenticate(String belvoLixId, String credentialId, String clientDataJson, String authenticatorData, String signature, String userHandle) throws BelvoLixIDRESTException {
		call("finishFIDOAuthenticate", args("id", belvoLixId, "credentialid", credentialId, "clientdatajson", clientDataJson,
				"authenticatordata", authenticatorData, "signature", signature, "userhandle", userHandle));
	}

	/**
	 * Whether a BelvoLix ID server answers at the given address (not the stored one; empty means
	 * the default server). False when nothing can be reached there; an exception when something
	 * answers with an error.
	 */
	public static boolean testBelvoLixIDServerUrl(String url) throws BelvoLixIDRESTException {
		// The stored server and the fallback play no part here; only an empty address falls back
		// to the default server.
		url = serverUrl(url);
		try {
			return post(url, "testBelvoLixIDServerUrl", new JSONObject()).optBoolean("reachable");
		} catch (IOException e) {
			logger.debug("BelvoLix ID server not reached at " + url + ": " + e.getMessage());
			return false;
		}
	}

	/** Registers this installation at the server, which answers with a new PIN account. */
	public static BelvoLixIDRESTPluginRegistrationResponse registerPlugin() throws BelvoLixIDRESTException {
		// With no data accessor the base URL is null and "url" is left out of the request.
		return new BelvoLixIDRESTPluginRegistrationResponse(call("registerPlugin", args("url", getBaseUrl())));
	}

	/** Tells the server the base URL this installation, named by its PIN account, is reached at. */
	public static void updateBaseUrl(String url) throws BelvoLixIDRESTException {
		call("updateBaseUrl", args("url", url));
	}

	/** The JSON object of name/value pairs; null values are left out. */
	private static JSONObject args(String... namesAndValues) {
		JSONObject arguments = new JSONObject();
		// A trailing name without a value is dropped.
		for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
			arguments.put(namesAndValues[i], namesAndValues[i + 1]);
		}
		return arguments;
	}

	private static String getBaseUrl() {
		BelvoLixIDDataAccessor dataAccessor = BelvoLixIDCommonStaticAccessor.getBelvoLixIDDataAccessor();
		// Null before a data accessor is registered.
		return dataAccessor == null ? null : dataAccessor.getBaseUrl();
	}

	/**
	 * Calls the configured server and, when it cannot be reached and the fallback is on, the
	 * fallback server.
	 */
	private static JSONObject call(String method, JSONObject arguments) throws BelvoLixIDRESTException {
		// The setting is read on every call, so a changed server address applies to the next
		// request.
		String serverUrl = serverUrl(BelvoLixIDCommonStaticAccessor.getBelvoLixIdServerUrl());
		try {
			return post(serverUrl, method, arguments);
		} catch (IOException e) {
			String fallbackUrl = BelvoLixIDCommonStaticAccessor.getFallbackBelvoLixIdServerUrl();
			// The fallback needs both the switch and a non-empty address. Its address does not go
			// through serverUrl, so no default server stands in for it.
			if (!BelvoLixIDCommonStaticAccessor.getUseFallback() || fallbackUrl == null || fallbackUrl.isEmpty()) {
				throw new BelvoLixIDRESTException("The BelvoLix ID server " + serverUrl + " cannot be reached.", e);
			}
			logger.warn("BelvoLix ID server " + serverUrl + " not reached, trying fallback " + fallbackUrl);
			try {
				// The same method and arguments are sent. post reads the PIN account again, so the
				// fallback gets the same credentials.
				return post(fallbackUrl, method, arguments);
			} catch (IOException e2) {
				throw new BelvoLixIDRESTException("The BelvoLix ID servers " + serverUrl + " and " + fallbackUrl + " cannot be reached.", e2);
			}
		}
	}

	/** The server address given, or the default server's when it is empty. */
	private static String serverUrl(String serverUrl) throws BelvoLixIDRESTException {
		if (serverUrl == null || serverUrl.isEmpty()) {
			serverUrl = System.getProperty(DEFAULT_SERVER_URL_PROPERTY);
		}
		if (serverUrl == null || serverUrl.isEmpty()) {
			throw new BelvoLixIDRESTException("No BelvoLix ID server address is set.");
		}
		return serverUrl;
	}

	/**
	 * One POST of the arguments to {@code <serverUrl>/rest/<method>}. An IOException means the
	 * server could not be reached; any answer other than 200 with a JSON object becomes a
	 * BelvoLixIDRESTException with the server's error text.
	 */
	private static JSONObject post(String serverUrl, String method, JSONObject arguments) throws IOException, BelvoLixIDRESTException {
		// A trailing slash is not doubled: "x" and "x/" both give "x/rest/<method>".
		String url = (serverUrl.endsWith("/") ? serverUrl : serverUrl + "/") + "rest/" + method;
		HttpPost httpPost = new HttpPost(url);
		httpPost.setEntity(new StringEntity(arguments.toString(), ContentType.APPLICATION_JSON));
		String[] pinAccount = BelvoLixIDCommonStaticAccessor.getPinAccount();
		// Credentials go along only as exactly two entries with a non-empty name. An empty
		// password is still sent.
		if (pinAccount != null && pinAccount.length == 2 && pinAccount[0] != null && !pinAccount[0].isEmpty() && pinAccount[1] != null) {
			String credentials = pinAccount[0] + ":" + pinAccount[1];
			// The header value is "Basic " followed by Base64 of "name:password" in UTF-8.
			httpPost.setHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		}
		// A new client for each request; try-with-resources closes it and its connections even
		// when an exception leaves the block.
		try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
			HttpResponse response = httpClient.execute(httpPost);
			int status = response.getStatusLine().getStatusCode();
			// No entity gives an empty body, which then fails the JSON parse below.
			String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
			JSONObject answer;
			try {
				// The body is parsed before the status is checked, so the server's error text can
				// be read. A 200 without JSON is an error too, and it does not lead to the
				// fallback, since it is no IOException.
				answer = new JSONObject(body);
			} catch (JSONException e) {
				throw new BelvoLixIDRESTException("The BelvoLix ID server answered " + method + " with status " + status + " and no JSON.", e);
			}
			if (status != 200) {
				logger.debug("BelvoLix ID server answered " + method + " with status " + status + ": " + body);
				// Without an "error" member the message names the method and status.
				throw new BelvoLixIDRESTException(answer.optString("error", "The BelvoLix ID server answered " + method + " with status " + status + "."));
			}
			return answer;
		}
	}

	/** A JSON value of the answer as text (JSON objects as JSON text), null when absent. */
	static String optText(JSONObject json, String key) {
		Object value = json.opt(key);
		// A JSON null member gives the text "null", not null.
		return value == null ? null : value.toString();
	}

	/** The authentication methods named in a JSON array; an empty array when there is none. */
	static BelvoLixIDRESTAuthenticationMethod[] methods(JSONArray names) {
		// A null array gives length 0, so the loop never touches names.
		BelvoLixIDRESTAuthenticationMethod[] methods = new BelvoLixIDRESTAuthenticationMethod[names == null ? 0 : names.length()];
		for (int i = 0; i < methods.length; i++) {
			methods[i] = BelvoLixIDRESTAuthenticationMethod.fromName(names.optString(i));
		}
		return methods;
	}
}
