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
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTAuthenticationMethod;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTException;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTVerifyMailCodeResponse;
import com.belvolix.atlassian.common.rest.BelvoLixIDServerRESTConnector;
import com.belvolix.atlassian.common.util.BelvoLixIDMappingUtils;

import java.io.IOException;
import java.util.HashMap;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Handlers that check one-time codes (TOTP and mail OTP) and activate or verify
 * the matching second factor for the currently logged-in user, reporting results as JSON.
 */
public class BelvoLixIDActivateMethodsServlet extends HttpServlet
{
	private static final Logger logger = LoggerFactory.getLogger(BelvoLixIDActivateMethodsServlet.class);	
	
	private BelvoLixIDDataAccessor dataAccessor;

	private final I18nResolver i18nResolver;

	/**
	 * Checks a TOTP code for the logged-in user and, when it is valid, marks TOTP as active, sends
	 * the configured notices and writes a log entry. The context map is not used.
	 */
	private void handleCheckAndActivateTOTP(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResp, HashMap<String, Object> context) throws JSONException, IOException
	{		
		// The user is resolved from the session, not from the request, so a handler only ever acts
		// on the account that is logged in.
		User user = dataAccessor.getUserCurrentlyLoggedIn();
		String username = user.getName();
		String userKey = dataAccessor.getUserKeyForUsername(username);
		
		String otpCode = httpServletRequest.getParameter("otpCode");
		// A missing or empty code is answered as a wrong code without contacting the server.
		if(otpCode == null || otpCode.length() == 0)
		{
			sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.otp.wrong"), httpServletResp);
			return;
		}
		
		try
		{
			String idString = dataAccessor.getBelvoLixIdStringForApplicationUserKey(userKey, user.getDirectoryId());
			String[] idArray = BelvoLixIDMappingUtils.getArrayOfBelvoLixIds(idString);
			
			// Only the first mapped ID is checked; an empty mapping string that yields an empty
			// array throws ArrayIndexOutOfBoundsException here, which none of the catch clauses
			// below handle.
			String belvoLixId = idArray[0];
			
			boolean result = BelvoLixIDServerRESTConnector.verifyOTPCode(belvoLixId, otpCode);
			
			if(result)
			{
				// Settings are read, changed and written back, so only the TOTP flag changes and
				// any mail OTP flag already stored is kept; two concurrent activations can still
				// overwrite each other's flag.
				BelvoLixID2FAActivatedSettings activatedSettings = dataAccessor.get2FAActivatedSettingsFromUserKey(userKey, user.getDirectoryId());
				activatedSettings.setTotpActive(true);
				dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), activatedSettings);
	
				if(BelvoLixIDCommonStaticAccessor.getInformUser())
					dataAccessor.mailActivateTOTPToUser(userKey, user.getDirectoryId());
				
				// The activation is logged with the client address whether or not any mail was
				// sent, so the audit entry does not depend on the inform settings.
				dataAccessor.logActivateTOTP(userKey, user.getDirectoryId(), httpServletRequest.getRemoteAddr());
				// The admin group is mailed only when admin notification is enabled and the user
				// belongs to an observed group mapping; the group lookup runs only if the first
				// condition holds, because && short-circuits.
				if(BelvoLixIDCommonStaticAccessor.getInformAdmin() && 
						BelvoLixIDCommonStaticAccessor.isUserObserved(dataAccessor.getGroupMappingKeysForUserKey(userKey, user.getDirectoryId())))
					dataAccessor.mailActivateTOTPToInformGroup(userKey, user.getDirectoryId());
				
				// A success answer carries no message; only failures carry localized text.
				sendJSONAnswer(true, null, httpServletResp);
				return;
				
			}
			else
			{
				sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.otp.wrong"),httpServletResp);
				return;
			}
		}
		catch (BelvoLixIDRESTException e)
		{
			// The server's own message is appended to the localized prefix so the user sees why
			// the REST call failed; this branch is not logged, unlike the directory errors below.
			sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.rest.normal.user") + e.getLocalizedMessage(),httpServletResp);
			return;
		}
		catch (OperationFailedException e)
		{
			// Every directory error gives the same generic message to the user, and the specific
			// exception type and stack trace go only to the log.
			sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
			logger.error("OperationFailedException on handleCheckAndActivateTOTP:" + e.getMessage());
			logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
			return;
		}
		catch (ApplicationPermissionException e)
		{
			sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"),httpServletResp);
			logger.error("ApplicationPermissionException on handleCheckAndActivateTOTP:" + e.getMessage());
			logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
			return;
		}
		catch (InvalidAuthenticationException e)
		{
			sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"),httpServletResp);
			logger.error("InvalidAuthenticationException on handleCheckAndActivateTOTP:" + e.getMessage());
			logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
			return;
		}
		catch (DirectoryPermissionException e)
		{
			sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"),httpServletResp);
			logger.error("DirectoryPermissionException on handleCheckAndActivateTOTP:" + e.getMessage());
			logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
			return;
		}
		catch (com.atlassian.crowd.exception.runtime.OperationFailedException e)
		{
			sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"),httpServletResp);
			logger.error("runtime.OperationFailedException on handleCheckAndActivateTOTP:" + e.getMessage());
			logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
			return;
		}
		catch (UserNotFoundException e)
		{
			sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"),httpServletResp);
			logger.error("UserNotFoundException on handleCheckAndActivateTOTP:" + e.getMessage());
			logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
			return;
		}
		catch (DirectoryNotFoundException e)
		{
			sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"),httpServletResp);
			logger.error("DirectoryNotFoundException on handleCheckAndActivateTOTP:" + e.getMessage());
			logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
			return;
		}
		catch (com.atlassian.crowd.exception.runtime.UserNotFoundException e)
		{
			sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"),httpServletResp);
			logger.error("runtime.UserNotFoundException on handleCheckAndActivateTOTP:" + e.getMessage());
			logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
			return;
		}

	}
	
	/**
	 * Same flow as handleCheckAndActivateTOTP for a mail code read from the "mailCode" parameter,
	 * with a separate answer for a code that does not exist.
	 */
	private void handleCheckAndActivateMailOTP(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResp, HashMap<String, Object> context) throws JSONException, IOException
	{
		User user = dataAccessor.getUserCurrentlyLoggedIn();
		String username = user.getName();
		String userKey = dataAccessor.getUserKeyForUsername(username);
		
		String otpCode = httpServletRequest.getParameter("mailCode");
		// The mail code is read from "mailCode", not "otpCode", so the client has to send the
		// parameter under that name.
		if(otpCode == null || otpCode.length() == 0)
		{
			sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.otp.wrong"), httpServletResp);
			return;
		}
		
		try
		{
			String idString = dataAccessor.getBelvoLixIdStringForApplicationUserKey(userKey, user.getDirectoryId());
			String[] idArray = BelvoLixIDMappingUtils.getArrayOfBelvoLixIds(idString);
			
			// As in the TOTP handler, only the first mapped ID receives the mail code, so a user
			// with several mapped IDs is verified against the first one alone.
			String belvoLixId = idArray[0];
			
			BelvoLixIDRESTVerifyMailCodeResponse result = BelvoLixIDServerRESTConnector.verifyMailCode(belvoLixId, otpCode);
			
			if(result.getValid())
			{
				// Read-modify-write as in the TOTP handler: only the mail OTP flag is set and
				// other stored flags are carried over unchanged.
				BelvoLixID2FAActivatedSettings activatedSettings = dataAccessor.get2FAActivatedSettingsFromUserKey(userKey, user.getDirectoryId());
				activatedSettings.setMailOtpActive(true);
				dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), activatedSettings);
	
				if(BelvoLixIDCommonStaticAccessor.getInformUser())
					dataAccessor.mailActivateMailOTPToUser(userKey, user.getDirectoryId());
				
				dataAccessor.logActivateMailOTP(userKey, user.getDirectoryId(), httpServletRequest.getRemoteAddr());
				if(BelvoLixIDCommonStaticAccessor.getInformAdmin() && 
						BelvoLixIDCommonStaticAccessor.isUserObserved(dataAccessor.getGroupMappingKeysForUserKey(userKey, user.getDirectoryId())))
					dataAccessor.mailActivateMailOTPToInformGroup(userKey, user.getDirectoryId());
				
				sendJSONAnswer(true, null, httpServletResp);
				return;
				
			}
			else
			{
				// A rejected code is split into two messages: the code exists but does not match,
				// or no mail code exists for this ID at all, for example because it was never
				// requested or has expired on the server side.
				if(result.getExists())
				{
					sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.mail.wrong"),httpServletResp);
					return;
				}
				else
				{
					sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.mail.notexist"), httpServletResp);
					return;
				}
			}
		}
		catch (BelvoLixIDRESTException e)
		{
			sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.rest.normal.user") + e.getLocalizedMessage(),httpServletResp);
			return;
		}
		catch (OperationFailedException e)
		{
			sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
			logger.error("OperationFailedException on handleCheckAndActivateMailOTP:" + e.getMessage());
			logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
			return;
		}
		catch (ApplicationPermissionException e)
		{
			sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"),httpServletResp);
			logger.error("ApplicationPermissionException on handleCheckAndActivateMailOTP:" + e.getMessage());
			logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
			return;
		}
		catch (InvalidAuthenticationException e)
		{
			sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"),httpServletResp);
			logger.error("InvalidAuthenticationException on handleCheckAndActivateMailOTP:" + e.getMessage());
			logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
			return;
		}
		catch (DirectoryPermissionException e)
		{
			sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"),httpServletResp);
			logger.error("DirectoryPermissionException on handleCheckAndActivateMailOTP:" + e.getMessage());
			logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
			return;
		}
		catch (com.atlassian.crowd.exception.runtime.OperationFailedException e)
		{
			sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"),httpServletResp);
			logger.error("runtime.OperationFailedException on handleCheckAndActivateMailOTP:" + e.getMessage());
			logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
			return;
		}
		catch (UserNotFoundException e)
		{
			sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"),httpServletResp);
			logger.error("UserNotFoundException on handleCheckAndActivateMailOTP:" + e.getMessage());
			logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
			return;
		}
		catch (DirectoryNotFoundException e)
		{
			sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"),httpServletResp);
			logger.error("DirectoryNotFoundException on handleCheckAndActivateMailOTP:" + e.getMessage());
			logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
			return;
		}
		catch (com.atlassian.crowd.exception.runtime.UserNotFoundException e)
		{
			sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"),httpServletResp);
			logger.error("runtime.UserNotFoundException on handleCheckAndActivateMailOTP:" + e.getMessage());
			logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
			return;
		}

	}
	
	/**
	 * Checks a TOTP code without changing any stored settings. When the method being activated
	 * needs an access token, the check runs through the token flow instead of a direct verify.
	 */
	private void handleCheckTOTP(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResp, HashMap<String, Object> context) throws JSONException, IOException
	{
		User user = dataAccessor.getUserCurrentlyLoggedIn();
		String username = user.getName();
		String userKey = dataAccessor.getUserKeyForUsername(username);
		
		
		//check otpCode parameter
		String otpCode = httpServletRequest.getParameter("otpCode");
		if(otpCode == null || otpCode.length() == 0)
		{
			sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.otp.wrong"), httpServletResp);
			return;
		}
		
		try
		{
			
			//get the Id for this userKey
			String idString = dataAccessor.getBelvoLixIdStringForApplicationUserKey(userKey, user.getDirectoryId());
			String[] idArray = BelvoLixIDMappingUtils.getArrayOfBelvoLixIds(idString);
			
			//only the first ID is used
			String belvoLixId = idArray[0];
			
			//check if an accesstoken is required
			boolean accessTokenRequired = isAccessTokenRequiredForActivation(belvoLixId, getMethodToActivate(httpServletRequest));
			
			boolean result;
			if(accessTokenRequired)
			{
				//request the access token
				requestAccessTokenAuthorization(httpServletRequest, belvoLixId, BelvoLixIDRESTAuthenticationMethod.TOTP, getMethodToActivate(httpServletRequest));
				
				
				// When a token is required, the code is consumed by the token request instead of a
				// plain verifyOTPCode call, so the same code is never sent to the server twice in
				// one request.
				result = requestAccessTokenForTOTPAuthentication(httpServletRequest, otpCode);
				
			}
			else
			{
				result = BelvoLixIDServerRESTConnector.verifyOTPCode(belvoLixId, otpCode);
			}
			
			if(result)
			{				
				sendJSONAnswer(true, null, httpServletResp);
				return;
			}
			else
			{
				sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.otp.wrong"), httpServletResp);
				return;
			}
		}
		catch (BelvoLixIDRESTException e)
		{
			sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.rest.normal.user") + e.getLocalizedMessage(),httpServletResp);
			return;
		}
		catch (OperationFailedException e)
		{
			sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
			logger.error("OperationFailedException on handleCheckTOTP:" + e.getMessage());
			logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
			return;
		}
		catch (ApplicationPermissionException e)
		{
			sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"),httpServletResp);
			logger.error("ApplicationPermissionException on handleCheckTOTP:" + e.getMessage());
			logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
			return;
		}
		catch (InvalidAuthenticationException e)
		{
			sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"),httpServletResp);
			logger.error("InvalidAuthenticationException on handleCheckTOTP:" + e.getMessage());
			logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
			return;
		}
		catch (com.atlassian.crowd.exception.runtime.OperationFailedException e)
		{
			sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"),httpServletResp);
			logger.error("runtime.OperationFailedException on handleCheckTOTP:" + e.getMessage());
			logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
			return;
		}
		catch (UserNotFoundException e)
		{
			sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"),httpServletResp);
			logger.error("UserNotFoundException on handleCheckTOTP:" + e.getMessage());
			logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
			return;
		}
		catch (DirectoryNotFoundException e)
		{
			sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"),httpServletResp);
			logger.error("DirectoryNotFoundException on handleCheckTOTP:" + e.getMessage());
			logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
			return;
		}
		catch (com.atlassian.crowd.exception.runtime.UserNotFoundException e)
		{
			sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"),httpServletResp);
			logger.error("runtime.UserNotFoundException on handleCheckTOTP:" + e.getMessage());
			logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
			return;
		}

	}
}
