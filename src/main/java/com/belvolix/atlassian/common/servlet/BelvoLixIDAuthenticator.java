/*
 * Serves the login pages that add a second factor to the host application's sign-in. The password
 * is checked through the data accessor, and the second step is a BelvoLix ID auth session
 * confirmed on a device, a TOTP code, a mail code or a FIDO credential. doGet renders the login
 * page. doPost reads which action parameter the request carries and sends it to one handler, which
 * renders a template, writes JSON for a script call, or logs the user in and redirects. Handlers
 * share state through HTTP session attributes and instance fields that getOptions and the request
 * entry points refresh. A typical flow is password check, method choice, a method page, then a
 * completion request that marks the method active, logs in and redirects, through SAML when a SAML
 * request is waiting.
 */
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
import com.atlassian.crowd.exception.OperationNotPermittedException;
import com.atlassian.crowd.manager.directory.DirectoryPermissionException;
import com.atlassian.templaterenderer.RenderingException;
import com.belvolix.atlassian.common.data.BelvoLixID2FASettings;
import com.belvolix.atlassian.common.data.BelvoLixIDTrustDeviceToken;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTAccessTokenAuthorizationRequest;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTAccessTokenAuthorizationResponse;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTAccessTokenFIDORequest;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTAccessTokenInfoResponse;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTAccessTokenRequest;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTAccessTokenResponse;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTAccessTokenTOTPRequest;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTAuthenticationMethod;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTCheckAuthSessionStateResponse;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTCreateAuthSessionResponse;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTCreateBelvoLixIDResponse;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTCreateQRCodeResponse;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTDevicesResponse;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTFIDOAuthenticateStartResponse;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTFIDORegisterStartResponse;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTRestorationResponse;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTTOTPResponse;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTVerifyMailCodeResponse;
import com.belvolix.atlassian.common.rest.BelvoLixIDServerRESTConnector;
import com.belvolix.atlassian.common.util.BelvoLixIDCommonConstants;
import com.belvolix.atlassian.common.util.BelvoLixIDHttpSessionUtil;
import com.belvolix.atlassian.common.util.BelvoLixIDIPHelper;

import java.io.IOException;
import java.util.HashMap;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.naming.NamingException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpSession;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every handler receives the context map built for the current request and adds its template
 * variables to it before rendering. Errors travel in the errormsgkey and errormsg keys written by
 * addErrorToContext, and renderLogin decides which page finally shows them. Many handlers end with
 * exactly one render, one redirect or one JSON write, so a new branch should follow that rule to
 * avoid writing twice to the response.
 */
public class BelvoLixIDAuthenticator extends HttpServlet {

	private static final long serialVersionUID = 4925328498249464512L;

	private static final Logger logger = LoggerFactory.getLogger(BelvoLixIDAuthenticator.class);

	/**
	 * Session attribute names for the pending auth session. startAuth writes the id, the ID and
	 * the username, and also the icon on its normal path. renderLogin reads the id and icon to
	 * show the access-pass page. handleSessionState, handleCancelBelvoLix and
	 * handleMethodSelection remove all five together, so a new key added here must also be added
	 * to those remove calls.
	 */
	private static final String AUTH_SESSION_ID_KEY = "authenticator.authsession.id";
	private static final String AUTH_SESSION_ICON_KEY = "authenticator.authsession.icon";
	private static final String AUTH_SESSION_BELVOLIX_ID_KEY = "authenticator.authsession.secsignid";
	private static final String AUTH_SESSION_USERNAME_KEY = "authenticator.authsession.username";
	/**
	 * Holds the last state value that handleCheckAuth received from the server. handleSessionState
	 * reads it back as an Integer to pick the outcome, so the polling call must have run in the
	 * same session before the state is handled.
	 */
	private static final String AUTH_SESSION_STATE_KEY = "authenticator.authsession.state";

	/**
	 * Session attribute for the BelvoLix ID used by the code-based flows. handleTwoStepOTPAuth and
	 * handleExecuteMailLogin write it, and handleMailLogin and handleTOTPLogin read it when the
	 * user submits a code, so the code is always checked against the ID shown on the previous
	 * page.
	 */
	private static final String BELVOLIX_ID_KEY = "authenticator.secsignid";
	/**
	 * Set to TRUE by handleActivatingInactiveMethod once a first factor has passed and another
	 * method is waiting to be set up. The canActivate checks demand this flag before they let a
	 * not yet active method be used while another method is already active.
	 */
	private static final String TWO_STEP_AUTHORIZATION_KEY = "authenticator.twostepauthorization";
	/**
	 * Holds the token id returned when the server authorises issuing an access token. Its presence
	 * later decides whether a TOTP or FIDO completion goes through the access-token request
	 * instead of a plain verification.
	 */
	private static final String ACCESS_TOKEN_AUTHORIZATION_ID_KEY = "authenticator.accesstokenauthorizationid";
	/**
	 * Holds the access token gained after an authorised first factor. getAccessToken passes it to
	 * the server calls that set up a new device or secret: restore QR code, TOTP QR code and FIDO
	 * registration start and finish.
	 */
	private static final String ACCESS_TOKEN_KEY = "authenticator.accesstoken";

	/**
	 * The method names stored as last method used and as method to activate, and sent in the
	 * changeMethod and selected-method parameters. getAuthenticationMethodFromMethodToActivate
	 * maps them to the REST enum. The two-step method is stored under the short name id.
	 */
	private static final String TWO_STEP_KEY = "id";
	private static final String TOTP_KEY = "totp";
	private static final String MAIL_OTP_KEY = "mail-otp";

	public static final String SECSIGNID_AUTHENTICATOR = "seraph_secsignid_authenticator_user";

	private static final String FIDO_KEY = "fido";

	private final TemplateRenderer templateRenderer;
	private final I18nResolver i18nResolver;

	/**
	 * The single gateway to the host application used throughout: user lookup, password login and
	 * logout, stored ID mappings, per-user 2FA settings, last method, trust tokens, audit entries,
	 * notification mails and the final redirect.
	 */
	private BelvoLixIDDataAccessor dataAccessor;

	/**
	 * The temp mappings for BelvoLix ID to UserKey: filled when a user picks an ID at login, read
	 * and removed when that ID is stored for the user.
	 */
	private HashMap<String, String> tempMappings;

	/**
	 * Copied from the static settings by getOptions on each request. renderLogin and doPost read
	 * safeZone, handleStandardLogin reads it before a safe-zone login, and startAuth reloads
	 * noAccesspass itself before it creates an auth session.
	 */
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
		// Starts empty. The QR and add-ID handlers put an ID-to-user-key pair here before starting
		// an auth session, and handleSessionState reads and removes the pair once that session is
		// accepted.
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

			// Fetches the service desk customer login page from this instance's own base URL and
			// looks for the sign-up flag inside the HTML-escaped data embedded in that page. Any
			// IO failure is logged and the method returns false.
			try {
				HttpGet httpGet = new HttpGet(jiraBaseUrl + "/rest/servicedesk/1/customer/pages/user/login");
				HttpResponse response = httpClient.execute(httpGet);

				// Only the presence of the marker text in the body decides the result, whatever
				// status code the page came back with.
				String content = EntityUtils.toString(response.getEntity());

				// if customer sign up is enabled
				return content.contains("sdUserSignUpEnabled&quot;:true");
			} catch (IOException ioe) {
				logger.error(ioe.getClass().getName() + " at isOpenServiceDesk: " + ioe.getLocalizedMessage(), ioe);
			} finally {
				// close client
				try {
					// The client is closed on every path, including the early return with the
					// result; errors during close are ignored.
					httpClient.close();
				} catch (IOException ioe) {
				}
			}
		}
		// Reached on other host versions and after an IO failure, so templates then treat the
		// service desk as closed.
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

		// A fresh context map for this request; every step below only adds keys to it.
		HashMap<String, Object> context = dataAccessor.getAuthenticatorContextMap(httpServletReq);

		// put request to get e.g. headers into rendering engine
		String returnUrl = httpServletReq.getParameter("returnUrl");
		context.put("req", new HttpServletRequestWrapper(httpServletReq));

		// isOpen is probed over HTTP only when a returnUrl is present. The two inner branches
		// differ only in isServiceDesk, so any returnUrl, service desk or not, costs one outgoing
		// request to the service desk login page.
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
		// Form action path used by the templates; getOptions writes the same key again with the
		// same value.
		context.put("belvolixServletPath", "/plugins/servlet/secsignid");

		// The templates hide the passwordless login link when passwordless authentication is
		// switched off globally.
		context.put("hidePasswordlessLink", !BelvoLixIDCommonStaticAccessor.getPasswordlessAuthEnabled());

		logger.debug("httpServletReq.getPathInfo()=" + httpServletReq.getPathInfo());
		logger.debug("parameter [get]: " + BelvoLixIDMappingUtils.toString(httpServletReq.getParameterMap()));
		logger.debug("header [get]: " + BelvoLixIDMappingUtils.headerToString(httpServletReq));

		// Every page from this servlet is HTML in UTF-8 unless a handler later switches the
		// content type to JSON.
		httpServletResp.setContentType("text/html;charset=utf-8");

		// Must run before renderLogin, because it sets the safeZone field that renderLogin checks
		// and fills the branding, download links and create or link permissions the templates use.
		getOptions(httpServletReq, context);

		// check if create was successful
		if (httpServletReq.getParameter("create_success") != null) {
			// Set when the page is reached with create_success in the query, so the user sees a
			// success notice above the login form.
			context.put("warnmsg", i18nResolver.getText("secsignid.signup.success"));
		}

		// With an auth session id still stored in the HTTP session this shows the access-pass page
		// rather than the login form, so reloading the page does not lose a pending confirmation.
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

		// Pages default to HTML; the JSON handlers below set their own content type before
		// writing.
		httpServletResp.setContentType("text/html;charset=utf-8");
		HashMap<String, Object> context = dataAccessor.getAuthenticatorContextMap(httpServletReq);

		// load publicmode
		publicMode = dataAccessor.isJiraPublicMode();
		context.put("publicMode", publicMode);
		context.put("req", new HttpServletRequestWrapper(httpServletReq));
		// returnUrl is handed to the templates so it can be posted again and survive the following
		// requests.
		context.put("returnUrl", httpServletReq.getParameter("returnUrl"));

		String returnUrl = httpServletReq.getParameter("returnUrl");

		// Same service desk detection as in doGet, including one outgoing request whenever a
		// returnUrl is present.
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

		// Refreshes safeZone, noAccesspass and the permission flags before dispatch; the safe-zone
		// test further down depends on the field it sets.
		getOptions(httpServletReq, context);

		// Dispatch is by parameter presence only. The first matching parameter in this chain wins,
		// so a form that carries several action names is handled by the earliest branch.
		boolean changeMethod = httpServletReq.getParameter("changeMethod") != null;

		// check if change method was triggered
		if (changeMethod) {
			// Both method-change and method-selection posts pass no user; handleMethodSelection
			// then takes user and key from the mapping stored in the session at password login.
			handleMethodSelection(httpServletReq, httpServletResp, null, null, context);

			// check if we have to handle the qr login
		} else if (httpServletReq.getParameter("id-dialog-qr") != null) {
			// Both QR buttons go to handleQR, which tells the cancel, scanned and create cases
			// apart by their own button parameters.
			handleQR(httpServletReq, httpServletResp, context);

		} else if (httpServletReq.getParameter("id-dialog-qr-create") != null) {
			handleQR(httpServletReq, httpServletResp, context);

			// check if we have to handle the dialog button to switch between login and dialog
		} else if (httpServletReq.getParameter("id-dialog") != null) {
			// The add-ID dialog post links an existing BelvoLix ID typed by the user.
			handleDialog(httpServletReq, httpServletResp, context);

		} else if (httpServletReq.getParameter("mail-login-button") != null) {
			// Submission of the mail code; the TOTP branch below handles the authenticator app
			// code.
			handleMailLogin(httpServletReq, httpServletResp, context);

			// check if we have to handle the totp login button
		} else if (httpServletReq.getParameter("otp-login-button") != null) {
			handleTOTPLogin(httpServletReq, httpServletResp, context);

		} else if (httpServletReq.getParameter("method-selection-button") != null) {
			handleMethodSelection(httpServletReq, httpServletResp, null, null, context);

		} else {

			// Only the actions in this inner chain see the safeZone flag in the context; the
			// branches above render without it.
			if (safeZone && checkRemoteAddressInSafeZone(httpServletReq)) {
				context.put("safeZone", Boolean.TRUE);
			}

			// check if the standard login has been requested
			if (httpServletReq.getParameter("show-standard-login") != null) {
				// Username and password post from the login form; handleStandardLogin decides
				// whether a second factor is needed.
				handleStandardLogin(httpServletReq, httpServletResp, context);
			} else if (httpServletReq.getParameter("secsignid-login") != null) {
				// Passwordless login where the user enters only a BelvoLix ID.
				handleBelvoLixLogin(httpServletReq, httpServletResp, context);

				// check if we have to handle the cancel button (dialog)
			} else if (httpServletReq.getParameter("secsignid-cancel-button") != null) {
				handleCancelBelvoLix(httpServletReq, httpServletResp, context);

				// handle an error which occured on client side
			} else if (httpServletReq.getParameter("secsignid-handleerror") != null) {
				handleError(httpServletReq, httpServletResp, context);

				// handle a status check for the auth session
			} else if (httpServletReq.getParameter("secsignid-checkauthsession") != null) {
				// Polling call from the access-pass page, answered with JSON.
				handleCheckAuth(httpServletReq, httpServletResp, context);

				// handle a change of state of the auth session
			} else if (httpServletReq.getParameter("secsignid-handlesessionstate") != null) {
				// Posted by the access-pass page after polling reported a final state; logs in or
				// shows the state's message.
				handleSessionState(httpServletReq, httpServletResp, context);
			} else if (httpServletReq.getParameter("execute-mail-login") != null) {
				// Script call that answers with JSON rather than a page, so no context is passed.
				handleExecuteMailLogin(httpServletReq, httpServletResp);
			} else if (httpServletReq.getParameter("execute-mail-login-error") != null) {
				handleExecuteMailLoginError(httpServletReq, httpServletResp, context);
			} else if (httpServletReq.getParameter("fidoStartRegister") != null) {
				// FIDO start and finish calls are script calls answered with JSON, except
				// authenticate-finish, which logs in and redirects or renders a page.
				handleFIDORegisterStart(httpServletReq, httpServletResp);
			} else if (httpServletReq.getParameter("fidoFinishRegister") != null) {
				handleFIDORegisterFinish(httpServletReq, httpServletResp);
			} else if (httpServletReq.getParameter("fidoStartAuthenticate") != null) {
				handleFIDOAuthenticateStart(httpServletReq, httpServletResp);
			} else if (httpServletReq.getParameter("fidoFinishAuthenticate") != null) {
				// Needs the context because it may render the login page or hand over to another
				// method's page.
				handleFIDOAuthenticateFinish(httpServletReq, httpServletResp, context);
			} else {
				// No known action: render whichever page matches the current session state.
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

		// Writes instance fields as a side effect; later code in this request reads safeZone and
		// noAccesspass from the fields, not from the context.
		safeZone = BelvoLixIDCommonStaticAccessor.getSafeZone();
		noAccesspass = BelvoLixIDCommonStaticAccessor.getNoAccessPass();
		context.put("noAccesspass", noAccesspass);

		customLogin = BelvoLixIDCommonStaticAccessor.getCustomLogin();
		context.put("customLogin", customLogin);
		// loginColor is only put when the custom login is on, so templates must treat it as
		// optional.
		if (customLogin) {
			String loginColor = BelvoLixIDCommonStaticAccessor.getLoginColor();
			context.put("loginColor", loginColor);
		}

		String customLogo = BelvoLixIDCommonStaticAccessor.getCustomLogo();
		// An empty logo string counts the same as no logo.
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

		// Both come from the mapping stored in the session. On a first visit there is no mapping,
		// the user is null and the OTP check is skipped, so create and link permissions come
		// straight from the global settings.
		String userKey = BelvoLixIDAuthenticationUtil.getUserKeyFromRequest(request);
		User user = BelvoLixIDAuthenticationUtil.getUserFromRequest(request, dataAccessor);

		// users with an active otp method may not create or link a BelvoLix ID here
		boolean otpActive = false;
		if (user != null) {
			try {
				// Read through the two-minute session cache, so a method activated moments ago may
				// still appear inactive here.
				BelvoLixID2FAActivatedSettings activatedSettings = get2FAActivatedSettingsFromUserKey(request, userKey,
						user.getDirectoryId());
				// One active TOTP or mail OTP method is enough to block both creating and linking
				// a BelvoLix ID.
				otpActive = activatedSettings.isTotpActive() || activatedSettings.isMailOtpActive();

				// A non-empty value other than none means a method activation is in progress; the
				// flag lets the template show that state.
				String selectedInactiveMethod = dataAccessor.getMethodToActivate(userKey, user.getDirectoryId());
				if (selectedInactiveMethod != null && !selectedInactiveMethod.equals("none")
						&& !selectedInactiveMethod.equals("")) {
					context.put("activatingMethod", Boolean.TRUE);
				}
			} catch (OperationFailedException e) {
				// Each lookup failure is only logged and leaves otpActive false, so create and
				// link follow the global settings.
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

		// Example: global create allowed and TOTP active gives false; global create allowed with
		// no user found gives true.
		boolean allowUserCreate = BelvoLixIDCommonStaticAccessor.getAllowUserCreate() && !otpActive;
		boolean allowUserExisting = BelvoLixIDCommonStaticAccessor.getAllowUserExisting() && !otpActive;
		context.put("allowUserCreate", allowUserCreate);
		context.put("allowUserExisting", allowUserExisting);

		// Lets the templates show the trust-this-device option; createTrustDeviceTokenIfActive
		// checks the same setting again before setting a cookie.
		boolean trustDeviceAllowed = BelvoLixIDCommonStaticAccessor.getTrustDeviceEnabled();
		context.put("trustDeviceAllowed", trustDeviceAllowed);

		context.put("belvolixServletPath", "/plugins/servlet/secsignid");
		// Tells the templates which layout variant the host uses.
		context.put("isNewLayout", dataAccessor.isNewCrowd());
		context.put("resetOnCrowd", BelvoLixIDCommonStaticAccessor.getResetOnCrowd());
		// The Crowd base URL is passed under the forget-link key so the reset-on-Crowd option can
		// point there.
		context.put("crowdForgetUrl", BelvoLixIDCommonStaticAccessor.getCrowdBaseUrl());
		context.put("isAdFree", BelvoLixIDCommonStaticAccessor.getIsAdFree());
	}


    /**
     * Checks a submitted mail code for the BelvoLix ID held in the session. On success it either
     * hands over to a pending activation of another method or logs the user in, marks mail OTP
     * active, stores IP and last method, and redirects. A missing, wrong or unknown code shows the
     * mail page again with an error; a failed login or server error shows the login page.
     */
    private void handleMailLogin(HttpServletRequest httpServletReq,
	    HttpServletResponse httpServletResp, HashMap<String, Object> context) throws IOException {
	// 1. Check that Mail OTP may be used...
	if (!canActivateMailOtp(httpServletReq)) {
	    renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.crowd.failed", null,
		    context);
	    return;
	}
	HttpSession session = httpServletReq.getSession();
	// Stored by handleExecuteMailLogin when the mail was sent, so the code is checked against the
	// same ID it was sent for.
	String belvoLixID = (String) BelvoLixIDHttpSessionUtil.getAttribute(session,
		BELVOLIX_ID_KEY);
	context.put("belvoLixID", belvoLixID);

	String mailCode = httpServletReq.getParameter("mailCode");

	// User and key come from the mapping stored in the session during the password step.
	String userKey = BelvoLixIDAuthenticationUtil.getUserKeyFromRequest(httpServletReq);
	User appUser = BelvoLixIDAuthenticationUtil.getUserFromRequest(httpServletReq, dataAccessor);

	if (appUser == null) {
	    renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.crowd.failed", null,
		    context);
	    return;
	}

	try {
	    // Sets changeAllowed and usedTOTPBefore for the mail template; a failure here stops before
	    // any code is checked.
	    fillContextWithAllowedOptions(httpServletReq, userKey, appUser.getDirectoryId(), context);
	} catch (Exception e) {
	    logger.error(e.getMessage(), e);
	    renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.user.nologin", null,
		    context);
	    return;
	}

	// A missing code gets the wrong-code message and no server call is made.
	if (mailCode == null || mailCode.length() == 0) {
	    addErrorToContext("secsignid.messages.error.mail.wrong", null, context);
	    templateRenderer.render(getMailLoginTemplate(), context, httpServletResp.getWriter());
	    return;
	}
	try {
	    // The server reports separately whether a code exists and whether it is valid; only both
	    // true count as success.
	    BelvoLixIDRESTVerifyMailCodeResponse verifyMailCodeResponse = BelvoLixIDServerRESTConnector
		    .verifyMailCode(belvoLixID, mailCode);
	    if (verifyMailCodeResponse.getExists() && verifyMailCodeResponse.getValid()) {
		if (appUser != null) {
		    // Removes the created-user entry keyed by the username; a later call removes the one
		    // keyed by the user key.
		    dataAccessor.deleteUserCreated(appUser.getName());
		    // If another method was chosen for activation, this renders that method's page and the
		    // user must pass it too. When mail OTP itself was the pending method, the choice is
		    // cleared and login continues here.
		    if (handleActivatingInactiveMethod(httpServletReq, httpServletResp, MAIL_OTP_KEY, context)) {
			// could activate inactive method. Already rendered.
			return;
		    }
		    // false means the host login threw; that case shows the contact-admin message.
		    if (loginApplicationUser(appUser, httpServletReq, httpServletResp)) {
			// success
			// Save MailOTP configured into Mapping, if it is
			// not yet configured
			BelvoLixID2FAActivatedSettings activatedSettings = get2FAActivatedSettingsFromUserKey(
				httpServletReq, userKey, appUser.getDirectoryId());
			// Remembered so the activation mail and audit entry are produced only the first time
			// mail OTP becomes active.
			boolean before = activatedSettings.isMailOtpActive();

			// Saved on every success; the object is either parsed from the session cache or
			// freshly loaded.
			activatedSettings.setMailOtpActive(true);
			dataAccessor.save2FAActivatedSettingsForUserKey(userKey, appUser.getDirectoryId(),
				activatedSettings);

			// inform user and notification group.
			if (!before) {
			    // The user is mailed about the new method only when the inform-user option is on;
			    // the audit entry below is written regardless.
			    if (BelvoLixIDCommonStaticAccessor.getInformUser()) {
				dataAccessor.mailActivateMailOTPToUser(userKey, appUser.getDirectoryId()); // send
												// mail
				// to
				// user
			    }
			    dataAccessor.logActivateMailOTP(userKey, appUser.getDirectoryId(),
				    httpServletReq.getRemoteAddr());

			    // Admins are mailed only when the option is on and one of the user's groups is
			    // observed.
			    if (BelvoLixIDCommonStaticAccessor.getInformAdmin()
				    && BelvoLixIDCommonStaticAccessor.isUserObserved(dataAccessor
					    .getGroupMappingKeysForUserKey(userKey, appUser.getDirectoryId())))
				dataAccessor.mailActivateMailOTPToInformGroup(userKey, appUser.getDirectoryId());
			}
			// save the users remote ip
			if (httpServletReq.getHeader("X-Forwarded-For") != null) {
			    // With a proxy header the stored text keeps the direct peer address and the whole
			    // forwarded chain; without it only the peer address is stored.
			    String[] clientIpAddresses = httpServletReq.getHeader("X-Forwarded-For").split(",");
			    dataAccessor.saveIPForUserKey(userKey, appUser.getDirectoryId(),
				    "IP: " + httpServletReq.getRemoteAddr() + " Forwarded-For:"
					    + BelvoLixIDMappingUtils.arrayToString(clientIpAddresses));
			} else {
			    dataAccessor.saveIPForUserKey(userKey, appUser.getDirectoryId(),
				    httpServletReq.getRemoteAddr());
			}

			// Recorded so the next password login starts with mail OTP when it is still enabled
			// and active.
			dataAccessor.saveLastMethodUsed(userKey, appUser.getDirectoryId(), MAIL_OTP_KEY);
			dataAccessor.deleteUserCreated(userKey); // delete the
								 // user-created
								 // entry
			clearAllSettingsFromSession(httpServletReq, userKey, appUser.getDirectoryId());
			// Runs after the cached settings were dropped, so the next request reloads them. Sets
			// a trust-device cookie only when the form posted trustDevice and the feature is
			// enabled.
			createTrustDeviceTokenIfActive(userKey, appUser.getDirectoryId(), httpServletReq,
				httpServletResp);

			// A SAML request waiting in the session takes priority over the normal redirect.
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
		// Tells a wrong code apart from a code the server has no record of.
		if (verifyMailCodeResponse.getExists()) {
		    addErrorToContext("secsignid.messages.error.mail.wrong", null, context);
		    templateRenderer.render(getMailLoginTemplate(), context, httpServletResp.getWriter());
		} else {
		    addErrorToContext("secsignid.messages.error.mail.notexist", null, context);
		    templateRenderer.render(getMailLoginTemplate(), context, httpServletResp.getWriter());
		}
	    }
	} catch (BelvoLixIDRESTException e) {
	    // Server failures, including during verification, show the REST error on the login page.
	    logger.error(e.getMessage(), e);
	    renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.rest.normal.user", null,
		    context);
	    return;
	} catch (Exception e) {
	    // Any other failure, for example from the host directory, shows the Crowd error.
	    logger.error(e.getMessage(), e);
	    renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.crowd.failed", null,
		    context);
	    return;
	}
    }

    /**
     * Verifies a submitted TOTP code for the session's BelvoLix ID. Before TOTP is active it also
     * puts the posted QR setup data back into the context so the setup page can be shown again
     * after a wrong code. When an activation needs an access token, the code is spent on the token
     * request instead of a plain check. Success follows the same path as mail login: activation
     * hand-off, host login, mark TOTP active, store IP and last method, redirect.
     */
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
		BELVOLIX_ID_KEY);
	context.put("belvoLixID", belvoLixID);

	String otpCode = httpServletReq.getParameter("otpCode");

	String userKey = BelvoLixIDAuthenticationUtil.getUserKeyFromRequest(httpServletReq);
	// Without a session mapping there is no user and the request ends on the login page.
	User appUser = BelvoLixIDAuthenticationUtil.getUserFromRequest(httpServletReq, dataAccessor);
	if (appUser == null) {
	    renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.crowd.failed", null,
		    context);
	    return;
	}
	try {
	    fillContextWithAllowedOptions(httpServletReq, userKey, appUser.getDirectoryId(), context);
	} catch (Exception e) {
	    renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.user.nologin", null,
		    context);
	    return;
	}
	// The TOTP page shows the username, for example in the setup instructions.
	context.put("username", appUser.getName());

	// True when the pending activation targets another method, so TOTP here serves as the first
	// factor for that activation.
	boolean activatingOtherMethod;
	try {
	    BelvoLixIDRESTAuthenticationMethod methodToActivate = getAuthenticationMethodFromMethodToActivate(
		    userKey, appUser.getDirectoryId());
	    activatingOtherMethod = methodToActivate != BelvoLixIDRESTAuthenticationMethod.UNKNOWN
		    && methodToActivate != BelvoLixIDRESTAuthenticationMethod.TOTP;
	} catch (OperationFailedException | ApplicationPermissionException | InvalidAuthenticationException
		| DirectoryNotFoundException | UserNotFoundException e) {
	    logger.error(e.getMessage(), e);
	    renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.crowd.failed", null,
		    context);
	    return;
	}
	if (!canActivateTOTP(httpServletReq) && !activatingOtherMethod) {
	    renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.crowd.failed", null,
		    context);
	    return;
	}

	try {
	    // When TOTP is not yet active and no other method is being set up, the QR setup data is
	    // echoed back so a retry stays on the same setup page.
	    boolean totpActive = get2FAActivatedSettingsFromUserKey(httpServletReq, userKey, appUser.getDirectoryId())
		    .isTotpActive();

	    if (!totpActive && !activatingOtherMethod) {

		String totpQRCode = httpServletReq.getParameter("totpQRCode");
		String totpQRUrl = httpServletReq.getParameter("totpQRUrl");

		if (totpQRCode != null && totpQRUrl != null) {
		    try {
			context.put("totpQRCode", totpQRCode);
			context.put("totpQRUrl", totpQRUrl);
			int startIndex = totpQRUrl.indexOf("secret=") + 7;
			int endIndex = totpQRUrl.indexOf("&", startIndex);
			String secret = totpQRUrl.substring(startIndex, endIndex);
			context.put("totpQRSecret", secret);
		    } catch (IndexOutOfBoundsException e) {
			logger.error("BelvoLixIDRESTException on getTOTPQRCode: No Code found, Server not ready?");
			renderLoginWithError(httpServletReq, httpServletResp,
				"secsignid.messages.error.rest.normal.user", null, context);
			return;
		    }
		}
	    }
	} catch (OperationFailedException e) {
	    // Failures reading the activation state are only logged and the flow continues to the code
	    // check.
	    logger.error("OperationFailedException on getTOTPActiveForUserKey on handleTOTPLogin");
	} catch (ApplicationPermissionException e) {
	    logger.error("ApplicationPermissionException on getTOTPActiveForUserKey on handleTOTPLogin");
	} catch (InvalidAuthenticationException e) {
	    logger.error("InvalidAuthenticationException on getTOTPActiveForUserKey on handleTOTPLogin");
	} catch (BelvoLixIDRESTException e) {
	    logger.error("BelvoLixIDRESTException on on getTOTPActiveForUserKey on handleTOTPLogin");
	} catch (com.atlassian.crowd.exception.runtime.UserNotFoundException e) {
	    logger.error("runtime.UserNotFoundException on on getTOTPActiveForUserKey on handleTOTPLogin");
	} catch (UserNotFoundException e) {
	    logger.error("UserNotFoundException on on getTOTPActiveForUserKey on handleTOTPLogin");
	} catch (DirectoryNotFoundException e) {
	    logger.error("DirectoryNotFoundException on on getTOTPActiveForUserKey on handleTOTPLogin");
	}

	// An empty code shows the TOTP page again; the error key is the mail key while the shown text
	// is the OTP message.
	if (otpCode == null || otpCode.length() == 0) {
	    context.put("belvoLixID", belvoLixID);
	    addErrorToContext("secsignid.messages.error.mail.wrong",
		    i18nResolver.getText("secsignid.messages.error.otp.wrong"), context);

	    templateRenderer.render(getTOTPLoginTemplate(), context, httpServletResp.getWriter());
	    return;
	}

	try {
	    // Read again here because the setup data branch above only used it for the page state.
	    BelvoLixIDRESTAuthenticationMethod methodToActivate = getAuthenticationMethodFromMethodToActivate(
		    userKey, appUser.getDirectoryId());
	    // A token is needed when the server requires one before the pending method may be set up
	    // for this ID. The TOTP code is then spent on the token request, and its success stands
	    // for a correct code.
	    boolean accessTokenRequired = BelvoLixIDAuthenticationUtil.isAccessTokenRequiredForActivation(belvoLixID,
		    methodToActivate);
	    boolean result;
	    if (accessTokenRequired) {
		// Stores the authorisation token id in the session before the code is exchanged, since the
		// token request reads it from there.
		requestAccessTokenAuthorization(httpServletReq, belvoLixID,
			BelvoLixIDRESTAuthenticationMethod.TOTP, methodToActivate);
		result = requestAccessTokenForTOTPAuthentication(httpServletReq, otpCode);
	    } else {
		// Plain path: the server only checks the code.
		result = BelvoLixIDServerRESTConnector.verifyOTPCode(belvoLixID, otpCode);
	    }
	    if (result) {
		if (appUser != null) {
		    dataAccessor.deleteUserCreated(appUser.getName());
		    if (handleActivatingInactiveMethod(httpServletReq, httpServletResp, TOTP_KEY, context)) {
			// could activate inactive method. Already rendered.
			return;
		    }
		    // false means the host login threw; the user then sees the contact-admin message.
		    if (loginApplicationUser(appUser, httpServletReq, httpServletResp)) {
			// success
			// Save TOTP configured into Mapping, if it is not yet
			// configured
			BelvoLixID2FAActivatedSettings activatedSettings = get2FAActivatedSettingsFromUserKey(
				httpServletReq, userKey, appUser.getDirectoryId());
			// Remembered so the activation mail and audit entry come only the first time TOTP
			// becomes active.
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
			// Recorded so the next password login goes straight to TOTP when it is still enabled
			// and active.
			dataAccessor.saveLastMethodUsed(userKey, appUser.getDirectoryId(), TOTP_KEY);
			dataAccessor.deleteUserCreated(userKey); // delete the
								 // user-created
								 // entry
			clearAllSettingsFromSession(httpServletReq, userKey, appUser.getDirectoryId());
			createTrustDeviceTokenIfActive(userKey, appUser.getDirectoryId(), httpServletReq,
				httpServletResp);

			// A SAML request waiting in the session takes priority over the normal redirect.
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
		// A rejected code, or a failed token request, shows the TOTP page again with the OTP
		// error.
		addErrorToContext("secsignid.messages.error.mail.wrong",
			i18nResolver.getText("secsignid.messages.error.otp.wrong"), context);
		templateRenderer.render(getTOTPLoginTemplate(), context, httpServletResp.getWriter());
		return;
	    }
	} catch (BelvoLixIDRESTException e) {
	    // Any server failure, including the token authorisation, ends on the login page with the
	    // REST error.
	    logger.error(e.getMessage(), e);
	    logger.error("BelvoLixIDRESTException on Mail Login on Authenticator: " + e.getMessage());
	    renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.rest.normal.user", null,
		    context);
	    return;
	} catch (Exception e) {
	    // Other failures, such as host directory errors, show the Crowd error.
	    logger.error(e.getMessage(), e);
	    logger.error("Exception on Mail Login on Authenticator: " + e.getMessage());
	    renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.crowd.failed", null,
		    context);
	    return;
	}
    }

    /**
     * Passwordless login: the user types a BelvoLix ID, which is mapped back to a host user. The
     * login continues only if passwordless is allowed for that user, two-step was set up before
     * and the user is active; then an auth session is started. Lookup failures of any kind show
     * the Crowd error.
     */
    private void handleBelvoLixLogin(HttpServletRequest httpServletReq,
	    HttpServletResponse httpServletResp, HashMap<String, Object> context) throws IOException {
	logger.debug("Handle BelvoLix Login");
	String belvoLixId = httpServletReq.getParameter("secsignid");
	// validate the input.
	boolean belvoLixIdCheckSuccessFull = true;
	// A missing or empty ID leads to the no-ID error in the else branch.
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
		// The stored mapping key holds user key and directory; only the user key part is used to
		// load the user.
		String mappingKey = dataAccessor.getMappingKeyForBelvoLixID(belvoLixId);
		userKey = BelvoLixIDMappingUtils.getUserKeyFromMappingKey(mappingKey);
		// The user is only looked up when the mapping gave a key.
		if (userKey != null)
		    user = dataAccessor.getUserForKeyFirst(userKey);

		BelvoLixID2FASettings settingsForUser = get2FASettingsFromUserKey(httpServletReq, userKey,
			user.getDirectoryId());
		Integer pwdlessAllowed = settingsForUser.getPasswordlessAllowed();
		// Only the AuthIsNotAllowed value blocks; any other stored value lets the login go on.
		if (pwdlessAllowed.equals(BelvoLixIDCommonConstants.AuthIsNotAllowed)) {
		    renderLoginWithError(httpServletReq, httpServletResp, "secsignid.login.pwdless.not.allowed", null,
			    context);
		    return;
		}

		BelvoLixID2FAActivatedSettings activatedSettings = get2FAActivatedSettingsFromUserKey(httpServletReq,
			userKey, user.getDirectoryId());

		// Passwordless login requires that two-step was already set up during an earlier password
		// login.
		if (!activatedSettings.isTwoStepActive()) {
		    renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.id.not.yet.configured",
			    null, context);
		    return;
		}
	    } catch (Exception e) {
		// Every failure in the lookup block, including a missing user, shows the Crowd error.
		renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.crowd.failed", null,
			context);
		logger.error("Exception on BelvoLixLogin " + e.getMessage());
		return;
	    }
	    // Disabled host users are refused before any auth session is created on the server.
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
	    // Creates the device confirmation and renders the access-pass page.
	    startAuth(httpServletReq, httpServletResp, belvoLixId, user.getName(), userKey, user.getDirectoryId(),
		    context);
	} else {
	    renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.nosecsignid", null,
		    context);
	    logger.debug("No BelvolixID entered on BelvoLix Login");
	    belvoLixIdCheckSuccessFull = false;
	}

    }

    /**
     * Lower-cases the posted name so the lookups that follow match whatever case the user typed.
     */
    private String getUsernameFromRequest(HttpServletRequest httpServletReq) {
	return httpServletReq.getParameter("belvolix_os_username").toLowerCase();
    }

    /**
     * Chooses one of three pages: the safe-zone page for a client inside a configured range, the
     * access-pass page while an auth session is pending, and otherwise the combined login page.
     */
    private void renderLogin(HttpServletRequest httpServletReq, HttpServletResponse httpServletResp,
	    HashMap<String, Object> context) throws RenderingException, IOException {
	HttpSession session = httpServletReq.getSession();
	// Uses the safeZone field, so getOptions must have run earlier in this request.
	if (safeZone) {
	    if (checkRemoteAddressInSafeZone(httpServletReq)) {
		templateRenderer.render(getSafeZoneLoginTemplate(), context, httpServletResp.getWriter());
		return;
	    }
	}
	// Written by startAuth and removed when the session is handled, cancelled or replaced.
	String authSessionId = (String) BelvoLixIDHttpSessionUtil.getAttribute(session,
		AUTH_SESSION_ID_KEY);

	// A pending session id means the user is still confirming on a device; showing the plain form
	// would hide that step.
	if (authSessionId != null) {
	    context.put("authsessionicondata", BelvoLixIDHttpSessionUtil.getAttribute(session,
		    AUTH_SESSION_ICON_KEY));
	    context.put("secsignid", BelvoLixIDHttpSessionUtil.getAttribute(session,
		    AUTH_SESSION_BELVOLIX_ID_KEY));
	    // Replaces the wrapped request put by doGet or doPost with the raw request.
	    context.put("req", httpServletReq);
	    templateRenderer.render(getAccesspassTemplate(), context, httpServletResp.getWriter());
	    return;
	}

	// The default page offers both the password form and the ID login.
	templateRenderer.render(getBothLoginTemplate(), context, httpServletResp.getWriter());
    }


	/**
	 * Decides whether the template offers a method switch. changeAllowed is false for an ID-first
	 * login and whenever exactly one of passwordless, two-step, TOTP, mail OTP and FIDO is
	 * allowed; two or more allowed, or none, gives true. Example: TOTP and mail allowed gives
	 * true; only FIDO allowed and supported gives false.
	 */
	private void fillContextWithAllowedOptions(HttpServletRequest httpServletRequest, String userKey, long directoryID,
			HashMap<String, Object> contextToFill) throws UserNotFoundException, OperationFailedException,
			ApplicationPermissionException, InvalidAuthenticationException, DirectoryNotFoundException,
			BelvoLixIDRESTException {

		// is it allowed to use Passwordless login for this user?
		BelvoLixID2FASettings settingsForUser = get2FASettingsFromUserKey(httpServletRequest, userKey, directoryID);
		// Settings are compared with AuthIsAllowed by equals, so any other stored value counts as
		// not allowed.
		boolean passwordlessEnabled = settingsForUser.getPasswordlessAllowed()
				.equals(BelvoLixIDCommonConstants.AuthIsAllowed);
		// is it allowed to use Two-Step login for this user?
		boolean twoStepAllowed = settingsForUser.getTwoStepAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed);
		// is it allowed to use TOTP login for this user?
		boolean totpAllowed = settingsForUser.getTotpAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed);
		// is it allowed to use Mail OTP login for this user?
		boolean mailotpAllowed = settingsForUser.getMailOtpAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed);

		// is it allowed to use Fido login for this user
		// allowed && library supports it
		boolean fidoAllowed = settingsForUser.getFidoAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed)
				&& BelvoLixIDCommonStaticAccessor.isFIDOSupported();

		// get activated methods for the given user
		BelvoLixID2FAActivatedSettings activatedSettingsForUser = get2FAActivatedSettingsFromUserKey(httpServletRequest,
				userKey, directoryID);
		boolean usedTOTPBefore = activatedSettingsForUser.isTotpActive();
		contextToFill.put("usedTOTPBefore", usedTOTPBefore);

		// idLogin is put by handleBelvoLixLogin before startAuth, so the passwordless path never
		// offers a switch.
		if (contextToFill.containsKey("idLogin"))
			contextToFill.put("changeAllowed", Boolean.FALSE);
		else if (!passwordlessEnabled && twoStepAllowed && !totpAllowed && !mailotpAllowed && !fidoAllowed)
			contextToFill.put("changeAllowed", Boolean.FALSE);
		else if (!passwordlessEnabled && !twoStepAllowed && totpAllowed && !mailotpAllowed && !fidoAllowed)
			contextToFill.put("changeAllowed", Boolean.FALSE);
		else if (!passwordlessEnabled && !twoStepAllowed && !totpAllowed && mailotpAllowed && !fidoAllowed)
			contextToFill.put("changeAllowed", Boolean.FALSE);
		else if (!passwordlessEnabled && !twoStepAllowed && !totpAllowed && !mailotpAllowed && fidoAllowed)
			contextToFill.put("changeAllowed", Boolean.FALSE);
		else if (passwordlessEnabled && !twoStepAllowed && !totpAllowed && !mailotpAllowed && !fidoAllowed)
			contextToFill.put("changeAllowed", Boolean.FALSE);
		else
			contextToFill.put("changeAllowed", Boolean.TRUE);
	}

	/**
	 * Handles a login with username and password and continues with the
	 * second factor the user is allowed to use.
	 *
	 * @param httpServletReq
	 * @param httpServletResp
	 * @param context
	 * @throws IOException
	 */
	private void handleStandardLogin(HttpServletRequest httpServletReq, HttpServletResponse httpServletResp,
			HashMap<String, Object> context) throws IOException {
		logger.debug("handle Standard Login");
		String username = getUsernameFromRequest(httpServletReq);
		// A null key means the name is not known yet; the host login is tried once with the posted
		// password, and on success the key is looked up again.
		String userKey = dataAccessor.getUserKeyForUsername(username);
		logger.debug("username for standard login is " + username + " and userkey is " + userKey);
		if (userKey == null) {
			logger.debug("auth user without finding userkey to check for delegated Authenticator with username "
					+ username);
			// A null result is shown as no username entered; any result other than success as
			// wrong credentials.
			String result = dataAccessor.loginWithUsernameAndPassword(httpServletReq, httpServletResp,
					getServletContext());
			if (result == null) {
				logger.debug("No username entered");
				renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.nousername", null,
						context);
				return;
			}
			logger.debug("result is " + result);
			// Only the exact text success lets this fallback continue.
			if (!result.equals("success")) {
				logger.debug("Wrong username/password");
				renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.wronguserpwd", null,
						context);
				return;
			}
			// The key is read again because the host login just succeeded for this name.
			userKey = dataAccessor.getUserKeyForUsername(username);

			logger.debug("username for standard login is " + username + " and userkey is " + userKey);

			// Logs the user out again right after that password login, so the second-factor steps
			// below still decide access; a failed logout ends the attempt.
			if (!dataAccessor.logoutUser(httpServletReq, httpServletResp)) {
				renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.login.contact.admin",
						null, context);
				return;
			}
		}
		User user = null;
		try {
			// The first user found for the key is used.
			user = dataAccessor.getUserForKeyFirst(userKey);
		} catch (OperationFailedException e) {
			logger.error(e.getMessage(), e);
			renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.crowd.failed", null,
					context);
			return;
		}
		// Still no user gives the wrong-credentials message rather than a not-found message.
		if (user == null) {
			logger.debug("User " + username + " does not exist");
			renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.wronguserpwd", null,
					context);
			return;
		}
		logger.debug("user for standard login is " + user.toString());

		try {
			// Clears any method activation left from an earlier attempt; failures are only logged
			// and the login continues.
			dataAccessor.saveMethodToActivate(userKey, user.getDirectoryId(), "");
		} catch (OperationFailedException e) {
			logger.error("OperationFailedException on saveMethodToActivate on handleStandardLogin");
		} catch (DirectoryPermissionException e) {
			logger.error("DirectoryPermissionException on saveMethodToActivate on handleStandardLogin");
		} catch (ApplicationPermissionException e) {
			logger.error("ApplicationPermissionException on saveMethodToActivate on handleStandardLogin");
		} catch (InvalidAuthenticationException e) {
			logger.error("InvalidAuthenticationException on saveMethodToActivate on handleStandardLogin");
		} catch (UserNotFoundException e) {
			logger.error("UserNotFoundException on saveMethodToActivate on handleStandardLogin");
		} catch (DirectoryNotFoundException e) {
			logger.error("DirectoryNotFoundException on saveMethodToActivate on handleStandardLogin");
		}

		logger.debug("check for SafeZone for username " + username);

		// The safe-zone form skips the second factor: handleSafeZoneLogin logs in with the
		// password alone.
		if (safeZone && httpServletReq.getParameter("isSafeLogin") != null) {
			logger.debug("is SafeZone for username " + username);

			handleSafeZoneLogin(httpServletReq, httpServletResp, context);

		} else {
			logger.debug("is not SafeZone for username " + username);
			BelvoLixID2FASettings settingsForUser = null;
			logger.debug("get 2FAsettings for username " + username);
			try {
				// Read through the two-minute session cache; failure ends on the login page.
				settingsForUser = get2FASettingsFromUserKey(httpServletReq, userKey, user.getDirectoryId());
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.crowd.failed", null,
						context);
				return;
			}
			logger.debug("settings for username " + username + ":" + settingsForUser.toString());
			// A trust cookie counts only if it matches a stored token for this user and user
			// agent.
			BelvoLixIDTrustDeviceToken trustDeviceToken = getTrustDeviceTokenFromRequest(userKey, user.getDirectoryId(), httpServletReq);

			// Either password-only login is allowed for the user, or a valid trust-device token
			// lets this device skip the second factor.
			if (settingsForUser.getPwdAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed)
					|| (trustDeviceToken != null && BelvoLixIDCommonStaticAccessor.getTrustDeviceEnabled())) {
				logger.debug("login with username and password allowed for username " + username);
				String result = dataAccessor.loginWithUsernameAndPassword(httpServletReq, httpServletResp,
						getServletContext());
				logger.debug("result for login with username and password is:  " + result);
				handleFilterResultJira(httpServletReq, httpServletResp, result, context);
				logger.debug("handleFilterResult done");
			} else {
				// Checks the password without logging in, so a second factor can follow.
				String result = dataAccessor.checkLoginWithUsernameAndPassword(httpServletReq, httpServletResp,
						getServletContext());

				// if login is confirmed, check which second factor is allowed/active
				if (result.equals("success") || result.equals("OK")) {

					HttpSession session = httpServletReq.getSession();
					// Stored as userKey:directoryId; later requests recover user and key from this
					// mapping, which is how the second-factor handlers find the user.
					BelvoLixIDHttpSessionUtil.setUserMappingKey(session, userKey + ":" + user.getDirectoryId());
					BelvoLixIDHttpSessionUtil.setUsername(session, username); // save
																				// username
																				// in
																				// session

					boolean twoStepEnabled = settingsForUser.getTwoStepAllowed()
							.equals(BelvoLixIDCommonConstants.AuthIsAllowed)
							|| settingsForUser.getPasswordlessAllowed()
									.equals(BelvoLixIDCommonConstants.AuthIsAllowed);
					// Two-step counts as enabled when two-step or passwordless is allowed, since
					// both use the BelvoLix ID auth session; FIDO also needs library support.
					boolean totpEnabled = settingsForUser.getTotpAllowed()
							.equals(BelvoLixIDCommonConstants.AuthIsAllowed);
					boolean mailOtpEnabled = settingsForUser.getMailOtpAllowed()
							.equals(BelvoLixIDCommonConstants.AuthIsAllowed);
					// FIDO is offered only when allowed for the user and supported by the running
					// setup.
					boolean fidoEnabled = settingsForUser.getFidoAllowed()
							.equals(BelvoLixIDCommonConstants.AuthIsAllowed)
							&& BelvoLixIDCommonStaticAccessor.isFIDOSupported();

					BelvoLixID2FAActivatedSettings activatedSettings = null;
					try {
						activatedSettings = get2FAActivatedSettingsFromUserKey(httpServletReq, userKey,
								user.getDirectoryId());
						boolean twoStepActive = activatedSettings.isTwoStepActive();
						boolean totpActive = activatedSettings.isTotpActive();
						boolean mailOtpActive = activatedSettings.isMailOtpActive();
						boolean fidoActive = activatedSettings.isFidoActive();

						// True when no method is both enabled and active, that is nothing usable
						// was set up yet. Example: TOTP active but no longer allowed, nothing else
						// active, gives true.
						boolean firstMethod = (!twoStepActive || !twoStepEnabled)
								&& (!totpActive || !totpEnabled) && (!fidoActive || !fidoEnabled)
								&& (!mailOtpActive || !mailOtpEnabled);
						// A method may start without asking when it is enabled and either already
						// active or nothing is active yet.
						boolean canSelectedTwoStep = twoStepEnabled && (firstMethod || twoStepActive);
						boolean canSelectedTotp = totpEnabled && (firstMethod || totpActive);
						boolean canSelectedFIDO = fidoEnabled && (firstMethod || fidoActive);
						boolean canSelectedMailOtp = mailOtpEnabled && (firstMethod || mailOtpActive);

						// With exactly one enabled method that method is used directly, without a
						// selection page.
						if (!twoStepEnabled && !totpEnabled && !fidoEnabled && !mailOtpEnabled) {
							// error: User is not set up to authenticate (no
							// method
							// allowed)!
							renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.user.nologin",
									null, context);
							return;
						} else if (twoStepEnabled && !totpEnabled && !mailOtpEnabled && !fidoEnabled) {
							// Only two-step auth allowed
							handleTwoStepAuth(httpServletReq, httpServletResp, user, userKey, context);
							return;
						} else if (!twoStepEnabled && totpEnabled && !mailOtpEnabled && !fidoEnabled) {
							// Only TOTP auth allowed
							handleTwoStepOTPAuth(httpServletReq, httpServletResp, user, userKey, context);
							return;
						} else if (!twoStepEnabled && !totpEnabled && mailOtpEnabled && !fidoEnabled) {
							// Only Mail Auth allowed
							handleTwoStepMailAuth(httpServletReq, httpServletResp, user, userKey, context);
							return;
						} else if (!twoStepEnabled && !totpEnabled && !mailOtpEnabled && fidoEnabled) {
							// Only FIDO auth allowed
							handleTwoStepFIDOAuth(httpServletReq, httpServletResp, user, userKey, context);
							return;
						} else if (!twoStepEnabled && !totpEnabled && !mailOtpEnabled && !fidoEnabled) {
							renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.loginwithid",
									i18nResolver.getText("secsignid.messages.error.loginwithid"), context);
							return;
						}

						// Multiple methods allowed
						int methodsEnabled = (twoStepEnabled ? 1 : 0) + (totpEnabled ? 1 : 0) + (mailOtpEnabled ? 1 : 0)
								+ (fidoEnabled ? 1 : 0);
						int methodsActive = (twoStepActive ? 1 : 0) + (totpActive ? 1 : 0) + (mailOtpActive ? 1 : 0)
								+ (fidoActive ? 1 : 0);
						// The last successful method wins while it is still enabled and active;
						// otherwise the rules below apply.
						String lastMethodUsed = dataAccessor.getLastMethodUsed(userKey, user.getDirectoryId());
						if (lastMethodUsed != null) {
							if (lastMethodUsed.equals(TWO_STEP_KEY) && twoStepEnabled && twoStepActive) {
								// Example: two-step and TOTP enabled, only two-step active:
								// changeMethod becomes totp and the two-step page is shown.
								if (methodsEnabled == 2 && methodsActive == 1) {
									if (totpEnabled && !totpActive) {
										context.put("changeMethod", TOTP_KEY);
									} else if (fidoEnabled && !fidoActive) {
										context.put("changeMethod", FIDO_KEY);
									} else if (mailOtpEnabled && !mailOtpActive) {
										context.put("changeMethod", MAIL_OTP_KEY);
									}
								}
								handleTwoStepAuth(httpServletReq, httpServletResp, user, userKey, context);
								return;
							} else if (lastMethodUsed.equals(TOTP_KEY) && totpEnabled && totpActive) {
								if (methodsEnabled == 2 && methodsActive == 1) {
									if (twoStepEnabled && !twoStepActive) {
										context.put("changeMethod", TWO_STEP_KEY);
									} else if (fidoEnabled && !fidoActive) {
										context.put("changeMethod", FIDO_KEY);
									} else if (mailOtpEnabled && !mailOtpActive) {
										context.put("changeMethod", MAIL_OTP_KEY);
									}
								}
								handleTwoStepOTPAuth(httpServletReq, httpServletResp, user, userKey, context);
								return;
							} else if (lastMethodUsed.equals(FIDO_KEY) && fidoEnabled && fidoActive) {
								if (methodsEnabled == 2 && methodsActive == 1) {
									if (twoStepEnabled && !twoStepActive) {
										context.put("changeMethod", TWO_STEP_KEY);
									} else if (totpEnabled && !totpActive) {
										context.put("changeMethod", TOTP_KEY);
									} else if (mailOtpEnabled && !mailOtpActive) {
										context.put("changeMethod", MAIL_OTP_KEY);
									}
								}
								handleTwoStepFIDOAuth(httpServletReq, httpServletResp, user, userKey, context);
								return;
							} else if (lastMethodUsed.equals(MAIL_OTP_KEY) && mailOtpEnabled && mailOtpActive) {
								if (methodsEnabled == 2 && methodsActive == 1) {
									if (twoStepEnabled && !twoStepActive) {
										context.put("changeMethod", TWO_STEP_KEY);
									} else if (totpEnabled && !totpActive) {
										context.put("changeMethod", TOTP_KEY);
									} else if (fidoEnabled && !fidoActive) {
										context.put("changeMethod", FIDO_KEY);
									}
								}
								handleTwoStepMailAuth(httpServletReq, httpServletResp, user, userKey, context);
								return;
							}
						}

						// With exactly one active method, the first selectable one in the order
						// two-step, TOTP, FIDO, mail starts. With none selectable, or several
						// active, control reaches the selection page.
						if (methodsActive == 1) {
							if (canSelectedTwoStep) {
								if (methodsEnabled == 2) {
									if (totpEnabled && !totpActive) {
										context.put("changeMethod", TOTP_KEY);
									} else if (fidoEnabled && !fidoActive) {
										context.put("changeMethod", FIDO_KEY);
									} else if (mailOtpEnabled && !mailOtpActive) {
										context.put("changeMethod", MAIL_OTP_KEY);
									}
								}
								handleTwoStepAuth(httpServletReq, httpServletResp, user, userKey, context);
								return;
							} else if (canSelectedTotp) {
								if (methodsEnabled == 2) {
									if (twoStepEnabled && !twoStepActive) {
										context.put("changeMethod", TWO_STEP_KEY);
									} else if (fidoEnabled && !fidoActive) {
										context.put("changeMethod", FIDO_KEY);
									} else if (mailOtpEnabled && !mailOtpActive) {
										context.put("changeMethod", MAIL_OTP_KEY);
									}
								}
								handleTwoStepOTPAuth(httpServletReq, httpServletResp, user, userKey, context);
								return;
							} else if (canSelectedFIDO) {
								if (methodsEnabled == 2) {
									if (twoStepEnabled && !twoStepActive) {
										context.put("changeMethod", TWO_STEP_KEY);
									} else if (totpEnabled && !totpActive) {
										context.put("changeMethod", TOTP_KEY);
									} else if (mailOtpEnabled && !mailOtpActive) {
										context.put("changeMethod", MAIL_OTP_KEY);
									}
								}
								handleTwoStepFIDOAuth(httpServletReq, httpServletResp, user, userKey, context);
								return;
							} else if (canSelectedMailOtp) {
								if (methodsEnabled == 2) {
									if (twoStepEnabled && !twoStepActive) {
										context.put("changeMethod", TWO_STEP_KEY);
									} else if (totpEnabled && !totpActive) {
										context.put("changeMethod", TOTP_KEY);
									} else if (fidoEnabled && !fidoActive) {
										context.put("changeMethod", FIDO_KEY);
									}
								}
								handleTwoStepMailAuth(httpServletReq, httpServletResp, user, userKey, context);
								return;
							}
						}

					} catch (OperationFailedException e) {
						// Errors while reading activation state fall through to the selection page
						// below.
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

					// ask user for method to use first / make it changeable
					handleMethodSelection(httpServletReq, httpServletResp, user, userKey, context);

				} else {
					// auth_error_type is passed on unchanged so the password-renewal handling
					// applies; every other failure string becomes failed, which also triggers the
					// captcha check.
					if (result.equals("auth_error_type")) {
						handleFilterResultJira(httpServletReq, httpServletResp, result, context);
					} else {
						result = "failed";
						handleFilterResultJira(httpServletReq, httpServletResp, result, context);
					}
				}
			}
		}
	}

	/**
	 * Password-only login used inside the safe zone: logs in through the host, stores the client
	 * address, clears cached settings and redirects; a non-success result goes to
	 * handleFilterResultJira.
	 */
	private void handleSafeZoneLogin(HttpServletRequest httpServletReq, HttpServletResponse httpServletResp,
			HashMap<String, Object> context) throws IOException {
		String filterResult = "";
		String username = getUsernameFromRequest(httpServletReq);
		String userKey = dataAccessor.getUserKeyForUsername(username);
		User user;
		try {
			user = dataAccessor.getUserForKeyFirst(userKey);
		} catch (OperationFailedException e) {
			logger.error(e.getMessage(), e);
			renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.crowd.failed", null,
					context);
			return;
		}
		// This call creates the real host login, unlike the check used on the two-factor path.
		filterResult = dataAccessor.loginWithUsernameAndPassword(httpServletReq, httpServletResp, getServletContext());
		if (filterResult.equals("success") || filterResult.equals("OK")) {

			try {
				// Failures while storing the address are only logged and do not block the login.
				if (httpServletReq.getHeader("X-Forwarded-For") != null) {
					String[] clientIpAddresses = httpServletReq.getHeader("X-Forwarded-For").split(",");
					dataAccessor.saveIPForUserKey(userKey, user.getDirectoryId(),
							"IP: " + httpServletReq.getRemoteAddr() + " Forwarded-For:"
									+ BelvoLixIDMappingUtils.arrayToString(clientIpAddresses));
				} else {
					dataAccessor.saveIPForUserKey(userKey, user.getDirectoryId(), httpServletReq.getRemoteAddr());
				}
			} catch (Exception e) {
				logger.error("Exception on saving IP for SafeZone: " + e.getMessage());
			}
			// Drops the cached settings so a later request reloads them.
			clearAllSettingsFromSession(httpServletReq, userKey, user.getDirectoryId());
			if (handleSAMLLogin(httpServletReq, httpServletResp)) {
				logger.debug("Processed SAML Request. Redirect to SAML Service Provider.");
				return;
			} else
				sendRedirect(httpServletReq, httpServletResp);
		} else {
			handleFilterResultJira(httpServletReq, httpServletResp, filterResult, context);
		}
	}

	/**
	 * The shown text comes from the message key unless an explicit message is given.
	 */
	private void renderLoginWithError(HttpServletRequest httpServletReq, HttpServletResponse httpServletResp,
			String errorMessageKey, String errorMessage, HashMap<String, Object> context) throws RenderingException,
			IOException {
		addErrorToContext(errorMessageKey, errorMessage, context);
		renderLogin(httpServletReq, httpServletResp, context);
	}


	// Checks for BelvoLix IDs for this user on this directory. Renders dialog according to options of BelvoLix IDs.
	private void handleTwoStepAuth(HttpServletRequest httpServletReq, HttpServletResponse httpServletResp,
			User user, String userKey,
			HashMap<String, Object> context)
		throws RenderingException, IOException
	{
		// retrieve some variables from the user object
		String username = user.getName();

		// Filled from the stored ID string; an empty array means the user has no ID yet.
		String[] idArray;
		try
		{
			// get all BelvoLix IDs for this user on this directory
			String idString = dataAccessor.getBelvoLixIdStringForApplicationUserKey(userKey, user.getDirectoryId());
			idArray = BelvoLixIDMappingUtils.getArrayOfBelvoLixIds(idString);

			// Also refreshes changeAllowed for the dialogs rendered below.
			this.fillContextWithAllowedOptions(httpServletReq, userKey, user.getDirectoryId(), context);
		} catch (OperationFailedException e)
		{
			logger.error("OperationFailedException on JiraLogin with twoStepAuth and no pwdallowed");
			this.renderLoginWithError(httpServletReq, httpServletResp,
					"secsignid.messages.error.crowd.failed", null, context);
			return;
		} catch (ApplicationPermissionException e)
		{
			logger.error("ApplicationPermissionException on JiraLogin with twoStepAuth and no pwdallowed");
			this.renderLoginWithError(httpServletReq, httpServletResp,
					"secsignid.messages.error.crowd.failed", null, context);
			return;
		} catch (InvalidAuthenticationException e)
		{
			logger.error("InvalidAuthenticationException on JiraLogin with twoStepAuth and no pwdallowed");
			this.renderLoginWithError(httpServletReq, httpServletResp,
					"secsignid.messages.error.crowd.failed", null, context);
			return;
		} catch (UserNotFoundException e)
		{
			logger.error("UserNotFoundException on JiraLogin with twoStepAuth and no pwdallowed");
			this.renderLoginWithError(httpServletReq, httpServletResp,
					"secsignid.messages.error.crowd.failed", null, context);
			return;
		} catch (DirectoryNotFoundException e)
		{
			logger.error("DirectoryNotFoundException on JiraLogin with twoStepAuth and no pwdallowed");
			this.renderLoginWithError(httpServletReq, httpServletResp,
					"secsignid.messages.error.crowd.failed", null, context);
			return;
		} catch (BelvoLixIDRESTException e)
		{
			logger.error("BelvoLixIDRESTException on JiraLogin with twoStepAuth and no pwdallowed");
			this.renderLoginWithError(httpServletReq, httpServletResp,
					"secsignid.messages.error.rest.normal.user", null, context);
			return;
		}

		try
		{
			// Only the first mapped BelvoLix ID is used; further IDs of the user are ignored here.
			if (idArray.length != 0)
			{
				String belvoLixId = idArray[0];

				// Existence is checked on the server every time, since a stored ID can be missing
				// there.
				boolean idExisting = BelvoLixIDServerRESTConnector.checkBelvoLixID(belvoLixId);
				// ID does exist -> continue with login
				if (idExisting)
				{
					// check whether devices are linked to this BelvoLix ID
					int deviceCount = BelvoLixIDServerRESTConnector.getDevicesOfBelvoLixID(belvoLixId).getDeviceCount();
					// An ID with no linked device cannot confirm an auth session, so a restore QR
					// code is shown to link one.
					if (deviceCount != 0)
					{
						// replace the template-variables with the settings for normal login
						this.startAuth(httpServletReq, httpServletResp, belvoLixId, username, userKey, user.getDirectoryId(), context);

					} else
					{
						// show QR-Code for linking device
						BelvoLixIDRESTRestorationResponse restorationResponse =
								BelvoLixIDServerRESTConnector.getRestoreQRCode(
								belvoLixId, this.getAccessToken(httpServletReq));

						// The restore call above passes the session access token, which is null
						// when none was obtained.
						context.put("qrMail", user.getEmailAddress());
						context.put("qrID", belvoLixId);
						context.put("savedQRCode", restorationResponse.getQrCodeBase64());
						// The restore URL is URL-encoded so the template can embed it as a link
						// parameter.
						context.put("savedUrl", URLEncoder.encode(restorationResponse.getRestoreUrl(), "UTF-8"));
						context.put("qrExists", true);

						templateRenderer.render(this.getIdDialogTemplate(), context, httpServletResp.getWriter());
					}
				}
				// ID does not exist on the server - create it without saving it again
				else
				{
					// Creates the ID on the server again; the existing mapping is kept since
					// saveBelvoLixId is false.
					this.createAndRenderBelvoLixId(httpServletReq, httpServletResp, user, belvoLixId, false, context);
				}
			} else
			{
				// No stored ID: a candidate is derived from the user by the helper's autofill
				// rules.
				String belvoLixId = BelvoLixIDAuthenticationUtil.tryFindAutoFillBelvoLixId(user, false);

				boolean idExisting = BelvoLixIDServerRESTConnector.checkBelvoLixID(belvoLixId);
				// ID exists fill login page with ID and set to yet to be created
				if (idExisting)
				{
					// Read from the global settings, without the OTP restriction that getOptions
					// applied.
					boolean allowUserCreate = BelvoLixIDCommonStaticAccessor.getAllowUserCreate();
					boolean allowUserExisting = BelvoLixIDCommonStaticAccessor.getAllowUserExisting();

					if (!allowUserCreate && !allowUserExisting)
					{
						// display error message: neither creating a new BelvoLix ID nor using an existing one
						// is allowed, but the suggested BelvoLix ID already exists
						this.renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.noid.already",
								null, context);
						// end method here
						return;
					}

					// The dialog offers linking the existing ID or creating another; the warning
					// names the taken ID.
					context.put("allowUserCreate", allowUserCreate);
					context.put("allowUserExisting", allowUserExisting);
					context.put("warnmsg", i18nResolver.getText("secsignid.signup.own.already.name") + " " + belvoLixId);
					context.put("belvoLixID", belvoLixId);
					context.put("username", username);
					context.put("dirid", String.valueOf(user.getDirectoryId()));
					// The company name lets the dialog propose an alternative ID.
					context.put("companyName", BelvoLixIDCommonStaticAccessor.getCleanLowerCaseCompanyName());

					templateRenderer.render(this.getIdDialogTemplate(), context, httpServletResp.getWriter());
				} else
				{
					// ID does not exist and has to be created for the user
					this.createAndRenderBelvoLixId(httpServletReq, httpServletResp, user, belvoLixId, true, context);
				}
			}
		} catch (BelvoLixIDRESTException e)
		{
			logger.error(e.getMessage(), e);
			this.renderLoginWithError(httpServletReq, httpServletResp,
					"secsignid.messages.error.rest.normal.user", null, context);
		}
	}

	/**
	 * Renders the QR-code dialog for a BelvoLix ID that the server does not know yet. With
	 * saveBelvoLixId false the mapping to the user is assumed to exist already and is not written
	 * again. Any REST failure renders the login page with the REST error, and any directory or
	 * encoding failure renders it with the crowd error instead of the dialog.
	 */
	private void createAndRenderBelvoLixId(HttpServletRequest request, HttpServletResponse response,
			User user, String belvoLixId, boolean saveBelvoLixId, HashMap<String, Object> context)
		throws IOException
	{
		try
		{
			String qrCode;
			String url;

			// With restore on, the server creates the ID at once for the user's mail and returns a
			// restore QR code; otherwise only a create QR code is fetched and the create flag
			// tells the template the ID is still to be made on the device.
			boolean useRestore = BelvoLixIDCommonStaticAccessor.getUseRestore();

			if (useRestore)
			{
				BelvoLixIDRESTCreateBelvoLixIDResponse createBelvoLixIDResponse = BelvoLixIDServerRESTConnector.createBelvoLixID(
						belvoLixId, user.getEmailAddress());

				qrCode = createBelvoLixIDResponse.getQrCodeBase64();
				url = createBelvoLixIDResponse.getRestoreUrl();

				context.put("qrMail", user.getEmailAddress());

			} else
			{
				BelvoLixIDRESTCreateQRCodeResponse createQRCodeResponse =
						BelvoLixIDServerRESTConnector.getCreateBelvoLixIDQrCode(belvoLixId);

				qrCode = createQRCodeResponse.getQrCodeBase64();
				url = createQRCodeResponse.getCreateUrl();

				context.put("create", Boolean.TRUE);
			}

			// The mapping is saved only after the server call succeeded, so a REST failure leaves
			// no stored ID.
			if (saveBelvoLixId)
			{
				BelvoLixIDAuthenticationUtil.saveBelvoLixIdForUser(request, dataAccessor, user, belvoLixId);
			}

			context.put("qrID", belvoLixId);
			context.put("savedQRCode", qrCode);
			// The URL is encoded for use as a link parameter in the dialog.
			context.put("savedUrl", URLEncoder.encode(url, "UTF-8"));
			context.put("qrExists", true);

			templateRenderer.render(this.getIdDialogTemplate(), context, response.getWriter());
		} catch (BelvoLixIDRESTException e)
		{
			logger.error(e.getMessage(), e);
			this.renderLoginWithError(request, response, "secsignid.messages.error.rest.normal.user",
					null, context);
		} catch (OperationNotPermittedException | ApplicationPermissionException | DirectoryPermissionException | DirectoryNotFoundException | OperationFailedException | InvalidAuthenticationException | NamingException | UnsupportedEncodingException |
				com.atlassian.crowd.exception.runtime.OperationFailedException | UserNotFoundException e)
		{
			logger.error(e.getMessage(), e);
			this.renderLoginWithError(request, response, "secsignid.messages.error.crowd.failed",
					null, context);
		}
	}
	
	//Two-step mail authentication: uses the user's first BelvoLix ID, or creates one automatically
	//according to the autofill settings, and then renders the mail login or an error page.
	private void handleTwoStepMailAuth(final HttpServletRequest httpServletReq, 
			final HttpServletResponse httpServletResp, final User user, final String userKey,
			HashMap<String,Object> context) throws RenderingException, IOException
	{
			// May replace the stored ID before it is read below, when the cloud-server checks
			// require a new one.
			createNewIdForMailOTPIfRequired(httpServletReq, userKey, user);
			String[] idArray = null;
			try 
			{
				// Also refreshes changeAllowed for the mail page.
				String idString  = dataAccessor.getBelvoLixIdStringForApplicationUserKey(userKey, user.getDirectoryId());
				idArray  = BelvoLixIDMappingUtils.getArrayOfBelvoLixIds(idString);
				fillContextWithAllowedOptions(httpServletReq, userKey, user.getDirectoryId(), context);
			} 
			catch (OperationFailedException e) 
			{
				logger.debug("OperationFailedException on JiraLogin with twoStepAuth and no pwdallowed");
				renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.crowd.failed", null, context);
				return;
			} 
			catch (ApplicationPermissionException e) 
			{
				logger.debug("ApplicationPermissionException on JiraLogin with twoStepAuth and no pwdallowed");
				renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.crowd.failed", null, context);
				return;
			} 
			catch (InvalidAuthenticationException e)
			{
				logger.debug("InvalidAuthenticationException on JiraLogin with twoStepAuth and no pwdallowed");
				renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.crowd.failed", null, context);
				return;
			} 
			catch (UserNotFoundException e)
			{
				logger.debug("UserNotFoundException on JiraLogin with twoStepAuth and no pwdallowed");
				renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.crowd.failed", null, context);
				return;
			} 
			catch (DirectoryNotFoundException e)
			{
				logger.debug("DirectoryNotFoundException on JiraLogin with twoStepAuth and no pwdallowed");
				renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.crowd.failed",  null, context);
				return;
			}
			catch (BelvoLixIDRESTException e) 
			{
				logger.error("BelvoLixIDRESTException on JiraLogin with twoStepAuth and no pwdallowed");
				renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.rest.normal.user", null, context);
				return;
			} 
			
			
			// The first stored ID receives the mail code; other IDs are ignored here.
			if(idArray != null && idArray.length != 0)
			{
				String belvoLixId = idArray[0];
				
				prepareAndRenderMailLogin(httpServletReq, httpServletResp, context, belvoLixId, user.getEmailAddress());
								
				return;
			}
			else
			{
				// automatic mail otp id create
				String otpID = "";

				// Exactly one autofill mode applies, checked in the order mail, username,
				// username@company, pattern. With none enabled otpID stays empty and the mail page
				// is rendered for an empty ID.
				try
				{
					boolean autofillMail = BelvoLixIDCommonStaticAccessor.getAutoFillMail();
					boolean autofillUser = BelvoLixIDCommonStaticAccessor.getAutoFillUsername();
					boolean autofillUsercompany = BelvoLixIDCommonStaticAccessor.getAutoFillUsernameCompany();
					boolean autoFillPattern = BelvoLixIDCommonStaticAccessor.getAutoFillPattern();
					
					if(autofillMail)
					{
						if(!BelvoLixIDServerRESTConnector.checkBelvoLixID(user.getEmailAddress().toLowerCase()))
						{
							BelvoLixIDServerRESTConnector.createBelvoLixID(user.getEmailAddress().toLowerCase(), user.getEmailAddress());
							// The user key is looked up again by name instead of reusing userKey;
							// the activation settings are reset for the new ID.
							dataAccessor.saveBelvoLixIDForUserKey(dataAccessor.getUserKeyForUsername(user.getName()), user.getDirectoryId(), user.getEmailAddress().toLowerCase());
							dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), new BelvoLixID2FAActivatedSettings());
							otpID = user.getEmailAddress().toLowerCase();
							// Each automatic assignment is audited with the client address and may
							// mail the user and an observed group.
							dataAccessor.logAutomaticUserChangeToAuditLog(userKey, user.getDirectoryId(), otpID, httpServletReq.getRemoteAddr());
							
							if(BelvoLixIDCommonStaticAccessor.getInformUser())
							{
								//inform user by email
								dataAccessor.mailChangeBelvoLixIDToUser(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
							}
							if(BelvoLixIDCommonStaticAccessor.getInformAdmin() && BelvoLixIDCommonStaticAccessor.isUserObserved(dataAccessor.getGroupMappingKeysForUserKey(userKey, user.getDirectoryId())))
							{
								//inform admin by email
								dataAccessor.mailChangeBelvoLixIDToInformGroup(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
							}
						}
						else
						{
							int indexToAdd = 1;
							while(BelvoLixIDServerRESTConnector.checkBelvoLixID(user.getEmailAddress().toLowerCase() + indexToAdd))
							{
								indexToAdd++;
							}
							BelvoLixIDServerRESTConnector.createBelvoLixID(user.getEmailAddress().toLowerCase() + indexToAdd, user.getEmailAddress());
							dataAccessor.saveBelvoLixIDForUserKey(dataAccessor.getUserKeyForUsername(user.getName()), user.getDirectoryId(), user.getEmailAddress().toLowerCase() + indexToAdd);
							dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), new BelvoLixID2FAActivatedSettings());
							otpID = user.getEmailAddress().toLowerCase() + indexToAdd;
							dataAccessor.logAutomaticUserChangeToAuditLog(userKey, user.getDirectoryId(), otpID, httpServletReq.getRemoteAddr());
							
							if(BelvoLixIDCommonStaticAccessor.getInformUser())
							{
								//inform user by email
								dataAccessor.mailChangeBelvoLixIDToUser(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
							}
							if(BelvoLixIDCommonStaticAccessor.getInformAdmin() && BelvoLixIDCommonStaticAccessor.isUserObserved(dataAccessor.getGroupMappingKeysForUserKey(userKey, user.getDirectoryId())))
							{
								//inform admin by email
								dataAccessor.mailChangeBelvoLixIDToInformGroup(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
							}
						}				
					}
					else if(autofillUser)
					{
						// Username mode lower-cases the name and turns spaces into underscores:
						// Build Bot becomes build_bot.
						if(!BelvoLixIDServerRESTConnector.checkBelvoLixID(user.getName().toLowerCase().replace(" ", "_")))
						{
							BelvoLixIDServerRESTConnector.createBelvoLixID(user.getName().toLowerCase().replace(" ", "_"), user.getEmailAddress());
							dataAccessor.saveBelvoLixIDForUserKey(dataAccessor.getUserKeyForUsername(user.getName()), user.getDirectoryId(), user.getName().toLowerCase().replace(" ", "_"));
							dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), new BelvoLixID2FAActivatedSettings());
							otpID = user.getName().toLowerCase().replace(" ", "_");
							dataAccessor.logAutomaticUserChangeToAuditLog(userKey, user.getDirectoryId(), otpID, httpServletReq.getRemoteAddr());
							
							if(BelvoLixIDCommonStaticAccessor.getInformUser())
							{
								//inform user by email
								dataAccessor.mailChangeBelvoLixIDToUser(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
							}
							if(BelvoLixIDCommonStaticAccessor.getInformAdmin() && BelvoLixIDCommonStaticAccessor.isUserObserved(dataAccessor.getGroupMappingKeysForUserKey(userKey, user.getDirectoryId())))
							{
								//inform admin by email
								dataAccessor.mailChangeBelvoLixIDToInformGroup(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
							}
						}
						else
						{
							int indexToAdd = 1;
							// Same suffix search as in mail mode, on the username form.
							while(BelvoLixIDServerRESTConnector.checkBelvoLixID(user.getName().toLowerCase().replace(" ", "_") + indexToAdd))
							{
								indexToAdd++;
							}
							BelvoLixIDServerRESTConnector.createBelvoLixID(user.getName().toLowerCase().replace(" ", "_") + indexToAdd, user.getEmailAddress());
							dataAccessor.saveBelvoLixIDForUserKey(dataAccessor.getUserKeyForUsername(user.getName()), user.getDirectoryId(), user.getName().toLowerCase().replace(" ", "_") + indexToAdd);
							dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), new BelvoLixID2FAActivatedSettings());
							otpID = user.getName().toLowerCase().replace(" ", "_") + indexToAdd;
							dataAccessor.logAutomaticUserChangeToAuditLog(userKey, user.getDirectoryId(), otpID, httpServletReq.getRemoteAddr());
							
							if(BelvoLixIDCommonStaticAccessor.getInformUser())
							{
								//inform user by email
								dataAccessor.mailChangeBelvoLixIDToUser(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
							}
							if(BelvoLixIDCommonStaticAccessor.getInformAdmin() && BelvoLixIDCommonStaticAccessor.isUserObserved(dataAccessor.getGroupMappingKeysForUserKey(userKey, user.getDirectoryId())))
							{
								//inform admin by email
								dataAccessor.mailChangeBelvoLixIDToInformGroup(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
							}
						}				
					}else if(autofillUsercompany)
					{		
						// Company mode appends @ and the cleaned lower-case company name to the
						// username form.
						if(!BelvoLixIDServerRESTConnector.checkBelvoLixID(user.getName().toLowerCase().replace(" ", "_") + "@" + BelvoLixIDCommonStaticAccessor.getCleanLowerCaseCompanyName()))
						{
							BelvoLixIDServerRESTConnector.createBelvoLixID(user.getName().toLowerCase().replace(" ", "_") + "@" + BelvoLixIDCommonStaticAccessor.getCleanLowerCaseCompanyName(), user.getEmailAddress());
							dataAccessor.saveBelvoLixIDForUserKey(dataAccessor.getUserKeyForUsername(user.getName()), user.getDirectoryId(), user.getName().toLowerCase().replace(" ", "_") + "@" + BelvoLixIDCommonStaticAccessor.getCleanLowerCaseCompanyName());
							dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), new BelvoLixID2FAActivatedSettings());
							otpID = user.getName().toLowerCase().replace(" ", "_") + "@" + BelvoLixIDCommonStaticAccessor.getCleanLowerCaseCompanyName();
							dataAccessor.logAutomaticUserChangeToAuditLog(userKey, user.getDirectoryId(), otpID, httpServletReq.getRemoteAddr());
							
							if(BelvoLixIDCommonStaticAccessor.getInformUser())
							{
								//inform user by email
								dataAccessor.mailChangeBelvoLixIDToUser(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
							}
							if(BelvoLixIDCommonStaticAccessor.getInformAdmin() && BelvoLixIDCommonStaticAccessor.isUserObserved(dataAccessor.getGroupMappingKeysForUserKey(userKey, user.getDirectoryId())))
							{
								//inform admin by email
								dataAccessor.mailChangeBelvoLixIDToInformGroup(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
							}
						}
						else
						{
							int indexToAdd = 1;
							// The number goes after the company part, so a taken build_bot@ plus
							// company name is followed by the same text with 1, 2 and so on.
							while(BelvoLixIDServerRESTConnector.checkBelvoLixID(user.getName().toLowerCase().replace(" ", "_") + "@" + BelvoLixIDCommonStaticAccessor.getCleanLowerCaseCompanyName() + indexToAdd))
							{
								indexToAdd++;
							}
							BelvoLixIDServerRESTConnector.createBelvoLixID(user.getName().toLowerCase().replace(" ", "_") + "@" + BelvoLixIDCommonStaticAccessor.getCleanLowerCaseCompanyName() + indexToAdd, user.getEmailAddress());
							dataAccessor.saveBelvoLixIDForUserKey(dataAccessor.getUserKeyForUsername(user.getName()), user.getDirectoryId(), user.getName().toLowerCase().replace(" ", "_") + "@" + BelvoLixIDCommonStaticAccessor.getCleanLowerCaseCompanyName() + indexToAdd);
							dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), new BelvoLixID2FAActivatedSettings());
							otpID = user.getName().toLowerCase().replace(" ", "_") + "@" + BelvoLixIDCommonStaticAccessor.getCleanLowerCaseCompanyName() + indexToAdd;
							dataAccessor.logAutomaticUserChangeToAuditLog(userKey, user.getDirectoryId(), otpID, httpServletReq.getRemoteAddr());
							
							if(BelvoLixIDCommonStaticAccessor.getInformUser())
							{
								//inform user by email
								dataAccessor.mailChangeBelvoLixIDToUser(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
							}
							if(BelvoLixIDCommonStaticAccessor.getInformAdmin() && BelvoLixIDCommonStaticAccessor.isUserObserved(dataAccessor.getGroupMappingKeysForUserKey(userKey, user.getDirectoryId())))
							{
								//inform admin by email
								dataAccessor.mailChangeBelvoLixIDToInformGroup(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
							}
						}
					} 
					else if(autoFillPattern)
					{
						// The placeholders %username%, %displayname% and %mail% are substituted,
						// %index% is dropped, and the whole result is lower-cased. Example:
						// pattern %username%.x with username Build Bot gives build_bot.x; the
						// display name loses its spaces instead of getting underscores.
						String autoFillPatterPattern = BelvoLixIDCommonStaticAccessor.getAutoFillPatternPattern();
						String result = autoFillPatterPattern;

						result = result.replace("%username%", user.getName().toLowerCase().replace(" ", "_"));
						result = result.replace("%displayname%", user.getDisplayName().replace(" ", "").toLowerCase());
						result = result.replace("%mail%", user.getEmailAddress().toLowerCase());
						result = result.replace("%index%", "");
						result = result.toLowerCase();
						if(!BelvoLixIDServerRESTConnector.checkBelvoLixID(result))
						{
							BelvoLixIDServerRESTConnector.createBelvoLixID(result, user.getEmailAddress());
							dataAccessor.saveBelvoLixIDForUserKey(dataAccessor.getUserKeyForUsername(user.getName()), user.getDirectoryId(), result);
							dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), new BelvoLixID2FAActivatedSettings());
							otpID = result;
							dataAccessor.logAutomaticUserChangeToAuditLog(userKey, user.getDirectoryId(), otpID, httpServletReq.getRemoteAddr());

							if(BelvoLixIDCommonStaticAccessor.getInformUser())
							{
								//inform user by email
								dataAccessor.mailChangeBelvoLixIDToUser(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
							}
							if(BelvoLixIDCommonStaticAccessor.getInformAdmin() && BelvoLixIDCommonStaticAccessor.isUserObserved(dataAccessor.getGroupMappingKeysForUserKey(userKey, user.getDirectoryId())))
							{
								//inform admin by email
								dataAccessor.mailChangeBelvoLixIDToInformGroup(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
							}
						}
						else
						{
							int indexToAdd = 1;
							// In pattern mode the number is appended at the end, not where %index%
							// stood.
							while(BelvoLixIDServerRESTConnector.checkBelvoLixID(result + indexToAdd))
							{
								indexToAdd++;
							}
							BelvoLixIDServerRESTConnector.createBelvoLixID(result + indexToAdd, user.getEmailAddress());
							dataAccessor.saveBelvoLixIDForUserKey(dataAccessor.getUserKeyForUsername(user.getName()), user.getDirectoryId(), result + indexToAdd);
							dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), new BelvoLixID2FAActivatedSettings());
							otpID = result + indexToAdd;
							dataAccessor.logAutomaticUserChangeToAuditLog(userKey, user.getDirectoryId(), otpID, httpServletReq.getRemoteAddr());

							if(BelvoLixIDCommonStaticAccessor.getInformUser())
							{
								//inform user by email
								dataAccessor.mailChangeBelvoLixIDToUser(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
							}
							if(BelvoLixIDCommonStaticAccessor.getInformAdmin() && BelvoLixIDCommonStaticAccessor.isUserObserved(dataAccessor.getGroupMappingKeysForUserKey(userKey, user.getDirectoryId())))
							{
								//inform admin by email
								dataAccessor.mailChangeBelvoLixIDToInformGroup(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
							}
						}
					} 

				}
				catch (BelvoLixIDRESTException e) 
				{
					// Server failures while checking or creating the ID show the REST error.
					logger.error(e.getMessage(), e);
					logger.error("BelvoLixIDRESTException on creating ID for OTP:" + e.getMessage());
					renderLoginWithError(httpServletReq,httpServletResp, "secsignid.messages.error.rest.normal.user", null, context);
					return;
				}					
				catch (Exception e) 
				{
					// Any other failure, including host directory errors, shows the Crowd error.
					logger.error(e.getMessage(), e);
					logger.debug("OperationFailedException on creating ID for OTP:" + e.getMessage());
					renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.crowd.failed", null, context);
					return;
				} 
				// Renders the mail page for the new ID; sending the mail is a separate script call
				// to handleExecuteMailLogin.
				prepareAndRenderMailLogin(httpServletReq, httpServletResp, context, otpID, user.getEmailAddress());			
			}			
	}

    /**
     * Turns a host login result into a page. failed or null shows wrong credentials, with a
     * captcha when the host demands it; auth_error_type leads to password renewal on Crowd; error
     * shows a generic error; success stores the IP, clears created-user state and redirects,
     * through SAML first; any other value shows the login again.
     */
    private void handleFilterResultJira(HttpServletRequest httpServletReq, HttpServletResponse httpServletResp, String filterResult, HashMap<String, Object> context) throws IOException {
        if (filterResult == null || filterResult.equals("failed")) {
            logger.debug("check for Captcha needed");
            // The host decides whether repeated failures now require a captcha.
            if (dataAccessor.checkForElevatedSecurityCheck(httpServletReq, httpServletResp)) {
                logger.debug("User needs Captcha");
                dataAccessor.prepareContextForCaptcha(httpServletReq, context);
                String reason = dataAccessor.getLoginReason(httpServletReq, httpServletResp, getServletContext());
                // A reason of error means the captcha answer given was wrong.
                if (reason.equals("error")) {
                    logger.debug("reason is LOGIN_ERROR -> wrong captcha");
                    context.put("captchaError",
                            i18nResolver.getText("secsignid.messages.error.wrongcaptcha"));
                }
                logger.debug("render Login with Error for LOGIN_ERROR -> show captcha");
                renderLoginWithError(httpServletReq, httpServletResp,
                        "secsignid.messages.error.wronguserpwdcaptcha", null, context);
                return;
            }
            // Normal wrong-password case without captcha.
            logger.debug("Wrong username/password");
            renderLoginWithError(httpServletReq, httpServletResp,
                    "secsignid.messages.error.wronguserpwd", null, context);
        } else if (filterResult.equals("auth_error_type")) {
            // Only on Crowd is an expired password handled by the renewal form; elsewhere it is
            // shown as wrong credentials.
            if (dataAccessor.getApplication().equals("Crowd")) {
                showRenewPasswordForm(httpServletReq, httpServletResp);
            } else {
                logger.debug("Wrong username/password");
                renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.wronguserpwd", null, context);
            }
        } else if (filterResult.equals("error")) {
            logger.debug("Error on login");
            renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.login.error", null, context);
        } else if (filterResult.equals("success")) {
            logger.debug("Login success ");

            // The user is found again from the posted name, since this path has no user object.
            String username = getUsernameFromRequest(httpServletReq);
            String userKey = dataAccessor.getUserKeyForUsername(username);

            try {
                User user = dataAccessor.getUserForKeyFirst(userKey);
                if (httpServletReq.getHeader("X-Forwarded-For") != null) {
                    String[] clientIpAddresses = httpServletReq.getHeader("X-Forwarded-For").split(",");
                    dataAccessor.saveIPForUserKey(userKey, user.getDirectoryId(),
                            "IP: " + httpServletReq.getRemoteAddr() + " Forwarded-For:"+BelvoLixIDMappingUtils.arrayToString(clientIpAddresses));
                } else {
                    dataAccessor.saveIPForUserKey(userKey, user.getDirectoryId(), httpServletReq.getRemoteAddr());
                }
            } catch (Exception e) {
                // Failures while storing the address are only logged and the login goes on.
                logger.error("Exception on saving IP-Mapping: " + e.getLocalizedMessage());
            }

            // and delete any mapping attempts
            dataAccessor.deleteUserCreated(userKey);

            logger.debug("Login Succes -> Redirect");

            // Handle SAML
            if (handleSAMLLogin(httpServletReq, httpServletResp)) {
                logger.debug("Processed SAML Request. Redirect to SAML Service Provider.");
                // we do not do further redirect if we process a SAML request!
                return;
            }

            // No SAML request waiting: redirect to the target chosen by the host.
            sendRedirect(httpServletReq, httpServletResp);
        } else {
            // unknown result type -> show the login again
            renderLogin(httpServletReq, httpServletResp, context);
        }
    }

    /**
     * On Crowd the expired-password state is set for the posted name before redirecting to the
     * reset link; otherwise it redirects to the forgot-password link. Both targets are message
     * texts appended to the context path.
     */
    private void showRenewPasswordForm(HttpServletRequest httpServletReq, HttpServletResponse httpServletResp) throws IOException {
        if (dataAccessor.getApplication().equals("Crowd")) {
            dataAccessor.showExpiredForCrowd(httpServletReq, httpServletResp,getUsernameFromRequest(httpServletReq));
            httpServletResp.sendRedirect(httpServletReq.getContextPath() + "/" + 
                i18nResolver.getText("secsignid.login.reset.password.link"));
        } else {
            httpServletResp.sendRedirect(httpServletReq.getContextPath() + "/" +
                i18nResolver.getText("secsignid.login.forgot.link"));
        }
    }

    /**
     * Resumes an identity-provider flow: if a SAMLRequest attribute is in the session, redirects
     * to the SSO endpoint with it and the relay state and returns true so the caller skips its own
     * redirect.
     */
    private boolean handleSAMLLogin(HttpServletRequest httpServletReq, HttpServletResponse httpServletResp) throws IOException {
        HttpSession httpServletSession = httpServletReq.getSession();
        if (httpServletSession.getAttribute("SAMLRequest") != null) {
            String samlRequest = String.valueOf(httpServletSession.getAttribute("SAMLRequest"));
            // A missing RelayState becomes the text null through String.valueOf.
            String relayState = String.valueOf(httpServletSession.getAttribute("RelayState"));
            // Encoded values are appended as they are; raw values are URL-encoded first so they do
            // not break the query string.
            boolean SAMLRequestEncoded = Boolean.TRUE.equals(httpServletSession.getAttribute("SAMLRequestEncoding"));
            String crowdBaseUrl = dataAccessor.getBaseUrl();

            logger.info(
                "Redirect to SAML SSO url after belvolix id login to: returnUrl='/console/secure/saml/sso.action', crowdBaseUrl='" +
                    crowdBaseUrl + "'");

            // The SSO action is addressed under the host's own base URL.
            StringBuilder SAMLRequestUrl = new StringBuilder(crowdBaseUrl);
            SAMLRequestUrl.append("/console/secure/saml/sso.action?");

            if (SAMLRequestEncoded) {
                SAMLRequestUrl.append("SAMLRequest=").append(samlRequest).append("&");
                SAMLRequestUrl.append("RelayState=").append(relayState);
            } else {
                SAMLRequestUrl.append("SAMLRequest=").append(URLEncoder.encode(samlRequest, "UTF-8")).append("&");
                SAMLRequestUrl.append("RelayState=").append(URLEncoder.encode(relayState, "UTF-8"));
            }

            // Returning true tells the caller a response was already sent.
            httpServletResp.sendRedirect(SAMLRequestUrl.toString());
            return true;
        } else {
            logger.info("No SAMLRequest attribute in session");
        }
        return false;
    }

    /**
     * Prepares the FIDO step of a two-step login. If the user has no BelvoLixID, one is created on
     * the server, stored for the user, and given fresh 2FA settings. The template then runs in
     * "authenticate" or "register" mode. Every error path renders the login page and returns
     * without rendering the FIDO template.
     */
    private void handleTwoStepFIDOAuth(HttpServletRequest request, HttpServletResponse response, User user, String userKey, HashMap<String, Object> context) throws RenderingException, IOException {
        try {
            String belvoLixId = BelvoLixIDAuthenticationUtil.getBelvoLixIdForUser(dataAccessor, user, userKey);
            if (belvoLixId != null) {
                // An ID stored locally but unknown to the server is created there again with the
                // user's mail.
                if (!BelvoLixIDServerRESTConnector.checkBelvoLixID(belvoLixId))
                    BelvoLixIDServerRESTConnector.createBelvoLixID(belvoLixId, user.getEmailAddress());
            } else {
                // No stored ID: a candidate comes from the helper's autofill rules and is created,
                // saved and given new activation settings.
                belvoLixId = BelvoLixIDAuthenticationUtil.tryFindAutoFillBelvoLixId(user, true);
                BelvoLixIDServerRESTConnector.createBelvoLixID(belvoLixId, user.getEmailAddress());
                BelvoLixIDAuthenticationUtil.saveBelvoLixIdForUser(request, dataAccessor, user, belvoLixId);
                // The activation settings are replaced with a new default object for the new ID.
                dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), new BelvoLixID2FAActivatedSettings());
            }

            fillContextWithAllowedOptions(request, userKey, user.getDirectoryId(), context);

            // Read from the accessor directly, not through the two-minute session cache.
            BelvoLixID2FAActivatedSettings activatedSettings = dataAccessor.get2FAActivatedSettingsFromUserKey(userKey, user.getDirectoryId());
            if (activatedSettings.isFidoActive()) {
                context.put("fidoMode", "authenticate");
            } else {
                BelvoLixIDRESTAuthenticationMethod methodToActivate = getAuthenticationMethodFromMethodToActivate(userKey, user.getDirectoryId());
                // When another method waits to be set up, FIDO only authenticates here as the
                // first factor for it.
                if (methodToActivate != BelvoLixIDRESTAuthenticationMethod.UNKNOWN && methodToActivate != BelvoLixIDRESTAuthenticationMethod.FIDO) {
                    // The current user cannot activate FIDO
                    context.put("fidoMode", "authenticate");
                } else if (!canActivateFIDO(request, context)) {
                    // Registration is refused when the user may not add FIDO now.
                    renderLoginWithError(request, response, "secsignid.messages.error.crowd.failed", null, context);
                    return;
                } else {
                    // First FIDO setup: the template runs the browser registration.
                    context.put("fidoMode", "register");
                }
            }
        } catch (OperationFailedException | UserNotFoundException | InvalidAuthenticationException | OperationNotPermittedException | DirectoryPermissionException | DirectoryNotFoundException | ApplicationPermissionException | NamingException e) {
            logger.error(e.getMessage(), e);
            renderLoginWithError(request, response, "secsignid.messages.error.crowd.failed", null, context);
            return;
        } catch (BelvoLixIDRESTException e) {
            logger.error(e.getMessage(), e);
            renderLoginWithError(request, response, "secsignid.messages.error.rest.normal.user", e.getMessage(), context);
            return;
        }
        // Template to handle registration or authentication
        templateRenderer.render(getFIDOLoginTemplate(), context, response.getWriter());
    }


    /**
     * Script call that starts a FIDO registration on the server and returns JSON with success and
     * the creation options for the browser; errors give success false with the message. When the
     * user may not set up FIDO, nothing is written.
     */
    private void handleFIDORegisterStart(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (!canActivateFIDO(request, null)) {
            return;
        }
        String userKey = BelvoLixIDAuthenticationUtil.getUserKeyFromRequest(request);
        User user = BelvoLixIDAuthenticationUtil.getUserFromRequest(request, dataAccessor);
        HashMap<String, Object> jsonMap = new HashMap<String, Object>();
        try {
            String belvoLixId = BelvoLixIDAuthenticationUtil.getBelvoLixIdForUser(dataAccessor, user, userKey);
            String credentialNickname = request.getParameter("credentialNickname");
            // The session access token authorises adding a device when the server demands one.
            BelvoLixIDRESTFIDORegisterStartResponse registerStartResponse = BelvoLixIDServerRESTConnector.startFIDORegister(belvoLixId, credentialNickname, getAccessToken(request));
            jsonMap.put("success", Boolean.TRUE);
            jsonMap.put("creationOptions", registerStartResponse.getCreationOptions());
        } catch (BelvoLixIDRESTException | UserNotFoundException | OperationFailedException | ApplicationPermissionException | InvalidAuthenticationException | DirectoryNotFoundException e) {
            // Each error is reported as JSON so the browser script can show it.
            logger.error(e.getMessage(), e);
            jsonMap.put("success", Boolean.FALSE);
            jsonMap.put("errorMessage", e.getMessage());
        }
        try {
            // The JSON holds success and either creationOptions or errorMessage.
            JSONObject jsonObject = createJSONObjectFromMap(jsonMap);
            response.setContentType("application/json");
            response.getWriter().write(jsonObject.toString());
        } catch (JSONException e) {
            logger.error(e.getMessage(), e);
        }
    }


    /**
     * Completes a registration with the browser's attestation, marks FIDO active, audits and
     * mails, then starts an authentication at once so the browser can prove the new credential in
     * the same flow; the JSON carries the request options.
     */
    private void handleFIDORegisterFinish(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (!canActivateFIDO(request, null)) {
            return;
        }
        String userKey = BelvoLixIDAuthenticationUtil.getUserKeyFromRequest(request);
        User user = BelvoLixIDAuthenticationUtil.getUserFromRequest(request, dataAccessor);
        HashMap<String, Object> jsonMap = new HashMap<String, Object>();
        try {
            // The ID used for registration is resolved again from the session's user.
            String belvoLixId = BelvoLixIDAuthenticationUtil.getBelvoLixIdForUser(dataAccessor, user, userKey);
            String credentialId = request.getParameter("credentialId");
            String clientDataJson = request.getParameter("clientDataJson");
            String attestationObject = request.getParameter("attestationObject");
            // The token is removed from the session right after this call.
            BelvoLixIDServerRESTConnector.finishFIDORegister(belvoLixId, credentialId, clientDataJson, attestationObject, getAccessToken(request));
            // Access Token no longer needed
            request.getSession().removeAttribute("accessToken");
            // Read from the accessor rather than the session cache before setting the flag.
            BelvoLixID2FAActivatedSettings activatedSettings = dataAccessor.get2FAActivatedSettingsFromUserKey(userKey, user.getDirectoryId());
            activatedSettings.setFidoActive(true);
            dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), activatedSettings);

            if (BelvoLixIDCommonStaticAccessor.getInformUser()) {
                dataAccessor.mailActivateFIDOToUser(userKey, user.getDirectoryId());
            }
            dataAccessor.logActivateFIDO(userKey, user.getDirectoryId(), request.getRemoteAddr());

            if (BelvoLixIDCommonStaticAccessor.getInformAdmin()
                && BelvoLixIDCommonStaticAccessor.isUserObserved(dataAccessor.getGroupMappingKeysForUserKey(userKey, user.getDirectoryId()))) {
                dataAccessor.mailActivateFIDOToInformGroup(userKey, user.getDirectoryId());
            }

            // The new credential is used at once: the returned options drive the first
            // authentication.
            BelvoLixIDRESTFIDOAuthenticateStartResponse authenticateStartResponse = BelvoLixIDServerRESTConnector.startFIDOAuthenticate(belvoLixId);
            jsonMap.put("success", Boolean.TRUE);
            jsonMap.put("requestOptions", authenticateStartResponse.getRequestOptions());
        } catch (BelvoLixIDRESTException | UserNotFoundException | OperationFailedException | InvalidAuthenticationException | DirectoryPermissionException | ApplicationPermissionException | DirectoryNotFoundException e) {
            logger.error(e.getMessage(), e);
            jsonMap.put("success", Boolean.FALSE);
            jsonMap.put("errorMessage", e.getMessage());
        }
        try {
            JSONObject jsonObject = createJSONObjectFromMap(jsonMap);
            response.setContentType("application/json");
            response.getWriter().write(jsonObject.toString());
        } catch (JSONException e) {
            logger.error(e.getMessage(), e);
        }
    }


    /**
     * Returns the authentication request options as JSON. If the pending activation needs an
     * access token, the options come from the token authorisation response and its id is stored in
     * the session; otherwise a plain authentication is started.
     */
    private void handleFIDOAuthenticateStart(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (!canActivateFIDO(request, null)) {
            return;
        }
        String userKey = BelvoLixIDAuthenticationUtil.getUserKeyFromRequest(request);
        User user = BelvoLixIDAuthenticationUtil.getUserFromRequest(request, dataAccessor);
        HashMap<String, Object> jsonMap = new HashMap<String, Object>();
        try {
            String belvoLixId = BelvoLixIDAuthenticationUtil.getBelvoLixIdForUser(dataAccessor, user, userKey);
            BelvoLixIDRESTAuthenticationMethod methodToActivate = getAuthenticationMethodFromMethodToActivate(userKey, user.getDirectoryId());
            // Decides between the token-authorisation path and a plain start.
            boolean accessTokenRequired = BelvoLixIDAuthenticationUtil.isAccessTokenRequiredForActivation(belvoLixId, methodToActivate);
            String requestOptions;
            if (accessTokenRequired) {
                // The token authorisation asks the server for FIDO as the factor to pass.
                BelvoLixIDRESTAccessTokenAuthorizationResponse accessTokenAuthorizationResponse = requestAccessTokenAuthorization(request, belvoLixId, BelvoLixIDRESTAuthenticationMethod.FIDO, methodToActivate);
                requestOptions = accessTokenAuthorizationResponse.getFido();
            } else {
                // Plain path without an access token.
                BelvoLixIDRESTFIDOAuthenticateStartResponse authenticateStartResponse = BelvoLixIDServerRESTConnector.startFIDOAuthenticate(belvoLixId);
                requestOptions = authenticateStartResponse.getRequestOptions();
            }
            jsonMap.put("success", Boolean.TRUE);
            jsonMap.put("requestOptions", requestOptions);
        } catch (BelvoLixIDRESTException | UserNotFoundException | OperationFailedException | InvalidAuthenticationException | DirectoryNotFoundException | ApplicationPermissionException e) {
            logger.error(e.getMessage(), e);
            jsonMap.put("success", Boolean.FALSE);
            jsonMap.put("errorMessage", e.getMessage());
        }
        try {
            JSONObject jsonObject = createJSONObjectFromMap(jsonMap);
            response.setContentType("application/json");
            response.getWriter().write(jsonObject.toString());
        } catch (JSONException e) {
            logger.error(e.getMessage(), e);
        }
    }


    /**
     * Completes a FIDO assertion. A stored token-authorisation id routes it through the
     * access-token request; otherwise the server verifies it directly. Then a pending activation
     * may take over; otherwise the user is logged in, FIDO is marked active and recorded as last
     * method, and the user is redirected.
     */
    private void handleFIDOAuthenticateFinish(HttpServletRequest request, HttpServletResponse response, HashMap<String, Object> context) throws IOException {
        if (!canActivateFIDO(request, context)) {
            renderLoginWithError(request, response, "secsignid.messages.error.crowd.failed", null, context);
            return;
        }
        String userKey = BelvoLixIDAuthenticationUtil.getUserKeyFromRequest(request);
        User user = BelvoLixIDAuthenticationUtil.getUserFromRequest(request, dataAccessor);
        try {
            // The ID is resolved again from the session's user.
            String belvoLixId = BelvoLixIDAuthenticationUtil.getBelvoLixIdForUser(dataAccessor, user, userKey);
            String credentialId = request.getParameter("credentialId");
            String clientDataJson = request.getParameter("clientDataJson");
            String authenticatorData = request.getParameter("authenticatorData");
            String signature = request.getParameter("signature");
            String userHandle = request.getParameter("userHandle");
            // The id stored by handleFIDOAuthenticateStart decides the route, so start and finish
            // must run in the same session.
            if (getAccessTokenAuthorizationId(request) != null) {
                requestAccessTokenForFIDOAuthentication(request, credentialId, clientDataJson, authenticatorData, signature, userHandle);
            } else {
                BelvoLixIDServerRESTConnector.finishFIDOAuthenticate(belvoLixId, credentialId, clientDataJson, authenticatorData, signature, userHandle);
            }
            // A pending activation renders its own page and the login waits for that method.
            if (handleActivatingInactiveMethod(request, response, FIDO_KEY, context)) {
                return;
            }
            // FIDO authentication successful -> log the user in
            if (loginApplicationUser(user, request, response)) {
                // Read from the accessor rather than the session cache before setting the flag.
                BelvoLixID2FAActivatedSettings activatedSettings = dataAccessor.get2FAActivatedSettingsFromUserKey(userKey, user.getDirectoryId());
                activatedSettings.setFidoActive(true);
                dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), activatedSettings);
                // Recorded so the next password login goes straight to FIDO.
                dataAccessor.saveLastMethodUsed(userKey, user.getDirectoryId(), FIDO_KEY);
                dataAccessor.deleteUserCreated(userKey);

                // Handle SAML
                if (handleSAMLLogin(request, response)) {
                    logger.debug("Processed SAML Request. Redirect to SAML Service Provider.");
                    // we do not do further redirect if we process a SAML request!
                    return;
                }

                sendRedirect(request, response);
            } else {
                renderLoginWithError(request, response, "secsignid.messages.error.login.contact.admin", null, context);
            }
        } catch (BelvoLixIDRESTException | UserNotFoundException | OperationFailedException | InvalidAuthenticationException | DirectoryNotFoundException | ApplicationPermissionException | DirectoryPermissionException e) {
            logger.error(e.getMessage(), e);
            renderLoginWithError(request, response, "secsignid.messages.error.crowd.failed", null, context);
        }
    }

	/**
	 * Decides which second-factor page to show when the user asks to change method or submits the
	 * selection form. It cancels any pending auth session, works out allowed and active methods,
	 * handles a quick switch between two methods, stores a chosen method to activate, and
	 * otherwise renders the selection page or starts the chosen method.
	 */
	private void handleMethodSelection(HttpServletRequest httpServletReq, HttpServletResponse httpServletResp,
			User user, final String userKey, HashMap<String, Object> context) throws IOException {
		User usr = user;
		String belvoLixId = null;
		String usrKey = userKey;
		// With no user given, user and key come from the session mapping written at password
		// login; without one the request is refused.
		if(usr == null) {
			usrKey = BelvoLixIDAuthenticationUtil.getUserKeyFromRequest(httpServletReq);
			usr = BelvoLixIDAuthenticationUtil.getUserFromRequest(httpServletReq, dataAccessor);
			if(usr == null) {
				renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.crowd.failed", null, context );
				return;
			}
		}
		HttpSession session = httpServletReq.getSession();

		//Cancel a pending auth session and clear its data
		String authSessionId = (String) BelvoLixIDHttpSessionUtil.getAttribute( session, AUTH_SESSION_ID_KEY );
		// A pending device confirmation would make renderLogin show its access-pass page again, so
		// it is cancelled on the server and its keys removed; cancel errors are only logged.
		if(authSessionId != null) {
			BelvoLixIDHttpSessionUtil.removeAttribute( session, AUTH_SESSION_ID_KEY,
					AUTH_SESSION_ICON_KEY, AUTH_SESSION_BELVOLIX_ID_KEY,
					AUTH_SESSION_USERNAME_KEY, AUTH_SESSION_STATE_KEY);
			//Cancel authsession
			try {
				BelvoLixIDServerRESTConnector.cancelAuthSession( authSessionId );
			}catch(BelvoLixIDRESTException e){
				logger.error(e.getMessage(), e);
			}
		}

		BelvoLixID2FASettings settingsForUser = null;
		Integer passwordlessAllowed = null;
		Integer twoStepAllowed = null;
		Integer totpAllowed = null;
		Integer mailotpAllowed = null;
		Integer fidoAllowed = null;

		try {
			// Read through the two-minute session cache; failures show the Crowd error.
			settingsForUser = get2FASettingsFromUserKey( httpServletReq, usrKey, usr.getDirectoryId() );
			passwordlessAllowed = settingsForUser.getPasswordlessAllowed();
			twoStepAllowed = settingsForUser.getTwoStepAllowed();
			totpAllowed = settingsForUser.getTotpAllowed();
			mailotpAllowed = settingsForUser.getMailOtpAllowed();
			fidoAllowed = settingsForUser.getFidoAllowed();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.crowd.failed", null, context );
			return;
		}

		if(twoStepAllowed != null && totpAllowed != null && mailotpAllowed != null) {
			// Two-step is usable when two-step or passwordless is allowed, since both use the auth
			// session.
			boolean canAuthenticateTwoStep = twoStepAllowed.equals( BelvoLixIDCommonConstants.AuthIsAllowed ) || passwordlessAllowed.equals( BelvoLixIDCommonConstants.AuthIsAllowed );
			boolean canAuthenticateTOTP = totpAllowed.equals( BelvoLixIDCommonConstants.AuthIsAllowed );
			boolean canAuthenticateMailOTP = mailotpAllowed.equals( BelvoLixIDCommonConstants.AuthIsAllowed );
			boolean canAuthenticateFIDO = fidoAllowed.equals( BelvoLixIDCommonConstants.AuthIsAllowed ) && BelvoLixIDCommonStaticAccessor.isFIDOSupported();

			try {
				BelvoLixID2FAActivatedSettings activatedSettings = get2FAActivatedSettingsFromUserKey( httpServletReq, usrKey, usr.getDirectoryId() );

				boolean twoStepActivated = activatedSettings.isTwoStepActive();
				boolean totpActivated = activatedSettings.isTotpActive();
				boolean mailOtpActivated = activatedSettings.isMailOtpActive();
				boolean fidoActivated = activatedSettings.isFidoActive();

				//Check if none is activated
				boolean noneActivated = !( ( twoStepActivated && canAuthenticateTwoStep ) ||
						( totpActivated && canAuthenticateTOTP ) ||
						( fidoActivated && canAuthenticateFIDO ) ||
						( mailOtpActivated && canAuthenticateMailOTP ) );

				// Same rule as in handleStandardLogin: allowed and either active or nothing active
				// yet.
				boolean selectedTwoStep = canAuthenticateTwoStep && ( noneActivated || twoStepActivated );
				boolean selectedTOTP = canAuthenticateTOTP && ( noneActivated || totpActivated );
				boolean selectedFIDO = canAuthenticateFIDO && ( noneActivated || fidoActivated );
				boolean selectedMailOTP = canAuthenticateMailOTP && ( noneActivated || mailOtpActivated );

				//Dont allow user to login in that case just reject it
				if( !( canAuthenticateTwoStep || canAuthenticateTOTP || canAuthenticateFIDO || canAuthenticateMailOTP ) ) {
					// No usable method at all: the login is refused.
					renderLoginWithError( httpServletReq, httpServletResp, "secsignid.messages.error.user.nologin", null, context );
					return;
				}

				// Counts used to decide whether a quick switch between exactly two methods
				// applies.
				int allowedMethods = ( canAuthenticateTwoStep ? 1 : 0 ) + ( canAuthenticateTOTP ? 1 : 0 ) +
						( canAuthenticateFIDO ? 1 : 0 ) + ( canAuthenticateMailOTP ? 1 : 0 );
				int authMethodsActivated = ( twoStepActivated ? 1 : 0 ) + ( totpActivated ? 1 : 0 ) +
						( fidoActivated ? 1 : 0 ) + ( mailOtpActivated ? 1 : 0 );

				String method = null;
				String methodToActivate = null;

				// Set by the switch link that handleStandardLogin offered.
				String changeMethod = httpServletReq.getParameter( "changeMethod" );
				belvoLixId = BelvoLixIDAuthenticationUtil.getBelvoLixIdForUser( dataAccessor, usr, usrKey );
				// Methods the server lets this ID set up now; method starts and selection entries
				// depend on this list.
				List<BelvoLixIDRESTAuthenticationMethod> supportedAuthMethods = BelvoLixIDAuthenticationUtil.getAvailableMethodsForActivation( httpServletReq, usr, usrKey, belvoLixId );
				// The quick switch applies only when exactly two methods are allowed and
				// changeMethod was posted.
				if( changeMethod != null && allowedMethods == 2 ) {
					// With two methods activated, switching means starting the activated and
					// allowed method whose name differs from changeMethod. The chain checks
					// two-step, TOTP, FIDO and mail OTP in that order, and the first match wins.
					if(authMethodsActivated == 2) {
						//Change method to the activated method
						if( twoStepActivated && canAuthenticateTwoStep && !changeMethod.equals( TWO_STEP_KEY ) ) {
							// Both allowed methods are active, so the switch simply starts the
							// other active method.
							handleTwoStepAuth( httpServletReq, httpServletResp, usr, usrKey, context );
							return;
						} else if( totpActivated && canAuthenticateTOTP && !changeMethod.equals( TOTP_KEY ) ) {
							handleTwoStepOTPAuth( httpServletReq, httpServletResp, usr, usrKey, context );
							return;
						} else if( fidoActivated && canAuthenticateFIDO && !changeMethod.equals( FIDO_KEY ) ) {
							handleTwoStepFIDOAuth( httpServletReq, httpServletResp, usr, usrKey, context );
							return;
						} else if (mailOtpActivated && canAuthenticateMailOTP && !changeMethod.equals( MAIL_OTP_KEY ) ){
							handleTwoStepMailAuth( httpServletReq, httpServletResp, usr, usrKey, context );
							return;
						}
					}else if(authMethodsActivated == 1) {
						//Use the selected change method
						method = changeMethod;
						//The not activated method

						if(canAuthenticateTwoStep && !twoStepActivated) {
							// With one of two methods active, the inactive allowed method becomes
							// the one to activate.
							methodToActivate = TWO_STEP_KEY;
						} else if( canAuthenticateTOTP && !totpActivated ) {
							methodToActivate = TOTP_KEY;
						} else if( canAuthenticateFIDO && !fidoActivated ) {
							methodToActivate = FIDO_KEY;
						} else if( canAuthenticateMailOTP && !mailOtpActivated ) {
							methodToActivate = MAIL_OTP_KEY;
						}

						// Example: two-step and TOTP allowed, only two-step active,
						// changeMethod=totp: method and methodToActivate are both totp, the choice
						// is saved and the TOTP page starts with activatingMethod set.
						dataAccessor.saveMethodToActivate( usrKey, usr.getDirectoryId(), methodToActivate );

						if( !methodToActivate.equals( "none" ) && !methodToActivate.equals( "" ) ) {
							// Tells the templates that a method is being set up.
							context.put( "activatingMethod", Boolean.TRUE );

							if( method.equals( TWO_STEP_KEY ) && supportedAuthMethods.contains( BelvoLixIDRESTAuthenticationMethod.SEC_SIGN_ID ) ) {
								handleTwoStepAuth( httpServletReq, httpServletResp, usr, usrKey, context );
							} else if( method.equals( TOTP_KEY ) && supportedAuthMethods.contains(BelvoLixIDRESTAuthenticationMethod.TOTP) ) {
								handleTwoStepOTPAuth( httpServletReq, httpServletResp, usr, usrKey, context );
							} else if(method.equals(FIDO_KEY) && supportedAuthMethods.contains(BelvoLixIDRESTAuthenticationMethod.FIDO)) {
								handleTwoStepFIDOAuth( httpServletReq, httpServletResp, usr, usrKey, context );
							} else if(method.equals(MAIL_OTP_KEY) && supportedAuthMethods.contains(BelvoLixIDRESTAuthenticationMethod.MAIL_OTP)) {
								handleTwoStepMailAuth( httpServletReq, httpServletResp, usr, usrKey, context );
							} else {
								renderLogin( httpServletReq, httpServletResp, context );
							}
							return;
						}
					}
				}

				// method stays null unless the quick switch set it; then the posted
				// selected-method decides, and without one the selection page is shown.
				if( method == null ) {
					method = httpServletReq.getParameter( "selected-method" );
					//User did not select a method
					if(method == null) {
						// firstMethod tells the template nothing is set up yet; hasInactiveMethods
						// lets it offer setting up another method.
						context.put("firstMethod", noneActivated);
						context.put("hasInactiveMethods", ( canAuthenticateTwoStep && !twoStepActivated ) || ( canAuthenticateTOTP && !totpActivated ) || ( canAuthenticateFIDO && !fidoActivated ) || ( canAuthenticateMailOTP && !mailOtpActivated ));
						context.put("twoStepEnabled", canAuthenticateTwoStep);
						context.put("totpEnabled", canAuthenticateTOTP);
						context.put("mailOtpEnabled", canAuthenticateMailOTP);
						context.put("fidoEnabled", canAuthenticateFIDO);
						context.put("twoStepActive", twoStepActivated);
						context.put("totpActive", totpActivated);
						context.put("mailOtpActive", mailOtpActivated);
						context.put("fidoActive", fidoActivated);
						// The Authentication flags show which methods the server can set up for
						// this ID right now.
						context.put("twoStepAuthentication", supportedAuthMethods.contains(BelvoLixIDRESTAuthenticationMethod.SEC_SIGN_ID));
						context.put("totpAuthentication", supportedAuthMethods.contains(BelvoLixIDRESTAuthenticationMethod.TOTP));
						context.put("fidoAuthentication", supportedAuthMethods.contains(BelvoLixIDRESTAuthenticationMethod.FIDO));
						context.put("mailOtpAuthentication", supportedAuthMethods.contains(BelvoLixIDRESTAuthenticationMethod.MAIL_OTP));
						templateRenderer.render( getMethodSelectionTemplate(), context, httpServletResp.getWriter() );
						return;
					}
				}

				if( methodToActivate == null ) {
					// The selection form may name an inactive method to set up alongside the
					// method used now.
					methodToActivate = httpServletReq.getParameter( "selected-inactive-method" );
				}

				if( methodToActivate != null ) {
					// Saving none or an empty value clears an earlier activation choice, and
					// control then falls to a plain start of the chosen method.
					dataAccessor.saveMethodToActivate( usrKey, usr.getDirectoryId(), methodToActivate );

					if( !methodToActivate.equals( "none" ) && !methodToActivate.equals( "" ) ) {
						context.put( "activatingMethod", Boolean.TRUE );

						// The chosen method acts as the first factor; after it succeeds
						// handleActivatingInactiveMethod picks up the stored target.
						if( method.equals( TWO_STEP_KEY ) && supportedAuthMethods.contains( BelvoLixIDRESTAuthenticationMethod.SEC_SIGN_ID ) ) {
							handleTwoStepAuth( httpServletReq, httpServletResp, usr, usrKey, context );
						} else if( method.equals( TOTP_KEY ) && supportedAuthMethods.contains(BelvoLixIDRESTAuthenticationMethod.TOTP) ) {
							handleTwoStepOTPAuth( httpServletReq, httpServletResp, usr, usrKey, context );
						} else if(method.equals(FIDO_KEY) && supportedAuthMethods.contains(BelvoLixIDRESTAuthenticationMethod.FIDO)) {
							handleTwoStepFIDOAuth( httpServletReq, httpServletResp, usr, usrKey, context );
						} else if(method.equals(MAIL_OTP_KEY) && supportedAuthMethods.contains(BelvoLixIDRESTAuthenticationMethod.MAIL_OTP)) {
							handleTwoStepMailAuth( httpServletReq, httpServletResp, usr, usrKey, context );
						} else {
							renderLogin( httpServletReq, httpServletResp, context );
						}

						return;
					}
				}

				// A method starts only if selectable; a posted name that is not allowed, or
				// inactive while another method is active, shows the login page.
				if( method.equals( TWO_STEP_KEY ) && selectedTwoStep ) {
					handleTwoStepAuth( httpServletReq, httpServletResp, usr, usrKey, context );
				} else if( method.equals( TOTP_KEY ) && selectedTOTP ) {
					handleTwoStepOTPAuth( httpServletReq, httpServletResp, usr, usrKey, context );
				} else if( method.equals(FIDO_KEY) && selectedFIDO ) {
					handleTwoStepFIDOAuth( httpServletReq, httpServletResp, usr, usrKey, context );
				} else if( method.equals(MAIL_OTP_KEY) && selectedMailOTP ) {
					handleTwoStepMailAuth( httpServletReq, httpServletResp, usr, usrKey, context );
				} else {
					renderLogin( httpServletReq, httpServletResp, context );
				}
				return;
			} catch (OperationFailedException e) {
				// Errors in this block show the login page without a message.
				logger.error("OperationFailedException on handleStandardLogin");
				renderLogin( httpServletReq, httpServletResp, context );
				return;
			} catch (ApplicationPermissionException e) {
				logger.error("ApplicationPermissionException on handleStandardLogin");
				renderLogin( httpServletReq, httpServletResp, context );
				return;
			} catch (InvalidAuthenticationException e) {
				logger.error("InvalidAuthenticationException on handleStandardLogin");
				renderLogin( httpServletReq, httpServletResp, context );
				return;
			} catch (BelvoLixIDRESTException e) {
				logger.error("BelvoLixIDRESTException on handleStandardLogin");
				renderLogin( httpServletReq, httpServletResp, context );
				return;
			} catch (DirectoryPermissionException e) {
				logger.error("DirectoryPermissionException on handleStandardLogin");
				renderLogin( httpServletReq, httpServletResp, context );
				return;
			} catch (UserNotFoundException e) {
				logger.error("UserNotFoundException on handleStandardLogin");
				renderLogin( httpServletReq, httpServletResp, context );
				return;
			} catch (DirectoryNotFoundException e) {
				logger.error("DirectoryNotFoundException on handleStandardLogin");
				renderLogin( httpServletReq, httpServletResp, context );
				return;
			}
		} else {
			// One of the core settings could not be read.
			renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.crowd.failed", null, context );
			return;
		}

	}

	// Starts the method the user chose to activate; returns true if such a method was started
	private boolean handleActivatingInactiveMethod(HttpServletRequest request, HttpServletResponse response, String currentMethod, HashMap<String, Object> context) {
		// User and key come from the session mapping.
		String userKey = BelvoLixIDAuthenticationUtil.getUserKeyFromRequest(request);
		User user = BelvoLixIDAuthenticationUtil.getUserFromRequest(request, dataAccessor);

		// No user: the caller goes on with its own login.
		if(user == null) {
			return false;
		}

		try {

			String selectedInactiveMethod = dataAccessor.getMethodToActivate(userKey, user.getDirectoryId());

			// No pending activation: the caller continues with its own login.
			if(selectedInactiveMethod == null || selectedInactiveMethod.equals( "none" ) || selectedInactiveMethod.equals( "" ) ) {

				//NOP

			} else {
				// The method just used is the one being set up, so its success completes the
				// activation; the choice is cleared and false lets the caller log in.
				if(selectedInactiveMethod.equals(currentMethod)) {
					//Unset the method to activate
					dataAccessor.saveMethodToActivate(userKey, user.getDirectoryId(), "");

				}else {

					//User wants to activate the inactive method

					HttpSession session = request.getSession();

					//Set attribute that this user wants two step authorization for activization
					BelvoLixIDHttpSessionUtil.setAttribute( session, TWO_STEP_AUTHORIZATION_KEY, Boolean.TRUE);

					// The method just passed becomes the first factor: the flag above is set and
					// the target method's page is rendered, which the canActivate checks then
					// accept.
					try {

						if(selectedInactiveMethod.equals( TWO_STEP_KEY )) {

							handleTwoStepAuth( request, response, user, userKey, context );

						} else if(selectedInactiveMethod.equals( TOTP_KEY )) {

							handleTwoStepOTPAuth( request, response, user, userKey, context );

						} else if(selectedInactiveMethod.equals( FIDO_KEY )) {

							handleTwoStepFIDOAuth( request, response, user, userKey, context );

						} else if(selectedInactiveMethod.equals( MAIL_OTP_KEY )) {

							handleTwoStepMailAuth( request, response, user, userKey, context );

						}

						// true tells the caller a page was rendered and it must not log in.
						return true;

					} catch (IOException e) {

						logger.error(e.getMessage(), e);
						return false;

					}
				}
			}

		} catch(OperationFailedException e){
			// Lookup failures return false, so the caller logs in normally.
			logger.error("OperationFailedException on getMethodToActivate on handleActivatingInactiveMethod");
		} catch (ApplicationPermissionException e) {
			logger.error("ApplicationPermissionException on getMethodToActivate on handleActivatingInactiveMethod");
		} catch (InvalidAuthenticationException e) {
			logger.error("InvalidAuthenticationException on getMethodToActivate on handleActivatingInactiveMethod");
		} catch (DirectoryPermissionException e) {
			logger.error("DirectoryPermissionException on saveMethodToActivate on handleActivatingInactiveMethod");
		} catch (UserNotFoundException e) {
			logger.error("UserNotFoundException on saveMethodToActivate on handleActivatingInactiveMethod");
		} catch (DirectoryNotFoundException e) {
			logger.error("DirectoryNotFoundException on saveMethodToActivate on handleActivatingInactiveMethod");
		}

		return false;

	}

	/**
	 * Tells whether two-step may be used for the session's user: allowed and either active or
	 * nothing usable active yet. Otherwise only when two-step is the pending activation, the
	 * first-factor flag is set in this session, and the session mapping belongs to the same user.
	 */
	private boolean canActivateTwoStep(HttpServletRequest request) {

		String userKey = BelvoLixIDAuthenticationUtil.getUserKeyFromRequest(request);
		User user = BelvoLixIDAuthenticationUtil.getUserFromRequest(request, dataAccessor);

		if(user == null) {
			return false;
		}

		BelvoLixID2FASettings settingsForUser = null;
		Integer passwordlessAllowed = null;
		Integer twoStepAllowed = null;
		Integer totpAllowed = null;
		Integer mailotpAllowed = null;
		Integer fidoAllowed = null;

		try {

			settingsForUser = get2FASettingsFromUserKey( request, userKey, user.getDirectoryId() );

			passwordlessAllowed = settingsForUser.getPasswordlessAllowed();
			twoStepAllowed = settingsForUser.getTwoStepAllowed();
			totpAllowed = settingsForUser.getTotpAllowed();
			fidoAllowed = settingsForUser.getFidoAllowed();
			mailotpAllowed = settingsForUser.getMailOtpAllowed();

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return false;
		}

		// Two-step is usable when two-step or passwordless is allowed.
		boolean canAuthenticateTwoStep = twoStepAllowed.equals( BelvoLixIDCommonConstants.AuthIsAllowed ) || passwordlessAllowed.equals( BelvoLixIDCommonConstants.AuthIsAllowed );
		boolean canAuthenticateTOTP = totpAllowed.equals( BelvoLixIDCommonConstants.AuthIsAllowed );
		boolean canAuthenticateMailOTP = mailotpAllowed.equals( BelvoLixIDCommonConstants.AuthIsAllowed );
		boolean canAuthenticateFIDO = fidoAllowed.equals( BelvoLixIDCommonConstants.AuthIsAllowed ) && BelvoLixIDCommonStaticAccessor.isFIDOSupported();

		try {

			BelvoLixID2FAActivatedSettings activatedSettings = get2FAActivatedSettingsFromUserKey( request, userKey, user.getDirectoryId() );

			boolean twoStepActivated = activatedSettings.isTwoStepActive();
			boolean totpActivated = activatedSettings.isTotpActive();
			boolean fidoActivated = activatedSettings.isFidoActive();
			boolean mailOtpActivated = activatedSettings.isMailOtpActive();

			//Check if none is activated
			boolean noneActivated = !( ( twoStepActivated && canAuthenticateTwoStep ) ||
					( totpActivated && canAuthenticateTOTP ) ||
					( fidoActivated && canAuthenticateFIDO ) ||
					( mailOtpActivated && canAuthenticateMailOTP ) );

			//Two-step is not allowed for this user
			if(!canAuthenticateTwoStep) {
				// Not allowed at all: no way to use it.
				return false;
			}else if(twoStepActivated || noneActivated) {
				//Two-step is already active or no method is active yet
				return true;
			} else {

				// Two-step is inactive while another method is active, so it may only be used as
				// the chosen activation.
				String selectedInactiveMethod = dataAccessor.getMethodToActivate(userKey, user.getDirectoryId());

				if(selectedInactiveMethod == null){

					return false;

				} else {

					if(selectedInactiveMethod.equals( TWO_STEP_KEY )){

						HttpSession session = request.getSession();

						// Set by handleActivatingInactiveMethod after a first factor passed.
						Boolean twoStepAuthorized = (Boolean) BelvoLixIDHttpSessionUtil.getAttribute( session, TWO_STEP_AUTHORIZATION_KEY);

						if(!Boolean.TRUE.equals(twoStepAuthorized)) {
							return false;
						}

						// The mapping key is userKey:directoryId; only the user key part is
						// compared.
						String mappingKey = BelvoLixIDAuthenticationUtil.getMappingKeyFromRequest(request);

						if(mappingKey != null) {

							String mappingUserKey = BelvoLixIDMappingUtils.getUserKeyFromMappingKey(mappingKey);

							// A missing or different mapping falls through to the final false.
							if(userKey.equals( mappingUserKey )) {
								return true;
							}

						}

					} else {

						return false;

					}

				}

			}

		} catch (OperationFailedException e) {
			logger.error("OperationFailedException on handleStandardLogin");
		} catch (ApplicationPermissionException e) {
			logger.error("ApplicationPermissionException on handleStandardLogin");
		} catch (InvalidAuthenticationException e) {
			logger.error("InvalidAuthenticationException on handleStandardLogin");
		} catch (BelvoLixIDRESTException e) {
			logger.error("BelvoLixIDRESTException on handleStandardLogin");
		} catch (DirectoryNotFoundException e) {
			logger.error(e.getMessage(), e);
		} catch (UserNotFoundException e) {
			logger.error(e.getMessage(), e);
		}

		return false;

	}

	/**
	 * Same rule as for two-step, applied to mail OTP: allowed and either active or the first
	 * method; otherwise only as the chosen activation after a first factor passed in this session
	 * for the same user.
	 */
	private boolean canActivateMailOtp(HttpServletRequest request) {
		String userKey = BelvoLixIDAuthenticationUtil.getUserKeyFromRequest(request);
    	
    	User user = BelvoLixIDAuthenticationUtil.getUserFromRequest(request, dataAccessor);
    	if(user == null) return false;
    	
    	// get 2fa settings properties
		BelvoLixID2FASettings settingsForUser = null; 
		Integer passwordlessAllowed = null;
		Integer twoStepAllowed = null;
		Integer totpAllowed = null;
		Integer mailotpAllowed = null;
		Integer fidoAllowed = null;
		try {
			settingsForUser = get2FASettingsFromUserKey(request, userKey, user.getDirectoryId());
			passwordlessAllowed = settingsForUser.getPasswordlessAllowed();
			twoStepAllowed = settingsForUser.getTwoStepAllowed();
			totpAllowed = settingsForUser.getTotpAllowed();
			fidoAllowed = settingsForUser.getFidoAllowed();
			mailotpAllowed = settingsForUser.getMailOtpAllowed();
    	}
    	catch (Exception e) {
			logger.error(e.getMessage(), e);
			return false;
		}
    	
		// Two-step counts when two-step or passwordless is allowed.
		boolean twoStepEnabled = twoStepAllowed.equals(BelvoLixIDCommonConstants.AuthIsAllowed) 
				|| passwordlessAllowed.equals(BelvoLixIDCommonConstants.AuthIsAllowed);
		boolean totpEnabled = 	 totpAllowed.equals(BelvoLixIDCommonConstants.AuthIsAllowed);
		boolean mailOtpEnabled = mailotpAllowed.equals(BelvoLixIDCommonConstants.AuthIsAllowed);
		boolean fidoEnabled = fidoAllowed.equals(BelvoLixIDCommonConstants.AuthIsAllowed) 
			&& BelvoLixIDCommonStaticAccessor.isFIDOSupported();
		    	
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
    		
    		// A mail OTP that is not active while another method is, may only be used as the
    		// chosen activation; enrolling it then requires the session flag set after a first
    		// factor.
    		if(!mailOtpActive && !firstMethod){
    			/* Is mail otp the kind of opt-in we selected? */

    			// Get the methodToActivate from the data accessor
    			String selectedInactiveMethod = 
    					dataAccessor.getMethodToActivate(userKey, user.getDirectoryId());
    			// No pending choice, or a different one, refuses.
    			if(selectedInactiveMethod == null) return false;
    			if(!selectedInactiveMethod.equals(MAIL_OTP_KEY))  return false;
    
    			// have to be authorized as first factor
    			HttpSession session = request.getSession();
    			// Set by handleActivatingInactiveMethod once the first factor passed.
    			Boolean twoStepAuthorized = 
    					(Boolean)BelvoLixIDHttpSessionUtil.getAttribute(session,
    							TWO_STEP_AUTHORIZATION_KEY);
    			if(!Boolean.TRUE.equals(twoStepAuthorized)){
    				return false;
    			}
    			
    			// The session mapping, when present, must belong to the same user key.
    			String mappingKey = BelvoLixIDAuthenticationUtil.getMappingKeyFromRequest(request);
    			if(mappingKey != null){
    				// if mapping key is available it has to be valid, so correspond
    				// to the userKey
    				return userKey.equals(
    						BelvoLixIDMappingUtils.getUserKeyFromMappingKey(mappingKey));
    			}
    			return false;
    		}    		
    		// Allowed and either already active or the very first method.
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
		// Lookup failures refuse.
		return false;
	}
	
	/**
	 * Same rule applied to TOTP; handleTOTPLogin calls it before accepting any code.
	 */
	private boolean canActivateTOTP(HttpServletRequest request) {
		String userKey = BelvoLixIDAuthenticationUtil.getUserKeyFromRequest(request);
    	
    	User user = BelvoLixIDAuthenticationUtil.getUserFromRequest(request, dataAccessor);
    	if(user == null) return false;
    	
    	// get 2fa settings properties
		BelvoLixID2FASettings settingsForUser = null; 
		Integer passwordlessAllowed = null;
		Integer twoStepAllowed = null;
		Integer totpAllowed = null;
		Integer mailotpAllowed = null;
		Integer fidoAllowed = null;
		try{
			settingsForUser = get2FASettingsFromUserKey(request, userKey, user.getDirectoryId());
			passwordlessAllowed = settingsForUser.getPasswordlessAllowed();
			twoStepAllowed = settingsForUser.getTwoStepAllowed();
			totpAllowed = settingsForUser.getTotpAllowed();
			fidoAllowed = settingsForUser.getFidoAllowed();
			mailotpAllowed = settingsForUser.getMailOtpAllowed();
    	} catch (Exception e){
			logger.error(e.getMessage(), e);			
			return false;
		}
    	
		boolean twoStepEnabled = twoStepAllowed.equals(BelvoLixIDCommonConstants.AuthIsAllowed) 
				|| passwordlessAllowed.equals(BelvoLixIDCommonConstants.AuthIsAllowed);
		// TOTP needs only the user setting, not a library check.
		boolean totpEnabled = 	 totpAllowed.equals(BelvoLixIDCommonConstants.AuthIsAllowed);
		boolean mailOtpEnabled = mailotpAllowed.equals(BelvoLixIDCommonConstants.AuthIsAllowed);
		boolean fidoEnabled = fidoAllowed.equals(BelvoLixIDCommonConstants.AuthIsAllowed) 
			&& BelvoLixIDCommonStaticAccessor.isFIDOSupported();
		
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

    		// TOTP not allowed for this user: refuse.
    		if(!totpEnabled) return false; 
    		
    		// An inactive TOTP while another method is active may only be set up as the chosen
    		// activation after a first factor.
    		if(!totpActive && !firstMethod){
    			/* Is totp the kind of opt-in we selected? */

    			// Get the methodToActivate from the data accessor
    			String selectedInactiveMethod = 
    					dataAccessor.getMethodToActivate(userKey, user.getDirectoryId());
    			
    			if(selectedInactiveMethod == null) return false;
    			if(!selectedInactiveMethod.equals(TOTP_KEY))  return false;
    
    			// have to be authorized as first factor
    			HttpSession session = request.getSession();
    			Boolean twoStepAuthorized = 
    					(Boolean)BelvoLixIDHttpSessionUtil.getAttribute(session,
    							TWO_STEP_AUTHORIZATION_KEY);
    			if(!Boolean.TRUE.equals(twoStepAuthorized)){
    				return false;
    			}
    			
    			// The session mapping, when present, must belong to the same user key.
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
	 * Same rule applied to FIDO, with FIDO also requiring library support; the FIDO script calls
	 * depend on it.
	 */
	private boolean canActivateFIDO(HttpServletRequest request, HashMap<String, Object> context) {
		String userKey = BelvoLixIDAuthenticationUtil.getUserKeyFromRequest(request);
    	
    	User user = BelvoLixIDAuthenticationUtil.getUserFromRequest(request, dataAccessor);
    	if(user == null) return false;
    	
    	// get 2fa settings properties
		BelvoLixID2FASettings settingsForUser = null; 
		Integer passwordlessAllowed = null;
		Integer twoStepAllowed = null;
		Integer totpAllowed = null;
		Integer mailotpAllowed = null;
		Integer fidoAllowed = null;
		try{
    		settingsForUser = get2FASettingsFromUserKey(request, userKey, user.getDirectoryId());
			passwordlessAllowed = settingsForUser.getPasswordlessAllowed();
			twoStepAllowed = settingsForUser.getTwoStepAllowed();
			totpAllowed = settingsForUser.getTotpAllowed();
			mailotpAllowed = settingsForUser.getMailOtpAllowed();
			fidoAllowed = settingsForUser.getFidoAllowed();
    	} catch (Exception e){
			logger.error(e.getMessage(), e);			
			return false;
		}
    	
		boolean twoStepEnabled = twoStepAllowed.equals(BelvoLixIDCommonConstants.AuthIsAllowed) 
				|| passwordlessAllowed.equals(BelvoLixIDCommonConstants.AuthIsAllowed);
		boolean totpEnabled = 	 totpAllowed.equals(BelvoLixIDCommonConstants.AuthIsAllowed);
		boolean mailOtpEnabled = mailotpAllowed.equals(BelvoLixIDCommonConstants.AuthIsAllowed);
		// FIDO needs both the user setting and library support.
		boolean fidoEnabled = fidoAllowed.equals(BelvoLixIDCommonConstants.AuthIsAllowed) 
			&& BelvoLixIDCommonStaticAccessor.isFIDOSupported();
		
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
    		
    		// An inactive FIDO while another method is active may only be set up as the chosen
    		// activation after a first factor.
    		if(!fidoActive && !firstMethod){
    			/* Is fido the kind of opt-in we selected? */

    			// Get the methodToActivate from the data accessor
    			String selectedInactiveMethod = 
    					dataAccessor.getMethodToActivate(userKey, user.getDirectoryId());
    			if(selectedInactiveMethod == null) return false;
    			if(!selectedInactiveMethod.equals(FIDO_KEY))  return false;
    
    			// have to be authorized as first factor
    			HttpSession session = request.getSession();
    			Boolean twoStepAuthorized = 
    					(Boolean)BelvoLixIDHttpSessionUtil.getAttribute(session,
    							TWO_STEP_AUTHORIZATION_KEY);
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
    		// Allowed and either already active or the very first method.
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
		// The pending session id is read before its keys are removed below.
		HttpSession session = httpServletReq.getSession();
		String authSessionId = (String)BelvoLixIDHttpSessionUtil.getAttribute(session,
				AUTH_SESSION_ID_KEY);
		
		// Without a pending session nothing is rendered and the response stays empty.
		if (authSessionId == null) {
			logger.info("No authentication session to cancel.");
			return;
		
		}
	
		String secsignid = (String)BelvoLixIDHttpSessionUtil.getAttribute(session,
				AUTH_SESSION_BELVOLIX_ID_KEY);		
		logger.info("cancel authentication session for '" + secsignid + "'.");
		// Server errors still let the local session data be cleared below.
		try {
			BelvoLixIDServerRESTConnector.cancelAuthSession(authSessionId);
		}
		catch (Exception e) {
			// The server's message is shown in errormsg.
			context.put("errormsg", e.getMessage());
			logger.error(e.getClass().getName() + " on cancelAuthSession: " 
						+ e.getMessage(), e);
		}

		logger.debug("BelvoLix Login canceled");
		context.put("warnmsg", 
				i18nResolver.getText("secsignid.messages.warning.canceled"));
		context.put("warnmsgkey", "secsignid.messages.warning.canceled");
		
		// After removal renderLogin shows the login form again.
		BelvoLixIDHttpSessionUtil.removeAttribute(session, 
				AUTH_SESSION_ID_KEY,
		        AUTH_SESSION_ICON_KEY,
		        AUTH_SESSION_BELVOLIX_ID_KEY,
		        AUTH_SESSION_USERNAME_KEY,
		        AUTH_SESSION_STATE_KEY);

		// The warning tells the user the login was cancelled.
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

		// The client posts the HTTP status it got while polling; 404, 400 and 500 map to messages,
		// any other value shows the login page without one.
		String errormsg = httpServletReq.getParameter("secsignid-handleerror");
		
		// Only these three values change the message.
		if(errormsg.equals("404")) {
			context.put("errormsg", i18nResolver.getText("secsignid.messages.error.session.not.found"));
		}
		
		if(errormsg.equals("400")) {
			context.put("errormsg", i18nResolver.getText("secsignid.messages.error.session.bad"));
		}
		
		if(errormsg.equals("500")) {
			context.put("errormsg", i18nResolver.getText("secsignid.messages.error.session.error"));
		}
		
		// The page chosen by renderLogin still depends on the session state.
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
		// Polled by the access-pass page: stores the server's state in the session for
		// handleSessionState and returns it as JSON.
		HttpSession session = httpServletReq.getSession();
		String authSessionId = (String)BelvoLixIDHttpSessionUtil.getAttribute(session,
				AUTH_SESSION_ID_KEY);
		
		if (authSessionId == null)	{
			logger.debug("No Auth Session ID was found");
			// A missing id is sent to the server as the text null; the resulting REST error comes
			// back as success false.
			authSessionId = "null";
		}

		try	{
			BelvoLixIDRESTCheckAuthSessionStateResponse sessionStateResponse = 
					BelvoLixIDServerRESTConnector.checkAuth(authSessionId);
			// Kept for handleSessionState, which decides the outcome from this value.
			BelvoLixIDHttpSessionUtil.setAttribute(session, 
					AUTH_SESSION_STATE_KEY, 
					sessionStateResponse.getAuthSessionStateValue());
			
			JSONObject answerObject = new JSONObject();
			answerObject.put("success", true);
			answerObject.put("authSessionState", sessionStateResponse.getAuthSessionStateValue());
			// The JSON carries success and authSessionState.
			httpServletResp.setContentType("application/json");
			httpServletResp.getWriter().write(answerObject.toString());
			return;
		}
		catch (BelvoLixIDRESTException e) {
			JSONObject answerObject = new JSONObject();
			try {
				// Errors return success false with the message.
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
			// A JSON failure on the success path returns without writing a body.
			return;
		}
	}


    /**
     * Last step of an auth session after polling reported a state. The session keys are removed
     * first, so the state is handled once. An accepted session maps the ID to a user, marks
     * two-step active, turns any pending token authorisation into an access token, and then hands
     * over to a pending activation or logs the user in and redirects; other states show their
     * message.
     */
    private void handleSessionState(HttpServletRequest httpServletReq, HttpServletResponse httpServletResp, HashMap<String, Object> context) throws IOException {
        HttpSession session = httpServletReq.getSession();
        // Unboxing needs handleCheckAuth to have stored a state earlier in this session.
        int sessionState = (Integer)BelvoLixIDHttpSessionUtil.getAttribute(session, AUTH_SESSION_STATE_KEY);
        String secsignidAuthed = (String)BelvoLixIDHttpSessionUtil.getAttribute(session, AUTH_SESSION_BELVOLIX_ID_KEY);
        // Removed before handling so a repeated post cannot run the accepted case twice.
        BelvoLixIDHttpSessionUtil.removeAttribute(session, AUTH_SESSION_ID_KEY, AUTH_SESSION_ICON_KEY, AUTH_SESSION_BELVOLIX_ID_KEY, AUTH_SESSION_USERNAME_KEY, AUTH_SESSION_STATE_KEY);

        User user = null;
        String userKey = null;
        // The numbers are state values reported by the server.
        switch (sessionState) {
            // authentication session was accepted
            case 3:
                // An ID linked in this login through the QR or add-ID dialog is found in
                // tempMappings and only now saved for the user, with audit entry and mails; an ID
                // already stored is found through its mapping key.
                if( this.tempMappings.containsKey(secsignidAuthed) ){
                    try {
                        // The user key was stored when the dialog started the session.
                        userKey = this.tempMappings.get(secsignidAuthed);
                        user = this.dataAccessor.getUserForKeyFirst(userKey);

                        if (user == null) {
                            renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.action.noappuser", null, context);
                            return;
                        }

                        // The new ID is bound to the user only after the device confirmation
                        // succeeded.
                        this.dataAccessor.saveBelvoLixIDForUserKey(userKey, user.getDirectoryId(), secsignidAuthed);
                        this.dataAccessor.logAutomaticUserChangeToAuditLog(userKey, user.getDirectoryId(), secsignidAuthed, httpServletReq.getRemoteAddr());
                        if (BelvoLixIDCommonStaticAccessor.getInformUser()) {
                            this.dataAccessor.mailChangeBelvoLixIDToUser(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(),secsignidAuthed);
                        }
                        if (BelvoLixIDCommonStaticAccessor.getInformAdmin()
                                && BelvoLixIDCommonStaticAccessor.isUserObserved(this.dataAccessor.getGroupMappingKeysForUserKey(userKey, user.getDirectoryId()))) {
                            this.dataAccessor.mailChangeBelvoLixIDToInformGroup(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), secsignidAuthed);
                        }

                        //mark two-step authentication as active for the user
                        BelvoLixID2FAActivatedSettings activatedSettings = get2FAActivatedSettingsFromUserKey(httpServletReq, userKey, user.getDirectoryId());
                        // The confirmed session proves two-step works for this user.
                        activatedSettings.setTwoStepActive(true);
                        this.dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), activatedSettings);

                    } catch (OperationFailedException e) {
                        logger.error("OperationFailedException on saveMappings on handleSessionState");
                        logger.error(e.getMessage(), e);
                        renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.crowd.failed", null, context);
                        return;
                    } catch (com.atlassian.crowd.exception.runtime.OperationFailedException e) {
                        logger.error("runtime.OperationFailedException on saveMappings on handleSessionState");
                        logger.error(e.getMessage(), e);
                        renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.crowd.failed", null, context);
                        return;
                    } catch (Exception e) {
                        logger.error("ApplicationPermissionException on saveMappings on handleSessionState");
                        logger.error(e.getMessage(), e);
                        renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.crowd.failed", null, context);
                        return;
                    }
                }
                else{
                    try {
                        // The mapping key is split to get the user key.
                        String mappingKey = this.dataAccessor.getMappingKeyForBelvoLixID(secsignidAuthed);
                        userKey = BelvoLixIDMappingUtils.getUserKeyFromMappingKey(mappingKey);
                        user = this.dataAccessor.getUserForKeyFirst(userKey);

                        if (user == null) {
                            renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.action.noappuser", null, context);
                            return;
                        }

                        //mark two-step authentication as active for the user
                        BelvoLixID2FAActivatedSettings activatedSettings = get2FAActivatedSettingsFromUserKey(httpServletReq, userKey, user.getDirectoryId());
                        // Marks two-step active, since the auth session was confirmed.
                        activatedSettings.setTwoStepActive(true);
                        this.dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), activatedSettings);

                    } catch (OperationFailedException operationFailedException) {
                        logger.error("OperationFailedException on handleSessionState " + operationFailedException.getMessage());
                        // Logs the stack frames one per line.
                        printStackTrace(operationFailedException.getStackTrace());
                        renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.crowd.failed", null, context);
                        return;
                    } catch (DirectoryPermissionException directoryPermissionException) {
                        logger.error("DirectoryPermissionException on handleSessionState " + directoryPermissionException.getMessage());
                        printStackTrace(directoryPermissionException.getStackTrace());
                        renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.crowd.failed", null, context);
                        return;
                    } catch (ApplicationPermissionException applicationPermissionException) {
                        logger.error("ApplicationPermissionException on handleSessionState " + applicationPermissionException.getMessage());
                        printStackTrace(applicationPermissionException.getStackTrace());
                        renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.crowd.failed", null, context);
                        return;
                    } catch (InvalidAuthenticationException e) {
                        logger.error("InvalidAuthenticationException on handleSessionState " + e.getMessage());
                        printStackTrace(e.getStackTrace());
                        renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.crowd.failed", null, context);
                        return;
                    } catch (UserNotFoundException e) {
                        logger.error("UserNotFoundException on handleSessionState " + e.getMessage());
                        printStackTrace(e.getStackTrace());
                        renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.crowd.failed", null, context);
                        return;
                    } catch (DirectoryNotFoundException e) {
                        logger.error("DirectoryNotFoundException on handleSessionState " + e.getMessage());
                        printStackTrace(e.getStackTrace());
                        renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.crowd.failed", null, context);
                        return;
                    } catch (BelvoLixIDRESTException e) {
                        logger.error("BelvoLixIDRESTException on handleSessionState " + e.getMessage());
                        printStackTrace(e.getStackTrace());
                        renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.crowd.failed", null, context);
                        return;
                    }
                }
                // Removed whichever branch ran.
                this.tempMappings.remove(secsignidAuthed);
                // No user was loaded: nothing more to do.
                if(user == null) return;
                logger.info("auth session authenticated, login belvolix id '" + secsignidAuthed + "' assigned to app user '" + user.getName() + "'");

                // Removes the created-user entry keyed by the username.
                this.dataAccessor.deleteUserCreated(user.getName());

                // Turns a token authorisation started in startAuth into an access token stored in
                // the session, for the method set up next; without one nothing happens.
                this.requestAccessTokenForTwoStepAuthentication(httpServletReq);

                //Activate method, integrated in handleActivatingInactiveMethod

                if (this.handleActivatingInactiveMethod(httpServletReq, httpServletResp, TWO_STEP_KEY, context)){
                    return;
                }

                // Reached only when no other method waits for activation.
                if (this.loginApplicationUser(user, httpServletReq, httpServletResp)) {

                    try {
                        // With a proxy header the stored text keeps both the peer address and the
                        // forwarded chain.
                        if (httpServletReq.getHeader("X-Forwarded-For") != null) {
                            String[] clientIpAddresses = httpServletReq.getHeader("X-Forwarded-For")
                                .split(",");
                        this.dataAccessor.saveIPForUserKey(userKey, user.getDirectoryId(),
                                "IP: " + httpServletReq.getRemoteAddr() + " Forwarded-For:" + BelvoLixIDMappingUtils.arrayToString(clientIpAddresses));
                        } else {
                            this.dataAccessor.saveIPForUserKey(userKey, user.getDirectoryId(), httpServletReq.getRemoteAddr());
                        }
                        // Recorded inside the same try block, so a failure while storing the IP
                        // also skips recording the last method.
                        this.dataAccessor.saveLastMethodUsed(userKey, user.getDirectoryId(), TWO_STEP_KEY);
                    } catch (Exception e) {
                        logger.error("Exception on saving IP-Mapping: " + e.getLocalizedMessage());
                    }

                    this.dataAccessor.deleteUserCreated(userKey);

                    // Drops the cached settings so the next request rereads them.
                    clearAllSettingsFromSession(httpServletReq, userKey, user.getDirectoryId());

                    // Create TrustDevice Token (if method is activated)
                    createTrustDeviceTokenIfActive(userKey, user.getDirectoryId(), httpServletReq, httpServletResp);

                    if (handleSAMLLogin(httpServletReq, httpServletResp)) {
                        logger.debug("Processed SAML Request. Redirect to SAML Service Provider.");
                        return;
                    }

                    sendRedirect(httpServletReq, httpServletResp);
                    return;
                } else {
                    renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.login.contact.admin", null, context);
                    return;
                }
            // Each other state maps to one message key; an unknown value shows the invalid-session
            // message.
            case 2:
                renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.session.expired", null, context);
                return;
            case 4:
                renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.session.denied", null, context);
                return;
            case 5:
                renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.session.suspended", null, context);
                return;
            case 6:
                renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.warning.canceled", null, context);
                return;
            // Any other value is treated as an invalid session.
            default:
                renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.session.invalid", null, context);
        }
    }

    /**
     * Writes each frame to the error log on its own line.
     */
    private void printStackTrace(StackTraceElement[] stackTrace)
    {
        for(StackTraceElement stackTraceElement : stackTrace){
            logger.error(stackTraceElement.toString());
        }
    }

    /**
     * <p>
     * Checks if the remoteAddress of a HttpServletReqest is in range of the IP's
     * configured in the BelvoLixIDCommonStaticAccessor
     * </p>
     *
     * @param httpServletReq the incoming request
     * @return true or false
     */
    private boolean checkRemoteAddressInSafeZone(HttpServletRequest httpServletReq) {
        List<String> ipRangesArray = BelvoLixIDCommonStaticAccessor.getIPRanges();
        logger.debug("IP-Ranges defined for DMZ were set to '" + ipRangesArray.toString() + "'");

        // With forwarded headers trusted, the last X-Forwarded-For entry, the one the nearest
        // proxy added, is matched; without the header the peer address is used.
        if (BelvoLixIDCommonStaticAccessor.getUseForwardedHeader()) {
            String[] xForwardedFor = null;
            if (httpServletReq.getHeader("X-Forwarded-For") != null) {
                //Log the Forwarded-For-Header
                logger.debug("Request has set header field X-Forwarded-For to '" + httpServletReq.getHeader("X-Forwarded-For") + "'");

                //Get and clean IP-Adresses
                LinkedList<String> clientIpAddrList = new LinkedList<String>();
                // Blank entries are dropped after trimming: "a, ,b" gives a and b.
                String[] clientIpAddresses = httpServletReq.getHeader("X-Forwarded-For").split(",");
                for (String clientIpAddress : clientIpAddresses) {
                    String clientIpAddrTrimmed = clientIpAddress.trim();
                    if (!clientIpAddrTrimmed.isEmpty()) {
                        clientIpAddrList.add(clientIpAddrTrimmed);
                    }
                }

                //Create Array for for-statement
                xForwardedFor = clientIpAddrList.toArray(new String[clientIpAddrList.size()]);

                // A header with only blank entries matches nothing and the method returns false.
                if (xForwardedFor != null && xForwardedFor.length > 0) {
                    InetAddress subnetAddress;
                    //If IP Address exist, check if the client IP appended by the nearest proxy is in whitelist
                    String forwardedFor = xForwardedFor[xForwardedFor.length - 1];
                    {

                        for (String ipInRange : ipRangesArray) {
                            if (!ipInRange.equals("")) {
                                int suffixIndex = ipInRange.indexOf("/");

                                //IPRanges should have suffixes so ignore entries without suffixes
                                if (suffixIndex < 1) {
                                    continue;
                                }

                                String subnetIP = ipInRange.substring(0, suffixIndex);
                                // The text after the slash is the prefix length handed to the
                                // subnet test.
                                int suffixInt = Integer.parseInt(ipInRange.substring(suffixIndex + 1, ipInRange.length()));
                                try {
                                    subnetAddress = InetAddress.getByName(subnetIP);
                                } catch (UnknownHostException ex) {
                                    logger.error(ex.getMessage());
                                    // An unresolvable subnet entry ends the whole check with false
                                    // instead of trying later entries.
                                    return false;
                                }

                                //Try to convert IP to InetAddress
                                InetAddress forwardedIpAddress;
                                try {
                                    // A failure converting the forwarded address is logged and the
                                    // loop moves to the next range.
                                    forwardedIpAddress = InetAddress.getByName(forwardedFor); //convert String to InetAddress
                                    if (BelvoLixIDIPHelper.isHostAddressInSubnet(forwardedIpAddress, subnetAddress, suffixInt)) {
                                        return true;
                                    }
                                } catch (Exception ex) {
                                    logger.error(ex.getMessage());
                                }
                            }
                        }
                    }
                }

            } else {
                // No forwarded header: the peer address is matched instead.
                String ip = httpServletReq.getRemoteAddr();
                InetAddress hostAddress = null;
                try {
                    hostAddress = InetAddress.getByName(ip);
                } catch (UnknownHostException ex) {
                    logger.error(ex.getMessage());
                    // An unresolvable peer address ends the check with false.
                    return false;
                }

                logger.debug("Request has has remoteAddresse set to '" + hostAddress + "'");
                // Same range parsing and matching as above, against the peer address.
                for (String ipInRange : ipRangesArray) {
                    if (!ipInRange.equals("")) {
                        int suffixIndex = ipInRange.indexOf("/");

                        //IPRanges should have suffixes so ignore entries without suffixes
                        if (suffixIndex < 1) {
                            continue;
                        }

                        String subnetIP = ipInRange.substring(0, suffixIndex);
                        int suffixInt = Integer.parseInt(ipInRange.substring(suffixIndex + 1, ipInRange.length()));
                        InetAddress subnetAddress;
                        try {
                            subnetAddress = InetAddress.getByName(subnetIP);
                        } catch (UnknownHostException ex) {
                            logger.error(ex.getMessage());
                            return false;
                        }

                        if (BelvoLixIDIPHelper.isHostAddressInSubnet(hostAddress, subnetAddress, suffixInt)) {
                            return true;
                        }
                    }
                }
            }
        } else {
            //If X-Forwarded-For is not support, force request to LocalAdress
            String ip = httpServletReq.getRemoteAddr();
            // The peer address is resolved once before the range loop.
            InetAddress hostAddress = null;
            try {
                hostAddress = InetAddress.getByName(ip);
            } catch (UnknownHostException ex) {
                logger.error(ex.getMessage());
                return false;
            }
            logger.debug("Request has has remoteAddresse set to '" + hostAddress + "'");

            // Ranges are tried in order and the first match wins.
            for (String ipInRange : ipRangesArray) {
                if (!ipInRange.equals("")) {
                    int suffixIndex = ipInRange.indexOf("/");

                    //IPRanges should have suffixes so ignore entries without suffixes
                    if (suffixIndex < 1) {
                        continue;
                    }

                    String subnetIP = ipInRange.substring(0, suffixIndex);
                    int suffixInt = Integer.parseInt(ipInRange.substring(suffixIndex + 1, ipInRange.length()));
                    InetAddress subnetAddress;
                    try {
                        subnetAddress = InetAddress.getByName(subnetIP);
                    } catch (UnknownHostException ex) {
                        logger.error(ex.getMessage());
                        return false;
                    }

                    if (BelvoLixIDIPHelper.isHostAddressInSubnet(hostAddress, subnetAddress, suffixInt)) {
                        return true;
                    }
                }
            }
        }
        // No range matched.
        return false;
    }

    /**
     * Creates the host login without a password once a second factor has passed; any exception
     * means failure and is not logged here.
     */
    private boolean loginApplicationUser (User appUser, HttpServletRequest request, HttpServletResponse response) {
        try {
            logger.info("login application user '" + appUser.getName() + "'.");
            // The accessor does the host-specific login.
            this.dataAccessor.loginUserWithoutPassword(request, response, appUser);
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    /**
     * Creates the device confirmation for a BelvoLix ID and renders the access-pass page. When a
     * pending activation of another method needs an access token, the token authorisation is
     * requested and its auth session id used; otherwise a normal auth session is created, and a
     * frozen ID is refused. The session keys written here drive renderLogin, handleCheckAuth and
     * handleSessionState.
     */
    private void startAuth(HttpServletRequest httpServletReq, HttpServletResponse httpServletResp,String belvoLixId, String username, String userKey, long directoryId, HashMap<String, Object> context) throws RenderingException, IOException {
        String serviceName = BelvoLixIDCommonStaticAccessor.getServiceName();
        String serviceAddress = this.dataAccessor.getBaseUrl();

        // Reloaded here because the access-pass flag is sent with the new session.
        this.noAccesspass = BelvoLixIDCommonStaticAccessor.getNoAccessPass();
        BelvoLixIDRESTCreateAuthSessionResponse createAuthSessionResponse;

        try {
            // Also decides changeAllowed for the access-pass page; failure shows the no-login
            // error.
            this.fillContextWithAllowedOptions(httpServletReq, userKey, directoryId, context);
        }
        catch(Exception e){
            renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.user.nologin", null, context);
            return;
        }

        // create a new authentication session
        logger.info(
                "create a new authentication session for '" + belvoLixId + "' and service '" + serviceName + "."
        );

        try{
            // The pending activation decides whether a token authorisation is needed.
            BelvoLixIDRESTAuthenticationMethod methodToActivate = getAuthenticationMethodFromMethodToActivate(userKey, directoryId);
            //if BelvoLixID is not the method to activate and the server needs an access Token for the activation
            boolean accessTokenRequired = BelvoLixIDAuthenticationUtil.isAccessTokenRequiredForActivation(belvoLixId, methodToActivate);
            // When the ID itself is being set up, or no token is needed, the normal auth session
            // is used.
            if(accessTokenRequired && methodToActivate != BelvoLixIDRESTAuthenticationMethod.SEC_SIGN_ID){
                BelvoLixIDRESTAccessTokenAuthorizationResponse accessTokenResponse = this.requestAccessTokenAuthorization(httpServletReq, belvoLixId, BelvoLixIDRESTAuthenticationMethod.SEC_SIGN_ID, methodToActivate);

                HttpSession session = httpServletReq.getSession();
                // No icon is stored on this path, so the access-pass page shows none.
                BelvoLixIDHttpSessionUtil.setAttribute(
                        session, AUTH_SESSION_ID_KEY, String.valueOf(accessTokenResponse.getAuthSessionId()));
                BelvoLixIDHttpSessionUtil.setAttribute(
                        session, AUTH_SESSION_BELVOLIX_ID_KEY, belvoLixId);

                BelvoLixIDHttpSessionUtil.setAttribute(
                        session, AUTH_SESSION_USERNAME_KEY, username);

                context.put("secsignid", belvoLixId);
                // The access-pass page polls with this id.
                context.put("authsessionid", String.valueOf(accessTokenResponse.getAuthSessionId()));

                // Tells the template this session also authorises an access token.
                context.put("accessTokenAuthorization", Boolean.TRUE);
            }
            else {
                // The access-pass flag sent is the inverse of noAccesspass.
                createAuthSessionResponse = BelvoLixIDServerRESTConnector.getAuthSession(
                        belvoLixId,
                        serviceName,
                        serviceAddress,
                        !this.noAccesspass);

                // A frozen ID gets no session keys, so the next request shows the login form.
                if (createAuthSessionResponse.getFrozen()) {
                    renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.secsignid.frozen", null, context);
                    return;
                }

                HttpSession session = httpServletReq.getSession();
                // These keys make later requests recognise the pending session.
                BelvoLixIDHttpSessionUtil.setAttribute(
                        session, AUTH_SESSION_ID_KEY, String.valueOf(createAuthSessionResponse.getAuthSessionId()));
                BelvoLixIDHttpSessionUtil.setAttribute(
                        session, AUTH_SESSION_ICON_KEY, createAuthSessionResponse.getAuthSessionIconData());
                BelvoLixIDHttpSessionUtil.setAttribute(
                        session, AUTH_SESSION_BELVOLIX_ID_KEY, belvoLixId);

                BelvoLixIDHttpSessionUtil.setAttribute(
                        session, AUTH_SESSION_USERNAME_KEY, username);

                context.put("secsignid", belvoLixId);
                context.put("authsessionid", String.valueOf(createAuthSessionResponse.getAuthSessionId()));
                context.put("authsessionicondata", createAuthSessionResponse.getAuthSessionIconData());
            }
        }
        catch (  BelvoLixIDRESTException
                | InvalidAuthenticationException
                | OperationFailedException
                | ApplicationPermissionException
                | DirectoryNotFoundException
                | UserNotFoundException ex) {
            // The error is shown on the login page so another method can be picked.
            context.put("errormsg", ex.getMessage());
            //Render login again, so another method can be chosen.
            renderLogin(httpServletReq, httpServletResp, context);
            return;
        }

        // login page

        templateRenderer.render(this.getAccesspassTemplate(), context, httpServletResp.getWriter());
    }

    /**
     * Two-step OTP authentication: uses the user's first BelvoLix ID or, if the user has none,
     * creates one according to the configured auto fill mode, then prepares the TOTP setup
     * data when TOTP is not yet active and renders the TOTP login page.
     */
    private void handleTwoStepOTPAuth(HttpServletRequest httpServletReq, HttpServletResponse httpServletResp, User user, String userKey, HashMap<String, Object> context) throws RenderingException, IOException {

        // The TOTP page shows the username.
        context.put("username", user.getName());

        // May swap the stored ID before it is read, when the cloud checks require a new one.
        createNewIdForTOTPIfRequired(httpServletReq, userKey, user);

        String[] idArray = null;
        try {
            // Also refreshes changeAllowed for the TOTP page.
            String idString = dataAccessor.getBelvoLixIdStringForApplicationUserKey(userKey, user.getDirectoryId());
            idArray = BelvoLixIDMappingUtils.getArrayOfBelvoLixIds(idString);

            fillContextWithAllowedOptions(httpServletReq, userKey, user.getDirectoryId(), context);

        } catch (OperationFailedException e) {
            logger.debug("OperationFailedException on JiraLogin with twoStepAuth and no pwdallowed");
            renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.crowd.failed", null, context);
            return;
        } catch (ApplicationPermissionException e) {
            logger.debug("ApplicationPermissionException on JiraLogin with twoStepAuth and no pwdallowed");
            renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.crowd.failed", null, context);
            return;
        } catch (InvalidAuthenticationException e) {
            logger.debug("InvalidAuthenticationException on JiraLogin with twoStepAuth and no pwdallowed");
            renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.crowd.failed", null, context);
            return;
        } catch (UserNotFoundException e) {
            logger.debug("UserNotFoundException on JiraLogin with twoStepAuth and no pwdallowed");
            renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.crowd.failed", null, context);
            return;
        } catch (DirectoryNotFoundException e) {
            logger.debug("DirectoryNotFoundException on JiraLogin with twoStepAuth and no pwdallowed");
            renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.crowd.failed", null, context);
            return;
        } catch (BelvoLixIDRESTException e) {
            logger.error("BelvoLixIDRESTException on JiraLogin with twoStepAuth and no pwdallowed");
            renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.rest.normal.user", null, context);
            return;
        }

        // No stored ID: one is created per autofill mode, as in the mail flow; with no mode
        // enabled otpID stays empty.
        if(idArray == null || idArray.length == 0){

            // Stays empty when no autofill mode is enabled.
            String otpID = ""; //lets see, if auto fill is configured

            try{

                boolean autofillMail = BelvoLixIDCommonStaticAccessor.getAutoFillMail();
                boolean autofillUser = BelvoLixIDCommonStaticAccessor.getAutoFillUsername();
                boolean autofillUsercompany = BelvoLixIDCommonStaticAccessor.getAutoFillUsernameCompany();
                boolean autoFillPattern = BelvoLixIDCommonStaticAccessor.getAutoFillPattern();

                // Modes are checked in the order mail, username, username@company, pattern; only
                // the first enabled one runs.
                if(autofillMail){

                    if(!BelvoLixIDServerRESTConnector.checkBelvoLixID(user.getEmailAddress().toLowerCase())){
                        BelvoLixIDServerRESTConnector.createBelvoLixID(user.getEmailAddress().toLowerCase(), user.getEmailAddress());
                        dataAccessor.saveBelvoLixIDForUserKey(dataAccessor.getUserKeyForUsername(user.getName()), user.getDirectoryId(), user.getEmailAddress().toLowerCase());
                        dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), new BelvoLixID2FAActivatedSettings());
                        otpID = user.getEmailAddress().toLowerCase();
                        dataAccessor.logAutomaticUserChangeToAuditLog(userKey, user.getDirectoryId(), otpID, httpServletReq.getRemoteAddr());

                        if(BelvoLixIDCommonStaticAccessor.getInformUser()) {
                            dataAccessor.mailChangeBelvoLixIDToUser(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
                        }
                        if(BelvoLixIDCommonStaticAccessor.getInformAdmin() && BelvoLixIDCommonStaticAccessor.isUserObserved(dataAccessor.getGroupMappingKeysForUserKey(userKey, user.getDirectoryId()))) {
                            dataAccessor.mailChangeBelvoLixIDToInformGroup(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
                        }
                    }else{
                        int indexToAdd = 1;
                        // Taken IDs get the smallest free number appended, starting at 1.
                        while(BelvoLixIDServerRESTConnector.checkBelvoLixID(user.getEmailAddress().toLowerCase() + indexToAdd)){
                            indexToAdd++;
                        }

                        BelvoLixIDServerRESTConnector.createBelvoLixID(user.getEmailAddress().toLowerCase() + indexToAdd, user.getEmailAddress());
                        // The key is looked up by name again and the activation settings are reset
                        // for the new ID.
                        dataAccessor.saveBelvoLixIDForUserKey(dataAccessor.getUserKeyForUsername(user.getName()), user.getDirectoryId(), user.getEmailAddress().toLowerCase() + indexToAdd);
                        dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), new BelvoLixID2FAActivatedSettings());
                        otpID = user.getEmailAddress().toLowerCase() + indexToAdd;
                        dataAccessor.logAutomaticUserChangeToAuditLog(userKey, user.getDirectoryId(), otpID, httpServletReq.getRemoteAddr());

                        if(BelvoLixIDCommonStaticAccessor.getInformUser()) {
                            dataAccessor.mailChangeBelvoLixIDToUser(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
                        }
                        if(BelvoLixIDCommonStaticAccessor.getInformAdmin() && BelvoLixIDCommonStaticAccessor.isUserObserved(dataAccessor.getGroupMappingKeysForUserKey(userKey, user.getDirectoryId()))) {
                            dataAccessor.mailChangeBelvoLixIDToInformGroup(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
                        }
                    }
                }else if(autofillUser){
                    // Username form: lower case with spaces turned into underscores.
                    if(!BelvoLixIDServerRESTConnector.checkBelvoLixID(user.getName().toLowerCase().replace(" ", "_"))){
                        BelvoLixIDServerRESTConnector.createBelvoLixID(user.getName().toLowerCase().replace(" ", "_"), user.getEmailAddress());
                        dataAccessor.saveBelvoLixIDForUserKey(dataAccessor.getUserKeyForUsername(user.getName()), user.getDirectoryId(), user.getName().toLowerCase().replace(" ", "_"));
                        dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), new BelvoLixID2FAActivatedSettings());
                        otpID = user.getName().toLowerCase().replace(" ", "_");
                        dataAccessor.logAutomaticUserChangeToAuditLog(userKey, user.getDirectoryId(), otpID, httpServletReq.getRemoteAddr());

                        if(BelvoLixIDCommonStaticAccessor.getInformUser()) {
                            dataAccessor.mailChangeBelvoLixIDToUser(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
                        }
                        if(BelvoLixIDCommonStaticAccessor.getInformAdmin() && BelvoLixIDCommonStaticAccessor.isUserObserved(dataAccessor.getGroupMappingKeysForUserKey(userKey, user.getDirectoryId()))) {
                            dataAccessor.mailChangeBelvoLixIDToInformGroup(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
                        }
                    }else{

                        int indexToAdd = 1;
                        // Same suffix search on the username form.
                        while(BelvoLixIDServerRESTConnector.checkBelvoLixID(user.getName().toLowerCase().replace(" ", "_") + indexToAdd)){
                            indexToAdd++;
                        }

                        BelvoLixIDServerRESTConnector.createBelvoLixID(user.getName().toLowerCase().replace(" ", "_") + indexToAdd, user.getEmailAddress());
                        dataAccessor.saveBelvoLixIDForUserKey(dataAccessor.getUserKeyForUsername(user.getName()), user.getDirectoryId(), user.getName().toLowerCase().replace(" ", "_") + indexToAdd);
                        dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), new BelvoLixID2FAActivatedSettings());
                        otpID = user.getName().toLowerCase().replace(" ", "_") + indexToAdd;
                        dataAccessor.logAutomaticUserChangeToAuditLog(userKey, user.getDirectoryId(), otpID, httpServletReq.getRemoteAddr());

                        if(BelvoLixIDCommonStaticAccessor.getInformUser()) {
                            dataAccessor.mailChangeBelvoLixIDToUser(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
                        }
                        if(BelvoLixIDCommonStaticAccessor.getInformAdmin() && BelvoLixIDCommonStaticAccessor.isUserObserved(dataAccessor.getGroupMappingKeysForUserKey(userKey, user.getDirectoryId()))) {
                            dataAccessor.mailChangeBelvoLixIDToInformGroup(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
                        }
                    }
                }else if(autofillUsercompany){
                    // Company form: username form, @, then the cleaned company name.
                    if(!BelvoLixIDServerRESTConnector.checkBelvoLixID(user.getName().toLowerCase().replace(" ", "_") + "@" + BelvoLixIDCommonStaticAccessor.getCleanLowerCaseCompanyName())){
                        BelvoLixIDServerRESTConnector.createBelvoLixID(user.getName().toLowerCase().replace(" ", "_") + "@" + BelvoLixIDCommonStaticAccessor.getCleanLowerCaseCompanyName(), user.getEmailAddress());
                        dataAccessor.saveBelvoLixIDForUserKey(dataAccessor.getUserKeyForUsername(user.getName()), user.getDirectoryId(), user.getName().toLowerCase().replace(" ", "_") + "@" + BelvoLixIDCommonStaticAccessor.getCleanLowerCaseCompanyName());
                        dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), new BelvoLixID2FAActivatedSettings());
                        otpID = user.getName().toLowerCase().replace(" ", "_") + "@" + BelvoLixIDCommonStaticAccessor.getCleanLowerCaseCompanyName();
                        dataAccessor.logAutomaticUserChangeToAuditLog(userKey, user.getDirectoryId(), otpID, httpServletReq.getRemoteAddr());

                        if(BelvoLixIDCommonStaticAccessor.getInformUser()) {
                            dataAccessor.mailChangeBelvoLixIDToUser(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
                        }
                        if(BelvoLixIDCommonStaticAccessor.getInformAdmin() && BelvoLixIDCommonStaticAccessor.isUserObserved(dataAccessor.getGroupMappingKeysForUserKey(userKey, user.getDirectoryId()))) {
                            dataAccessor.mailChangeBelvoLixIDToInformGroup(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
                        }
                    }else{
                        int indexToAdd = 1;
                        // The number goes after the company part.
                        while(BelvoLixIDServerRESTConnector.checkBelvoLixID(user.getName().toLowerCase().replace(" ", "_") + "@" + BelvoLixIDCommonStaticAccessor.getCleanLowerCaseCompanyName() + indexToAdd)){
                            indexToAdd++;
                        }

                        BelvoLixIDServerRESTConnector.createBelvoLixID(user.getName().toLowerCase().replace(" ", "_") + "@" + BelvoLixIDCommonStaticAccessor.getCleanLowerCaseCompanyName() + indexToAdd, user.getEmailAddress());
                        dataAccessor.saveBelvoLixIDForUserKey(dataAccessor.getUserKeyForUsername(user.getName()), user.getDirectoryId(), user.getName().toLowerCase().replace(" ", "_") + "@" + BelvoLixIDCommonStaticAccessor.getCleanLowerCaseCompanyName() + indexToAdd);
                        dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), new BelvoLixID2FAActivatedSettings());
                        otpID = user.getName().toLowerCase().replace(" ", "_") + "@" + BelvoLixIDCommonStaticAccessor.getCleanLowerCaseCompanyName() + indexToAdd;
                        dataAccessor.logAutomaticUserChangeToAuditLog(userKey, user.getDirectoryId(), otpID, httpServletReq.getRemoteAddr());

                        if(BelvoLixIDCommonStaticAccessor.getInformUser()) {
                            dataAccessor.mailChangeBelvoLixIDToUser(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
                        }
                        if(BelvoLixIDCommonStaticAccessor.getInformAdmin() && BelvoLixIDCommonStaticAccessor.isUserObserved(dataAccessor.getGroupMappingKeysForUserKey(userKey, user.getDirectoryId()))) {
                            dataAccessor.mailChangeBelvoLixIDToInformGroup(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
                        }
                    }
                }else if(autoFillPattern){
                    // Pattern mode fills placeholders the same way as the mail flow.
                    String result = "";
                    String autoFillPatterPattern = BelvoLixIDCommonStaticAccessor.getAutoFillPatternPattern();
                    result = autoFillPatterPattern;
                    result = result.replace("%username%", user.getName().toLowerCase().replace(" ", "_"));
                    result = result.replace("%displayname%", user.getDisplayName().replace(" ", "").toLowerCase());
                    result = result.replace("%mail%", user.getEmailAddress().toLowerCase());
                    // %index% is removed; the number, if needed, goes at the end.
                    result = result.replace("%index%", "");
                    result = result.toLowerCase();
                    if(!BelvoLixIDServerRESTConnector.checkBelvoLixID(result)){
                        BelvoLixIDServerRESTConnector.createBelvoLixID(result, user.getEmailAddress());
                        dataAccessor.saveBelvoLixIDForUserKey(dataAccessor.getUserKeyForUsername(user.getName()), user.getDirectoryId(), result);
                        dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), new BelvoLixID2FAActivatedSettings());
                        otpID = result;
                        dataAccessor.logAutomaticUserChangeToAuditLog(userKey, user.getDirectoryId(), otpID, httpServletReq.getRemoteAddr());

                        if(BelvoLixIDCommonStaticAccessor.getInformUser()) {
                            dataAccessor.mailChangeBelvoLixIDToUser(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
                        }
                        if(BelvoLixIDCommonStaticAccessor.getInformAdmin() && BelvoLixIDCommonStaticAccessor.isUserObserved(dataAccessor.getGroupMappingKeysForUserKey(userKey, user.getDirectoryId()))) {
                            dataAccessor.mailChangeBelvoLixIDToInformGroup(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
                        }
                    }else{
                        int indexToAdd = 1;
                        // Suffix search appends the number to the filled pattern.
                        while(BelvoLixIDServerRESTConnector.checkBelvoLixID(result + indexToAdd)){
                            indexToAdd++;
                        }
                        BelvoLixIDServerRESTConnector.createBelvoLixID(result + indexToAdd, user.getEmailAddress());
                        dataAccessor.saveBelvoLixIDForUserKey(dataAccessor.getUserKeyForUsername(user.getName()), user.getDirectoryId(), result + indexToAdd);
                        dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), new BelvoLixID2FAActivatedSettings());
                        otpID = result + indexToAdd;
                        dataAccessor.logAutomaticUserChangeToAuditLog(userKey, user.getDirectoryId(), otpID, httpServletReq.getRemoteAddr());

                        if(BelvoLixIDCommonStaticAccessor.getInformUser()) {
                            dataAccessor.mailChangeBelvoLixIDToUser(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
                        }
                        if(BelvoLixIDCommonStaticAccessor.getInformAdmin() && BelvoLixIDCommonStaticAccessor.isUserObserved(dataAccessor.getGroupMappingKeysForUserKey(userKey, user.getDirectoryId()))) {
                            dataAccessor.mailChangeBelvoLixIDToInformGroup(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
                        }
                    }
                }
            }catch (BelvoLixIDRESTException e) {
                // Server failures show the REST error.
                logger.error(e.getMessage(), e);
                logger.error("BelvoLixIDRESTException on creating ID for OTP:" + e.getMessage());
                renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.rest.normal.user", null, context);
                return;
            } catch (OperationFailedException e) {
                // Host directory failures show the Crowd error.
                logger.error(e.getMessage(), e);
                logger.debug("OperationFailedException on creating ID for OTP:" + e.getMessage());
                renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.crowd.failed", null, context);
                return;
            } catch (ApplicationPermissionException e) {
                logger.error(e.getMessage(), e);
                logger.debug("ApplicationPermissionException on creating ID for OTP:" + e.getMessage());
                renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.crowd.failed", null, context);
                return;
            } catch (InvalidAuthenticationException e) {
                logger.error(e.getMessage(), e);
                logger.debug("InvalidAuthenticationException on creating ID for OTP:" + e.getMessage());
                renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.crowd.failed", null, context);
                return;
            } catch (DirectoryPermissionException e) {
                logger.error(e.getMessage(), e);
                logger.debug("DirectoryPermissionException on creating ID for OTP:" + e.getMessage());
                renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.crowd.failed", null, context);
                return;
            } catch (com.atlassian.crowd.exception.runtime.OperationFailedException e) {
                logger.error(e.getMessage(), e);
                logger.debug("runtime.OperationFailedException on creating ID for OTP:" + e.getMessage());
                renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.crowd.failed", null, context);
                return;
            } catch (OperationNotPermittedException e) {
                logger.error(e.getMessage(), e);
                logger.debug("OperationNotPermittedException on creating ID for OTP:" + e.getMessage());
                renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.crowd.failed", null, context);
                return;
            } catch (NamingException e) {
                logger.error(e.getMessage(), e);
                logger.debug("NamingException on creating ID for OTP:" + e.getMessage());
                renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.crowd.failed", null, context);
                return;
            } catch (DirectoryNotFoundException e) {
                logger.error(e.getMessage(), e);
                logger.debug("DirectoryNotFoundException on creating ID for OTP:" + e.getMessage());
                renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.crowd.failed", null, context);
                return;
            } catch (UserNotFoundException e) {
                logger.error(e.getMessage(), e);
                logger.debug("UserNotFoundException on creating ID for OTP:" + e.getMessage());
                renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.crowd.failed", null, context);
                return;
            }

            // Kept in the session for handleTOTPLogin, which checks the posted code against this
            // ID.
            BelvoLixIDHttpSessionUtil.setAttribute(httpServletReq.getSession(), BELVOLIX_ID_KEY, otpID);
            context.put("belvoLixID", otpID);

            boolean totpActive = false;
            try {
                try {
                    // Read failures leave totpActive false, so the setup QR code is fetched.
                    BelvoLixID2FAActivatedSettings activatedSettings = get2FAActivatedSettingsFromUserKey(httpServletReq, userKey, user.getDirectoryId());
                    totpActive = activatedSettings.isTotpActive();
                } catch (OperationFailedException e) {
                    logger.error("OperationFailedException on getTOTPActiveForUserKey on handleTwoStepOTPAuth");
                } catch (ApplicationPermissionException e) {
                    logger.error("ApplicationPermissionException on getTOTPActiveForUserKey on handleTwoStepOTPAuth");
                } catch (InvalidAuthenticationException e) {
                    logger.error("InvalidAuthenticationException on getTOTPActiveForUserKey on handleTwoStepOTPAuth");
                }
                // Setup data is needed only while TOTP is not yet active.
                if (!totpActive) {
                    // Fetching the setup passes the session access token, if an activation has
                    // authorised one.
                    BelvoLixIDRESTTOTPResponse totpResponse = BelvoLixIDServerRESTConnector.getTOTPQRCode(otpID, getAccessToken(httpServletReq));
                    String qrCode = totpResponse.getTotpQRCodeBase64();
                    String secretUrl = totpResponse.getTotpKeyUri();
                    // Both fields empty means the server returned no setup yet.
                    if (totpResponse.getTotpKeyUri().equals("") && totpResponse.getTotpQRCodeBase64().equals("")) {
                        logger.error("BelvoLixIDRESTException on getTOTPQRCode: No Code found, Server not ready?");
                        renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.rest.normal.user", null, context);
                        return;
                    } else {
                        context.put("totpQRUrl", secretUrl);
                        context.put("totpQRCode", qrCode);
                        try {
                            // Same secret extraction as in handleTOTPLogin: the text between
                            // secret= and the next ampersand.
                            int startIndex = secretUrl.indexOf("secret=") + 7;
                            int endIndex = secretUrl.indexOf("&", startIndex);
                            String secret = secretUrl.substring(startIndex, endIndex);
                            context.put("totpQRSecret", secret);

                        } catch (IndexOutOfBoundsException e) {
                            logger.error("BelvoLixIDRESTException on getTOTPQRCode: No Code found, Server not ready?");
                            renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.rest.normal.user", null, context);
                            return;
                        }
                    }
                }
            } catch (BelvoLixIDRESTException e) {
                logger.error("BelvoLixIDRESTException on getTOTPQRCode: "+e.getMessage());
                renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.rest.normal.user", i18nResolver.getText("secsignid.messages.error.rest.normal.user") + ":" + e.getMessage(), context);
                return;
            } catch (UserNotFoundException e) {
                // User or directory lookup failures only print a trace and the page still renders.
                e.printStackTrace();
            } catch (DirectoryNotFoundException e) {
                e.printStackTrace();
            }

            // The page either shows the setup QR code or just asks for a code.
            templateRenderer.render(getTOTPLoginTemplate(), context, httpServletResp.getWriter());

        } else {

            // the user already has a BelvoLix ID, the first one is used for OTP
            String belvoLixId = idArray[0];
            // Kept in the session for handleTOTPLogin.
            BelvoLixIDHttpSessionUtil.setAttribute(httpServletReq.getSession(), BELVOLIX_ID_KEY, belvoLixId);
            context.put("belvoLixID", belvoLixId);

            try {
                boolean totpActive = false;
                try {
                    BelvoLixID2FAActivatedSettings activatedSettings = get2FAActivatedSettingsFromUserKey(httpServletReq, userKey, user.getDirectoryId());
                    totpActive = activatedSettings.isTotpActive();
                } catch (OperationFailedException e) {
                    logger.error("OperationFailedException on getTOTPActiveForUserKey on handleTwoStepOTPAuth");
                } catch (ApplicationPermissionException e) {
                    logger.error("ApplicationPermissionException on getTOTPActiveForUserKey on handleTwoStepOTPAuth");
                } catch (InvalidAuthenticationException e) {
                    logger.error("InvalidAuthenticationException on getTOTPActiveForUserKey on handleTwoStepOTPAuth");
                }
                if (!totpActive) {
                    // Setup data is requested for the first stored ID.
                    BelvoLixIDRESTTOTPResponse totpResponse = BelvoLixIDServerRESTConnector.getTOTPQRCode(idArray[0], getAccessToken(httpServletReq));
                    String qrCode = totpResponse.getTotpQRCodeBase64();
                    String secretUrl = totpResponse.getTotpKeyUri();
                    if (totpResponse.getTotpKeyUri().equals("") && totpResponse.getTotpQRCodeBase64().equals("")) {
                        logger.error("BelvoLixIDRESTException on getTOTPQRCode: No Code found, Server not ready?");
                        renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.rest.normal.user", null, context);
                        return;
                    } else {
                        context.put("totpQRUrl", secretUrl);
                        context.put("totpQRCode", qrCode);
                        try {
                            int startIndex = secretUrl.indexOf("secret=") + 7;
                            int endIndex = secretUrl.indexOf("&", startIndex);
                            String secret = secretUrl.substring(startIndex, endIndex);
                            context.put("totpQRSecret", secret);

                        } catch (IndexOutOfBoundsException e) {
                            logger.error("BelvoLixIDRESTException on getTOTPQRCode: No Code found, Server not ready?");
                            renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.rest.normal.user", null, context);
                            return;
                        }
                    }
                }
            } catch (BelvoLixIDRESTException e) {
                logger.error("BelvoLixIDRESTException on getTOTPQRCode: "+e.getMessage());
                renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.rest.normal.user", i18nResolver.getText("secsignid.messages.error.rest.normal.user") + ":" + e.getMessage(), context);
                return;
            } catch (UserNotFoundException e) {
                e.printStackTrace();
            } catch (DirectoryNotFoundException e) {
                e.printStackTrace();
            }

            // Renders the code page for the existing ID.
            templateRenderer.render(getTOTPLoginTemplate(), context, httpServletResp.getWriter());
        }
    }

    
    /**
     * Handle a request from the QR code dialog
     * 
     * @param httpServletReq
     * @param httpServletResp
     * @param context
     * @throws IOException
     */
    private void handleQR(HttpServletRequest httpServletReq, HttpServletResponse httpServletResp, HashMap<String,Object> context) throws IOException
    {
        logger.debug("Handle QR on Authenticator");
        
        // User and key come from the session mapping.
        String userKey = BelvoLixIDAuthenticationUtil.getUserKeyFromRequest(httpServletReq);
        User user = BelvoLixIDAuthenticationUtil.getUserFromRequest(httpServletReq, dataAccessor);


        // what user pressed the cancel button for dialog?
        if(httpServletReq.getParameter("standard-id-cancel-button") != null) {
            logger.debug("Adding ID canceled on Authenticator");
            // The dialog was cancelled before any ID was chosen.
            context.put("warnmsg", i18nResolver.getText("secsignid.messages.error.secsignidassign.cancel"));
            context.put("warnmsgkey", "secsignid.messages.error.secsignidassign.cancel");
            renderLogin(httpServletReq, httpServletResp, context);
            return;
        }

        // user canceled the QR code: remove the assigned BelvoLix ID again
        if(httpServletReq.getParameter("standard-qrcode-cancel-button") != null) {
            logger.debug("Canceled QR on Authenticator");
            
            context.put("warnmsg", i18nResolver.getText("secsignid.messages.error.secsignidassign.cancel"));
            context.put("warnmsgkey", "secsignid.messages.error.secsignidassign.cancel");
            
            try {
                // An empty string clears the stored ID; activation settings are reset too, and the
                // dialog shows again so another ID can be entered.
                dataAccessor.saveBelvoLixIDForUserKey(userKey, user.getDirectoryId(), "");
                dataAccessor.logAutomaticUserChangeToAuditLog(userKey, user.getDirectoryId(), "", httpServletReq.getRemoteAddr());
                if(BelvoLixIDCommonStaticAccessor.getInformUser())
                    dataAccessor.mailChangeBelvoLixIDToUser(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), "");
                if(BelvoLixIDCommonStaticAccessor.getInformAdmin() && BelvoLixIDCommonStaticAccessor.isUserObserved(dataAccessor.getGroupMappingKeysForUserKey(userKey, user.getDirectoryId())))
                    dataAccessor.mailChangeBelvoLixIDToInformGroup(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), "");
                // Resets the activation state together with the cleared ID.
                dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), new BelvoLixID2FAActivatedSettings());
                
                // On success the ID dialog is rendered and the method returns. If an exception
                // occurs, the login is rendered with the error.
                templateRenderer.render(getIdDialogTemplate(), context, httpServletResp.getWriter());
                return;
            }
            catch(Exception e) {
                logger.debug("Problem deleting QR-Code for user: " + user.getName());
                renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.synch.normal.user", null, context);
                return;
            }
        }
            
        // QR code was scanned
        if(httpServletReq.getParameter("standard-qrcode-dialog-button") != null) {
            
            logger.debug("QRCode scanned on Authenticator");

            try {
                // The scanned ID is kept in tempMappings until handleSessionState sees the session
                // accepted; only then is it saved for the user.
                String idToAdd = httpServletReq.getParameter("belvolix_id");

                // A second scan for the same ID overwrites the user key.
                tempMappings.put(idToAdd, userKey);

                startAuth(httpServletReq, httpServletResp, idToAdd, user.getName(), userKey, user.getDirectoryId(), context);
                return;
            }
            catch(Exception e) {
                logger.debug("Problem deleting QR-Code for user: " + user.getName());
                renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.login.error", null, context);
                return;
            }
        }
        
        // The create button follows the same path: map, then start the auth session.
        if(httpServletReq.getParameter("standard-qrcode-dialog-button-create") != null) {
            String idToAdd = httpServletReq.getParameter("belvolix_id");

            try {
                tempMappings.put(idToAdd, userKey);
                startAuth(httpServletReq, httpServletResp, idToAdd, user.getName(), userKey, user.getDirectoryId(), context);
            } catch (Exception exception) {
                logger.debug("Problem deleting QR-Code for user: " + user.getName());
                renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.login.error", null, context);
            }
        }
    }
    
    /**
     * Handle a request from the add BelvoLix ID dialog
     * 
     * @param httpServletReq
     * @param httpServletResp
     * @param context
     * @throws IOException
     */
    private void handleDialog(HttpServletRequest httpServletReq, HttpServletResponse httpServletResp, HashMap<String,Object> context) throws IOException
    {
        logger.debug("Handle Dialog on Authenticator");
        
        // Tells the dialog template it is in add mode.
        context.put("add", true);
        
        String userKey = BelvoLixIDAuthenticationUtil.getUserKeyFromRequest(httpServletReq);
        User user = BelvoLixIDAuthenticationUtil.getUserFromRequest(httpServletReq, dataAccessor);

        // what user pressed the cancel button for dialog?
        if(httpServletReq.getParameter("standard-id-cancel-button") != null) {
            logger.debug("Dialog canceled on Authenticator");
            context.put("warnmsg", i18nResolver.getText("secsignid.messages.error.secsignidassign.cancel"));
            context.put("warnmsgkey", "secsignid.messages.error.secsignidassign.cancel");
            renderLogin(httpServletReq, httpServletResp, context);
            return;
        }
        
        
        /**
         * Add ID
         */
        
        String idToAdd = httpServletReq.getParameter("belvolix_id").toLowerCase();
        
        // Replaced by the accessor's result; only the first element is read.
        Object[] duplicateTest = new Object[3];
        try {
            // The first element of the result is the duplicate flag.
            duplicateTest = dataAccessor.checkDuplicates(idToAdd);
        }
        catch(OperationFailedException e) {
            logger.debug("OperationFailedException on Dialog on Authenticator");
            addErrorToContext("secsignid.messages.error.crowd.failed", null, context);
            templateRenderer.render(getIdDialogTemplate(), context, httpServletResp.getWriter());
            return;
        }
        catch(ApplicationPermissionException e){
            logger.debug("ApplicationPermissionException on Dialog on Authenticator");
            addErrorToContext("secsignid.messages.error.crowd.failed", null, context);
            templateRenderer.render(getIdDialogTemplate(), context, httpServletResp.getWriter());
            return;
        } 
        catch (InvalidAuthenticationException e) {
            logger.debug("InvalidAuthenticationException on Dialog on Authenticator");
            addErrorToContext("secsignid.messages.error.crowd.failed", null, context);
            templateRenderer.render(getIdDialogTemplate(), context, httpServletResp.getWriter());
            return;
        } catch (DirectoryNotFoundException e) {
            logger.debug("DirectoryNotFoundException on Dialog on Authenticator");
            addErrorToContext("secsignid.messages.error.crowd.failed", null, context);
            templateRenderer.render(getIdDialogTemplate(), context, httpServletResp.getWriter());
            return;
        }
        
        // An ID already mapped to a user cannot be linked again.
        boolean duplicate = (boolean) duplicateTest[0];
            
        if( duplicate ) {
            logger.debug("Duplicate found for BelvoLix ID " + idToAdd + " on Dialog on Authenticator");
            addErrorToContext("secsignid.dialog.addid.exists", null, context);
            templateRenderer.render(getIdDialogTemplate(), context, httpServletResp.getWriter());
            return;
        }
        
        // Checked after lower-casing, on the form that would be stored.
        if(BelvoLixIDCommonStaticAccessor.belvoLixIdContainsIllegalCharacters(idToAdd)) {
                
            logger.debug("Illegal Chars found for BelvoLix ID " + idToAdd + " on Dialog on Authenticator");
            addErrorToContext("secsignid.messages.error.illegalcharacters", null, context);
            templateRenderer.render(getIdDialogTemplate(), context, httpServletResp.getWriter());
            return;
        }
        
        boolean exist;
        try {
            // The ID must exist on the server before it can be linked.
            exist = BelvoLixIDServerRESTConnector.checkBelvoLixID(idToAdd);
        } catch(BelvoLixIDRESTException e) {
            
            addErrorToContext("secsignid.messages.error.rest.normal.user", i18nResolver.getText("secsignid.messages.error.rest.normal.user") + ":" + e.getMessage(), context);
            logger.debug("BelvoLixIDRESTException on Dialog on Authenticator: " + e.getMessage());
            templateRenderer.render(getIdDialogTemplate(), context, httpServletResp.getWriter());
            return;
        }
        if(!exist) {
            
            // The message names the ID that was not found.
            addErrorToContext("secsignid.messages.error.secsignid.notexisting", i18nResolver.getText("secsignid.messages.error.secsignid.notexisting", new Serializable[]{idToAdd}), context);
            logger.debug("BelvoLix ID " + idToAdd + " not exists on Dialog on Authenticator");
            templateRenderer.render(getIdDialogTemplate(), context, httpServletResp.getWriter());
            return;
        }
        
        try {
            // The device count decides whether the ID can confirm a session.
            BelvoLixIDRESTDevicesResponse devicesResponse = BelvoLixIDServerRESTConnector.getDevicesOfBelvoLixID(idToAdd);
            // An ID with no device cannot confirm an auth session, so it is treated like a missing
            // one.
            boolean restored = devicesResponse.getDeviceCount() != 0;
            if( !restored ) {
                
                addErrorToContext("secsignid.messages.error.secsignid.notexisting", i18nResolver.getText("secsignid.messages.error.secsignid.notexisting", new Serializable[]{idToAdd}), context);
                logger.debug("BelvoLix ID " + idToAdd + " not exists on Dialog on Authenticator");
                templateRenderer.render(getIdDialogTemplate(), context, httpServletResp.getWriter());
                return;
            }
        } catch(IOException e) {
            // The message names the ID that could not be checked.
            addErrorToContext("secsignid.messages.error.server.notreached", i18nResolver.getText("secsignid.messages.error.server.notreached", new Serializable[]{idToAdd}), context);
            logger.debug("IOException on Dialog on Authenticator");
            templateRenderer.render(getIdDialogTemplate(), context, httpServletResp.getWriter());
            return;
        } catch(BelvoLixIDRESTException e) {
            
            addErrorToContext("secsignid.messages.error.rest.normal.user", i18nResolver.getText("secsignid.messages.error.rest.normal.user") + ":" + e.getMessage(), context);
            logger.debug("BelvoLixIDRESTException on Dialog on Authenticator: " + e.getMessage());
            templateRenderer.render(getIdDialogTemplate(), context, httpServletResp.getWriter());
            return;
        }
        
        // The BelvoLix ID is mapped to the user key before authentication starts, so the ID can be
        // matched back to the user after the login. A second request for the same ID overwrites
        // the mapping.
        tempMappings.put(idToAdd, userKey);
        // The mapping is saved only after the device confirmation, in handleSessionState.
        startAuth(httpServletReq, httpServletResp, idToAdd, user.getName(), userKey, user.getDirectoryId(), context);
    }
    
    /**
     * The host accessor chooses the target.
     */
    private void sendRedirect(HttpServletRequest httpServletReq, HttpServletResponse httpServletResp) throws IOException {
        dataAccessor.sendRedirect(httpServletReq, httpServletResp);
    }
    

    /**
     * Puts both the key and the shown text; the text comes from the key unless one is given.
     */
    private void addErrorToContext(String errorMessageKey, String errorMessage, HashMap<String, Object> context) {
        context.put("errormsgkey", errorMessageKey);
        if(errorMessage == null)
            context.put("errormsg", i18nResolver.getText(errorMessageKey));
        else
            context.put("errormsg", errorMessage);
    }

    /**
     * Returns the stored trust token matching this browser's cookie, user and user agent, or null
     * when there is no cookie, no match or a lookup error.
     */
    private BelvoLixIDTrustDeviceToken getTrustDeviceTokenFromRequest(String userKey, long dirId, HttpServletRequest request) {
        Cookie[] cookies = request.getCookies();
        if(cookies == null)
            return null;

        String tokenValue = null;
        // The first cookie with the matching name wins.
        for(int i=0,size=cookies.length;i<size;i++) {
            Cookie cookie = cookies[i];
            // The cookie name ends with the lower-cased application name, for example
            // secsignid_trustdevicetoken_crowd, so each host application has its own cookie.
            if (cookie.getName().equals("secsignid_trustdevicetoken_" + dataAccessor.getApplication().toLowerCase())) {
                tokenValue = cookie.getValue();
                break;
            }
        }

        if(tokenValue == null)
            return null;

        // A missing or empty User-Agent is replaced by empty here and on creation, so both sides
        // use the same value.
        String userAgent = request.getHeader("User-Agent");
        if(userAgent == null || userAgent.equals(""))
            userAgent = "empty";

        try {
            // The accessor matches token, user and user agent.
            return dataAccessor.getTrustDeviceToken(userKey, dirId, tokenValue, userAgent);
        } catch (UserNotFoundException e) {
            logger.error("UserNotFoundException on getTrustDeviceTokenFromRequest");
            logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
            return null;
        } catch (OperationFailedException e) {
            logger.error("OperationFailedException on getTrustDeviceTokenFromRequest");
            logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
            return null;
        } catch (DirectoryNotFoundException e) {
            logger.error("DirectoryNotFoundException on getTrustDeviceTokenFromRequest");
            logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
            return null;
        } catch (InvalidAuthenticationException e) {
            logger.error("InvalidAuthenticationException on getTrustDeviceTokenFromRequest");
            logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
            return null;
        } catch (ApplicationPermissionException e) {
            logger.error("ApplicationPermissionException on getTrustDeviceTokenFromRequest");
            logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
            return null;
        } catch (DirectoryPermissionException e) {
            logger.error("DirectoryPermissionException on getTrustDeviceTokenFromRequest");
            logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
            return null;
        }
    }

    /**
     * Issues a trust-device cookie after a successful second factor when the user asked for it.
     */
    private void createTrustDeviceTokenIfActive(String userKey, long dirId, HttpServletRequest request, HttpServletResponse response) {

        // Set only by a checked trust option in the posted form.
        boolean trustDevice = request.getParameter("trustDevice") != null;

        if(!trustDevice)
            return;

        // The feature setting is checked again, in case it was switched off after the page was
        // shown.
        if(!BelvoLixIDCommonStaticAccessor.getTrustDeviceEnabled())
            return;

        String userAgent = request.getHeader("User-Agent");
        if(userAgent == null || userAgent.equals(""))
            userAgent = "empty";

        // Stays null on any error, and then no cookie is set.
        BelvoLixIDTrustDeviceToken token;
        try {
            token = dataAccessor.createTrustDeviceToken(userKey, dirId, userAgent);
        } catch (UserNotFoundException e) {
            logger.error("UserNotFoundException on createTrustDeviceTokenIfActive");
            logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
            token = null;
        } catch (OperationFailedException e) {
            logger.error("OperationFailedException on createTrustDeviceTokenIfActive");
            logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
            token = null;
        } catch (DirectoryNotFoundException e) {
            logger.error("DirectoryNotFoundException on createTrustDeviceTokenIfActive");
            logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
            token = null;
        } catch (InvalidAuthenticationException e) {
            logger.error("InvalidAuthenticationException on createTrustDeviceTokenIfActive");
            logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
            token = null;
        } catch (ApplicationPermissionException e) {
            logger.error("ApplicationPermissionException on createTrustDeviceTokenIfActive");
            logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
            token = null;
        } catch (DirectoryPermissionException e) {
            logger.error("DirectoryPermissionException on createTrustDeviceTokenIfActive");
            logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
            token = null;
        }

        // No token created: no cookie.
        if (token == null) {
            return;
        }

        // The name must match what getTrustDeviceTokenFromRequest looks for.
        Cookie cookie = new Cookie("secsignid_trustdevicetoken_" + dataAccessor.getApplication().toLowerCase(), token.getToken());
        // Path / makes the browser send the cookie for every path of the host.
        cookie.setPath("/");
        // Example: 30 days gives 30 times 86400, that is 2592000 seconds.
        cookie.setMaxAge(BelvoLixIDCommonStaticAccessor.getTrustDeviceDuration() * 24 * 60 * 60); // days to seconds
        response.addCookie(cookie);
    }

    /**
     * Maps the stored activation choice to the REST enum; null, none, empty or an unknown name
     * give UNKNOWN, and the two-step name id maps to SEC_SIGN_ID.
     */
    private BelvoLixIDRESTAuthenticationMethod getAuthenticationMethodFromMethodToActivate(String userKey, long directoryId) throws OperationFailedException, ApplicationPermissionException, InvalidAuthenticationException, DirectoryNotFoundException, UserNotFoundException {

        BelvoLixIDRESTAuthenticationMethod methodToActivate = BelvoLixIDRESTAuthenticationMethod.UNKNOWN;

        String selectedInactiveMethod = dataAccessor.getMethodToActivate(userKey, directoryId);
        // These values all mean no activation is pending.
        if (selectedInactiveMethod == null || selectedInactiveMethod.equals("none") || selectedInactiveMethod.equals("")) {
            methodToActivate = BelvoLixIDRESTAuthenticationMethod.UNKNOWN;
        } else {
            switch (selectedInactiveMethod) {
                case TWO_STEP_KEY:
                    methodToActivate = BelvoLixIDRESTAuthenticationMethod.SEC_SIGN_ID;
                    break;
                case TOTP_KEY:
                    methodToActivate = BelvoLixIDRESTAuthenticationMethod.TOTP;
                    break;
                case FIDO_KEY:
                    methodToActivate = BelvoLixIDRESTAuthenticationMethod.FIDO;
                    break;
                case MAIL_OTP_KEY:
                    methodToActivate = BelvoLixIDRESTAuthenticationMethod.MAIL_OTP;
                    break;
                default:
                    methodToActivate = BelvoLixIDRESTAuthenticationMethod.UNKNOWN;
                    break;
            }
        }

        return methodToActivate;
    }

    /**
     * Asks the server to authorise an access token: authenticationMethod is the factor the user
     * will pass, the capability what the token may set up. TOTP, the ID device and FIDO have their
     * own capability; anything else falls back to the ID device capability. The token id is kept
     * in the session for the later token request.
     */
    private BelvoLixIDRESTAccessTokenAuthorizationResponse requestAccessTokenAuthorization(HttpServletRequest request, String belvoLixId, BelvoLixIDRESTAuthenticationMethod authenticationMethod, BelvoLixIDRESTAuthenticationMethod methodToActivate) throws BelvoLixIDRESTException {

        // The capability follows the method to be activated, not the method being passed.
        BelvoLixIDRESTAccessTokenAuthorizationRequest.Capability capability;
        if(methodToActivate == BelvoLixIDRESTAuthenticationMethod.TOTP) {
            capability = BelvoLixIDRESTAccessTokenAuthorizationRequest.Capability.TOTP_SECRET;
        }
        else if(methodToActivate == BelvoLixIDRESTAuthenticationMethod.SEC_SIGN_ID) {
            capability = BelvoLixIDRESTAccessTokenAuthorizationRequest.Capability.SEC_SIGN_ID_DEVICE;
        }
        else if(methodToActivate == BelvoLixIDRESTAuthenticationMethod.FIDO) {
            capability = BelvoLixIDRESTAccessTokenAuthorizationRequest.Capability.FIDO_DEVICE;
        } else {
            // Mail OTP and UNKNOWN end here.
            logger.debug("No Capability was found for " + methodToActivate + ". Using " + BelvoLixIDRESTAccessTokenAuthorizationRequest.Capability.SEC_SIGN_ID_DEVICE);
            capability = BelvoLixIDRESTAccessTokenAuthorizationRequest.Capability.SEC_SIGN_ID_DEVICE;
        }

        // Server errors propagate to the caller.
        BelvoLixIDRESTAccessTokenAuthorizationResponse accessTokenAuthorizationResponse = BelvoLixIDServerRESTConnector.requestAccessTokenAuthorization(belvoLixId, authenticationMethod, capability);
        // Later read by getAccessTokenAuthorizationId to pick the token route.
        BelvoLixIDHttpSessionUtil.setAttribute(request.getSession(), ACCESS_TOKEN_AUTHORIZATION_ID_KEY, accessTokenAuthorizationResponse.getTokenId());

        return accessTokenAuthorizationResponse;

    }

    /**
     * Null when no token authorisation was requested in this session.
     */
    private String getAccessTokenAuthorizationId(HttpServletRequest request) {
        return (String) BelvoLixIDHttpSessionUtil.getAttribute(request.getSession(), ACCESS_TOKEN_AUTHORIZATION_ID_KEY);
    }

    /**
     * Called after an accepted auth session; with no stored authorisation id no token was asked
     * for. Failures are only logged.
     */
    private void requestAccessTokenForTwoStepAuthentication(HttpServletRequest request) {

        String tokenId = getAccessTokenAuthorizationId(request);
        // Nothing to exchange.
        if(tokenId == null)
            return;

        BelvoLixIDRESTAccessTokenRequest accessTokenRequest = new BelvoLixIDRESTAccessTokenRequest(tokenId);

        try {
            BelvoLixIDRESTAccessTokenResponse accessTokenResponse = BelvoLixIDServerRESTConnector.requestAccessToken(accessTokenRequest);
            BelvoLixIDHttpSessionUtil.setAttribute(request.getSession(), ACCESS_TOKEN_KEY, accessTokenResponse.getToken());
        } catch (BelvoLixIDRESTException e) {
            logger.error(e.getMessage(), e);
        }

    }

    
    /**
     * Spends the TOTP code on the token request; false when no authorisation id is stored or the
     * server rejects it, which handleTOTPLogin shows as a wrong code.
     */
    private boolean requestAccessTokenForTOTPAuthentication(HttpServletRequest request, String totp)
    {
        String tokenId = getAccessTokenAuthorizationId(request);
        
        if(tokenId == null)
            return false;
        
        BelvoLixIDRESTAccessTokenTOTPRequest accessTokenRequest = new BelvoLixIDRESTAccessTokenTOTPRequest(tokenId, totp);
        
        BelvoLixIDRESTAccessTokenResponse accessTokenResponse = null;
        
        try
        {
            accessTokenResponse = BelvoLixIDServerRESTConnector.requestAccessToken(accessTokenRequest);
            
            // Later setup calls read the token from the session.
            BelvoLixIDHttpSessionUtil.setAttribute(request.getSession(), ACCESS_TOKEN_KEY, accessTokenResponse.getToken());
            
            return true;
        }
        catch(BelvoLixIDRESTException e)
        {
            logger.error(e.getMessage(), e);
            return false;
        }
    }
    
    /**
     * FIDO counterpart: the browser's assertion fields are sent to get the token.
     */
    private boolean requestAccessTokenForFIDOAuthentication(HttpServletRequest request, String credentialId, String clientDataJson, String authenticatorData, String signature, String userHandle)
    {
        String tokenId = getAccessTokenAuthorizationId(request);
        
        if(tokenId == null)
            return false;
        
        // The assertion is bound to the stored authorisation id.
        BelvoLixIDRESTAccessTokenFIDORequest accessTokenRequest = new BelvoLixIDRESTAccessTokenFIDORequest(tokenId, credentialId, clientDataJson, authenticatorData, signature, userHandle);
        
        BelvoLixIDRESTAccessTokenResponse accessTokenResponse = null;
        
        try
        {
            accessTokenResponse = BelvoLixIDServerRESTConnector.requestAccessToken(accessTokenRequest);
            
            BelvoLixIDHttpSessionUtil.setAttribute(request.getSession(), ACCESS_TOKEN_KEY, accessTokenResponse.getToken());
            
            return true;
        }
        catch(BelvoLixIDRESTException e)
        {
            logger.error(e.getMessage(), e);
            return false;
        }
    }
    
    /**
     * Null until one of the token requests succeeded.
     */
    private String getAccessToken(HttpServletRequest request)
    {
        return (String)BelvoLixIDHttpSessionUtil.getAttribute(request.getSession(), ACCESS_TOKEN_KEY);
    }
    
    /**
     * Each template getter picks the newer Crowd-style layout when that setting is on, otherwise
     * the classic one.
     */
    private String getBelvoLixLoginTemplate()
    {
        if(BelvoLixIDCommonStaticAccessor.getUseNewCrowdLogin())
            return "/templates/login/secsignid-crowd-belvolix-login.vm";
        else
            return "/templates/login/login/secsignid-belvolix-login.vm";
    }
    
    /**
     * The default page of renderLogin, with password form and ID login.
     */
    private String getBothLoginTemplate()
    {
        if(BelvoLixIDCommonStaticAccessor.getUseNewCrowdLogin())
            return "/templates/login/secsignid-crowd-both-login.vm";
        else
            return "/templates/login/secsignid-both-login.vm";
    }
    
    /**
     * Password-only layout.
     */
    private String getNormalLoginTemplate()
    {
        if(BelvoLixIDCommonStaticAccessor.getUseNewCrowdLogin())
            return "/templates/login/secsignid-crowd-normal-login.vm";
        else
            return "/templates/login/secsignid-normal-login.vm";
    }

    /**
     * Shown by renderLogin for clients inside a configured range.
     */
    private String getSafeZoneLoginTemplate()
    {
        if(BelvoLixIDCommonStaticAccessor.getUseNewCrowdLogin())
            return "/templates/login/secsignid-crowd-safezone-login.vm";
        else
            return "/templates/login/secsignid-safezone-login.vm";
    }
    
    /**
     * Shown while an auth session waits for confirmation.
     */
    private String getAccesspassTemplate()
    {
        if(BelvoLixIDCommonStaticAccessor.getUseNewCrowdLogin())
            return "/templates/login/secsignid-crowd-accesspass.vm";
        else
            return "/templates/login/secsignid-accesspass.vm";
    }
    
    /**
     * Used for creating, linking and restoring an ID.
     */
    private String getIdDialogTemplate()
    {
        if(BelvoLixIDCommonStaticAccessor.getUseNewCrowdLogin())
            return "/templates/login/secsignid-crowd-add-id-dialog.vm";
        else
            return "/templates/login/secsignid-add-id-dialog.vm";
    }
    
    /**
     * Page where the user enters the mailed code.
     */
    private String getMailLoginTemplate()
    {
        if(BelvoLixIDCommonStaticAccessor.getUseNewCrowdLogin())
            return "/templates/login/secsignid-crowd-mail-login.vm";
        else
            return "/templates/login/secsignid-mail-login.vm";
    }
    
    /**
     * Page where the user enters the app code or scans the setup QR code.
     */
    private String getTOTPLoginTemplate()
    {
        if(BelvoLixIDCommonStaticAccessor.getUseNewCrowdLogin())
            return "/templates/login/secsignid-crowd-totp-login.vm";
        else
            return "/templates/login/secsignid-totp-login.vm";
    }
    
    /**
     * Page that runs FIDO registration or authentication in the browser.
     */
    private String getFIDOLoginTemplate()
    {
        if(BelvoLixIDCommonStaticAccessor.getUseNewCrowdLogin())
            return "/templates/login/secsignid-crowd-fido-login.vm";
        else
            return "/templates/login/secsignid-fido-login.vm";
    }
    
    /**
     * Page listing the methods to choose from.
     */
    private String getMethodSelectionTemplate()
    {
        if(BelvoLixIDCommonStaticAccessor.getUseNewCrowdLogin())
            return "/templates/login/secsignid-crowd-method-selection.vm";
        else
            return "/templates/login/secsignid-method-selection.vm";
    }
    
    // settings stored in the session are reused for two minutes before they are loaded again
    private BelvoLixID2FASettings get2FASettingsFromUserKey(HttpServletRequest request, String userKey, long dirid) throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException, DirectoryNotFoundException
    {
        // Cache keys join user key, directory id and a suffix: key ab with directory 10 gives
        // ab10settingstime.
        Object attributeTime = request.getSession().getAttribute(userKey + dirid + "settingstime");
        
        if(attributeTime != null)
        {
            Date timeNow = new Date();
            Date timeAttribute = (Date)attributeTime;
            
            // Example: stored 119 seconds ago is reused; 120 seconds or older is reloaded.
            if((timeNow.getTime() - timeAttribute.getTime()) < 120 * 1000)
            {
                Object fromSession = request.getSession().getAttribute(userKey + dirid + "2fasettings");
                if(fromSession != null)
                {
                    // Cached as text and parsed back, so each call gets a new object.
                    return new BelvoLixID2FASettings((String)fromSession);
                }
                else
                {
                    // A time without settings text reloads and stores both.
                    BelvoLixID2FASettings settings = dataAccessor.get2FASettingsFromUserKey(userKey, dirid);
                    request.getSession().setAttribute(userKey + dirid + "2fasettings", settings.toString());
                    request.getSession().setAttribute(userKey + dirid + "settingstime", new Date());
                    return settings;
                }
            }
            else
            {
                BelvoLixID2FASettings settings = dataAccessor.get2FASettingsFromUserKey(userKey, dirid);
                
                request.getSession().setAttribute(userKey + dirid + "2fasettings", settings.toString());
                request.getSession().setAttribute(userKey + dirid + "settingstime", new Date());
                
                return settings;
            }
        }
        else
        {
            // First call in this session: load and store settings and time.
            BelvoLixID2FASettings settings = dataAccessor.get2FASettingsFromUserKey(userKey, dirid);
            request.getSession().setAttribute(userKey + dirid + "2fasettings", settings.toString());
            request.getSession().setAttribute(userKey + dirid + "settingstime", new Date());
            return settings;
        }
    }
    
    // activated settings stored in the session are reused for two minutes before they are loaded again
    private BelvoLixID2FAActivatedSettings get2FAActivatedSettingsFromUserKey(HttpServletRequest request, String userKey, long dirid) throws OperationFailedException, ApplicationPermissionException, InvalidAuthenticationException, BelvoLixIDRESTException, UserNotFoundException, DirectoryNotFoundException
    {
        // Uses its own keys, separate from the settings cache above.
        Object attributeTime = request.getSession().getAttribute(userKey + dirid + "activatedsettingstime");
        
        if(attributeTime != null)
        {
            Date timeNow = new Date();
            Date timeAttribute = (Date)attributeTime;
            
            // Same two-minute rule; a change saved elsewhere may not be seen for up to two
            // minutes.
            if((timeNow.getTime() - timeAttribute.getTime()) < 120 * 1000)
            {
                Object fromSession = request.getSession().getAttribute(userKey + dirid + "2faactivatedsettings");
                if(fromSession != null)
                {
                    // Parsed from text, so changes to the result do not alter the cache.
                    return new BelvoLixID2FAActivatedSettings((String)fromSession);
                }
                else
                {
                    BelvoLixID2FAActivatedSettings settings = dataAccessor.get2FAActivatedSettingsFromUserKey(userKey, dirid);
                    request.getSession().setAttribute(userKey + dirid + "2faactivatedsettings", settings.toString());
                    request.getSession().setAttribute(userKey + dirid + "activatedsettingstime", new Date());
                    return settings;
                }
            }
            else
            {
                BelvoLixID2FAActivatedSettings settings = dataAccessor.get2FAActivatedSettingsFromUserKey(userKey, dirid);
                
                request.getSession().setAttribute(userKey + dirid + "2faactivatedsettings", settings.toString());
                request.getSession().setAttribute(userKey + dirid + "activatedsettingstime", new Date());
                
                return settings;
            }
        }
        else
        {
            BelvoLixID2FAActivatedSettings settings = dataAccessor.get2FAActivatedSettingsFromUserKey(userKey, dirid);
            request.getSession().setAttribute(userKey + dirid + "2faactivatedsettings", settings.toString());
            request.getSession().setAttribute(userKey + dirid + "activatedsettingstime", new Date());
            return settings;
        }
    }

    /**
     * Called after a successful second factor so the next request reloads both settings from the
     * accessor.
     */
    private void clearAllSettingsFromSession(HttpServletRequest request, String userKey, long dirid)
    {
        request.getSession().removeAttribute(userKey + dirid + "2faactivatedsettings");
        request.getSession().removeAttribute(userKey + dirid + "activatedsettingstime");
        
        request.getSession().removeAttribute(userKey + dirid + "2fasettings");
        request.getSession().removeAttribute(userKey + dirid + "settingstime");
    }

    /**
     * Stores ID and mail address in the session for handleExecuteMailLogin, which sends the code
     * when the page asks for it.
     */
    private void prepareAndRenderMailLogin(HttpServletRequest request, HttpServletResponse response, HashMap<String, Object> context, String belvoLixId, String email) throws IOException
    {
        context.put("belvoLixID", belvoLixId);
        
        HttpSession session = request.getSession();
        
        // Read and removed by handleExecuteMailLogin.
        session.setAttribute("mailotp.secsignid", belvoLixId);
        session.setAttribute("mailotp.email", email);
        
        templateRenderer.render(getMailLoginTemplate(), context, response.getWriter());
    }

    /**
     * Script call that sends the mail code. The stored values are removed first, so a second call
     * without a new render fails. Errors are stored as a message key for
     * handleExecuteMailLoginError and the JSON only says success or not.
     */
    private void handleExecuteMailLogin(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        HttpSession session = request.getSession();
        
        String belvoLixId = (String)session.getAttribute("mailotp.secsignid");
        String email = (String)session.getAttribute("mailotp.email");
        
        // Removed before the send, so each render allows one send.
        session.removeAttribute("mailotp.secsignid");
        session.removeAttribute("mailotp.email");
        
        // No stored values: the page was not rendered in this session, or the code was already
        // sent.
        if(belvoLixId == null || email == null)
        {
            session.setAttribute("mailotp.error", "secsignid.messages.error.crowd.failed");
            
            try
            {
                sendJSONSuccessResponse(response, false);
            }
            catch(JSONException e)
            {
                logger.error(e.getMessage(), e);
            }
            
            return;
        }
        else
        {
            try
            {
                // Stored under the key handleMailLogin reads when checking the code.
                BelvoLixIDHttpSessionUtil.setAttribute(session, BELVOLIX_ID_KEY, belvoLixId);
                // Failure is stored for the error page and reported as success false.
                BelvoLixIDServerRESTConnector.startMailAuth(belvoLixId, email);
            }
            catch(BelvoLixIDRESTException e)
            {
                session.setAttribute("mailotp.error", "secsignid.messages.error.rest.normal.user");
                
                try
                {
                    sendJSONSuccessResponse(response, false);
                }
                catch(JSONException e2)
                {
                    logger.error(e2.getMessage(), e2);
                }
                
                return;
            }
            
            try
            {
                sendJSONSuccessResponse(response, true);
            }
            catch(JSONException e)
            {
                logger.error(e.getMessage(), e);
            }
            
            return;
        }
    }

    /**
     * Shows the error stored by the failed send, or the Crowd error when none was stored; the
     * stored key is used only once.
     */
    private void handleExecuteMailLoginError(HttpServletRequest request, HttpServletResponse response, HashMap<String, Object> context) throws IOException
    {
        String error = (String)request.getSession().getAttribute("mailotp.error");
        request.getSession().removeAttribute("mailotp.error");
        
        // No stored error falls back to the Crowd message.
        if(error == null)
            error = "secsignid.messages.error.crowd.failed";
        
        renderLoginWithError(request, response, error, null, context);
    }

    /**
     * Writes a JSON object with the single key success.
     */
    private void sendJSONSuccessResponse(HttpServletResponse response, boolean success) throws IOException, JSONException
    {
        HashMap<String, Object> responseMap = new HashMap<>();
        
        responseMap.put("success", success);
        
        JSONObject obj = createJSONObjectFromMap(responseMap);
        
        sendJSONResponse(response, obj);
    }

    /**
     * Sets the JSON content type before writing the body.
     */
    private void sendJSONResponse(HttpServletResponse response, JSONObject object) throws IOException
    {
        response.setContentType("application/json");
        response.getWriter().write(object.toString());
    }

    /**
     * Copies each entry into a JSONObject; a value the library rejects raises JSONException.
     */
    private JSONObject createJSONObjectFromMap(Map<String, Object> map) throws JSONException
    {
        JSONObject object = new JSONObject();
        
        for(Map.Entry<String, Object> entry : map.entrySet())
        {
            object.put(entry.getKey(), entry.getValue());
        }
        
        return object;
    }
    
    /**
     * Runs only with the cloud server and a plugin PIN account. When mail OTP is the user's only
     * active method, an ID the server does not know is created again, and an ID that needs a token
     * but lists no authentication methods is replaced by a new autofill ID keeping the activation
     * settings. Errors are only logged.
     */
    private void createNewIdForMailOTPIfRequired(HttpServletRequest request, String userKey, User user)
    {
        if(!BelvoLixIDCommonStaticAccessor.isUsingCloudServer())
            return;
        
        if(!BelvoLixIDCommonStaticAccessor.hasPluginPinAccount())
            return;
        
        try
        {
            // No ID stored: nothing to check.
            String belvoLixId = BelvoLixIDAuthenticationUtil.getBelvoLixIdForUser(dataAccessor, user, userKey);
            
            if(belvoLixId == null)
                return;

            BelvoLixID2FAActivatedSettings activatedSettings = get2FAActivatedSettingsFromUserKey(request, userKey, user.getDirectoryId());
            
            // Applies only while mail OTP is active.
            if(!activatedSettings.isMailOtpActive())
                return;
            
            // Any other active method leaves the ID unchanged.
            if(activatedSettings.isTwoStepActive()
                    || activatedSettings.isTotpActive() 
                    || activatedSettings.isFidoActive())
                return;
            
            // Unknown on the server: create it and keep the mapping.
            if(!BelvoLixIDServerRESTConnector.checkBelvoLixID(belvoLixId))
            {
                BelvoLixIDServerRESTConnector.createBelvoLixID(belvoLixId, user.getEmailAddress());
                return;
            }
            
            // The info tells whether a token is needed and which methods the ID has.
            BelvoLixIDRESTAccessTokenInfoResponse infoResponse = BelvoLixIDServerRESTConnector.getAccessTokenInfo(belvoLixId);
            
            // An ID usable without a token needs no change.
            if(infoResponse.isAccessAllowedWithoutToken())
            {
                return;
            }
            
            // An ID with any authentication method is kept.
            if(infoResponse.getAuthenticationMethods().length > 0)
            {
                return;
            }
            
            // A new candidate ID comes from the helper's autofill rules.
            String newBelvoLixId = BelvoLixIDAuthenticationUtil.tryFindAutoFillBelvoLixId(user, true);
            
            BelvoLixIDAuthenticationUtil.saveBelvoLixIdForUser(request, dataAccessor, user, newBelvoLixId);
            // The current activation settings are saved again after the new ID is stored.
            dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), activatedSettings);
        }
        catch(ApplicationPermissionException | DirectoryNotFoundException | UserNotFoundException | OperationFailedException | InvalidAuthenticationException | BelvoLixIDRESTException | DirectoryPermissionException | OperationNotPermittedException | NamingException e)
        {
            logger.error("Couldn't check if new ID is required for Mail OTP");
            logger.error(e.getMessage(), e);
        }
    }
    
    /**
     * TOTP variant, applied only when no method is active at all. The ID is replaced when the
     * server needs a token and lists TOTP as its single method; an empty list or a list with other
     * methods keeps it.
     */
    private void createNewIdForTOTPIfRequired(HttpServletRequest request, String userKey, User user)
    {
        if(!BelvoLixIDCommonStaticAccessor.isUsingCloudServer())
            return;
        
        if(!BelvoLixIDCommonStaticAccessor.hasPluginPinAccount())
            return;
        
        try
        {
            String belvoLixId = BelvoLixIDAuthenticationUtil.getBelvoLixIdForUser(dataAccessor, user, userKey);
            
            if(belvoLixId == null)
                return;

            BelvoLixID2FAActivatedSettings activatedSettings = get2FAActivatedSettingsFromUserKey(request, userKey, user.getDirectoryId());
            
            // Any active method leaves the ID unchanged.
            if(activatedSettings.isMailOtpActive()
                || activatedSettings.isTwoStepActive()
                || activatedSettings.isTotpActive()
                || activatedSettings.isFidoActive())
                return;
            
            if(!BelvoLixIDServerRESTConnector.checkBelvoLixID(belvoLixId))
            {
                BelvoLixIDServerRESTConnector.createBelvoLixID(belvoLixId, user.getEmailAddress());
                return;
            }
            
            BelvoLixIDRESTAccessTokenInfoResponse infoResponse = BelvoLixIDServerRESTConnector.getAccessTokenInfo(belvoLixId);
            
            if(infoResponse.isAccessAllowedWithoutToken())
            {
                return;
            }
            
            // The list is checked for size and content.
            List<BelvoLixIDRESTAuthenticationMethod> authenticationMethods = Arrays.asList(infoResponse.getAuthenticationMethods());
            
            // More than one method: keep the ID.
            if(authenticationMethods.size() > 1)
            {
                return;
            }
            
            // A single method other than TOTP, or none at all: keep the ID.
            if(!authenticationMethods.contains(BelvoLixIDRESTAuthenticationMethod.TOTP))
            {
                return;
            }
            
            String newBelvoLixId = BelvoLixIDAuthenticationUtil.tryFindAutoFillBelvoLixId(user, true);
            
            BelvoLixIDAuthenticationUtil.saveBelvoLixIdForUser(request, dataAccessor, user, newBelvoLixId);
            // The activation settings are saved again after the new ID is stored.
            dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), activatedSettings);
        }
        catch(ApplicationPermissionException | DirectoryNotFoundException | UserNotFoundException | OperationFailedException | InvalidAuthenticationException | BelvoLixIDRESTException | DirectoryPermissionException | OperationNotPermittedException | NamingException e)
        {
            logger.error("Couldn't check if new ID is required for Mail OTP");
            logger.error(e.getMessage(), e);
        }
    }
}
