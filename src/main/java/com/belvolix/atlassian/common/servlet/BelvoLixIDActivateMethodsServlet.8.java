package com.belvolix.atlassian.common.servlet;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.InvalidAuthenticationException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryPermissionException;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.RenderingException;
import com.belvolix.atlassian.common.accessor.BelvoLixIDCommonStaticAccessor;
import com.belvolix.atlassian.common.data.BelvoLixID2FAActivatedSettings;
import com.belvolix.atlassian.common.interfaces.BelvoLixIDDataAccessor;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTCheckAuthSessionStateResponse;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTCreateAuthSessionResponse;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTException;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTVerifyMailCodeResponse;
import com.belvolix.atlassian.common.rest.BelvoLixIDServerRESTConnector;
import com.belvolix.atlassian.common.util.BelvoLixIDHttpSessionUtil;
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

/**
 * Servlet that handles the activation of BelvoLixID methods for the currently logged in user.
 */
@SuppressWarnings("serial")
public class BelvoLixIDActivateMethodsServlet extends HttpServlet {
	
	private static final Logger logger = LoggerFactory.getLogger(BelvoLixIDActivateMethodsServlet.class);
	private BelvoLixIDDataAccessor dataAccessor;
	private final I18nResolver i18nResolver;

	/**
	 * Check the OTP sent by mail to activate BelvoLixID. 
	 * 
	 * 
	 * @param httpServletRequest - holds an OTP code (parameter "mailCode")
	 * @param httpServletResp - JSON will be send via the "#sendJSONAnswer()" method 
	 * @param context - VelocityParams
	 * @throws JSONException 
	 * @throws IOException 
	 */
	private void handleCheckMailOTP (	HttpServletRequest httpServletRequest,
										HttpServletResponse httpServletResp,
										HashMap<String, Object> context) throws JSONException, IOException {
		
		// get the currently logged in user to identify all data we need
		User user = dataAccessor.getUserCurrentlyLoggedIn();
		
		// user info
		String username = user.getName();
		// The user key, not the username, is the lookup key for the stored BelvoLixID mapping. It
		// is always used together with the user's directory ID.
		String userKey = dataAccessor.getUserKeyForUsername(username);
		
		// get the code
		String otpCode = httpServletRequest.getParameter("mailCode");
		
		// Both a missing and an empty code get the same "wrong OTP" answer, without contacting the
		// server.
		if (otpCode == null || otpCode.length() == 0) {
			sendJSONAnswer(false,
					i18nResolver.getText("secsignid.messages.error.otp.wrong"),
					httpServletResp);
			return;
		}
		
		try {
			
			String idString = dataAccessor.getBelvoLixIdStringForApplicationUserKey(userKey, user.getDirectoryId());
			String[] idArray = BelvoLixIDMappingUtils.getArrayOfBelvoLixIds(idString);
			// Only the first mapped BelvoLixID is checked, even if the user has several IDs mapped.
			String belvoLixId = idArray[0];
			BelvoLixIDRESTVerifyMailCodeResponse result = BelvoLixIDServerRESTConnector.verifyMailCode(belvoLixId, otpCode);
			// Three outcomes are told apart. A valid code succeeds. An existing but non-matching
			// code gives "mail wrong". Otherwise the mail code does not exist, for example because
			// it was never sent.
			if (result.getValid()) {
				
				// send success feedback
				sendJSONAnswer(true, null, httpServletResp);
				
			} else if (result.getExists()) {
				
				sendJSONAnswer(false,
						i18nResolver.getText("secsignid.messages.error.mail.wrong"),
						httpServletResp);
			}else {
				sendJSONAnswer(false,
						i18nResolver.getText("secsignid.messages.error.mail.notexist"),
						httpServletResp);
			}
			
		} catch (BelvoLixIDRESTException e) {
			// The server's exception text is appended to the localized prefix, so the prefix text
			// should end in a separator.
			sendJSONAnswer(false,
					i18nResolver.getText("secsignid.messages.error.rest.normal.user") + e.getLocalizedMessage(),
					httpServletResp);
			return;
		} catch (OperationFailedException e) {
			// All Crowd errors share one message for the user. The concrete exception type and
			// stack trace go only to the log.
			sendJSONAnswer(false,
					i18nResolver.getText("secsignid.messages.error.crowd.all"),
					httpServletResp);
			logger.error("OperationFailedException on handleCheckMailOTP:" + e.getMessage());
			logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
		} catch (ApplicationPermissionException e) {
			sendJSONAnswer(false,
					i18nResolver.getText("secsignid.messages.error.crowd.all"),
					httpServletResp);
			logger.error("ApplicationPermissionException on handleCheckMailOTP:" + e.getMessage());
			logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
		} catch (InvalidAuthenticationException e) {
			sendJSONAnswer(false,
					i18nResolver.getText("secsignid.messages.error.crowd.all"),
					httpServletResp);
			logger.error("InvalidAuthenticationException on handleCheckMailOTP:" + e.getMessage());
			logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
		} catch (com.atlassian.crowd.exception.runtime.OperationFailedException e) {
			sendJSONAnswer(false,
					i18nResolver.getText("secsignid.messages.error.crowd.all"),
					httpServletResp);
			logger.error("runtime.OperationFailedException on handleCheckMailOTP:" + e.getMessage());
			logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
		} catch (UserNotFoundException e) {
			sendJSONAnswer(false,
					i18nResolver.getText("secsignid.messages.error.crowd.all"),
					httpServletResp);
			logger.error("UserNotFoundException on handleCheckMailOTP:" + e.getMessage());
			logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
		} catch (DirectoryNotFoundException e) {
			sendJSONAnswer(false,
					i18nResolver.getText("secsignid.messages.error.crowd.all"),
					httpServletResp);
			logger.error("DirectoryNotFoundException on handleCheckMailOTP:" + e.getMessage());
			logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
		} catch (com.atlassian.crowd.exception.runtime.UserNotFoundException e) {
			sendJSONAnswer(false,
					i18nResolver.getText("secsignid.messages.error.crowd.all"),
					httpServletResp);
			logger.error("runtime.UserNotFoundException on handleCheckMailOTP:" + e.getMessage());
			logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
		}
	}

	/**
	 * Check, if the authentication session ID is still valid, expired, denied or
	 * suspended and send the result as JSON.
	 * 
	 * @param httpServletResp - JSON will be send via the "#sendJSONAnswer()" method 
	 * @param context - VelocityParams
	 * @throws JSONException 
	 * @throws IOException 
	 */
	private void handleCheckAuth(	HttpServletRequest httpServletReq,
									HttpServletResponse httpServletResp,
									HashMap<String, Object> context) throws IOException, JSONException {
		
		String authSessionId = (String) BelvoLixIDHttpSessionUtil.getAttribute(
				httpServletReq.getSession(),
				"activatemethods.authsession.id");
		
		// The session ID only exists after startAuth has run in the same HTTP session. Polling
		// before that, or after the session has expired, ends here.
		if ( authSessionId == null ) {
			sendJSONAnswer(false,
					"No AuthSession",
					httpServletResp);
			return;
		}
		
		try {
			
			BelvoLixIDRESTCheckAuthSessionStateResponse sessionState = BelvoLixIDServerRESTConnector.checkAuth(authSessionId);
			int sessionStateInt = sessionState.getAuthSessionStateValue();
			
			// "success" stays true here even for denied, expired or canceled sessions. It only
			// means the state query itself worked, and errormsg carries the outcome.
			JSONObject answerObject = new JSONObject();
			answerObject.put("success", true);
			answerObject.put("authSessionState",sessionStateInt);
			
			// States not listed here, including any new server state, fall to default. They answer
			// success true without errormsg, so the client keeps polling or decides from
			// authSessionState alone.
			switch (sessionStateInt) {
			case 0:
			case 8:
				// invalid auth session id
				answerObject.put("errormsg", i18nResolver.getText("secsignid.messages.error.session.invalid"));
				break;
			case 2:
				// expired
				answerObject.put("errormsg", i18nResolver.getText("secsignid.messages.error.session.expired"));
				break;
			case 3:
				// authenticated
				// request an access token for the two-step authentication
				requestAccessTokenForTwoStepAuthentication(httpServletReq);
				break;
			case 4:
				// denied
				answerObject.put("errormsg", i18nResolver.getText("secsignid.messages.error.session.denied"));
				break;
			case 5:
				// suspended
				answerObject.put("errormsg", i18nResolver.getText("secsignid.messages.error.session.suspended"));
				break;
			case 6:
				// canceled
				answerObject.put("errormsg", i18nResolver.getText("secsignid.messages.warning.canceled"));
				break;
			default:
				break;
			}
			
			// return the JSON object
			httpServletResp.setContentType("application/json");
			// The content type is set before getWriter() is called. Setting it after the writer
			// exists can leave the charset unapplied.
			httpServletResp.getWriter().write(answerObject.toString());
			
		} catch (BelvoLixIDRESTException e) {
			sendJSONAnswer(false,
					i18nResolver.getText("secsignid.messages.error.rest.normal.user") + e.getLocalizedMessage(),
					httpServletResp);
			return;
		}
	}
	
	/**
	 * Check the state of the authentication session and, once it is authenticated,
	 * activate BelvoLixID for the currently logged in user. The result is sent as JSON.
	 * 
	 * 
	 * @param httpServletReq
	 * @param httpServletResp
	 * @param context
	 * @throws IOException
	 * @throws JSONException
	 */
	private void handleCheckAuthAndActivateBelvoLixID(HttpServletRequest httpServletReq,
													HttpServletResponse httpServletResp,
													HashMap<String, Object> context ) throws IOException, JSONException {
		
		// get the currently logged in user to identify all data we need
		User user = dataAccessor.getUserCurrentlyLoggedIn();
				
		// user info
		String username = user.getName();
		// The key and directory ID are resolved before the session check, so a user lookup happens
		// even when no authentication session exists.
		String userKey = dataAccessor.getUserKeyForUsername(username);
		
		
		// get session state
		String authSessionId = (String) BelvoLixIDHttpSessionUtil.getAttribute(
				httpServletReq.getSession(),
				"activatemethods.authsession.id");
		
		// The check happens before any REST call, so no server request is made without a started
		// authentication session.
		if ( authSessionId == null ) {
			sendJSONAnswer(false,
					"No AuthSession",
					httpServletResp);
			return;
		}
		
		try {
			BelvoLixIDRESTCheckAuthSessionStateResponse sessionState = BelvoLixIDServerRESTConnector.checkAuth(authSessionId);
			int sessionStateInt = sessionState.getAuthSessionStateValue();
			
			JSONObject answerObject = new JSONObject();
			answerObject.put("success", true);
			answerObject.put("authSessionState",sessionStateInt);
			
			
			
			// The state mapping must stay the same as in handleCheckAuth so that both endpoints
			// give the same messages. States 0 and 8 both count as an invalid session.
			switch (sessionStateInt) {
			case 0:
			case 8:
				// invalid auth session id
				answerObject.put("errormsg", i18nResolver.getText("secsignid.messages.error.session.invalid"));
				break;
			case 2:
				// expired
				answerObject.put("errormsg", i18nResolver.getText("secsignid.messages.error.session.expired"));
				break;
			case 3:
				// authenticated
				// activate BelvoLixID for the user including logging and informing the user
				try {
					// activate SSID
					BelvoLixID2FAActivatedSettings activatedSettings = dataAccessor.get2FAActivatedSettingsFromUserKey(userKey,user.getDirectoryId());
					// The flag is saved before any mail or log call. If one of those later calls
					// throws, activation is already stored, even though the client receives an
					// error answer.
					activatedSettings.setTwoStepActive(true);
					dataAccessor.save2FAActivatedSettingsForUserKey(userKey,user.getDirectoryId(),activatedSettings);
					// inform user (only, if selected in plugin)
					if (BelvoLixIDCommonStaticAccessor.getInformUser()) {
						// Only the mail to the user depends on getInformUser(). Logging the
						// activation below always happens once the settings are saved.
						dataAccessor.mailActivateBelvoLixIDToUser(userKey,user.getDirectoryId());
					}
					// log success
					dataAccessor.logActivateBelvoLixID(userKey,user.getDirectoryId(),httpServletReq.getRemoteAddr());
					// inform admin (only, if selected in plugin)
					if (BelvoLixIDCommonStaticAccessor.getInformAdmin() ) {
						// check if the user is part of the group to be informed
						if (BelvoLixIDCommonStaticAccessor.isUserObserved(dataAccessor.getGroupMappingKeysForUserKey(userKey,user.getDirectoryId()))) {
							dataAccessor.mailActivateBelvoLixIDToInformGroup(userKey,user.getDirectoryId());
						}
					}
				} catch (OperationFailedException e) {
					// Every catch in this block writes its own error answer and returns. Without
					// the return, the answer object would be written after it and the response
					// would hold two JSON documents.
					sendJSONAnswer(false,
							i18nResolver.getText("secsignid.messages.error.crowd.all"),
							httpServletResp);
					logger.error("OperationFailedException on handleActivateSuccessfullBelvoLixID:" + e.getMessage());
					logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
					return;
				} catch (ApplicationPermissionException e) {
					sendJSONAnswer(false,
							i18nResolver.getText("secsignid.messages.error.crowd.all"),
							httpServletResp);
					logger.error("ApplicationPermissionException on handleActivateSuccessfullBelvoLixID:" + e.getMessage());
					logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
					return;
				} catch (InvalidAuthenticationException e) {
					sendJSONAnswer(false,
							i18nResolver.getText("secsignid.messages.error.crowd.all"),
							httpServletResp);
					logger.error("InvalidAuthenticationException on handleActivateSuccessfullBelvoLixID:" + e.getMessage());
					logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
					return;
				} catch (DirectoryPermissionException e) {
					sendJSONAnswer(false,
							i18nResolver.getText("secsignid.messages.error.crowd.all"),
							httpServletResp);
					logger.error("DirectoryPermissionException on handleActivateSuccessfullBelvoLixID:" + e.getMessage());
					logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
					return;
				} catch (com.atlassian.crowd.exception.runtime.OperationFailedException e) {
					sendJSONAnswer(false,
							i18nResolver.getText("secsignid.messages.error.crowd.all"),
							httpServletResp);
					logger.error("runtime.OperationFailedException on handleActivateSuccessfullBelvoLixID:" + e.getMessage());
					logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
					return;
				} catch (DirectoryNotFoundException e) {
					sendJSONAnswer(false,
							i18nResolver.getText("secsignid.messages.error.crowd.all"),
							httpServletResp);
					logger.error("DirectoryNotFoundException on handleActivateSuccessfullBelvoLixID:" + e.getMessage());
					logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
					return;
				} catch (com.atlassian.crowd.exception.runtime.UserNotFoundException e) {
					sendJSONAnswer(false,
							i18nResolver.getText("secsignid.messages.error.crowd.all"),
							httpServletResp);
					logger.error("runtime.UserNotFoundException on handleActivateSuccessfullBelvoLixID:" + e.getMessage());
					logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
					return;
				} catch (UserNotFoundException e) {
					sendJSONAnswer(false,
							i18nResolver.getText("secsignid.messages.error.crowd.all"),
							httpServletResp);
					logger.error("com.atlassian.crowd.exception.UserNotFoundException on handleActivateSuccessfullBelvoLixID:" + e.getMessage());
					logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
					return;
				}
				
				// The success answer for state 3 carries no errormsg. The client treats the
				// absence of errormsg together with authSessionState 3 as a completed activation.
				break;
			case 4:
				// denied
				answerObject.put("errormsg", i18nResolver.getText("secsignid.messages.error.session.denied"));
				break;
			case 5:
				// suspended
				answerObject.put("errormsg", i18nResolver.getText("secsignid.messages.error.session.suspended"));
				break;
			case 6:
				// canceled
				answerObject.put("errormsg", i18nResolver.getText("secsignid.messages.warning.canceled"));
				break;
			default:
				break;
			}
			
			
			// return the JSON object
			httpServletResp.setContentType("application/json");
			httpServletResp.getWriter().write(answerObject.toString());
			
			
		} catch (BelvoLixIDRESTException e) {
			sendJSONAnswer(false,
					i18nResolver.getText("secsignid.messages.error.rest.normal.user") + e.getLocalizedMessage(),
					httpServletResp);
			return;
		}
		
	}
	
	
	//////
	// HELPER METHODS
	//////

	
	/**
	 * Create a new authentication session for the given user and send
	 * the session information as JSON.
	 * 
	 * @param httpServletReq
	 * @param httpServletResp - JSON will be send via the "#sendJSONAnswer()" method 
	 * @param belvoLixId
	 * @param username
	 * @param userKey
	 * @param directoryId
	 * @param context - VelocityParams
	 * @throws RenderingException 
	 * @throws IOException 
	 * @throws JSONException 
	 */
	private void startAuth(	HttpServletRequest httpServletReq,
							HttpServletResponse httpServletResp,
							String belvoLixId,
							String username,
							String userKey,
							long directoryId,
							HashMap<String, Object> context) throws RenderingException, IOException, JSONException {

		// service info
		String serviceName = BelvoLixIDCommonStaticAccessor.getServiceName();
		// The base URL serves as the service address shown with the authentication request, so it
		// must be reachable for the user.
		String serviceAddress = dataAccessor.getBaseUrl();
		boolean noAccesspass = BelvoLixIDCommonStaticAccessor.getNoAccessPass();
				
		// The service name and address logged here are the same values sent to the server and
		// echoed to the client below.
		logger.info("create a new authentication session for '" + belvoLixId + "' and service '"+serviceName+".");
		JSONObject answerObject = new JSONObject();
		
			
		try {
			
			// The plugin setting is a negative flag ("no access pass"), so it is inverted here.
			// The connector receives true when an access pass should be shown.
			BelvoLixIDRESTCreateAuthSessionResponse result = BelvoLixIDServerRESTConnector.getAuthSession(	belvoLixId,
	                                                                                                     	serviceName,
	                                                                                                     	serviceAddress,
	                                                                                                     	!noAccesspass);
			// A null result is the only case reported as a frozen BelvoLixID. REST failures arrive
			// as BelvoLixIDRESTException and get the generic REST message below.
			if( result == null) {
				sendJSONAnswer(false,
						i18nResolver.getText("secsignid.messages.error.secsignid.frozen"),
						httpServletResp);
				return;
			}
			// save the authSessionId in the HttpSession to be able to check the
			// state later on
			BelvoLixIDHttpSessionUtil.setAttribute(	httpServletReq.getSession(),
													"activatemethods.authsession.id",
													String.valueOf(result.getAuthSessionId()));

			// JSONObject.append stores each value inside a JSONArray. For example, "success" is
			// sent as [true], not true. The client script has to read element 0 of every field,
			// unlike the plain put() answers of the check methods.
			answerObject.append("success", Boolean.TRUE);
			answerObject.append("authsessionid", String.valueOf(result.getAuthSessionId()));
			answerObject.append("authsessionicondata", result.getAuthSessionIconData());
			answerObject.append("servicename", serviceName);
			answerObject.append("serviceaddress", serviceAddress);
			answerObject.append("secsignid", belvoLixId);
			answerObject.append("username", username);
			
			// return the JSON object
			httpServletResp.setContentType("application/json");
			httpServletResp.getWriter().write(answerObject.toString());
			
		} catch (BelvoLixIDRESTException e) {
			sendJSONAnswer(false,
					i18nResolver.getText("secsignid.messages.error.rest.normal.user") + e.getLocalizedMessage(),
					httpServletResp);
			return;
		}
	}

	
}
