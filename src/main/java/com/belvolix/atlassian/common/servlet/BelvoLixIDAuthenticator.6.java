package com.belvolix.atlassian.common.servlet;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.InvalidAuthenticationException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.OperationNotPermittedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryPermissionException;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.RenderingException;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.belvolix.atlassian.common.accessor.BelvoLixIDCommonStaticAccessor;
import com.belvolix.atlassian.common.data.BelvoLixID2FAActivatedSettings;
import com.belvolix.atlassian.common.interfaces.BelvoLixIDDataAccessor;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTAccessTokenAuthorizationResponse;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTAuthenticationMethod;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTException;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTFIDOAuthenticateStartResponse;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTFIDORegisterStartResponse;
import com.belvolix.atlassian.common.rest.BelvoLixIDServerRESTConnector;
import com.belvolix.atlassian.common.util.BelvoLixIDAuthenticationUtil;
import com.belvolix.atlassian.common.util.BelvoLixIDMappingUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;

import javax.naming.NamingException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet for the BelvoLixID login flow: maps the password filter's result to a page or redirect,
 * forwards to a pending SAML request, and serves the FIDO register and authenticate steps as JSON.
 */
public class BelvoLixIDAuthenticator
    extends HttpServlet
{
    private static final Logger logger = LoggerFactory.getLogger(BelvoLixIDAuthenticator.class);

    private final TemplateRenderer templateRenderer;
    private final I18nResolver i18nResolver;
    private BelvoLixIDDataAccessor dataAccessor;

    /**
     * Maps the login filter's result string to a response. Exactly one render or redirect happens
     * per call; the "success" branch may answer with either the SAML redirect or the normal
     * redirect, never both.
     */
    private void handleFilterResultJira(HttpServletRequest httpServletReq, HttpServletResponse httpServletResp, String filterResult, HashMap<String, Object> context) throws IOException {
        // A null result is treated the same as "failed", so a missing filter result never counts
        // as a successful login.
        if (filterResult == null || filterResult.equals("failed")) {
            logger.debug("check for Captcha needed");
            if (dataAccessor.checkForElevatedSecurityCheck(httpServletReq, httpServletResp)) {
                logger.debug("User needs Captcha");
                dataAccessor.prepareContextForCaptcha(httpServletReq, context);
                String reason = dataAccessor.getLoginReason(httpServletReq, httpServletResp, getServletContext());
                // Assumes getLoginReason never returns null; a null here would throw before any
                // page is rendered.
                if (reason.equals("error")) {
                    logger.debug("reason is LOGIN_ERROR -> wrong captcha");
                    context.put("captchaError",
                            i18nResolver.getText("secsignid.messages.error.wrongcaptcha"));
                }
                logger.debug("render Login with Error for LOGIN_ERROR -> show captcha");
                // Once a captcha is required, the combined user/password/captcha message is shown
                // instead of the plain wrong-password message, and the method returns so only one
                // page is written.
                renderLoginWithError(httpServletReq, httpServletResp,
                        "secsignid.messages.error.wronguserpwdcaptcha", null, context);
                return;
            }
            logger.debug("Wrong username/password");
            renderLoginWithError(httpServletReq, httpServletResp,
                    "secsignid.messages.error.wronguserpwd", null, context);
        } else if (filterResult.equals("auth_error_type")) {
            // Only Crowd gets the renew-password form for this result; every other application
            // treats it as a wrong user name or password.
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

            String username = getUsernameFromRequest(httpServletReq);
            String userKey = dataAccessor.getUserKeyForUsername(username);

            // Saving the client IP is best effort. Any failure, including a null user from the
            // lookup, is logged and swallowed so the login itself still goes on.
            try {
                User user;
                user = dataAccessor.getUserForKeyFirst(userKey);
                if (httpServletReq.getHeader("X-Forwarded-For") != null) {
                    String[] clientIpAddresses = httpServletReq.getHeader("X-Forwarded-For").split(",");
                    dataAccessor.saveIPForUserKey(userKey, user.getDirectoryId(),
                            "IP: " + httpServletReq.getRemoteAddr() + " Forwarded-For:"+BelvoLixIDMappingUtils.arrayToString(clientIpAddresses));
                } else {
                    dataAccessor.saveIPForUserKey(userKey, user.getDirectoryId(), httpServletReq.getRemoteAddr());
                }
            } catch (Exception e) {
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

            sendRedirect(httpServletReq, httpServletResp);
        } else {
            // unknown result type -> show the login again
            renderLogin(httpServletReq, httpServletResp, context);
        }
    }

    /**
     * On Crowd this hands off to showExpiredForCrowd before redirecting to the reset-password
     * page. Other applications go to the forgot-password link. Both targets are relative to the
     * context path and come from i18n keys.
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
     * Returns true only after it has sent a redirect to Crowd's SAML SSO action. The caller must
     * then write nothing more to the response. It returns false when the session holds no
     * SAMLRequest.
     */
    private boolean handleSAMLLogin(HttpServletRequest httpServletReq, HttpServletResponse httpServletResp) throws IOException {
        HttpSession httpServletSession = httpServletReq.getSession();
        if (httpServletSession.getAttribute("SAMLRequest") != null) {
            String samlRequest = String.valueOf(httpServletSession.getAttribute("SAMLRequest"));
            // String.valueOf turns a missing RelayState into the literal text "null", which is
            // then sent as the parameter value.
            String relayState = String.valueOf(httpServletSession.getAttribute("RelayState"));
            // Only a stored Boolean.TRUE counts as already encoded; a missing or non-Boolean
            // attribute leads to URL-encoding here.
            boolean SAMLRequestEncoded = Boolean.TRUE.equals(httpServletSession.getAttribute("SAMLRequestEncoding"));
            String crowdBaseUrl = dataAccessor.getBaseUrl();

            logger.info(
                "Redirect to SAML SSO url after belvolix id login to: returnUrl='/console/secure/saml/sso.action', crowdBaseUrl='" +
                    crowdBaseUrl + "'");

            StringBuilder SAMLRequestUrl = new StringBuilder(crowdBaseUrl);
            SAMLRequestUrl.append("/console/secure/saml/sso.action?");

            // Values that are already encoded are appended as they are, so encoding them again
            // does not corrupt them. All other values are URL-encoded as UTF-8.
            if (SAMLRequestEncoded) {
                SAMLRequestUrl.append("SAMLRequest=").append(samlRequest).append("&");
                SAMLRequestUrl.append("RelayState=").append(relayState);
            } else {
                SAMLRequestUrl.append("SAMLRequest=").append(URLEncoder.encode(samlRequest, "UTF-8")).append("&");
                SAMLRequestUrl.append("RelayState=").append(URLEncoder.encode(relayState, "UTF-8"));
            }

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
                // A known ID that the server does not report is created again using the user's
                // e-mail address.
                if (!BelvoLixIDServerRESTConnector.checkBelvoLixID(belvoLixId))
                    BelvoLixIDServerRESTConnector.createBelvoLixID(belvoLixId, user.getEmailAddress());
            } else {
                belvoLixId = BelvoLixIDAuthenticationUtil.tryFindAutoFillBelvoLixId(user, true);
                BelvoLixIDServerRESTConnector.createBelvoLixID(belvoLixId, user.getEmailAddress());
                BelvoLixIDAuthenticationUtil.saveBelvoLixIdForUser(request, dataAccessor, user, belvoLixId);
                // Default settings are saved for a newly created ID, so the settings read below
                // exist for this user.
                dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), new BelvoLixID2FAActivatedSettings());
            }

            fillContextWithAllowedOptions(request, userKey, user.getDirectoryId(), context);

            BelvoLixID2FAActivatedSettings activatedSettings = dataAccessor.get2FAActivatedSettingsFromUserKey(userKey, user.getDirectoryId());
            if (activatedSettings.isFidoActive()) {
                context.put("fidoMode", "authenticate");
            } else {
                BelvoLixIDRESTAuthenticationMethod methodToActivate = getAuthenticationMethodFromMethodToActivate(userKey, user.getDirectoryId());
                // A user who must activate some other method is sent to authentication, not
                // registration. Only an UNKNOWN or FIDO method may lead to the register mode.
                if (methodToActivate != BelvoLixIDRESTAuthenticationMethod.UNKNOWN && methodToActivate != BelvoLixIDRESTAuthenticationMethod.FIDO) {
                    // The current user cannot activate FIDO
                    context.put("fidoMode", "authenticate");
                } else if (!canActivateFIDO(request, context)) {
                    renderLoginWithError(request, response, "secsignid.messages.error.crowd.failed", null, context);
                    return;
                } else {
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
     * JSON endpoint: starts registration of a FIDO credential with the session's access token. If
     * canActivateFIDO refuses, nothing is written here. Failures come back as success=false with
     * the exception message.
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
            BelvoLixIDRESTFIDORegisterStartResponse registerStartResponse = BelvoLixIDServerRESTConnector.startFIDORegister(belvoLixId, credentialNickname, getAccessToken(request));
            jsonMap.put("success", Boolean.TRUE);
            jsonMap.put("creationOptions", registerStartResponse.getCreationOptions());
        } catch (BelvoLixIDRESTException | UserNotFoundException | OperationFailedException | ApplicationPermissionException | InvalidAuthenticationException | DirectoryNotFoundException e) {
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
     * JSON endpoint: completes FIDO registration, marks FIDO active, notifies the user and
     * observed admins as configured, and logs the activation. It then starts an authentication
     * right away and returns its requestOptions, so the client can go on to log in.
     */
    private void handleFIDORegisterFinish(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (!canActivateFIDO(request, null)) {
            return;
        }
        String userKey = BelvoLixIDAuthenticationUtil.getUserKeyFromRequest(request);
        User user = BelvoLixIDAuthenticationUtil.getUserFromRequest(request, dataAccessor);
        HashMap<String, Object> jsonMap = new HashMap<String, Object>();
        try {
            String belvoLixId = BelvoLixIDAuthenticationUtil.getBelvoLixIdForUser(dataAccessor, user, userKey);
            String credentialId = request.getParameter("credentialId");
            String clientDataJson = request.getParameter("clientDataJson");
            String attestationObject = request.getParameter("attestationObject");
            BelvoLixIDServerRESTConnector.finishFIDORegister(belvoLixId, credentialId, clientDataJson, attestationObject, getAccessToken(request));
            // Access Token no longer needed
            request.getSession().removeAttribute("accessToken");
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

            // Starting authentication is the last step that can fail. If it throws, FIDO is
            // already saved as active but the client still gets success=false.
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
     * JSON endpoint: returns FIDO requestOptions. When activating the user's method requires an
     * access token, the options come from the token-authorization response instead of a plain
     * authenticate start.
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
            boolean accessTokenRequired = BelvoLixIDAuthenticationUtil.isAccessTokenRequiredForActivation(belvoLixId, methodToActivate);
            String requestOptions;
            if (accessTokenRequired) {
                BelvoLixIDRESTAccessTokenAuthorizationResponse accessTokenAuthorizationResponse = requestAccessTokenAuthorization(request, belvoLixId, BelvoLixIDRESTAuthenticationMethod.FIDO, methodToActivate);
                requestOptions = accessTokenAuthorizationResponse.getFido();
            } else {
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
     * Checks the FIDO assertion and logs the user in. It takes the access-token path when an
     * authorization id is in the session, and the plain authenticate path otherwise.
     */
    private void handleFIDOAuthenticateFinish(HttpServletRequest request, HttpServletResponse response, HashMap<String, Object> context) throws IOException {
        if (!canActivateFIDO(request, context)) {
            renderLoginWithError(request, response, "secsignid.messages.error.crowd.failed", null, context);
            return;
        }
        String userKey = BelvoLixIDAuthenticationUtil.getUserKeyFromRequest(request);
        User user = BelvoLixIDAuthenticationUtil.getUserFromRequest(request, dataAccessor);
        try {
            String belvoLixId = BelvoLixIDAuthenticationUtil.getBelvoLixIdForUser(dataAccessor, user, userKey);
            String credentialId = request.getParameter("credentialId");
            String clientDataJson = request.getParameter("clientDataJson");
            String authenticatorData = request.getParameter("authenticatorData");
            String signature = request.getParameter("signature");
            String userHandle = request.getParameter("userHandle");
            if (getAccessTokenAuthorizationId(request) != null) {
                requestAccessTokenForFIDOAuthentication(request, credentialId, clientDataJson, authenticatorData, signature, userHandle);
            } else {
                BelvoLixIDServerRESTConnector.finishFIDOAuthenticate(belvoLixId, credentialId, clientDataJson, authenticatorData, signature, userHandle);
            }
            // If another method is still being activated, handleActivatingInactiveMethod takes
            // over the response, and the user is not logged in here.
            if (handleActivatingInactiveMethod(request, response, "fido", context)) {
                return;
            }
            // FIDO authentication successful -> log the user in
            if (loginApplicationUser(user, request, response)) {
                // FIDO is marked active and recorded as the last method used only after the
                // application login succeeds.
                BelvoLixID2FAActivatedSettings activatedSettings = dataAccessor.get2FAActivatedSettingsFromUserKey(userKey, user.getDirectoryId());
                activatedSettings.setFidoActive(true);
                dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), activatedSettings);
                dataAccessor.saveLastMethodUsed(userKey, user.getDirectoryId(), "fido");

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
}
