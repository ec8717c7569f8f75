package com.belvolix.atlassian.common.servlet;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.InvalidAuthenticationException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.belvolix.atlassian.common.accessor.BelvoLixIDCommonStaticAccessor;
import com.belvolix.atlassian.common.data.BelvoLixID2FAActivatedSettings;
import com.belvolix.atlassian.common.interfaces.BelvoLixIDDataAccessor;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTException;
import com.belvolix.atlassian.common.util.BelvoLixIDAuthenticationUtil;
import com.belvolix.atlassian.common.util.BelvoLixIDMappingUtils;

import java.io.IOException;
import java.util.HashMap;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BelvoLixIDAuthenticator extends HttpServlet {

	private static final long serialVersionUID = 4925328498249464512L;

	private static final Logger logger = LoggerFactory.getLogger(BelvoLixIDAuthenticator.class);

	private static final String AUTH_SESSION_ID_KEY = "authenticator.authsession.id";
	private static final String AUTH_SESSION_ICON_KEY = "authenticator.authsession.icon";
	private static final String AUTH_SESSION_BELVOLIX_ID_KEY = "authenticator.authsession.secsignid";
	private static final String AUTH_SESSION_USERNAME_KEY = "authenticator.authsession.username";
	private static final String AUTH_SESSION_STATE_KEY = "authenticator.authsession.state";

	private static final String BELVOLIX_ID_KEY = "authenticator.secsignid";
	private static final String TWO_STEP_AUTHORIZATION_KEY = "authenticator.twostepauthorization";
	private static final String ACCESS_TOKEN_AUTHORIZATION_ID_KEY = "authenticator.accesstokenauthorizationid";
	private static final String ACCESS_TOKEN_KEY = "authenticator.accesstoken";

	private static final String TWO_STEP_KEY = "id";
	private static final String TOTP_KEY = "totp";
	private static final String MAIL_OTP_KEY = "mail-otp";

	public static final String SECSIGNID_AUTHENTICATOR = "seraph_secsignid_authenticator_user";

	private static final String FIDO_KEY = "fido";

	private final TemplateRenderer templateRenderer;
	private final I18nResolver i18nResolver;

	private BelvoLixIDDataAccessor dataAccessor;

	/**
	 * The map is created empty in the constructor, and nothing shown here reads or writes it.
	 */
	private HashMap<String, String> tempMappings;

	private boolean safeZone;
	private boolean noAccesspass;
	private boolean customLogin;
	private boolean publicMode;

	public BelvoLixIDAuthenticator(final TemplateRenderer templateRenderer,
								  final I18nResolver i18nResolver,
								  final BelvoLixIDDataAccessor dataAccessor) {
		this.templateRenderer = templateRenderer;
		this.i18nResolver = i18nResolver;
		this.dataAccessor = dataAccessor;
		this.tempMappings = new HashMap<>();
	}

	// Method to check if the service desk allows customers to sign up on their own
	private boolean isOpenServiceDesk(HttpServletRequest httpServletReq) {

		// only implemented within Jira 7 or Jira 8
		if (dataAccessor.isJira7OrJira8()) {
			// get jira base url
			String jiraBaseUrl = dataAccessor.getBaseUrl();

			// create http client
			CloseableHttpClient httpClient = HttpClientBuilder.create().build();

			try {
				HttpGet httpGet = new HttpGet(jiraBaseUrl + "/rest/servicedesk/1/customer/pages/user/login");
				HttpResponse response = httpClient.execute(httpGet);

				// The flag is searched in the raw page body with its quote HTML-escaped, so the
				// match depends on the login page embedding its settings as escaped JSON; a format
				// change on that page makes this return false.
				String content = EntityUtils.toString(response.getEntity());

				// if customer sign up is enabled
				return content.contains("sdUserSignUpEnabled&quot;:true");
			} catch (IOException ioe) {
				// An I/O failure is logged and treated the same as a closed service desk, so the
				// login page still renders.
				logger.error(ioe.getClass().getName() + " at isOpenServiceDesk: " + ioe.getLocalizedMessage(), ioe);
			} finally {
				// close client
				try {
					// The client is closed on every path, including the early return from inside
					// the try block; a failure while closing is ignored.
					httpClient.close();
				} catch (IOException ioe) {
				}
			}
		}
		return false;
	}

	/**
	 * Method to handle a GET-Request
	 *
	 * @param httpServletReq  the request object
	 * @param httpServletResp the response object
	 * @throws IOException will be thrown if an error occurs during rendering
	 */
	@Override
	protected void doGet(final HttpServletRequest httpServletReq, final HttpServletResponse httpServletResp) throws IOException {

		HashMap<String, Object> context = dataAccessor.getAuthenticatorContextMap(httpServletReq);

		// put request to get e.g. headers into rendering engine
		String returnUrl = httpServletReq.getParameter("returnUrl");
		context.put("req", new HttpServletRequestWrapper(httpServletReq));

		// A returnUrl containing "servicedesk" marks the page as a service desk login; any other
		// returnUrl still asks the host whether customer sign-up is open. Without a returnUrl no
		// HTTP request is made and sign-up counts as closed.
		if (returnUrl != null) {
			if (returnUrl.contains("servicedesk")) {
				context.put("isServiceDesk", Boolean.TRUE);
				context.put("isOpen", isOpenServiceDesk(httpServletReq));
			} else {
				context.put("isServiceDesk", Boolean.FALSE);
				context.put("isOpen", isOpenServiceDesk(httpServletReq));
			}
		} else {
			context.put("isServiceDesk", Boolean.FALSE);
			context.put("isOpen", Boolean.FALSE);
		}
		// load publicmode
		publicMode = dataAccessor.isJiraPublicMode();
		context.put("publicMode", publicMode);
		context.put("belvolixServletPath", "/plugins/servlet/secsignid");

		context.put("hidePasswordlessLink", !BelvoLixIDCommonStaticAccessor.getPasswordlessAuthEnabled());

		logger.debug("httpServletReq.getPathInfo()=" + httpServletReq.getPathInfo());
		logger.debug("parameter [get]: " + BelvoLixIDMappingUtils.toString(httpServletReq.getParameterMap()));
		logger.debug("header [get]: " + BelvoLixIDMappingUtils.headerToString(httpServletReq));

		httpServletResp.setContentType("text/html;charset=utf-8");

		// The options have to be loaded before renderLogin, which renders from this context.
		getOptions(httpServletReq, context);

		// check if create was successful
		if (httpServletReq.getParameter("create_success") != null) {
			context.put("warnmsg", i18nResolver.getText("secsignid.signup.success"));
		}

		renderLogin(httpServletReq, httpServletResp, context);
	}

	/**
	 * Method to handle a POST-Request
	 *
	 * @param httpServletReq  the request object
	 * @param httpServletResp the response object
	 * @throws IOException will be thrown if an error occurs during rendering
	 */
	@Override
	protected void doPost(final HttpServletRequest httpServletReq, final HttpServletResponse httpServletResp) throws IOException {

		httpServletResp.setContentType("text/html;charset=utf-8");
		HashMap<String, Object> context = dataAccessor.getAuthenticatorContextMap(httpServletReq);

		// load publicmode
		publicMode = dataAccessor.isJiraPublicMode();
		context.put("publicMode", publicMode);
		context.put("req", new HttpServletRequestWrapper(httpServletReq));
		context.put("returnUrl", httpServletReq.getParameter("returnUrl"));

		String returnUrl = httpServletReq.getParameter("returnUrl");

		// This is the same service desk detection as in doGet; keep the two in step.
		if (returnUrl != null) {
			if (returnUrl.contains("servicedesk")) {
				context.put("isServiceDesk", Boolean.TRUE);
				context.put("isOpen", isOpenServiceDesk(httpServletReq));
			} else {
				context.put("isServiceDesk", Boolean.FALSE);
				context.put("isOpen", isOpenServiceDesk(httpServletReq));
			}
		} else {
			context.put("isServiceDesk", Boolean.FALSE);
			context.put("isOpen", Boolean.FALSE);
		}

		logger.debug("httpServletReq.getPathInfo()=" + httpServletReq.getPathInfo());
		logger.debug("parameter [post]: " + BelvoLixIDMappingUtils.toString(httpServletReq.getParameterMap()));
		logger.debug("header [post]: " + BelvoLixIDMappingUtils.headerToString(httpServletReq));

		// getOptions must run before any handler below, because it refreshes the safeZone,
		// noAccesspass and customLogin fields and fills the template context those handlers render
		// with.
		getOptions(httpServletReq, context);

		boolean changeMethod = httpServletReq.getParameter("changeMethod") != null;

		// check if change method was triggered
		if (changeMethod) {
			// The change-method and method-selection buttons are tested before the safe-zone
			// check, so they never see the safeZone context flag.
			handleMethodSelection(httpServletReq, httpServletResp, null, null, context);

			// check if we have to handle the qr login
		} else if (httpServletReq.getParameter("id-dialog-qr") != null) {
			handleQR(httpServletReq, httpServletResp, context);

		} else if (httpServletReq.getParameter("id-dialog-qr-create") != null) {
			handleQR(httpServletReq, httpServletResp, context);

			// check if we have to handle the dialog button to switch between login and dialog
		} else if (httpServletReq.getParameter("id-dialog") != null) {
			handleDialog(httpServletReq, httpServletResp, context);

		} else if (httpServletReq.getParameter("mail-login-button") != null) {
			handleMailLogin(httpServletReq, httpServletResp, context);

			// check if we have to handle the totp login button
		} else if (httpServletReq.getParameter("otp-login-button") != null) {
			handleTOTPLogin(httpServletReq, httpServletResp, context);

		} else if (httpServletReq.getParameter("method-selection-button") != null) {
			handleMethodSelection(httpServletReq, httpServletResp, null, null, context);

		} else {

			// safeZone is refreshed by getOptions just above, so this check always uses the
			// current setting and never the value left over from an earlier request.
			if (safeZone && checkRemoteAddressInSafeZone(httpServletReq)) {
				context.put("safeZone", Boolean.TRUE);
			}

			// check if the standard login has been requested
			if (httpServletReq.getParameter("show-standard-login") != null) {
				handleStandardLogin(httpServletReq, httpServletResp, context);
			} else if (httpServletReq.getParameter("secsignid-login") != null) {
				handleBelvoLixLogin(httpServletReq, httpServletResp, context);

				// check if we have to handle the cancel button (dialog)
			} else if (httpServletReq.getParameter("secsignid-cancel-button") != null) {
				handleCancelBelvoLix(httpServletReq, httpServletResp, context);

				// handle an error which occured on client side
			} else if (httpServletReq.getParameter("secsignid-handleerror") != null) {
				handleError(httpServletReq, httpServletResp, context);

				// handle a status check for the auth session
			} else if (httpServletReq.getParameter("secsignid-checkauthsession") != null) {
				handleCheckAuth(httpServletReq, httpServletResp, context);

				// handle a change of state of the auth session
			} else if (httpServletReq.getParameter("secsignid-handlesessionstate") != null) {
				handleSessionState(httpServletReq, httpServletResp, context);
			} else if (httpServletReq.getParameter("execute-mail-login") != null) {
				handleExecuteMailLogin(httpServletReq, httpServletResp);
			} else if (httpServletReq.getParameter("execute-mail-login-error") != null) {
				handleExecuteMailLoginError(httpServletReq, httpServletResp, context);
			} else if (httpServletReq.getParameter("fidoStartRegister") != null) {
				handleFIDORegisterStart(httpServletReq, httpServletResp);
			} else if (httpServletReq.getParameter("fidoFinishRegister") != null) {
				handleFIDORegisterFinish(httpServletReq, httpServletResp);
			} else if (httpServletReq.getParameter("fidoStartAuthenticate") != null) {
				handleFIDOAuthenticateStart(httpServletReq, httpServletResp);
			} else if (httpServletReq.getParameter("fidoFinishAuthenticate") != null) {
				handleFIDOAuthenticateFinish(httpServletReq, httpServletResp, context);
			} else {
				renderLogin(httpServletReq, httpServletResp, context);
			}
		}
	}

	/**
	 * load the configured options and put them into the template context
	 *
	 * @param request the request object
	 * @param context the context to fill with variables for the template
	 */
	private void getOptions(HttpServletRequest request, HashMap<String, Object> context) {

		// These settings are re-read on every request, so admin changes take effect without a
		// restart. They are kept in fields because doPost reads safeZone after this call.
		safeZone = BelvoLixIDCommonStaticAccessor.getSafeZone();
		noAccesspass = BelvoLixIDCommonStaticAccessor.getNoAccessPass();
		context.put("noAccesspass", noAccesspass);

		customLogin = BelvoLixIDCommonStaticAccessor.getCustomLogin();
		context.put("customLogin", customLogin);
		if (customLogin) {
			String loginColor = BelvoLixIDCommonStaticAccessor.getLoginColor();
			context.put("loginColor", loginColor);
		}

		String customLogo = BelvoLixIDCommonStaticAccessor.getCustomLogo();
		// A null or empty logo setting means no custom logo; the template should read
		// customLogoData only when customLogo is true.
		if (customLogo != null && !customLogo.equals("")) {
			context.put("customLogo", Boolean.TRUE);
			context.put("customLogoData", customLogo);
		} else {
			context.put("customLogo", Boolean.FALSE);
		}

		String title = BelvoLixIDCommonStaticAccessor.getLoginTitle();
		String subtitle = BelvoLixIDCommonStaticAccessor.getLoginSubtitle();
		String customLink = BelvoLixIDCommonStaticAccessor.getCustomLink();
		String customLinkText = BelvoLixIDCommonStaticAccessor.getCustomLinkText();
		context.put("title", title);
		context.put("subtitle", subtitle);
		context.put("customLink", customLink);
		context.put("customLinkText", customLinkText);

		// app download links
		String iOSUrl = BelvoLixIDCommonStaticAccessor.getIOSUrl();
		String androidUrl = BelvoLixIDCommonStaticAccessor.getAndroidUrl();
		String windowsUrl = BelvoLixIDCommonStaticAccessor.getWindowsUrl();
		String macOSUrl = BelvoLixIDCommonStaticAccessor.getMacOSUrl();
		context.put("iosUrl", iOSUrl);
		context.put("androidUrl", androidUrl);
		context.put("windowsUrl", windowsUrl);
		context.put("macUrl", macOSUrl);

		// user is null when the request has no signed-in user; the OTP check is then skipped and
		// otpActive stays false.
		String userKey = BelvoLixIDAuthenticationUtil.getUserKeyFromRequest(request);
		User user = BelvoLixIDAuthenticationUtil.getUserFromRequest(request, dataAccessor);

		// users with an active otp method may not create or link a BelvoLix ID here
		boolean otpActive = false;
		if (user != null) {
			try {
				BelvoLixID2FAActivatedSettings activatedSettings = get2FAActivatedSettingsFromUserKey(request, userKey,
						user.getDirectoryId());
				// One active TOTP or mail OTP method is enough to block both creating and linking
				// a BelvoLix ID.
				otpActive = activatedSettings.isTotpActive() || activatedSettings.isMailOtpActive();

				String selectedInactiveMethod = dataAccessor.getMethodToActivate(userKey, user.getDirectoryId());
				// The values "none" and an empty string both mean no method is waiting to be
				// activated.
				if (selectedInactiveMethod != null && !selectedInactiveMethod.equals("none")
						&& !selectedInactiveMethod.equals("")) {
					context.put("activatingMethod", Boolean.TRUE);
				}
			} catch (OperationFailedException e) {
				logger.error("OperationFailedException on getTOTPActiveForUserKey/getMailOTPActiveForUserKey on getOptions");
			} catch (ApplicationPermissionException e) {
				logger.error("ApplicationPermissionException on getTOTPActiveForUserKey/getMailOTPActiveForUserKey on getOptions");
			} catch (InvalidAuthenticationException e) {
				logger.error("InvalidAuthenticationException on getTOTPActiveForUserKey/getMailOTPActiveForUserKey on getOptions");
			} catch (BelvoLixIDRESTException e) {
				logger.error("BelvoLixIDRESTException on getTOTPActiveForUserKey/getMailOTPActiveForUserKey on getOptions");
			} catch (UserNotFoundException e) {
				logger.error("UserNotFoundException on getTOTPActiveForUserKey/getMailOTPActiveForUserKey on getOptions");
			} catch (DirectoryNotFoundException e) {
				logger.error("DirectoryNotFoundException on getTOTPActiveForUserKey/getMailOTPActiveForUserKey on getOptions");
			} catch (com.atlassian.crowd.exception.runtime.UserNotFoundException e) {
				logger.error("runtime.UserNotFoundException on getTOTPActiveForUserKey/getMailOTPActiveForUserKey on getOptions");
			}
		}

		// Both flags need the global setting turned on and no active OTP method for the user.
		boolean allowUserCreate = BelvoLixIDCommonStaticAccessor.getAllowUserCreate() && !otpActive;
		boolean allowUserExisting = BelvoLixIDCommonStaticAccessor.getAllowUserExisting() && !otpActive;
		context.put("allowUserCreate", allowUserCreate);
		context.put("allowUserExisting", allowUserExisting);

		boolean trustDeviceAllowed = BelvoLixIDCommonStaticAccessor.getTrustDeviceEnabled();
		context.put("trustDeviceAllowed", trustDeviceAllowed);

		context.put("belvolixServletPath", "/plugins/servlet/secsignid");
		context.put("isNewLayout", dataAccessor.isNewCrowd());
		context.put("resetOnCrowd", BelvoLixIDCommonStaticAccessor.getResetOnCrowd());
		context.put("crowdForgetUrl", BelvoLixIDCommonStaticAccessor.getCrowdBaseUrl());
		context.put("isAdFree", BelvoLixIDCommonStaticAccessor.getIsAdFree());
	}

}
