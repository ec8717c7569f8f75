package com.belvolix.atlassian.common.servlet;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.InvalidAuthenticationException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryPermissionException;
import com.atlassian.sal.api.message.I18nResolver;
import com.belvolix.atlassian.common.accessor.BelvoLixIDCommonStaticAccessor;
import com.belvolix.atlassian.common.data.BelvoLixID2FAActivatedSettings;
import com.belvolix.atlassian.common.interfaces.BelvoLixIDDataAccessor;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTAccessTokenAuthorizationRequest.Capability;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTAccessTokenAuthorizationResponse;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTAccessTokenFIDORequest;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTAccessTokenInfoResponse;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTAccessTokenRequest;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTAccessTokenResponse;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTAccessTokenTOTPRequest;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTAuthenticationMethod;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTException;
import com.belvolix.atlassian.common.rest.BelvoLixIDServerRESTConnector;
import com.belvolix.atlassian.common.util.BelvoLixIDHttpSessionUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BelvoLixIDActivateMethodsServlet extends HttpServlet {

	private static final Logger logger = LoggerFactory.getLogger(BelvoLixIDActivateMethodsServlet.class);

	private BelvoLixIDDataAccessor dataAccessor;
	private final I18nResolver i18nResolver;

	/**
	 * Writes {"success":true} or {"success":false,"errormsg":...}; the error message is left out
	 * on success even if one is passed.
	 */
	private void sendJSONAnswer(boolean success, String errormsg, HttpServletResponse httpServletResp) throws IOException {
		JSONObject answerObject = new JSONObject();

		if (success) {
			try {
				answerObject.put("success", true);
				httpServletResp.setContentType("application/json");
				httpServletResp.getWriter().write(answerObject.toString());
			} catch (JSONException e) {
				logger.error("Exception on success msg '" + errormsg + "' with reason: " + e.getMessage(), e);
				httpServletResp.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
			}
		} else {
			try {
				answerObject.put("success", false);
				// The JSON library omits a null value, so a null errormsg gives a failure answer
				// with no "errormsg" key.
				answerObject.put("errormsg", errormsg);
				httpServletResp.setContentType("application/json");
				httpServletResp.getWriter().write(answerObject.toString());
			} catch (JSONException e) {
				logger.error("Exception on error msg '" + errormsg + "' with reason: " + e.getMessage(), e);
				httpServletResp.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
			}
		}
	}

	private void sendSuccessJSONAnswer(HttpServletResponse response, Map<String, Object> parameters) throws IOException {
		try {
			// The map entries are copied first and "success" is put last, so a "success" key in
			// the map is overwritten with true.
			JSONObject answerObject = createJSONObjectFromMap(parameters);
			answerObject.put("success", true);

			response.setContentType("application/json");
			response.getWriter().write(answerObject.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void handleActivateSuccessfullBelvoLixID(final HttpServletRequest httpServletRequest, final HttpServletResponse httpServletResp, HashMap<String, Object> context) throws JSONException, IOException {
		// The user must be logged in; the name, user key and directory id of that user select the
		// settings that are changed.
		User user = dataAccessor.getUserCurrentlyLoggedIn();

		String username = user.getName();

		String userKey = dataAccessor.getUserKeyForUsername(username);

		try {
			BelvoLixID2FAActivatedSettings activatedSettings = dataAccessor.get2FAActivatedSettingsFromUserKey(userKey,
					user.getDirectoryId());

			// The flag is saved before any mail or log call, so two-step stays active even if one
			// of the following calls throws; the client then gets an error answer although
			// activation took effect.
			activatedSettings.setTwoStepActive(true);
			dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), activatedSettings);

			// The user mail goes out only when the global inform-user setting is on.
			if (BelvoLixIDCommonStaticAccessor.getInformUser()) {
				dataAccessor.mailActivateBelvoLixIDToUser(userKey, user.getDirectoryId());
			}
			// log the activation
			dataAccessor.logActivateBelvoLixID(userKey, user.getDirectoryId(), httpServletRequest.getRemoteAddr());

			// inform the observing group about the activation
			if (BelvoLixIDCommonStaticAccessor.getInformAdmin()
					&& BelvoLixIDCommonStaticAccessor.isUserObserved(dataAccessor.getGroupMappingKeysForUserKey(userKey,
							user.getDirectoryId()))) {
				dataAccessor.mailActivateBelvoLixIDToInformGroup(userKey, user.getDirectoryId());
			}

			sendJSONAnswer(true, null, httpServletResp);
		} catch (OperationFailedException e) {
			sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
			logger.error("OperationFailedException on handleActivateSuccessfullBelvoLixID:" + e.getMessage());
			logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
		} catch (ApplicationPermissionException e) {
			sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
			logger.error("ApplicationPermissionException on handleActivateSuccessfullBelvoLixID:" + e.getMessage());
			logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
		} catch (InvalidAuthenticationException e) {
			sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
			logger.error("InvalidAuthenticationException on handleActivateSuccessfullBelvoLixID:" + e.getMessage());
			logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
		} catch (DirectoryPermissionException e) {
			sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
			logger.error("DirectoryPermissionException on handleActivateSuccessfullBelvoLixID:" + e.getMessage());
			logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
		} catch (com.atlassian.crowd.exception.runtime.OperationFailedException e) {
			sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
			logger.error("runtime.OperationFailedException on handleActivateSuccessfullBelvoLixID:" + e.getMessage());
			logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
		} catch (DirectoryNotFoundException e) {
			sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
			logger.error("DirectoryNotFoundException on handleActivateSuccessfullBelvoLixID:" + e.getMessage());
			logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
		} catch (com.atlassian.crowd.exception.runtime.UserNotFoundException e) {
			sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
			logger.error("runtime.UserNotFoundException on handleActivateSuccessfullBelvoLixID:" + e.getMessage());
			logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
		} catch (BelvoLixIDRESTException e) {
			sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
			logger.error(e.getMessage(), e);
		} catch (UserNotFoundException e) {
			sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
			logger.error(e.getMessage(), e);
		}
	}

	private boolean isAccessTokenRequiredForActivation(String belvoLixId,
			BelvoLixIDRESTAuthenticationMethod methodToActivate) throws BelvoLixIDRESTException {
		// Mail OTP and unknown methods never need an access token, so the server is not asked
		// about them.
		if (methodToActivate == BelvoLixIDRESTAuthenticationMethod.MAIL_OTP
				|| methodToActivate == BelvoLixIDRESTAuthenticationMethod.UNKNOWN)
			return false;

		BelvoLixIDRESTAccessTokenInfoResponse accessTokenInfoResponse = BelvoLixIDServerRESTConnector
				.getAccessTokenInfo(belvoLixId);
		// A token is required exactly when the server reports that access without a token is not
		// allowed for this BelvoLixID.
		return !accessTokenInfoResponse.isAccessAllowedWithoutToken();
	}

	private BelvoLixIDRESTAuthenticationMethod getAuthenticationMethodFromMethodToActivate(String userKey, long directoryId)
			throws OperationFailedException, ApplicationPermissionException, InvalidAuthenticationException, DirectoryNotFoundException, com.atlassian.crowd.exception.UserNotFoundException {
		String selectedInactiveMethod = dataAccessor.getMethodToActivate(userKey, directoryId);
		return convertKeyToAuthenticationMethod(selectedInactiveMethod);
	}

	private BelvoLixIDRESTAuthenticationMethod convertKeyToAuthenticationMethod(String key) {
		// A missing key is treated like an unrecognised one and maps to UNKNOWN, so callers never
		// get null back.
		if (key == null)
			return BelvoLixIDRESTAuthenticationMethod.UNKNOWN;

		// Keys must match exactly, including case; "TOTP" or "mail_otp" map to UNKNOWN.
		switch (key) {
		case "id":
			return BelvoLixIDRESTAuthenticationMethod.SEC_SIGN_ID;
		case "totp":
			return BelvoLixIDRESTAuthenticationMethod.TOTP;
		case "fido":
			return BelvoLixIDRESTAuthenticationMethod.FIDO;
		case "mail-otp":
			return BelvoLixIDRESTAuthenticationMethod.MAIL_OTP;
		default:
			return BelvoLixIDRESTAuthenticationMethod.UNKNOWN;
		}
	}

	private BelvoLixIDRESTAccessTokenAuthorizationResponse requestAccessTokenAuthorization(HttpServletRequest request,
			String belvoLixId, BelvoLixIDRESTAuthenticationMethod authenticationMethod,
			BelvoLixIDRESTAuthenticationMethod methodToActivate) throws BelvoLixIDRESTException {
		// The capability sent to the server follows the method being activated, not the method
		// used to authenticate.
		Capability capability;
		if (methodToActivate == BelvoLixIDRESTAuthenticationMethod.TOTP) {
			capability = Capability.TOTP_SECRET;
		} else if (methodToActivate == BelvoLixIDRESTAuthenticationMethod.SEC_SIGN_ID) {
			capability = Capability.SEC_SIGN_ID_DEVICE;
		} else if (methodToActivate == BelvoLixIDRESTAuthenticationMethod.FIDO) {
			capability = Capability.FIDO_DEVICE;
		} else {
			logger.debug("No Capability was found for " + methodToActivate + ". Using "
					+ Capability.SEC_SIGN_ID_DEVICE);
			capability = Capability.SEC_SIGN_ID_DEVICE;
		}

		BelvoLixIDRESTAccessTokenAuthorizationResponse accessTokenAuthorizationResponse = BelvoLixIDServerRESTConnector
				.requestAccessTokenAuthorization(belvoLixId, authenticationMethod, capability);

		// The session key is shared with getAccessTokenAuthorizationId; a new authorization
		// request replaces any earlier id in the session.
		BelvoLixIDHttpSessionUtil.setAttribute(request.getSession(), "activatemethods.accesstokenauthorizationid",
				accessTokenAuthorizationResponse.getTokenId());

		return accessTokenAuthorizationResponse;
	}

	private String getAccessTokenAuthorizationId(HttpServletRequest request) {
		return (String) BelvoLixIDHttpSessionUtil.getAttribute(request.getSession(), "activatemethods.accesstokenauthorizationid");
	}

	private void requestAccessTokenForTwoStepAuthentication(HttpServletRequest request) {
		String tokenId = getAccessTokenAuthorizationId(request);
		// Without a prior authorization request in this session there is nothing to exchange, so
		// the method returns quietly and no access token is stored.
		if (tokenId == null)
			return;

		BelvoLixIDRESTAccessTokenRequest accessTokenRequest = new BelvoLixIDRESTAccessTokenRequest(tokenId);
		try {
			BelvoLixIDRESTAccessTokenResponse accessTokenResponse = BelvoLixIDServerRESTConnector
					.requestAccessToken(accessTokenRequest);
			// The access token is stored under its own session key, read back by getAccessToken.
			BelvoLixIDHttpSessionUtil.setAttribute(request.getSession(), "activatemethods.accesstoken",
					accessTokenResponse.getToken());
		} catch (BelvoLixIDRESTException e) {
			logger.error(e.getMessage(), e);
		}
	}

	private boolean requestAccessTokenForTOTPAuthentication(HttpServletRequest request, String totp) {
		// Returns false both when no authorization id is in the session and when the server
		// rejects the code, so callers cannot tell these two cases apart.
		String tokenId = getAccessTokenAuthorizationId(request);
		if (tokenId == null)
			return false;

		BelvoLixIDRESTAccessTokenTOTPRequest accessTokenRequest = new BelvoLixIDRESTAccessTokenTOTPRequest(tokenId, totp);
		try {
			BelvoLixIDRESTAccessTokenResponse accessTokenResponse = BelvoLixIDServerRESTConnector
					.requestAccessToken(accessTokenRequest);
			BelvoLixIDHttpSessionUtil.setAttribute(request.getSession(), "activatemethods.accesstoken",
					accessTokenResponse.getToken());

			return true;
		} catch (BelvoLixIDRESTException e) {
			logger.error(e.getMessage(), e);

			return false;
		}
	}

	private boolean requestAccessTokenForFIDOAuthentication(HttpServletRequest request, String credentialId,
			String clientDataJson, String authenticatorData, String signature, String userHandle) {
		// The five FIDO values are passed to the server as given; false means either no
		// authorization id in the session or a rejected assertion.
		String tokenId = getAccessTokenAuthorizationId(request);
		if (tokenId == null)
			return false;

		BelvoLixIDRESTAccessTokenFIDORequest accessTokenRequest = new BelvoLixIDRESTAccessTokenFIDORequest(tokenId,
				credentialId, clientDataJson, authenticatorData, signature, userHandle);
		try {
			BelvoLixIDRESTAccessTokenResponse accessTokenResponse = BelvoLixIDServerRESTConnector
					.requestAccessToken(accessTokenRequest);
			BelvoLixIDHttpSessionUtil.setAttribute(request.getSession(), "activatemethods.accesstoken",
					accessTokenResponse.getToken());

			return true;
		} catch (BelvoLixIDRESTException e) {
			logger.error(e.getMessage(), e);

			return false;
		}
	}

	private String getAccessToken(HttpServletRequest request) {
		return (String) BelvoLixIDHttpSessionUtil.getAttribute(request.getSession(), "activatemethods.accesstoken");
	}

	private BelvoLixIDRESTAuthenticationMethod getMethodToActivate(HttpServletRequest request) {
		BelvoLixIDRESTAuthenticationMethod methodToActivate = ((BelvoLixIDRESTAuthenticationMethod) BelvoLixIDHttpSessionUtil.getAttribute(request.getSession(), "activatemethods.methodtoactivate"));
		// A session without a stored method, or a new session, yields UNKNOWN rather than null.
		if (methodToActivate == null)
			return BelvoLixIDRESTAuthenticationMethod.UNKNOWN;

		return methodToActivate;
	}

	private JSONObject createJSONObjectFromMap(Map<String, Object> map) throws JSONException {
		JSONObject createdObject = new JSONObject();
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			createdObject.put(entry.getKey(), entry.getValue());
		}
		return createdObject;
	}
}
