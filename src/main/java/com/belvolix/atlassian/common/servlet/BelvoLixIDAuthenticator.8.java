package com.belvolix.atlassian.common.servlet;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.InvalidAuthenticationException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.sal.api.message.I18nResolver;
import com.belvolix.atlassian.common.accessor.BelvoLixIDCommonStaticAccessor;
import com.belvolix.atlassian.common.data.BelvoLixID2FAActivatedSettings;
import com.belvolix.atlassian.common.data.BelvoLixID2FASettings;
import com.belvolix.atlassian.common.interfaces.BelvoLixIDDataAccessor;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTCheckAuthSessionStateResponse;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTException;
import com.belvolix.atlassian.common.rest.BelvoLixIDServerRESTConnector;
import com.belvolix.atlassian.common.util.BelvoLixIDAuthenticationUtil;
import com.belvolix.atlassian.common.util.BelvoLixIDCommonConstants;
import com.belvolix.atlassian.common.util.BelvoLixIDHttpSessionUtil;
import com.belvolix.atlassian.common.util.BelvoLixIDMappingUtils;

import java.io.IOException;
import java.util.HashMap;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BelvoLixIDAuthenticator extends HttpServlet {
	/**
	 * The logger for the servlet
	 */
	private static final Logger
		logger = LoggerFactory.getLogger(BelvoLixIDAuthenticator.class);

	/**
	 * Resolver for internationalization
	 */
    private final I18nResolver i18nResolver;
	
	/**
	 * pointer to the actual data accessor
	 */
    private BelvoLixIDDataAccessor dataAccessor;    
    

	/**
	 * Decides whether the user behind the request may activate mail OTP now. Returns false on any
	 * missing user, failed settings lookup or failed check, so every doubt denies activation.
	 */
	private boolean canActivateMailOtp(HttpServletRequest request) {
		String userKey = BelvoLixIDAuthenticationUtil.getUserKeyFromRequest(request);
    	
    	User user = BelvoLixIDAuthenticationUtil.getUserFromRequest(request, dataAccessor);
    	if(user == null) return false;
    	
    	// get 2fa settings properties
		BelvoLixID2FASettings i2FASettings = null; 
		Integer passwordlessAllowed = null;
		Integer twoStepAllowed = null;
		Integer totpAllowed = null;
		Integer mailotpAllowed = null;
		Integer fidoAllowed = null;
		try {
			i2FASettings = get2FASettingsFromUserKey(request, userKey, user.getDirectoryId());
			passwordlessAllowed = i2FASettings.getPasswordlessAllowed();
			twoStepAllowed = i2FASettings.getTwoStepAllowed();
			totpAllowed = i2FASettings.getTotpAllowed();
			fidoAllowed = i2FASettings.getFidoAllowed();
			mailotpAllowed = i2FASettings.getMailOtpAllowed();
    	}
    	catch (Exception e) {
			logger.error(e.getMessage(), e);
			return false;
		}
    	
		// An Allowed value that is null throws NullPointerException here, outside the try, so it
		// escapes the method instead of returning false. Passwordless counts as enabling two-step,
		// so either setting being AuthIsAllowed is enough.
		boolean twoStepEnabled = twoStepAllowed.equals(BelvoLixIDCommonConstants.AuthIsAllowed) 
				|| passwordlessAllowed.equals(BelvoLixIDCommonConstants.AuthIsAllowed) ? true : false;
		boolean totpEnabled = 	 totpAllowed.equals(BelvoLixIDCommonConstants.AuthIsAllowed) ? true : false;
		boolean mailOtpEnabled = mailotpAllowed.equals(BelvoLixIDCommonConstants.AuthIsAllowed) ? true : false;
		boolean fidoEnabled = fidoAllowed.equals(BelvoLixIDCommonConstants.AuthIsAllowed) 
			&& BelvoLixIDCommonStaticAccessor.isFIDOSupported() ? true : false;
		    	
		try {
			// get activated settings
			BelvoLixID2FAActivatedSettings activatedSettings = 
					get2FAActivatedSettingsFromUserKey(request, userKey, user.getDirectoryId());
			boolean twoStepActive = activatedSettings.isTwoStepActive();
			boolean totpActive = activatedSettings.isTotpActive();
			boolean mailOtpActive = activatedSettings.isMailOtpActive();
			boolean fidoActive = activatedSettings.isFidoActive();
    		
		    /* Are all methods still inactive? -> first time authentication */
    		boolean firstMethod = ((!twoStepActive || !twoStepEnabled)
		    			&& (!totpActive || !totpEnabled)
		    			&& (!fidoActive || !fidoEnabled)
		    			&& (!mailOtpActive || !mailOtpEnabled));
		    
		    // check if we can activate mail otp at all
    		if(!mailOtpEnabled) return false; 
    		
    		// A user who already has another working method may add mail OTP only by explicit
    		// opt-in: the stored method to activate must be "mail-otp", the first factor must be
    		// authorized in this session, and the mapping key must belong to this user.
    		if(!mailOtpActive && !firstMethod){
    			/* Is mail otp the kind of opt-in we selected? */

    			// Get the methodToActivate from the data accessor
    			String selectedInactiveMethod = 
    					dataAccessor.getMethodToActivate(userKey, user.getDirectoryId());
    			if(selectedInactiveMethod == null) return false;
    			if(!selectedInactiveMethod.equals("mail-otp"))  return false;
    
    			// have to be authorized as first factor
    			HttpSession session = request.getSession();
    			Boolean twoStepAuthorized = 
    					(Boolean)BelvoLixIDHttpSessionUtil.getAttribute(session,
    							"authenticator.twostepauthorization");
    			// Boolean.TRUE.equals treats a missing attribute or a non-true value as not
    			// authorized instead of throwing.
    			if(!Boolean.TRUE.equals(twoStepAuthorized)){
    				return false;
    			}
    			
    			String mappingKey = BelvoLixIDAuthenticationUtil.getMappingKeyFromRequest(request);
    			// Without a mapping key the opt-in is refused, so the first-factor flag alone
    			// never suffices.
    			if(mappingKey != null){
    				// if mapping key is available it has to be valid, so correspond
    				// to the userKey
    				return userKey.equals(
    						BelvoLixIDMappingUtils.getUserKeyFromMappingKey(mappingKey));
    			}
    			return false;
    		}    		
    		// Reached when mail OTP is already active or this is the first method; both may
    		// proceed without the opt-in checks.
    		return true;
		} catch (OperationFailedException e) {
			logger.error("OperationFailedException on handleStandardLogin");
		} catch (ApplicationPermissionException e) {
			logger.error("ApplicationPermissionException on handleStandardLogin");
		} catch (InvalidAuthenticationException e) {
			logger.error("InvalidAuthenticationException on handleStandardLogin");
		} catch (BelvoLixIDRESTException e) {
			logger.error("BelvoLixIDRESTException on handleStandardLogin");
		} catch (UserNotFoundException e) {
			logger.error("UserNotFoundException on handleStandardLogin");
		} catch (DirectoryNotFoundException e) {
			logger.error("DirectoryNotFoundException on handleStandardLogin");
		} catch (com.atlassian.crowd.exception.runtime.UserNotFoundException e) {
			logger.error("runtime.UserNotFoundException on handleStandardLogin");
		}    	
		// Any of the caught lookup failures ends in refusal; only the exception name is logged,
		// not its message.
		return false;
	}
	
	/**
	 * Decides whether the user may activate TOTP now, using the same rules as canActivateMailOtp
	 * with "totp" as the required opt-in method.
	 */
	private boolean canActivateTOTP(HttpServletRequest request) {
		String userKey = BelvoLixIDAuthenticationUtil.getUserKeyFromRequest(request);
    	
    	User user = BelvoLixIDAuthenticationUtil.getUserFromRequest(request, dataAccessor);
    	if(user == null) return false;
    	
    	// get 2fa settings properties
		BelvoLixID2FASettings i2FASettings = null; 
		Integer passwordlessAllowed = null;
		Integer twoStepAllowed = null;
		Integer totpAllowed = null;
		Integer mailotpAllowed = null;
		Integer fidoAllowed = null;
		try{
			i2FASettings = get2FASettingsFromUserKey(request, userKey, user.getDirectoryId());
			passwordlessAllowed = i2FASettings.getPasswordlessAllowed();
			twoStepAllowed = i2FASettings.getTwoStepAllowed();
			totpAllowed = i2FASettings.getTotpAllowed();
			fidoAllowed = i2FASettings.getFidoAllowed();
			mailotpAllowed = i2FASettings.getMailOtpAllowed();
    	} catch (Exception e){
			logger.error(e.getMessage(), e);			
			return false;
		}
    	
		// Same null behaviour as in canActivateMailOtp: a null Allowed value throws here instead
		// of returning false.
		boolean twoStepEnabled = twoStepAllowed.equals(BelvoLixIDCommonConstants.AuthIsAllowed) 
				|| passwordlessAllowed.equals(BelvoLixIDCommonConstants.AuthIsAllowed) ? true : false;
		boolean totpEnabled = 	 totpAllowed.equals(BelvoLixIDCommonConstants.AuthIsAllowed) ? true : false;
		boolean mailOtpEnabled = mailotpAllowed.equals(BelvoLixIDCommonConstants.AuthIsAllowed) ? true : false;
		boolean fidoEnabled = fidoAllowed.equals(BelvoLixIDCommonConstants.AuthIsAllowed) 
			&& BelvoLixIDCommonStaticAccessor.isFIDOSupported() ? true : false;
		
		// get activated settings
		try{
			BelvoLixID2FAActivatedSettings activatedSettings = 
					get2FAActivatedSettingsFromUserKey(request, userKey, user.getDirectoryId());
			boolean twoStepActive = activatedSettings.isTwoStepActive();
			boolean totpActive = activatedSettings.isTotpActive();
			boolean fidoActive = activatedSettings.isFidoActive();
			boolean mailOtpActive = activatedSettings.isMailOtpActive();
			
		    /* Are all methods still inactive? -> first time authentication */
		    boolean firstMethod = ((!twoStepActive || !twoStepEnabled) 
		    			&& (!totpActive || !totpEnabled)
		    			&& (!fidoActive || !fidoEnabled)
		    			&& (!mailOtpActive || !mailOtpEnabled));

    		// TOTP must be allowed by the settings before any further check; an active but
    		// disallowed TOTP is still refused.
    		if(!totpEnabled) return false; 
    		
    		// Opt-in path for a user who already has another working method; the stored selection
    		// must be exactly "totp".
    		if(!totpActive && !firstMethod){
    			/* Is totp the kind of opt-in we selected? */

    			// Get the methodToActivate from the data accessor
    			String selectedInactiveMethod = 
    					dataAccessor.getMethodToActivate(userKey, user.getDirectoryId());
    			
    			if(selectedInactiveMethod == null) return false;
    			if(!selectedInactiveMethod.equals("totp"))  return false;
    
    			// have to be authorized as first factor
    			HttpSession session = request.getSession();
    			Boolean twoStepAuthorized = 
    					(Boolean)BelvoLixIDHttpSessionUtil.getAttribute(session,
    							"authenticator.twostepauthorization");
    			if(!Boolean.TRUE.equals(twoStepAuthorized)){
    				return false;
    			}
    			
    			String mappingKey = BelvoLixIDAuthenticationUtil.getMappingKeyFromRequest(request);
    			if(mappingKey != null){
    				// if mapping key is available it has to be valid, so correspond
    				// to the userKey
    				return userKey.equals(
    						BelvoLixIDMappingUtils.getUserKeyFromMappingKey(mappingKey));
    			}
    			return false;
    		}    		
    		return true;
		} catch (OperationFailedException e) {
			logger.error("OperationFailedException on handleStandardLogin");
		} catch (ApplicationPermissionException e) {
			logger.error("ApplicationPermissionException on handleStandardLogin");
		} catch (InvalidAuthenticationException e) {
			logger.error("InvalidAuthenticationException on handleStandardLogin");
		} catch (BelvoLixIDRESTException e) {
			logger.error("BelvoLixIDRESTException on handleStandardLogin");
		} catch (UserNotFoundException e) {
			logger.error("UserNotFoundException on handleStandardLogin");
		} catch (DirectoryNotFoundException e) {
			logger.error("DirectoryNotFoundException on handleStandardLogin");
		} catch (com.atlassian.crowd.exception.runtime.UserNotFoundException e) {
			logger.error("runtime.UserNotFoundException on handleStandardLogin");
		}    	
		return false;
	}
	
	/**
	 * Decides whether the user may activate FIDO now, with the same rules as the other methods and
	 * "fido" as the opt-in value. FIDO counts as enabled only when it is allowed and
	 * isFIDOSupported() is true. The context map is not read.
	 */
	private boolean canActivateFIDO(HttpServletRequest request, HashMap<String, Object> context) {
		String userKey = BelvoLixIDAuthenticationUtil.getUserKeyFromRequest(request);
    	
    	User user = BelvoLixIDAuthenticationUtil.getUserFromRequest(request, dataAccessor);
    	if(user == null) return false;
    	
    	// get 2fa settings properties
		BelvoLixID2FASettings i2FASettings = null; 
		Integer passwordlessAllowed = null;
		Integer twoStepAllowed = null;
		Integer totpAllowed = null;
		Integer mailotpAllowed = null;
		Integer fidoAllowed = null;
		try{
    		i2FASettings = get2FASettingsFromUserKey(request, userKey, user.getDirectoryId());
			passwordlessAllowed = i2FASettings.getPasswordlessAllowed();
			twoStepAllowed = i2FASettings.getTwoStepAllowed();
			totpAllowed = i2FASettings.getTotpAllowed();
			mailotpAllowed = i2FASettings.getMailOtpAllowed();
			fidoAllowed = i2FASettings.getFidoAllowed();
    	} catch (Exception e){
			logger.error(e.getMessage(), e);			
			return false;
		}
    	
		boolean twoStepEnabled = twoStepAllowed.equals(BelvoLixIDCommonConstants.AuthIsAllowed) 
				|| passwordlessAllowed.equals(BelvoLixIDCommonConstants.AuthIsAllowed) ? true : false;
		boolean totpEnabled = 	 totpAllowed.equals(BelvoLixIDCommonConstants.AuthIsAllowed) ? true : false;
		boolean mailOtpEnabled = mailotpAllowed.equals(BelvoLixIDCommonConstants.AuthIsAllowed) ? true : false;
		boolean fidoEnabled = fidoAllowed.equals(BelvoLixIDCommonConstants.AuthIsAllowed) 
			&& BelvoLixIDCommonStaticAccessor.isFIDOSupported() ? true : false;
		
		try {
			// get activated settings
			BelvoLixID2FAActivatedSettings activatedSettings = 
					get2FAActivatedSettingsFromUserKey(request, userKey, user.getDirectoryId());
			boolean twoStepActive = activatedSettings.isTwoStepActive();
			boolean totpActive = activatedSettings.isTotpActive();
			boolean mailOtpActive = activatedSettings.isMailOtpActive();
			boolean fidoActive = activatedSettings.isFidoActive();
    		
		    /* Are all methods still inactive? -> first time authentication */
    		boolean firstMethod = ((!twoStepActive || !twoStepEnabled)
		    			&& (!totpActive || !totpEnabled)
		    			&& (!fidoActive || !fidoEnabled)
		    			&& (!mailOtpActive || !mailOtpEnabled));
		    
		    // check if we can activate fido at all
    		if(!fidoEnabled) return false; 
    		
    		// Opt-in path: the stored selection must be exactly "fido", the first factor
    		// authorized and the mapping key matching this user.
    		if(!fidoActive && !firstMethod){
    			/* Is fido the kind of opt-in we selected? */

    			// Get the methodToActivate from the data accessor
    			String selectedInactiveMethod = 
    					dataAccessor.getMethodToActivate(userKey, user.getDirectoryId());
    			if(selectedInactiveMethod == null) return false;
    			if(!selectedInactiveMethod.equals("fido"))  return false;
    
    			// have to be authorized as first factor
    			HttpSession session = request.getSession();
    			Boolean twoStepAuthorized = 
    					(Boolean)BelvoLixIDHttpSessionUtil.getAttribute(session,
    							"authenticator.twostepauthorization");
    			if(!Boolean.TRUE.equals(twoStepAuthorized)){
    				return false;
    			}
    			
    			String mappingKey = BelvoLixIDAuthenticationUtil.getMappingKeyFromRequest(request);
    			if(mappingKey != null){
    				// if mapping key is available it has to be valid, so correspond
    				// to the userKey
    				return userKey.equals(
    						BelvoLixIDMappingUtils.getUserKeyFromMappingKey(mappingKey));
    			}
    			return false;
    		}    		
    		return true;
		} catch (OperationFailedException e) {
			logger.error("OperationFailedException on handleStandardLogin");
		} catch (ApplicationPermissionException e) {
			logger.error("ApplicationPermissionException on handleStandardLogin");
		} catch (InvalidAuthenticationException e) {
			logger.error("InvalidAuthenticationException on handleStandardLogin");
		} catch (BelvoLixIDRESTException e) {
			logger.error("BelvoLixIDRESTException on handleStandardLogin");
		} catch (UserNotFoundException e) {
			logger.error("UserNotFoundException on handleStandardLogin");
		} catch (DirectoryNotFoundException e) {
			logger.error("DirectoryNotFoundException on handleStandardLogin");
		} catch (com.atlassian.crowd.exception.runtime.UserNotFoundException e) {
			logger.error("runtime.UserNotFoundException on handleStandardLogin");
		}    	
		return false;
	}

	/**
     * Cancels the current Authentication Session.
     * 
     * @param httpServletReq HttpServletRequest.
     * @param httpServletResp HttpServletResponse.
     */
	private void handleCancelBelvoLix(HttpServletRequest httpServletReq, 
			HttpServletResponse httpServletResp, HashMap<String, Object> context) throws IOException {
		// getSession() creates a session if none exists, so a request without one simply finds no
		// auth session id.
		HttpSession session = httpServletReq.getSession();
		String authSessionId = (String)BelvoLixIDHttpSessionUtil.getAttribute(session,
				"authenticator.authsession.id");
		
		if (authSessionId == null) {
			logger.info("No authentication session to cancel.");
			return;
		
		}
	
		String secsignid = (String)BelvoLixIDHttpSessionUtil.getAttribute(session,
				"authenticator.authsession.secsignid");		
		logger.info("cancel authentication session for '" + secsignid + "'.");
		try {
			// If the server cancel fails, the error is put into the context but the local session
			// attributes are still removed and the login page rendered, so the user is never left
			// in the pending state.
			BelvoLixIDServerRESTConnector.cancelAuthSession(authSessionId);
		}
		catch (Exception e) {
			context.put("errormsg", e.getMessage());
			logger.error(e.getClass().getName() + " on cancelAuthSession: " 
						+ e.getMessage(), e);
		}

		logger.debug("BelvoLix Login canceled");
		// The warning is set even when the cancel failed, so the page may show both errormsg and
		// warnmsg.
		context.put("warnmsg", 
				i18nResolver.getText("secsignid.messages.warning.canceled"));
		context.put("warnmsgkey", "secsignid.messages.warning.canceled");
		
		// Clears every attribute of the pending auth session so a later check cannot reuse the
		// cancelled id.
		BelvoLixIDHttpSessionUtil.removeAttribute(session, 
				"authenticator.authsession.id",
		        "authenticator.authsession.icon",
		        "authenticator.authsession.secsignid",
		        "authenticator.authsession.username",
		        "authenticator.authsession.state");

		this.renderLogin(httpServletReq, httpServletResp, context);
	}

	/**
     * Handles errors and renders the login page accordingly.
     * 
     * @param httpServletReq HttpServletRequest.
     * @param httpServletResp HttpServletResponse.
     */
	private void handleError(HttpServletRequest httpServletReq, 
			HttpServletResponse httpServletResp,
			HashMap<String, Object> context) throws IOException {

		// A missing parameter gives null and equals then throws NullPointerException. A code other
		// than 404, 400 or 500 renders the login page with no error message.
		String errormsg = httpServletReq.getParameter("secsignid-handleerror");
		
		if(errormsg.equals("404")) {
			context.put("errormsg", i18nResolver.getText("secsignid.messages.error.session.not.found"));
		}
		
		if(errormsg.equals("400")) {
			context.put("errormsg", i18nResolver.getText("secsignid.messages.error.session.bad"));
		}
		
		if(errormsg.equals("500")) {
			context.put("errormsg", i18nResolver.getText("secsignid.messages.error.session.error"));
		}
		
		renderLogin(httpServletReq, httpServletResp, context);
	}
	
	/**
     * Checks the current auth session state. Sends the response in JSON format.
     * 
     * @param httpServletReq HttpServletRequest.
     * @param httpServletResp HttpServletResponse.
     */
	private void handleCheckAuth(HttpServletRequest httpServletReq, HttpServletResponse httpServletResp,
			HashMap<String, Object> context) throws IOException {
		HttpSession session = httpServletReq.getSession();
		String authSessionId = (String)BelvoLixIDHttpSessionUtil.getAttribute(session,
				"authenticator.authsession.id");
		
		// The literal string "null" is sent to the server instead of skipping the call, so the
		// client still gets a JSON answer from checkAuth's result or error.
		if (authSessionId == null)	{
			logger.debug("No Auth Session ID was found");
			authSessionId = "null";
		}

		try	{
			BelvoLixIDRESTCheckAuthSessionStateResponse sessionStateResponse = 
					BelvoLixIDServerRESTConnector.checkAuth(authSessionId);
			// The latest state is kept in the session so later steps can read it without asking
			// the server again.
			BelvoLixIDHttpSessionUtil.setAttribute(session, 
					"authenticator.authsession.state", 
					sessionStateResponse.getAuthSessionStateValue());
			
			JSONObject answerObject = new JSONObject();
			answerObject.put("success", true);
			answerObject.put("authSessionState", sessionStateResponse.getAuthSessionStateValue());
			httpServletResp.setContentType("application/json");
			httpServletResp.getWriter().write(answerObject.toString());
			return;
		}
		catch (BelvoLixIDRESTException e) {
			JSONObject answerObject = new JSONObject();
			// Building the error object should not fail; if it does, an empty JSON object is still
			// written so the client always receives valid JSON.
			try {
				answerObject.put("success", false);
				answerObject.put("errormsg", e.getMessage());
			}
			catch (JSONException e1) {
			}
			httpServletResp.setContentType("application/json");
			httpServletResp.getWriter().write(answerObject.toString());
			return;
		}
		catch (JSONException e) {
			// A JSON failure on the success path writes no body, leaving the client with an empty
			// response.
			return;
		}
	}

}
