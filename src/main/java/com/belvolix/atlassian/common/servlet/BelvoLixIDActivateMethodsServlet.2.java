package com.belvolix.atlassian.common.servlet;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.InvalidAuthenticationException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.sal.api.message.I18nResolver;
import com.belvolix.atlassian.common.accessor.BelvoLixIDCommonStaticAccessor;
import com.belvolix.atlassian.common.interfaces.BelvoLixIDDataAccessor;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTAccessTokenAuthorizationResponse;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTAuthenticationMethod;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTException;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTFIDOAuthenticateStartResponse;
import com.belvolix.atlassian.common.rest.BelvoLixIDServerRESTConnector;
import com.belvolix.atlassian.common.util.BelvoLixIDMappingUtils;

import java.io.IOException;
import java.util.HashMap;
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
	 * Sends the client the FIDO request options it needs to start a browser assertion for the
	 * user's BelvoLixID. A REST failure is logged and answered with the generic error text, while
	 * an IOException from writing the answer propagates to the caller.
	 */
	private void activateMethodWithFIDO(HttpServletRequest request, HttpServletResponse response, User user, String belvoLixId, boolean accessTokenRequired, BelvoLixIDRESTAuthenticationMethod methodToActivate) throws IOException
	{
		try {
			String requestOptions;
			if (accessTokenRequired) {
				// With an access token the FIDO request options come from the authorization
				// response rather than from a separate FIDO start call. The method being
				// authorized with is FIDO, and methodToActivate is the one being unlocked.
				BelvoLixIDRESTAccessTokenAuthorizationResponse accessTokenAuthorizationResponse = requestAccessTokenAuthorization(request, belvoLixId, BelvoLixIDRESTAuthenticationMethod.FIDO, methodToActivate);
				requestOptions = accessTokenAuthorizationResponse.getFido();
			} else {
				BelvoLixIDRESTFIDOAuthenticateStartResponse authenticateStartResponse = BelvoLixIDServerRESTConnector.startFIDOAuthenticate(belvoLixId);
				requestOptions = authenticateStartResponse.getRequestOptions();
			}
			HashMap<String, Object> parameters = new HashMap<String, Object>();
			parameters.put("requestOptions", requestOptions);
			sendSuccessJSONAnswer(response, parameters);
		} catch (BelvoLixIDRESTException e) {
			logger.error(e.getMessage(), e);
			sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), response);
		}
	}
	
	/**
	 * Starts a mail OTP for the BelvoLixID, sent to the user's stored email address. The request is
	 * refused when an access token is required.
	 */
	private void activateMethodWithMailOTP(HttpServletRequest request, HttpServletResponse response, User user, String belvoLixId, boolean accessTokenRequired, BelvoLixIDRESTAuthenticationMethod methodToActivate) throws IOException
	{
		// The check comes before any server call, so no mail is sent when a token is required. The
		// client only gets the generic error text.
		if (accessTokenRequired) {
			// MailOTP is not supported with access tokens
			logger.info("Mail-OTP is not supported with access tokens.");
			sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), response);
			return;
		}
		try{
			BelvoLixIDServerRESTConnector.startMailAuth(belvoLixId, user.getEmailAddress());
			sendJSONAnswer(true, null, response);
		} catch (BelvoLixIDRESTException e) {
			logger.error(e.getMessage(), e);
			sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), response);
		}
	}

	/**
	 * Starts a BelvoLixID authentication for the logged-in user so a method can be activated. Every
	 * Crowd lookup failure gets the same generic answer, and the exception type shows up only in
	 * the log.
	 */
	private void handleActivateWithBelvoLixID(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResp, HashMap<String, Object> context) throws JSONException, IOException
	{
		// The logged-in user must be non-null here, because user.getName() runs outside the try
		// block.
		User user = this.dataAccessor.getUserCurrentlyLoggedIn();
		String username = user.getName();
		String userKey = this.dataAccessor.getUserKeyForUsername(username);
		try {
			String idString = this.dataAccessor.getBelvoLixIdStringForApplicationUserKey(userKey, user.getDirectoryId());
			String[] idArray = BelvoLixIDMappingUtils.getArrayOfBelvoLixIds(idString);
			// Only the first BelvoLixID mapped to the user is used, even when several are mapped.
			// An empty array would throw ArrayIndexOutOfBoundsException, which none of the catches
			// below handles.
			String belvoLixId = idArray[0];
			// The request, response and context pass straight through to startAuth, which writes
			// the answer on success. The return keeps control from falling through to any later
			// code.
			startAuth(httpServletRequest, httpServletResp, belvoLixId, username, userKey, user.getDirectoryId(), context);
			return;
		} catch (OperationFailedException e) {
            // The answer is written before logging, so the client response does not depend on the
            // logging succeeding.
            sendJSONAnswer(false, this.i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
            logger.error("OperationFailedException on handleActivateWithBelvoLixID:" +e.getMessage());
            logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
            return;
        } catch (ApplicationPermissionException e) {
            sendJSONAnswer(false, this.i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
            logger.error("ApplicationPermissionException on handleActivateWithBelvoLixID:" +e.getMessage());
            logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
            return;
		} catch (InvalidAuthenticationException e) {
            sendJSONAnswer(false, this.i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
            logger.error("InvalidAuthenticationException on handleActivateWithBelvoLixID:" +e.getMessage());
            logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
            return;
		} catch (com.atlassian.crowd.exception.runtime.OperationFailedException e) {
            sendJSONAnswer(false, this.i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
            logger.error("runtime.OperationFailedException on handleActivateWithBelvoLixID:" +e.getMessage());
            logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
            return;
		} catch (UserNotFoundException e) {
            sendJSONAnswer(false, this.i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
            logger.error("UserNotFoundException on handleActivateWithBelvoLixID:" +e.getMessage());
            logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
            return;
		} catch (DirectoryNotFoundException e) {
            sendJSONAnswer(false, this.i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
            logger.error("DirectoryNotFoundException on handleActivateWithBelvoLixID:" +e.getMessage());
            logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
            return;
		} catch (com.atlassian.crowd.exception.runtime.UserNotFoundException e) {
            sendJSONAnswer(false, this.i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
            logger.error("runtime.UserNotFoundException on handleActivateWithBelvoLixID:" +e.getMessage());
            logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
            return;
		}
	}
	
	/**
	 * Sends a mail OTP to the logged-in user's first mapped BelvoLixID and answers with a success
	 * flag. REST failures show the server's message to the user, while Crowd failures show only
	 * the generic text.
	 */
	private void handleActivateWithMailOTP(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResp, HashMap<String, Object> context) throws JSONException, IOException
	{
		User user = this.dataAccessor.getUserCurrentlyLoggedIn();
		String username = user.getName();
		String userKey = this.dataAccessor.getUserKeyForUsername(username);
		try {
			String idString = this.dataAccessor.getBelvoLixIdStringForApplicationUserKey(userKey, user.getDirectoryId());
			String[] idArray = BelvoLixIDMappingUtils.getArrayOfBelvoLixIds(idString);
			String belvoLixId = idArray[0];
			BelvoLixIDServerRESTConnector.startMailAuth(belvoLixId, user.getEmailAddress());
			
			JSONObject answerObject = new JSONObject();
			// JSONObject.append stores the value inside an array, so the client receives
			// "success":[true] rather than a plain boolean.
			answerObject.append("success", true);
			
			httpServletResp.setContentType("application/json");
			httpServletResp.getWriter().write(answerObject.toString());
			return;
		} catch (BelvoLixIDRESTException e) {
			// The REST error's localized message is appended to the translated prefix without a
			// separator. Unlike the Crowd failures below, this path writes nothing to the log.
			sendJSONAnswer(false, this.i18nResolver.getText("secsignid.messages.error.rest.normal.user") + e.getLocalizedMessage(), httpServletResp);
			return;
		} catch (OperationFailedException e) {
            sendJSONAnswer(false, this.i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
            logger.error("OperationFailedException on handleActivateWithMailOTP:" +e.getMessage());
            logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
            return;
        } catch (ApplicationPermissionException e) {
            sendJSONAnswer(false, this.i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
            logger.error("ApplicationPermissionException on handleActivateWithMailOTP:" +e.getMessage());
            logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
            return;
		} catch (InvalidAuthenticationException e) {
            sendJSONAnswer(false, this.i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
            logger.error("InvalidAuthenticationException on handleActivateWithMailOTP:" +e.getMessage());
            logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
            return;
		} catch (com.atlassian.crowd.exception.runtime.OperationFailedException e) {
            sendJSONAnswer(false, this.i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
            logger.error("runtime.OperationFailedException on handleActivateWithMailOTP:" +e.getMessage());
            logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
            return;
		} catch (UserNotFoundException e) {
            sendJSONAnswer(false, this.i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
            logger.error("UserNotFoundException on handleActivateWithMailOTP:" +e.getMessage());
            logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
            return;
		} catch (DirectoryNotFoundException e) {
            sendJSONAnswer(false, this.i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
            logger.error("DirectoryNotFoundException on handleActivateWithMailOTP:" +e.getMessage());
            logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
            return;
		} catch (com.atlassian.crowd.exception.runtime.UserNotFoundException e) {
            sendJSONAnswer(false, this.i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
            logger.error("runtime.UserNotFoundException on handleActivateWithMailOTP:" +e.getMessage());
            logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
            return;
		}
	}
	
	/**
	 * No server call happens here, and the request always gets a success answer. The TOTP check
	 * itself has to happen somewhere else.
	 */
	private void handleActivateWithTOTP(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResp, HashMap<String, Object> context) throws JSONException, IOException
	{
		JSONObject answerObject = new JSONObject();
		// JSONObject.append wraps the value in an array, so the body is {"success":[true]}.
		// Clients that test the field for truthiness still pass, but a strict boolean check would
		// not.
		answerObject.append("success", true);
		
		httpServletResp.setContentType("application/json");
		httpServletResp.getWriter().write(answerObject.toString());
	}
	
	/**
	 * Always answers with an empty JSON object {} and no success field. The FIDO options come from
	 * activateMethodWithFIDO instead.
	 */
	private void handleActivateWithFIDO(HttpServletRequest request, HttpServletResponse response, HashMap<String, Object> context) throws JSONException, IOException
	{
		JSONObject answerObject = new JSONObject();
		response.setContentType("application/json");
		response.getWriter().write(answerObject.toString());
	}
}
