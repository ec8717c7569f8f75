package com.belvolix.atlassian.common.servlet;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.InvalidAuthenticationException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.RenderingException;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.belvolix.atlassian.common.accessor.BelvoLixIDCommonStaticAccessor;
import com.belvolix.atlassian.common.data.BelvoLixID2FAActivatedSettings;
import com.belvolix.atlassian.common.data.BelvoLixID2FASettings;
import com.belvolix.atlassian.common.interfaces.BelvoLixIDDataAccessor;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTAuthenticationMethod;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTException;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTVerifyMailCodeResponse;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BelvoLixIDAuthenticator extends HttpServlet {
    private final static Logger logger = LoggerFactory.getLogger(BelvoLixIDAuthenticator.class);
    private final TemplateRenderer templateRenderer;
    private final I18nResolver i18nResolver;
    private BelvoLixIDDataAccessor dataAccessor;

    private boolean safeZone;

    private void handleMailLogin(HttpServletRequest httpServletReq,
	    HttpServletResponse httpServletResp, HashMap<String, Object> context) throws IOException {
	// 1. Check that Mail OTP may be used...
	if (!canActivateMailOtp(httpServletReq)) {
	    renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.crowd.failed", null,
		    context);
	    return;
	}
	HttpSession session = httpServletReq.getSession();
	String belvoLixID = (String) BelvoLixIDHttpSessionUtil.getAttribute(session,
		"authenticator.secsignid");
	context.put("belvoLixID", belvoLixID);

	String mailCode = httpServletReq.getParameter("mailCode");

	String userKey = BelvoLixIDAuthenticationUtil.getUserKeyFromRequest(httpServletReq);
	User appUser = BelvoLixIDAuthenticationUtil.getUserFromRequest(httpServletReq, dataAccessor);

	if (appUser == null) {
	    renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.crowd.failed", null,
		    context);
	    return;
	}

	try {
	    fillContextWithAllowedOptions(httpServletReq, userKey, appUser.getDirectoryId(), context);
	} catch (Exception e1) {
	    logger.error(e1.getMessage(), e1);
	    renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.user.nologin", null,
		    context);
	    return;
	}

	if (mailCode == null || mailCode.length() == 0) {
	    addErrorToContext("secsignid.messages.error.mail.wrong", null, context);
	    templateRenderer.render(getMailLoginTemplate(), context, httpServletResp.getWriter());
	    return;
	}
	try {
	    BelvoLixIDRESTVerifyMailCodeResponse verifyMailCodeResponse = BelvoLixIDServerRESTConnector
		    .verifyMailCode(belvoLixID, mailCode);
	    // Login goes ahead only when the server knows a code for this ID and this code matches; an
	    // unknown code and a wrong code each get their own message below.
	    if (verifyMailCodeResponse.getExists() && verifyMailCodeResponse.getValid()) {
		if (appUser != null) {
		    dataAccessor.deleteUserCreated(appUser.getName());
		    // Finishing the activation of a pending method renders its own page, so the normal
		    // login, settings update and redirect must not follow.
		    if (handleActivatingInactiveMethod(httpServletReq, httpServletResp, "mail-otp", context)) {
			// could activate inactive method. Already rendered.
			return;
		    }
		    // The method is marked active only after the application login succeeds, so a failed
		    // login never records Mail OTP as configured.
		    if (loginApplicationUser(appUser, httpServletReq, httpServletResp)) {
			// success
			// Save MailOTP configured into Mapping, if it is
			// not yet configured
			BelvoLixID2FAActivatedSettings activatedSettings = get2FAActivatedSettingsFromUserKey(
				httpServletReq, userKey, appUser.getDirectoryId());
			// The state before the update decides whether this is the first activation; only then
			// are the user mail, the log entry and the group notice sent, so repeated logins do
			// not resend them.
			boolean before = activatedSettings.isMailOtpActive();

			activatedSettings.setMailOtpActive(true);
			dataAccessor.save2FAActivatedSettingsForUserKey(userKey, appUser.getDirectoryId(),
				activatedSettings);

			// inform user and notification group.
			if (!before) {
			    if (BelvoLixIDCommonStaticAccessor.getInformUser()) {
				dataAccessor.mailActivateMailOTPToUser(userKey, appUser.getDirectoryId()); // send
												// mail
				// to
				// user
			    }
			    dataAccessor.logActivateMailOTP(userKey, appUser.getDirectoryId(),
				    httpServletReq.getRemoteAddr());

			    if (BelvoLixIDCommonStaticAccessor.getInformAdmin()
				    && BelvoLixIDCommonStaticAccessor.isUserObserved(dataAccessor
					    .getGroupMappingKeysForUserKey(userKey, appUser.getDirectoryId())))
				dataAccessor.mailActivateMailOTPToInformGroup(userKey, appUser.getDirectoryId());
			}
			// save the users remote ip
			if (httpServletReq.getHeader("X-Forwarded-For") != null) {
			    // The forwarded header is client-supplied, so the direct remote address is always
			    // stored next to the forwarded list.
			    String[] clientIpAddresses = httpServletReq.getHeader("X-Forwarded-For").split(",");
			    dataAccessor.saveIPForUserKey(userKey, appUser.getDirectoryId(),
				    "IP: " + httpServletReq.getRemoteAddr() + " Forwarded-For:"
					    + BelvoLixIDMappingUtils.arrayToString(clientIpAddresses));
			} else {
			    dataAccessor.saveIPForUserKey(userKey, appUser.getDirectoryId(),
				    httpServletReq.getRemoteAddr());
			}

			dataAccessor.saveLastMethodUsed(userKey, appUser.getDirectoryId(), "mail-otp");
			dataAccessor.deleteUserCreated(userKey); // delete the
								 // user-created
								 // entry
			clearAllSettingsFromSession(httpServletReq, userKey, appUser.getDirectoryId());
			createTrustDeviceTokenIfActive(userKey, appUser.getDirectoryId(), httpServletReq,
				httpServletResp);

			// A pending SAML request takes precedence and sends its own redirect; sending a second
			// redirect after it would fail on a committed response.
			if (handleSAMLLogin(httpServletReq, httpServletResp)) {
			    logger.debug("Processed SAML Request. Redirect to SAML Service Provider.");
			    return;
			}

			sendRedirect(httpServletReq, httpServletResp);
		    } else {
			// failed
			renderLoginWithError(httpServletReq, httpServletResp,
				"secsignid.messages.error.login.contact.admin", null, context);
			return;
		    }
		}
	    } else {
		if (verifyMailCodeResponse.getExists()) {
		    addErrorToContext("secsignid.messages.error.mail.wrong", null, context);
		    templateRenderer.render(getMailLoginTemplate(), context, httpServletResp.getWriter());
		} else {
		    addErrorToContext("secsignid.messages.error.mail.notexist", null, context);
		    templateRenderer.render(getMailLoginTemplate(), context, httpServletResp.getWriter());
		}
	    }
	} catch (BelvoLixIDRESTException e) {
	    logger.error(e.getMessage(), e);
	    renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.rest.normal.user", null,
		    context);
	    return;
	} catch (Exception e) {
	    logger.error(e.getMessage(), e);
	    renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.crowd.failed", null,
		    context);
	    return;
	}
    }

    private void handleTOTPLogin(HttpServletRequest httpServletReq,
	    HttpServletResponse httpServletResp, HashMap<String, Object> context) throws IOException {
	// 1. Check that TOTP may be used...
	if (!canActivateTOTP(httpServletReq)) {
	    renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.crowd.failed", null,
		    context);
	    return;
	}

	HttpSession session = httpServletReq.getSession();
	String belvoLixID = (String) BelvoLixIDHttpSessionUtil.getAttribute(session,
		"authenticator.secsignid");
	context.put("belvoLixID", belvoLixID);

	String otpCode = httpServletReq.getParameter("otpCode");

	String userKey = BelvoLixIDAuthenticationUtil.getUserKeyFromRequest(httpServletReq);
	User appUser = BelvoLixIDAuthenticationUtil.getUserFromRequest(httpServletReq, dataAccessor);
	if (appUser == null) {
	    renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.crowd.failed", null,
		    context);
	    return;
	}
	try {
	    fillContextWithAllowedOptions(httpServletReq, userKey, appUser.getDirectoryId(), context);
	} catch (Exception e1) {
	    renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.user.nologin", null,
		    context);
	    return;
	}
	context.put("username", appUser.getName());

	boolean activatingOtherMethod;
	try {
	    BelvoLixIDRESTAuthenticationMethod methodToActivate = getAuthenticationMethodFromMethodToActivate(
		    userKey, appUser.getDirectoryId());
	    // Only a method other than TOTP that is still waiting for activation counts here; UNKNOWN
	    // means nothing is pending, so a plain TOTP login keeps the normal checks.
	    activatingOtherMethod = methodToActivate != BelvoLixIDRESTAuthenticationMethod.UNKNOWN
		    && methodToActivate != BelvoLixIDRESTAuthenticationMethod.TOTP;
	} catch (OperationFailedException | ApplicationPermissionException | InvalidAuthenticationException
		| DirectoryNotFoundException | UserNotFoundException e1) {
	    logger.error(e1.getMessage(), e1);
	    renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.crowd.failed", null,
		    context);
	    return;
	}
	// canActivateTOTP was already required at the top of this method, so this second check only
	// matters if its answer can change between the two calls.
	if (!canActivateTOTP(httpServletReq) && !activatingOtherMethod) {
	    renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.crowd.failed", null,
		    context);
	    return;
	}

	try {
	    boolean totpActive = get2FAActivatedSettingsFromUserKey(httpServletReq, userKey, appUser.getDirectoryId())
		    .isTotpActive();

	    // The QR code and URL are echoed back into the page only while TOTP is not yet active and
	    // no other method is being activated, so an enrolled user never gets the secret again.
	    if (!totpActive && !activatingOtherMethod) {

		String totpQRCode = httpServletReq.getParameter("totpQRCode");
		String totpQRUrl = httpServletReq.getParameter("totpQRUrl");

		if (totpQRCode != null && totpQRUrl != null) {
		    try {
			context.put("totpQRCode", totpQRCode);
			context.put("totpQRUrl", totpQRUrl);
			String toExtract = totpQRUrl;
			// When "secret=" is absent indexOf gives -1, so startIndex becomes 6 and the extracted
			// text comes from the wrong place rather than failing.
			int startIndex = toExtract.indexOf("secret=") + 7;
			int endIndex = toExtract.indexOf("&", startIndex);
			// The secret is the text after the first "secret=" up to the next "&"; for
			// "...?secret=ABC&issuer=X" startIndex points past the 7 characters of "secret=" and
			// the result is "ABC". If "&" never follows, indexOf returns -1 and substring throws,
			// which is caught below and shown as a server error.
			String secret = toExtract.substring(startIndex, endIndex);
			context.put("totpQRSecret", secret);
		    } catch (IndexOutOfBoundsException e) {
			logger.error("BelvoLixIDRESTException on getTOTPQRCode: No Code found, Server not ready?");
			renderLoginWithError(httpServletReq, httpServletResp,
				"secsignid.messages.error.rest.normal.user", null, context);
			return;
		    }
		}
	    }
	} catch (OperationFailedException e1) {
	    logger.error("OperationFailedException on getTOTPActiveForUserKey on handleTOTPLogin");
	} catch (ApplicationPermissionException e1) {
	    logger.error("ApplicationPermissionException on getTOTPActiveForUserKey on handleTOTPLogin");
	} catch (InvalidAuthenticationException e1) {
	    logger.error("InvalidAuthenticationException on getTOTPActiveForUserKey on handleTOTPLogin");
	} catch (BelvoLixIDRESTException e) {
	    logger.error("BelvoLixIDRESTException on on getTOTPActiveForUserKey on handleTOTPLogin");
	} catch (com.atlassian.crowd.exception.runtime.UserNotFoundException e1) {
	    logger.error("runtime.UserNotFoundException on on getTOTPActiveForUserKey on handleTOTPLogin");
	} catch (UserNotFoundException e) {
	    logger.error("UserNotFoundException on on getTOTPActiveForUserKey on handleTOTPLogin");
	} catch (DirectoryNotFoundException e) {
	    logger.error("DirectoryNotFoundException on on getTOTPActiveForUserKey on handleTOTPLogin");
	}

	// An empty code re-renders the TOTP page with the wrong-code text instead of asking the
	// server.
	if (otpCode == null || otpCode.length() == 0) {
	    context.put("belvoLixID", belvoLixID);
	    addErrorToContext("secsignid.messages.error.mail.wrong",
		    i18nResolver.getText("secsignid.messages.error.otp.wrong"), context);

	    templateRenderer.render(getTOTPLoginTemplate(), context, httpServletResp.getWriter());
	    return;
	}

	try {
	    BelvoLixIDRESTAuthenticationMethod methodToActivate = getAuthenticationMethodFromMethodToActivate(
		    userKey, appUser.getDirectoryId());
	    boolean accessTokenRequired = BelvoLixIDAuthenticationUtil.isAccessTokenRequiredForActivation(belvoLixID,
		    methodToActivate);
	    boolean result;
	    // When activating a method needs an access token, the TOTP code is checked through the
	    // access-token authorization instead of by a direct verify call.
	    if (accessTokenRequired) {
		requestAccessTokenAuthorization(httpServletReq, belvoLixID,
			BelvoLixIDRESTAuthenticationMethod.TOTP, methodToActivate);
		result = requestAccessTokenForTOTPAuthentication(httpServletReq, otpCode);
	    } else {
		result = BelvoLixIDServerRESTConnector.verifyOTPCode(belvoLixID, otpCode);
	    }
	    if (result) {
		if (appUser != null) {
		    dataAccessor.deleteUserCreated(appUser.getName());
		    if (handleActivatingInactiveMethod(httpServletReq, httpServletResp, "totp", context)) {
			// could activate inactive method. Already rendered.
			return;
		    }
		    // Same order as in the Mail OTP flow: log in first, then mark TOTP active, notify only
		    // on first activation, record the IP and method, clear the session and redirect.
		    if (loginApplicationUser(appUser, httpServletReq, httpServletResp)) {
			// success
			// Save TOTP configured into Mapping, if it is not yet
			// configured
			BelvoLixID2FAActivatedSettings activatedSettings = get2FAActivatedSettingsFromUserKey(
				httpServletReq, userKey, appUser.getDirectoryId());
			boolean before = activatedSettings.isTotpActive();
			activatedSettings.setTotpActive(true);
			dataAccessor.save2FAActivatedSettingsForUserKey(userKey, appUser.getDirectoryId(),
				activatedSettings);

			// inform user and notification group.
			if (!before) {
			    if (BelvoLixIDCommonStaticAccessor.getInformUser())
				dataAccessor.mailActivateTOTPToUser(userKey, appUser.getDirectoryId()); // send
													// mail
													// to
													// user
			    dataAccessor.logActivateTOTP(userKey, appUser.getDirectoryId(), httpServletReq.getRemoteAddr());
			    if (BelvoLixIDCommonStaticAccessor.getInformAdmin()
				    && BelvoLixIDCommonStaticAccessor.isUserObserved(dataAccessor
					    .getGroupMappingKeysForUserKey(userKey, appUser.getDirectoryId())))
				dataAccessor.mailActivateTOTPToInformGroup(userKey, appUser.getDirectoryId());
			}
			if (httpServletReq.getHeader("X-Forwarded-For") != null) {
			    String[] clientIpAddresses = httpServletReq.getHeader("X-Forwarded-For").split(",");
			    dataAccessor.saveIPForUserKey(userKey, appUser.getDirectoryId(),
				    "IP: " + httpServletReq.getRemoteAddr() + " Forwarded-For:"
					    + BelvoLixIDMappingUtils.arrayToString(clientIpAddresses));
			} else {
			    dataAccessor.saveIPForUserKey(userKey, appUser.getDirectoryId(),
				    httpServletReq.getRemoteAddr());
			}
			dataAccessor.saveLastMethodUsed(userKey, appUser.getDirectoryId(), "totp");
			dataAccessor.deleteUserCreated(userKey); // delete the
								 // user-created
								 // entry
			clearAllSettingsFromSession(httpServletReq, userKey, appUser.getDirectoryId());
			createTrustDeviceTokenIfActive(userKey, appUser.getDirectoryId(), httpServletReq,
				httpServletResp);

			if (handleSAMLLogin(httpServletReq, httpServletResp)) {
			    logger.debug("Processed SAML Request. Redirect to SAML Service Provider.");
			    return;
			}

			sendRedirect(httpServletReq, httpServletResp);
		    } else {
			// failed
			renderLoginWithError(httpServletReq, httpServletResp,
				"secsignid.messages.error.login.contact.admin", null, context);
			return;
		    }
		}
	    } else {
		addErrorToContext("secsignid.messages.error.mail.wrong",
			i18nResolver.getText("secsignid.messages.error.otp.wrong"), context);
		templateRenderer.render(getTOTPLoginTemplate(), context, httpServletResp.getWriter());
		return;
	    }
	} catch (BelvoLixIDRESTException e) {
	    logger.error(e.getMessage(), e);
	    logger.error("BelvoLixIDRESTException on Mail Login on Authenticator: " + e.getMessage());
	    renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.rest.normal.user", null,
		    context);
	    return;
	} catch (Exception e) {
	    logger.error(e.getMessage(), e);
	    logger.error("Exception on Mail Login on Authenticator: " + e.getMessage());
	    renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.crowd.failed", null,
		    context);
	    return;
	}
    }

    private void handleBelvoLixLogin(HttpServletRequest httpServletReq,
	    HttpServletResponse httpServletResp, HashMap<String, Object> context) throws IOException {
	logger.debug("Handle BelvoLix Login");
	String belvoLixId = httpServletReq.getParameter("secsignid");
	// validate the input.
	boolean belvoLixIdCheckSuccessFull = true;
	// An empty or missing ID goes to the else branch with the no-ID message; characters are
	// checked before any lookup uses the ID.
	if (belvoLixId != null && belvoLixId.length() >= 1) {
	    if (BelvoLixIDCommonStaticAccessor.belvoLixIdContainsIllegalCharacters(belvoLixId)) {
		renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.illegalcharacters",
			null, context);
		belvoLixIdCheckSuccessFull = false;
		logger.error("Cannot request authentication session for '" + belvoLixId
			+ "' because the belvolix contains illegal characters.");
		return;
	    }
	    User user = null;
	    String userKey = null;
	    try {
		String mappingKey = dataAccessor.getMappingKeyForBelvoLixID(belvoLixId);
		userKey = BelvoLixIDMappingUtils.getUserKeyFromMappingKey(mappingKey);
		// If no mapping gives a user key, user stays null and the next user.getDirectoryId()
		// throws, which the catch below reports as a failed login.
		if (userKey != null)
		    user = dataAccessor.getUserForKeyFirst(userKey);

		BelvoLixID2FASettings settingsForUser = get2FASettingsFromUserKey(httpServletReq, userKey,
			user.getDirectoryId());
		Integer pwdlessAllowed = settingsForUser.getPasswordlessAllowed();
		// Password-free login is refused here when the user's settings forbid it, before any
		// activation state is read.
		if (pwdlessAllowed.equals(BelvoLixIDCommonConstants.AuthIsNotAllowed)) {
		    renderLoginWithError(httpServletReq, httpServletResp, "secsignid.login.pwdless.not.allowed", null,
			    context);
		    return;
		}

		BelvoLixID2FAActivatedSettings activatedSettings = get2FAActivatedSettingsFromUserKey(httpServletReq,
			userKey, user.getDirectoryId());

		// An ID whose two-step method has not been activated cannot start a password-free login.
		if (!activatedSettings.isTwoStepActive()) {
		    renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.id.not.yet.configured",
			    null, context);
		    return;
		}
	    } catch (Exception e) {
		renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.crowd.failed", null,
			context);
		logger.error("Exception on BelvoLixLogin " + e.getMessage());
		return;
	    }
	    // Inactive application users are stopped before any authentication session is requested
	    // from the server.
	    if (user != null && !user.isActive()) {
		renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.noactiveuser", null,
			context);
		belvoLixIdCheckSuccessFull = false;
		logger.error("Cannot request authentication session for '" + belvoLixId
			+ "' because the jira user with the assigned belvolix id is not active.");
		return;
	    }
	    // render the login page if some check failed.
	    if (!belvoLixIdCheckSuccessFull) {
		renderLogin(httpServletReq, httpServletResp, context);
		return;
	    }
	    // now ask the BelvoLix Server for an authentication session.
	    context.put("idLogin", Boolean.TRUE);
	    startAuth(httpServletReq, httpServletResp, belvoLixId, user.getName(), userKey, user.getDirectoryId(),
		    context);
	} else {
	    renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.nosecsignid", null,
		    context);
	    logger.debug("No BelvolixID entered on BelvoLix Login");
	    belvoLixIdCheckSuccessFull = false;
	}

    }

    private String getUsernameFromRequest(HttpServletRequest httpServletReq) {
	// A missing parameter makes toLowerCase throw; usernames are lower-cased before use.
	String username = httpServletReq.getParameter("belvolix_os_username").toLowerCase();
	return username;
    }

    private void renderLogin(HttpServletRequest httpServletReq, HttpServletResponse httpServletResp,
	    HashMap<String, Object> context) throws RenderingException, IOException {
	HttpSession session = httpServletReq.getSession();
	// In safe-zone mode, callers from an allowed remote address get the safe-zone login page and
	// skip the other views.
	if (safeZone) {
	    if (checkRemoteAddressInSafeZone(httpServletReq)) {
		templateRenderer.render(getSafeZoneLoginTemplate(), context, httpServletResp.getWriter());
		return;
	    }
	}
	String authSessionId = (String) BelvoLixIDHttpSessionUtil.getAttribute(session,
		"authenticator.authsession.id");

	// A running authentication session in the HTTP session means the user is waiting to confirm,
	// so the access pass page with its stored icon and ID is shown instead of the login form.
	if (authSessionId != null) {
	    context.put("authsessionicondata", BelvoLixIDHttpSessionUtil.getAttribute(session,
		    "authenticator.authsession.icon"));
	    context.put("secsignid", BelvoLixIDHttpSessionUtil.getAttribute(session,
		    "authenticator.authsession.secsignid"));
	    context.put("req", httpServletReq);
	    templateRenderer.render(getAccesspassTemplate(), context, httpServletResp.getWriter());
	    return;
	}

	templateRenderer.render(getBothLoginTemplate(), context, httpServletResp.getWriter());
    }

}
