/*
 * Serves the JSON requests a logged-in user's browser makes while switching on second-factor
 * methods (BelvoLix ID authentication, TOTP, mail OTP and FIDO) for that user's own account.
 * doPost refuses requests without a logged-in user or with the basic-auth session marker, then
 * picks one handler by the first recognised action parameter, and that handler writes the JSON
 * answer itself. Handlers find the user's mapped BelvoLix IDs through the data accessor, call the
 * BelvoLix server through the static REST connector, and record results in the user's
 * activated-settings object, the audit log and optional notification mails. Values that must
 * survive between the requests of one flow (auth session id, access token authorization id, access
 * token and the method being activated) live in the HTTP session under the key constants below, so
 * start and finish requests depend on arriving in the same session and in order.
 */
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
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTCreateAuthSessionResponse;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTException;
import com.belvolix.atlassian.common.rest.BelvoLixIDServerRESTConnector;
import com.belvolix.atlassian.common.util.BelvoLixIDAuthenticationUtil;
import com.belvolix.atlassian.common.util.BelvoLixIDHttpSessionUtil;
import com.atlassian.crowd.exception.OperationNotPermittedException;
import com.atlassian.crowd.manager.directory.DirectoryPermissionException;
import com.atlassian.templaterenderer.RenderingException;
import com.belvolix.atlassian.common.data.BelvoLixID2FAActivatedSettings;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTAccessTokenAuthorizationRequest.Capability;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTAccessTokenFIDORequest;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTAccessTokenInfoResponse;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTAccessTokenRequest;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTAccessTokenResponse;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTAccessTokenTOTPRequest;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTCheckAuthSessionStateResponse;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTCreateBelvoLixIDResponse;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTCreateQRCodeResponse;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTDevicesResponse;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTFIDOAuthenticateStartResponse;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTFIDORegisterStartResponse;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTRestorationResponse;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTTOTPResponse;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTVerifyMailCodeResponse;
import com.belvolix.atlassian.common.util.BelvoLixIDMappingUtils;

import java.io.IOException;
import java.util.HashMap;
import java.net.URLEncoder;
import java.util.Map;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.naming.NamingException;

import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.json.JSONObject;

/**
 * Servlet that handles the activation of authentication methods for the
 * currently logged in user.
 */
public class BelvoLixIDActivateMethodsServlet extends HttpServlet {

    /**
     * HttpServlet is Serializable, so a fixed version id keeps the serialized form stable; the
     * instance fields are assigned only in the constructor, so no per-user data is ever held in
     * the servlet object itself.
     */
    private static final long serialVersionUID = 6842235411471448500L;

    /**
     * Shared by all handlers; Crowd and directory failures are logged through it with their stack
     * trace, while the client receives only a generic translated message.
     */
    private static final Logger logger = LoggerFactory.getLogger(BelvoLixIDActivateMethodsServlet.class);

    /**
     * Source of the logged-in user, user keys, stored BelvoLix ID mappings, activated-method
     * settings, audit entries and notification mails; the handlers go through it rather than
     * calling Crowd directly, and its checked Crowd exceptions explain the long catch lists below.
     */
    private BelvoLixIDDataAccessor dataAccessor;

    /**
     * Turns message keys into text in the user's language; the resolved text becomes the errormsg
     * field, and for REST failures the server's localized message is appended to it.
     */
    private final I18nResolver i18nResolver;

    /**
     * HTTP session key for the current auth session id, stored as a string; startAuth and
     * activateMethodWithBelvoLixId write it, and handleCheckAuth and
     * handleCheckAuthAndActivateBelvoLixID read it back and answer "No AuthSession" when it is
     * absent.
     */
    private static final String AUTH_SESSION_ID_KEY = "activatemethods.authsession.id";
    /**
     * Session keys for the auth session icon data and for the BelvoLix ID the auth session was
     * started for; activateMethodWithBelvoLixId stores them next to the auth session id.
     */
    private static final String AUTH_SESSION_ICON_KEY = "authenticator.authsession.icon";
    private static final String AUTH_SESSION_BELVOLIX_ID_KEY = "authenticator.authsession.secsignid";

    /**
     * Session key for the token id returned by requestAccessTokenAuthorization; the three
     * requestAccessTokenFor... helpers read it and exchange it for an access token, and they
     * return without a server call when it is absent.
     */
    private static final String ACCESS_TOKEN_AUTHORIZATION_ID_KEY = "activatemethods.accesstokenauthorizationid";
    /**
     * Session key for the access token obtained by that exchange; getAccessToken reads it and
     * passes it to the REST calls for TOTP QR codes, FIDO registration and restore QR codes, as
     * null when this session never obtained a token.
     */
    private static final String ACCESS_TOKEN_KEY = "activatemethods.accesstoken";
    /**
     * Session key for the BelvoLixIDRESTAuthenticationMethod value the user is activating;
     * activateMethod stores the enum itself, and getMethodToActivate reads it during the later
     * TOTP check and FIDO finish requests.
     */
    private static final String METHOD_TO_ACTIVATE_KEY = "activatemethods.methodtoactivate";

    /**
     * Request values accepted in the authentication-method and method-to-activate parameters;
     * convertKeyToAuthenticationMethod compares against these four constants, and the key below
     * maps to SEC_SIGN_ID.
     */
    private static final String TWO_STEP_KEY = "id";
    private static final String TOTP_KEY = "totp";
    private static final String MAIL_OTP_KEY = "mail-otp";
    private static final String FIDO_KEY = "fido";

    
    /**
     * Both collaborators are supplied by the caller and kept for the servlet's lifetime; because
     * one servlet instance serves all requests, flow state goes to the HTTP session instead of
     * into fields.
     */
    public BelvoLixIDActivateMethodsServlet(I18nResolver i18nResolver,
                                           BelvoLixIDDataAccessor dataAccessor) {
        this.i18nResolver = i18nResolver;
        this.dataAccessor = dataAccessor;
    }
 
    /**
     * Single entry point for every activation step, as only POST is overridden. Requests are
     * routed by which parameter is present, never by its value, and the tests run in the order
     * written, so a request carrying two action parameters runs only the earlier branch. When no
     * known parameter is present the method writes nothing and the response body stays empty.
     */
    protected void doPost(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResp) throws IOException {
        HashMap<String, Object> context = new HashMap<String, Object>();


        // Null when nobody is logged in; the refusal below relies on this, and every handler
        // afterwards dereferences the user without a further null check.
        User user = this.dataAccessor.getUserCurrentlyLoggedIn();
 
   		// getSession() creates a session when none exists, so the attribute lookup that follows
   		// never meets a null session.
   		HttpSession session = httpServletRequest.getSession();
 
   		// If ATL Session does not exist send back no access
		
   		boolean basicAuthUsed = session.getAttribute("belvolix.basicAuth") != null;
   		
   		// Only the presence of the belvolix.basicAuth attribute counts, not its value, so a
   		// session carrying it is refused even with a logged-in user. Both refusals give the same
   		// untranslated literal text, so the client cannot tell a missing login from a basic-auth
   		// session.
   		if(user == null || basicAuthUsed) {
            sendJSONAnswer(false, "User not authorized", httpServletResp);
            return;
        }
 
        // Cancelling takes the auth session id from the request parameter, not from the HTTP
        // session, and passes it to the server unchanged; a missing parameter is answered without
        // a server call.
        if(httpServletRequest.getParameter("cancel-secsignid") != null) {
        	String authSessionId = httpServletRequest.getParameter("authsessionid");
    		if(authSessionId == null) {
    			sendJSONAnswer(false, "No AuthSession", httpServletResp);
    			return;
    		}

			try {
				// When the cancel call succeeds, the method returns without writing a JSON body;
				// only a REST failure produces an answer.
				BelvoLixIDServerRESTConnector.cancelAuthSession(authSessionId);
			} catch (BelvoLixIDRESTException e) {
				// The server's localized message is appended directly after the resolved prefix
				// text, with no separator added here.
				sendJSONAnswer(false, this.i18nResolver.getText("secsignid.messages.error.rest.normal.user")+e.getLocalizedMessage(), httpServletResp);
			}
    		return;
        }

        // Each action branch below calls exactly one handler, converts a JSONException from it
        // into a log entry plus the translated JSON error text, and returns; IOExceptions pass
        // through to the container. This branch creates, restores or authenticates nothing itself
        // but starts an authentication for the first mapped ID via startAuth.
        if (httpServletRequest.getParameter("activate-with-secsignid") != null) {
            try {
                handleActivateWithBelvoLixID(httpServletRequest, httpServletResp, context);
            } catch (JSONException e) {
                logger.error("JSONException on doPost: " + e.getMessage());
                logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
                sendJSONAnswer(false, this.i18nResolver.getText("secsignid.messages.error.json"), httpServletResp);
            }
            return;
        }
        
        // Sends a mail code to the first mapped ID; unlike the activate-mailotp branch further
        // down, this path never derives or creates a new ID.
        if (httpServletRequest.getParameter("activate-with-mailotp") != null) {
            try {
                handleActivateWithMailOTP(httpServletRequest, httpServletResp, context);
            } catch (JSONException e) {
                logger.error("JSONException on doPost: " + e.getMessage());
                logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
                sendJSONAnswer(false, this.i18nResolver.getText("secsignid.messages.error.json"), httpServletResp);
            }
            return;
        }
        // Answers success immediately; no user lookup and no server call happen for this step.
        if (httpServletRequest.getParameter("activate-with-totp") != null) {
            try {
                handleActivateWithTOTP(httpServletRequest, httpServletResp, context);
            } catch (JSONException e) {
                logger.error("JSONException on doPost: " + e.getMessage());
                logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
                sendJSONAnswer(false, this.i18nResolver.getText("secsignid.messages.error.json"), httpServletResp);
            }
            return;
        }
        // Creates, restores or authenticates the user's BelvoLix ID depending on what the stored
        // mapping and the server report; the answer shape differs per path.
        if (httpServletRequest.getParameter("activate-secsignid") != null) {
            try {
                handleActivateBelvoLixID(httpServletRequest, httpServletResp, context);
            } catch (JSONException e) {
                logger.error("JSONException on doPost: " + e.getMessage());
                logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
                sendJSONAnswer(false, this.i18nResolver.getText("secsignid.messages.error.json"), httpServletResp);
            }
            return;
        }
        
        // Returns the TOTP QR code, key URI and secret, first creating and mapping an ID from the
        // auto-fill settings when none is mapped.
        if (httpServletRequest.getParameter("activate-totp") != null) {
            try {
                handleActivateTOTP(httpServletRequest, httpServletResp, context);
            } catch (JSONException e) {
                logger.error("JSONException on doPost: " + e.getMessage());
                logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
                sendJSONAnswer(false, this.i18nResolver.getText("secsignid.messages.error.json"), httpServletResp);
            }
            return;
        }
        
        // Starts FIDO registration and returns the server's creation options, creating and saving
        // the user's BelvoLix ID first when the server does not know it.
        if (httpServletRequest.getParameter("activate-fido") != null) {
            try {
                handleActivateFIDO(httpServletRequest, httpServletResp, context);
            } catch (JSONException e) {
                logger.error("JSONException on doPost: " + e.getMessage());
                logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
                sendJSONAnswer(false, this.i18nResolver.getText("secsignid.messages.error.json"), httpServletResp);
            }
            return;
        }

        // Completes registration with the credential data posted by the client, then sets the FIDO
        // flag and sends the configured notifications.
        if (httpServletRequest.getParameter("activate-fido-finish-register") != null) {
            try {
                handleActivateFIDOFinishRegister(httpServletRequest, httpServletResp, context);
            } catch (JSONException e) {
                logger.error("JSONException on doPost: " + e.getMessage());
                logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
                sendJSONAnswer(false, this.i18nResolver.getText("secsignid.messages.error.json"), httpServletResp);
            }
            return;
        }

        // Sets the FIDO flag and sends the notifications without any registration call to the
        // server.
        if (httpServletRequest.getParameter("activate-fido-finish-register-exists") != null) {
            try {
                handleActivateFIDOFinishRegisterExists(httpServletRequest, httpServletResp, context);
            } catch (JSONException e) {
                logger.error("JSONException on doPost: " + e.getMessage());
                logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
                sendJSONAnswer(false, this.i18nResolver.getText("secsignid.messages.error.json"), httpServletResp);
            }
            return;
        }
        
        // Completes a FIDO authentication, or exchanges the assertion for an access token when the
        // target method needs one; the target is read from the session, where activate-method
        // stored it.
        if (httpServletRequest.getParameter("activate-fido-finish-authenticate") != null) {
            try {
                handleActivateFIDOFinishAuthenticate(httpServletRequest, httpServletResp, context);
            } catch (JSONException e) {
                logger.error("JSONException on doPost: " + e.getMessage());
                logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
                sendJSONAnswer(false, this.i18nResolver.getText("secsignid.messages.error.json"), httpServletResp);
            }
            return;
        }

        // Sends a mail code, first deriving, creating and mapping an ID from the auto-fill
        // settings when none is mapped.
        if (httpServletRequest.getParameter("activate-mailotp") != null) {
            try {
                handleActivateMailOTP(httpServletRequest, httpServletResp, context);
            } catch (JSONException e) {
                logger.error("JSONException on doPost: " + e.getMessage());
                logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
                sendJSONAnswer(false, this.i18nResolver.getText("secsignid.messages.error.json"), httpServletResp);
            }
            return;
        }
        
        // Verifies a TOTP code and, on success, sets the TOTP flag in the stored settings.
        if (httpServletRequest.getParameter("activate-totp-check-new") != null) {
            try {
                handleCheckAndActivateTOTP(httpServletRequest, httpServletResp, context);
            } catch (JSONException e) {
                logger.error("JSONException on doPost: " + e.getMessage());
                logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
                sendJSONAnswer(false, this.i18nResolver.getText("secsignid.messages.error.json"), httpServletResp);
            }
            return;
        }
        
        // Verifies a mail code and, on success, sets the mail OTP flag in the stored settings.
        if (httpServletRequest.getParameter("activate-mailotp-check-new") != null) {
            try {
                handleCheckAndActivateMailOTP(httpServletRequest, httpServletResp, context);
            } catch (JSONException e) {
                logger.error("JSONException on doPost: " + e.getMessage());
                logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
                sendJSONAnswer(false, this.i18nResolver.getText("secsignid.messages.error.json"), httpServletResp);
            }
            return;
        }
        
        // Verifies a TOTP code without changing any stored settings; when the target method needs
        // an access token, a correct code also leaves a token in the session.
        if (httpServletRequest.getParameter("activate-totp-check-old") != null) {
            try {
                handleCheckTOTP(httpServletRequest, httpServletResp, context);
            } catch (JSONException e) {
                logger.error("JSONException on doPost: " + e.getMessage());
                logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
                sendJSONAnswer(false, this.i18nResolver.getText("secsignid.messages.error.json"), httpServletResp);
            }
            return;
        }
        
        // Verifies a mail code without changing any stored settings.
        if (httpServletRequest.getParameter("activate-mailotp-check-old") != null) {
            try {
                handleCheckMailOTP(httpServletRequest, httpServletResp, context);
            } catch (JSONException e) {
                logger.error("JSONException on doPost: " + e.getMessage());
                logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
                sendJSONAnswer(false, this.i18nResolver.getText("secsignid.messages.error.json"), httpServletResp);
            }
            return;
        }
        
        // Polls an existing auth session; the "-new" variant below also activates the BelvoLix ID.
        if(httpServletRequest.getParameter("secsignid-checkauthsession") != null) {
        	try {
				handleCheckAuth(httpServletRequest, httpServletResp, context);
			} catch (JSONException e) {
				logger.error("JSONException on doPost: " + e.getMessage());
				logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
				sendJSONAnswer(false, this.i18nResolver.getText("secsignid.messages.error.json"), httpServletResp);
			}
        	return;
        }
        
        // Polls the auth session stored in the HTTP session and, while the server reports the
        // authenticated state, sets the two-step flag.
        if(httpServletRequest.getParameter("secsignid-checkauthsession-new") != null) {
        	try {
				handleCheckAuthAndActivateBelvoLixID(httpServletRequest, httpServletResp, context);
			} catch (JSONException e) {
				logger.error("JSONException on doPost: " + e.getMessage());
				logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
				sendJSONAnswer(false, this.i18nResolver.getText("secsignid.messages.error.json"), httpServletResp);
			}
        	return;
        }

        // Generic start step: records the method the user wants to activate and starts the chosen
        // authentication method for it. activateMethod handles its own failures and declares no
        // JSONException, so this branch needs no catch.
        if(httpServletRequest.getParameter("activate-method") != null) {
            String authenticationMethod = httpServletRequest.getParameter("authentication-method");
            String methodToActivate = httpServletRequest.getParameter("method-to-activate");
            activateMethod(httpServletRequest, httpServletResp, authenticationMethod, methodToActivate);
        }
    }

    /**
     * Resolves the current user's BelvoLix ID, records the target method and routes to the flow for
     * the chosen authentication method. Each path writes exactly one JSON answer.
     */
    private void activateMethod(HttpServletRequest request, HttpServletResponse response, String authenticationMethodKey, String methodToActivateKey) throws IOException {
        // The user is non-null here because doPost refused requests without a logged-in user
        // before dispatching.
        User user = this.dataAccessor.getUserCurrentlyLoggedIn();
		// The user key, together with the user's directory id, identifies the stored mapping; the
		// helper below resolves the user's BelvoLix ID from it.
		String userKey = this.dataAccessor.getUserKeyForUsername(user.getName());
		
		try {
			String belvoLixId = BelvoLixIDAuthenticationUtil.getBelvoLixIdForUser(dataAccessor, user, userKey);

            // A missing or unrecognised parameter becomes UNKNOWN, which the switch below answers
            // with an error instead of starting anything.
            BelvoLixIDRESTAuthenticationMethod authenticationMethod = convertKeyToAuthenticationMethod(authenticationMethodKey);

            BelvoLixIDRESTAuthenticationMethod methodToActivate = convertKeyToAuthenticationMethod(methodToActivateKey);
            // The target is checked before the authentication method, so an unknown target is
            // refused before anything is written to the session.
            if(methodToActivate == BelvoLixIDRESTAuthenticationMethod.UNKNOWN) {
                sendJSONAnswer(false, "Unknown method to activate.", response);
                return;
            }
            // Stored before any server call so the later check and finish requests of this flow
            // can read the target via getMethodToActivate; it replaces the target of any earlier
            // flow in the same session.
            BelvoLixIDHttpSessionUtil.setAttribute(request.getSession(), METHOD_TO_ACTIVATE_KEY, methodToActivate);

            // Costs one REST call unless the target is MAIL_OTP or UNKNOWN. For example,
            // activating TOTP for an ID whose server settings do not allow access without a token
            // yields true, and the chosen start method then requests a token authorization.
            boolean accessTokenRequired = isAccessTokenRequiredForActivation(belvoLixId, methodToActivate);

            // Each branch writes the answer itself. The UNKNOWN case is reached after the target
            // was already stored in the session, so that value remains there after the error
            // answer.
            switch (authenticationMethod) {
                case SEC_SIGN_ID:
                    activateMethodWithBelvoLixId(request, response, user, belvoLixId, accessTokenRequired, methodToActivate);
                    break;
                case TOTP:
                    activateMethodWithTOTP(request, response, user, belvoLixId, accessTokenRequired, methodToActivate);
                    break;
                case FIDO:
                    activateMethodWithFIDO(request, response, user, belvoLixId, accessTokenRequired, methodToActivate);
                    break;
                case MAIL_OTP:
                    activateMethodWithMailOTP(request, response, user, belvoLixId, accessTokenRequired, methodToActivate);
                    break;
                case UNKNOWN:
                    sendJSONAnswer(false, "Unknown authentication method.", response);
            }
		} catch (ApplicationPermissionException | DirectoryNotFoundException | UserNotFoundException | OperationFailedException | InvalidAuthenticationException | BelvoLixIDRESTException e) {
			logger.error(e.getMessage(), e);
            sendJSONAnswer(false, this.i18nResolver.getText("secsignid.messages.error.crowd.all"), response);
		}
    }

    /**
     * Starts an auth session against the user's BelvoLix ID. It either authorizes an access token
     * for the target method, or creates a plain auth session when no token is needed. On success
     * the client receives the BelvoLix ID and the auth session id.
     */
    private void activateMethodWithBelvoLixId(HttpServletRequest request, HttpServletResponse response, User user, String belvoLixId, boolean accessTokenRequired, BelvoLixIDRESTAuthenticationMethod methodToActivate) throws IOException {
        // Fetched once because both branches store attributes on the same session.
        HttpSession session = request.getSession();
        try {
            // On success the client gets the ID back under secsignid whichever branch runs; a REST
            // failure discards this map and sends the generic error instead.
            HashMap<String, Object> parameters = new HashMap<>();
            parameters.put("secsignid", belvoLixId);

            // With an access token required, the client gets only the auth session id and no icon
            // data. The session records the id and the BelvoLix ID but not the icon.
            if(accessTokenRequired) {
                // Besides returning the auth session id, this call stores the access token
                // authorization id in the session; handleCheckAuth exchanges it for a token once
                // the auth session reaches the authenticated state. No icon data is sent on this
                // path.
                BelvoLixIDRESTAccessTokenAuthorizationResponse accessTokenAuthorizationResponse = requestAccessTokenAuthorization(request, belvoLixId, BelvoLixIDRESTAuthenticationMethod.SEC_SIGN_ID, methodToActivate);
                parameters.put("authsessionid", String.valueOf(accessTokenAuthorizationResponse.getAuthSessionId()));

                BelvoLixIDHttpSessionUtil.setAttribute(session, AUTH_SESSION_ID_KEY, String.valueOf(accessTokenAuthorizationResponse.getAuthSessionId()));
                BelvoLixIDHttpSessionUtil.setAttribute(session, AUTH_SESSION_BELVOLIX_ID_KEY, belvoLixId);
            } else {
                // Service name and base URL identify this application in the auth session request;
                // they are read fresh for every call.
                String serviceName = BelvoLixIDCommonStaticAccessor.getServiceName();
                String serviceAddress = this.dataAccessor.getBaseUrl();
                boolean noAccesspass = BelvoLixIDCommonStaticAccessor.getNoAccessPass();

                // The last argument is the inverse of the no-access-pass setting: with that
                // setting on, false is passed.
                BelvoLixIDRESTCreateAuthSessionResponse createAuthSessionResponse = BelvoLixIDServerRESTConnector.getAuthSession(belvoLixId, serviceName, serviceAddress, !noAccesspass);

                parameters.put("authsessionid", String.valueOf(createAuthSessionResponse.getAuthSessionId()));
                parameters.put("authsessionicondata", createAuthSessionResponse.getAuthSessionIconData());

                // Id, icon and BelvoLix ID are stored together so a later request in the same
                // session can refer to this auth session.
                BelvoLixIDHttpSessionUtil.setAttribute(session, AUTH_SESSION_ID_KEY, String.valueOf(createAuthSessionResponse.getAuthSessionId()));
                BelvoLixIDHttpSessionUtil.setAttribute(session, AUTH_SESSION_ICON_KEY, createAuthSessionResponse.getAuthSessionIconData());
                BelvoLixIDHttpSessionUtil.setAttribute(session, AUTH_SESSION_BELVOLIX_ID_KEY, belvoLixId);
            }
            // sendSuccessJSONAnswer copies the map into a JSON object and sets success to true; a
            // null icon data value leaves its key out, because org.json's put removes a key when
            // given null.
            sendSuccessJSONAnswer(response, parameters);
        } catch (BelvoLixIDRESTException e) {
            logger.error(e.getMessage(), e);
            sendJSONAnswer(false, this.i18nResolver.getText("secsignid.messages.error.crowd.all"), response);
        }
    }

    /**
     * No server call happens here; the TOTP code arrives in a later request, where handleCheckTOTP
     * verifies it and requests the access token authorization when one is needed.
     */
    private void activateMethodWithTOTP(HttpServletRequest request, HttpServletResponse response, User user, String belvoLixId, boolean accessTokenRequired, BelvoLixIDRESTAuthenticationMethod methodToActivate) throws IOException {
        sendJSONAnswer(true, null, response);
    }

	
	/**
	 * Sends the client the FIDO request options it needs to start a browser assertion for the
	 * user's BelvoLixID. A REST failure is logged and answered with the generic error text, while
	 * an IOException from writing the answer propagates to the caller.
	 */
	private void activateMethodWithFIDO(HttpServletRequest request, HttpServletResponse response, User user, String belvoLixId, boolean accessTokenRequired, BelvoLixIDRESTAuthenticationMethod methodToActivate) throws IOException
	{
		try {
			String requestOptions;
			// With a token required, the token authorization response carries the FIDO request
			// options itself and its id is stored in the session;
			// handleActivateFIDOFinishAuthenticate later exchanges that id together with the
			// browser's assertion.
			if (accessTokenRequired) {
				BelvoLixIDRESTAccessTokenAuthorizationResponse accessTokenAuthorizationResponse = requestAccessTokenAuthorization(request, belvoLixId, BelvoLixIDRESTAuthenticationMethod.FIDO, methodToActivate);
				requestOptions = accessTokenAuthorizationResponse.getFido();
			} else {
				// Without a token requirement a plain FIDO authentication is started; the finish
				// request completes it through finishFIDOAuthenticate.
				BelvoLixIDRESTFIDOAuthenticateStartResponse authenticateStartResponse = BelvoLixIDServerRESTConnector.startFIDOAuthenticate(belvoLixId);
				requestOptions = authenticateStartResponse.getRequestOptions();
			}
			HashMap<String, Object> parameters = new HashMap<String, Object>();
			// Both branches deliver the options under the same key, so the answer has the same
			// shape whichever path ran.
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
		if (accessTokenRequired) {
			// MailOTP is not supported with access tokens
			logger.info("Mail-OTP is not supported with access tokens.");
			sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), response);
			return;
		}
		try{
			// The code is mailed to the email address stored on the user object; it is checked in
			// a later request through one of the mail check branches.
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
		// No null check is needed, since doPost already refused requests without a logged-in user.
		User user = this.dataAccessor.getUserCurrentlyLoggedIn();
		String username = user.getName();
		String userKey = this.dataAccessor.getUserKeyForUsername(username);
		try {
			// The stored mapping is a single string for the user key and directory;
			// BelvoLixIDMappingUtils splits it into the individual IDs.
			String idString = this.dataAccessor.getBelvoLixIdStringForApplicationUserKey(userKey, user.getDirectoryId());
			String[] idArray = BelvoLixIDMappingUtils.getArrayOfBelvoLixIds(idString);
			// Only the first BelvoLixID mapped to the user is used, even when several are mapped.
			// An empty array would throw ArrayIndexOutOfBoundsException, which none of the catches
			// below handles.
			String belvoLixId = idArray[0];
			// startAuth writes the JSON answer, including for its own REST failures and for a
			// frozen ID, so this method only returns afterwards.
			startAuth(httpServletRequest, httpServletResp, belvoLixId, username, userKey, user.getDirectoryId(), context);
			return;
		} catch (OperationFailedException e) {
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
			// Only the first mapped ID is used; an empty mapping makes this index throw
			// ArrayIndexOutOfBoundsException, which no catch in this method covers.
			String belvoLixId = idArray[0];
			BelvoLixIDServerRESTConnector.startMailAuth(belvoLixId, user.getEmailAddress());
			
			JSONObject answerObject = new JSONObject();
			// org.json's append wraps the value in an array, so the client receives
			// {"success":[true]} here, unlike the {"success":true} that sendJSONAnswer writes.
			answerObject.append("success", true);
			
			httpServletResp.setContentType("application/json");
			httpServletResp.getWriter().write(answerObject.toString());
			return;
		} catch (BelvoLixIDRESTException e) {
			// This REST failure is answered without a log entry; the server's message reaches only
			// the client, appended to the translated prefix.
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
	 * Answers {"success":[true]}, since append wraps the value in an array, without reading the
	 * user, the request or the session.
	 */
	private void handleActivateWithTOTP(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResp, HashMap<String, Object> context) throws JSONException, IOException
	{
		JSONObject answerObject = new JSONObject();
		answerObject.append("success", true);
		
		httpServletResp.setContentType("application/json");
		httpServletResp.getWriter().write(answerObject.toString());
	}
	
	/**
	 * Writes an empty JSON object {} with no success key, so a client reading success finds it
	 * missing.
	 */
	private void handleActivateWithFIDO(HttpServletRequest request, HttpServletResponse response, HashMap<String, Object> context) throws JSONException, IOException
	{
		JSONObject answerObject = new JSONObject();
		response.setContentType("application/json");
		response.getWriter().write(answerObject.toString());
	}

	/**
	 * Activates TOTP for the logged-in user: uses the first mapped BelvoLixID or
	 * creates one by the auto-fill settings, then answers with the TOTP QR data as JSON.
	 */
	private void handleActivateTOTP(final HttpServletRequest httpServletRequest, final HttpServletResponse httpServletResp, final HashMap<String, Object> context) throws JSONException, IOException {
		// Fields are added with append throughout, so each arrives as a one-element array, for
		// example {"secsignid":["x"],"success":[true]}.
		JSONObject answerObject = new JSONObject();
		User user = this.dataAccessor.getUserCurrentlyLoggedIn();

		String username = user.getName();
		String userKey = this.dataAccessor.getUserKeyForUsername(username);

		// Pre-set to null so the test after the try compiles; every catch below returns, so that
		// test sees whatever the mapping helper produced.
		String[] idArray = null;
		String idString = null;
		try {
			// load mapped BelvoLixIDs
			idString = this.dataAccessor.getBelvoLixIdStringForApplicationUserKey(userKey, user.getDirectoryId());
			// convert to array
			idArray = BelvoLixIDMappingUtils.getArrayOfBelvoLixIds(idString);
		} catch (final OperationFailedException e) {
			this.sendJSONAnswer(false, this.i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
			logger.error("OperationFailedException on handleActivateTOTP:" + e.getMessage());
			logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
			return;
		} catch (final ApplicationPermissionException e) {
			this.sendJSONAnswer(false, this.i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
			logger.error("ApplicationPermissionException on handleActivateTOTP:" + e.getMessage());
			logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
			return;
		} catch (final InvalidAuthenticationException e) {
			this.sendJSONAnswer(false, this.i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
			logger.error("InvalidAuthenticationException on handleActivateTOTP:" + e.getMessage());
			logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
			return;
		} catch (final com.atlassian.crowd.exception.runtime.OperationFailedException e) {
			this.sendJSONAnswer(false, this.i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
			logger.error("runtime.OperationFailedException on handleActivateTOTP:" + e.getMessage());
			logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
			return;
		} catch (final UserNotFoundException e) {
			this.sendJSONAnswer(false, this.i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
			logger.error("UserNotFoundException on handleActivateTOTP:" + e.getMessage());
			logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
			return;
		} catch (final DirectoryNotFoundException e) {
			this.sendJSONAnswer(false, this.i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
			logger.error("DirectoryNotFoundException on handleActivateTOTP:" + e.getMessage());
			logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
			return;
		} catch (final com.atlassian.crowd.exception.runtime.UserNotFoundException e) {
			this.sendJSONAnswer(false, this.i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
			logger.error("runtime.UserNotFoundException on handleActivateTOTP:" + e.getMessage());
			logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
			return;
		}
		// check if a TOTP-ID already exists
		if ((idArray != null) && (idArray.length != 0)) {
			// we can create a QR-Code, the first BelvoLixID will be the TOTP-ID
			String belvoLixId = idArray[0];
			// Added before the QR request; if that request fails, this object is discarded and a
			// separate error answer is written instead.
			answerObject.append("secsignid", belvoLixId);

			try {

				// The access token is read from the session and is null when this flow never
				// obtained one; the connector receives it as is.
				BelvoLixIDRESTTOTPResponse totpResponse = BelvoLixIDServerRESTConnector.getTOTPQRCode(belvoLixId, this.getAccessToken(httpServletRequest));
				// check if string is empty
				if (totpResponse.getTotpQRCodeBase64().equals("") || totpResponse.getTotpKeyUri().equals("")) {
					// An empty image or key URI triggers exactly one more request with the same
					// arguments, and whatever the second call returns is used without a further
					// emptiness test.
					totpResponse = BelvoLixIDServerRESTConnector.getTOTPQRCode(belvoLixId, this.getAccessToken(httpServletRequest));
				}
				// Null fields end the method after a log line; no JSON answer is written in that
				// case.
				if ((totpResponse.getTotpQRCodeBase64() == null) || (totpResponse.getTotpKeyUri() == null)) {
					logger.error("BelvoLixIDRESTException on getTOTPQRCode: No Code found, Server not ready?");
					return;
				}
				// we now have the Base64 encoded image
				answerObject.append("totpQRUrl", totpResponse.getTotpKeyUri());
				answerObject.append("totpQRCode", totpResponse.getTotpQRCodeBase64());

				// Extracts the shared secret from the key URI's query. For a URI ending in
				// ?secret=ABC&issuer=X, indexOf finds secret=, adding 7 (its length) puts
				// startIndex on A, and endIndex stops at the next &, giving ABC.
				String toExtract = totpResponse.getTotpKeyUri();
				int startIndex = toExtract.indexOf("secret=") + 7;
				// The secret must be followed by another parameter: with no & after it, endIndex
				// is -1 and substring throws StringIndexOutOfBoundsException, which the REST catch
				// below does not handle.
				int endIndex = toExtract.indexOf("&", startIndex);
				String secret = toExtract.substring(startIndex, endIndex);
				answerObject.append("totpQRSecret", secret);
				answerObject.append("success", true);

			} catch (final BelvoLixIDRESTException e) {
				this.sendJSONAnswer(false, this.i18nResolver.getText("secsignid.messages.error.rest.normal.user") + e.getLocalizedMessage(), httpServletResp);
				return;
			}

			// write the json on servlet response
			httpServletResp.setContentType("application/json");
			httpServletResp.getWriter().write(answerObject.toString());
			return;
		} else {
			// we do NOT have a secsignid yet: create it:
			// if auto mapping is used, we already know the secsignid:
			String otpID = "";

			// The four auto-fill settings are tested in this order and the first one switched on
			// decides the ID format; with none on, no ID is created or saved in this block.
			try {
				// create a new BelvoLixID (check if one exists only for Auto-mapping methods)
				boolean autofillMail = BelvoLixIDCommonStaticAccessor.getAutoFillMail();
				boolean autofillUser = BelvoLixIDCommonStaticAccessor.getAutoFillUsername();
				boolean autofillUsercompany = BelvoLixIDCommonStaticAccessor.getAutoFillUsernameCompany();
				boolean autoFillPattern = BelvoLixIDCommonStaticAccessor.getAutoFillPattern();

				// Mail format: the lowercased email address is the candidate ID, and the original
				// email is passed as the contact address on creation.
				if (autofillMail) {
					// checkBelvoLixID reports whether the ID already exists on the server, so a
					// true result leads to the indexed search in the else branch.
					if (!BelvoLixIDServerRESTConnector.checkBelvoLixID(user.getEmailAddress().toLowerCase())) {
						// The server-side ID is created before anything is stored locally, so a
						// creation failure leaves the mapping and settings untouched.
						BelvoLixIDServerRESTConnector.createBelvoLixID(user.getEmailAddress().toLowerCase(), user.getEmailAddress());
						// The user key is looked up again from the username here; it is the same
						// lookup that produced userKey at the top.
						this.dataAccessor.saveBelvoLixIDForUserKey(this.dataAccessor.getUserKeyForUsername(user.getName()), user.getDirectoryId(), user.getEmailAddress().toLowerCase());
						// also save 2FA Activated Settings to set flag, that this User is now ready for BelvoLixID
						this.dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), new BelvoLixID2FAActivatedSettings());
						// Kept for the QR request after this block and for the notifications that
						// follow.
						otpID = user.getEmailAddress().toLowerCase();
						// log this to audit log for the admin
						this.dataAccessor.logAutomaticUserChangeToAuditLog(userKey, user.getDirectoryId(), otpID, httpServletRequest.getRemoteAddr());
						// The user mail depends only on the inform-user setting; the group mail
						// below needs both the inform-admin setting and a group mapping that
						// isUserObserved accepts.
						if (BelvoLixIDCommonStaticAccessor.getInformUser()) {
							this.dataAccessor.mailChangeBelvoLixIDToUser(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
						}
						if (BelvoLixIDCommonStaticAccessor.getInformAdmin() && (BelvoLixIDCommonStaticAccessor.isUserObserved(this.dataAccessor.getGroupMappingKeysForUserKey(userKey, user.getDirectoryId())))) {
							this.dataAccessor.mailChangeBelvoLixIDToInformGroup(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
						}
					} else {
						int indexToAdd = 1;
						while (BelvoLixIDServerRESTConnector.checkBelvoLixID(user.getEmailAddress().toLowerCase() + indexToAdd)) {
							indexToAdd += 1;
						}
						BelvoLixIDServerRESTConnector.createBelvoLixID(user.getEmailAddress().toLowerCase() + indexToAdd, user.getEmailAddress());
						this.dataAccessor.saveBelvoLixIDForUserKey(this.dataAccessor.getUserKeyForUsername(user.getName()), user.getDirectoryId(), user.getEmailAddress().toLowerCase() + indexToAdd);
						// also save 2FA Activated Settings to set flag, that this User is now ready for BelvoLixID
						this.dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), new BelvoLixID2FAActivatedSettings());
						otpID = user.getEmailAddress().toLowerCase() + indexToAdd;
						// log this to audit log for the admin
						this.dataAccessor.logAutomaticUserChangeToAuditLog(userKey, user.getDirectoryId(), otpID, httpServletRequest.getRemoteAddr());
						if (BelvoLixIDCommonStaticAccessor.getInformUser()) {
							this.dataAccessor.mailChangeBelvoLixIDToUser(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
						}
						if (BelvoLixIDCommonStaticAccessor.getInformAdmin() && (BelvoLixIDCommonStaticAccessor.isUserObserved(this.dataAccessor.getGroupMappingKeysForUserKey(userKey, user.getDirectoryId())))) {
							this.dataAccessor.mailChangeBelvoLixIDToInformGroup(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
						}
					}
				} else if (autofillUser) {
					// Username format: lowercase with spaces turned into underscores, so Test User
					// becomes test_user.
					if (!BelvoLixIDServerRESTConnector.checkBelvoLixID(user.getName().toLowerCase().replace(" ", "_"))) {
						BelvoLixIDServerRESTConnector.createBelvoLixID(user.getName().toLowerCase().replace(" ", "_"), user.getEmailAddress());
						this.dataAccessor.saveBelvoLixIDForUserKey(this.dataAccessor.getUserKeyForUsername(user.getName()), user.getDirectoryId(), user.getName().toLowerCase().replace(" ", "_"));
						// also save 2FA Activated Settings to set flag, that this User is now ready for BelvoLixID
						this.dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), new BelvoLixID2FAActivatedSettings());
						otpID = user.getName().toLowerCase().replace(" ", "_");
						// log this to audit log for the admin
						this.dataAccessor.logAutomaticUserChangeToAuditLog(userKey, user.getDirectoryId(), otpID, httpServletRequest.getRemoteAddr());
						if (BelvoLixIDCommonStaticAccessor.getInformUser()) {
							this.dataAccessor.mailChangeBelvoLixIDToUser(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
						}
						if (BelvoLixIDCommonStaticAccessor.getInformAdmin() && (BelvoLixIDCommonStaticAccessor.isUserObserved(this.dataAccessor.getGroupMappingKeysForUserKey(userKey, user.getDirectoryId())))) {
							this.dataAccessor.mailChangeBelvoLixIDToInformGroup(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
						}
					} else {
						// Same indexed search on the username form: test_user1, test_user2 and so
						// on until one is free.
						int indexToAdd = 1;
						while (BelvoLixIDServerRESTConnector.checkBelvoLixID(user.getName().toLowerCase().replace(" ", "_") + indexToAdd)) {
							indexToAdd += 1;
						}
						BelvoLixIDServerRESTConnector.createBelvoLixID(user.getName().toLowerCase().replace(" ", "_") + indexToAdd, user.getEmailAddress());
						this.dataAccessor.saveBelvoLixIDForUserKey(this.dataAccessor.getUserKeyForUsername(user.getName()), user.getDirectoryId(), user.getName().toLowerCase().replace(" ", "_") + indexToAdd);
						// also save 2FA Activated Settings to set flag, that this User is now ready for BelvoLixID
						this.dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), new BelvoLixID2FAActivatedSettings());
						otpID = user.getName().toLowerCase().replace(" ", "_") + indexToAdd;
						// log this to audit log for the admin
						this.dataAccessor.logAutomaticUserChangeToAuditLog(userKey, user.getDirectoryId(), otpID, httpServletRequest.getRemoteAddr());
						if (BelvoLixIDCommonStaticAccessor.getInformUser()) {
							this.dataAccessor.mailChangeBelvoLixIDToUser(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
						}
						if (BelvoLixIDCommonStaticAccessor.getInformAdmin() && (BelvoLixIDCommonStaticAccessor.isUserObserved(this.dataAccessor.getGroupMappingKeysForUserKey(userKey, user.getDirectoryId())))) {
							this.dataAccessor.mailChangeBelvoLixIDToInformGroup(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
						}
					}
				} else if (autofillUsercompany) {
					// Username-at-company format: the username form, an @ and the cleaned
					// lowercase company name from the plugin settings, which is fetched again for
					// each use.
					if (!BelvoLixIDServerRESTConnector.checkBelvoLixID(user.getName().toLowerCase().replace(" ", "_") + "@" + BelvoLixIDCommonStaticAccessor.getCleanLowerCaseCompanyName())) {
						BelvoLixIDServerRESTConnector.createBelvoLixID(user.getName().toLowerCase().replace(" ", "_") + "@" + BelvoLixIDCommonStaticAccessor.getCleanLowerCaseCompanyName(), user.getEmailAddress());
						this.dataAccessor.saveBelvoLixIDForUserKey(this.dataAccessor.getUserKeyForUsername(user.getName()), user.getDirectoryId(),
								user.getName().toLowerCase().replace(" ", "_") + "@" + BelvoLixIDCommonStaticAccessor.getCleanLowerCaseCompanyName());
						// also save 2FA Activated Settings to set flag, that this User is now ready for BelvoLixID
						this.dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), new BelvoLixID2FAActivatedSettings());
						otpID = user.getName().toLowerCase().replace(" ", "_") + "@" + BelvoLixIDCommonStaticAccessor.getCleanLowerCaseCompanyName();
						// log this to audit log for the admin
						this.dataAccessor.logAutomaticUserChangeToAuditLog(userKey, user.getDirectoryId(), otpID, httpServletRequest.getRemoteAddr());
						if (BelvoLixIDCommonStaticAccessor.getInformUser()) {
							this.dataAccessor.mailChangeBelvoLixIDToUser(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
						}
						if (BelvoLixIDCommonStaticAccessor.getInformAdmin() && (BelvoLixIDCommonStaticAccessor.isUserObserved(this.dataAccessor.getGroupMappingKeysForUserKey(userKey, user.getDirectoryId())))) {
							this.dataAccessor.mailChangeBelvoLixIDToInformGroup(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
						}
					} else {
						// The index goes after the company part, so the first candidate is
						// test_user@ followed by the company name and 1.
						int indexToAdd = 1;
						while (BelvoLixIDServerRESTConnector
								.checkBelvoLixID(user.getName().toLowerCase().replace(" ", "_") + "@" + BelvoLixIDCommonStaticAccessor.getCleanLowerCaseCompanyName() + indexToAdd)) {
							indexToAdd += 1;
						}
						BelvoLixIDServerRESTConnector.createBelvoLixID(user.getName().toLowerCase().replace(" ", "_") + "@" + BelvoLixIDCommonStaticAccessor.getCleanLowerCaseCompanyName() + indexToAdd, user.getEmailAddress());
						this.dataAccessor.saveBelvoLixIDForUserKey(this.dataAccessor.getUserKeyForUsername(user.getName()), user.getDirectoryId(),
								user.getName().toLowerCase().replace(" ", "_") + "@" + BelvoLixIDCommonStaticAccessor.getCleanLowerCaseCompanyName() + indexToAdd);
						// also save 2FA Activated Settings to set flag, that this User is now ready for BelvoLixID
						this.dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), new BelvoLixID2FAActivatedSettings());
						otpID = user.getName().toLowerCase().replace(" ", "_") + "@" + BelvoLixIDCommonStaticAccessor.getCleanLowerCaseCompanyName() + indexToAdd;
						// log this to audit log for the admin
						this.dataAccessor.logAutomaticUserChangeToAuditLog(userKey, user.getDirectoryId(), otpID, httpServletRequest.getRemoteAddr());
						if (BelvoLixIDCommonStaticAccessor.getInformUser()) {
							this.dataAccessor.mailChangeBelvoLixIDToUser(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
						}
						if (BelvoLixIDCommonStaticAccessor.getInformAdmin() && (BelvoLixIDCommonStaticAccessor.isUserObserved(this.dataAccessor.getGroupMappingKeysForUserKey(userKey, user.getDirectoryId())))) {
							this.dataAccessor.mailChangeBelvoLixIDToInformGroup(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
						}
					}
				} else if (autoFillPattern) {
					// Pattern format: the configured pattern is filled in placeholder by
					// placeholder, each replace hitting every occurrence.
					String result = BelvoLixIDCommonStaticAccessor.getAutoFillPatternPattern();
					// we have a pattern: replace values
					result = result.replace("%username%", user.getName().toLowerCase().replace(" ", "_"));
					// The display name loses its spaces entirely instead of getting underscores,
					// so Test User gives testuser here while %username% for the same name gives
					// test_user.
					result = result.replace("%displayname%", user.getDisplayName().replace(" ", "").toLowerCase());
					result = result.replace("%mail%", user.getEmailAddress().toLowerCase());
					// %index% is dropped; a counter, when needed, is appended after the whole
					// result rather than where the placeholder stood. For the pattern
					// %index%-%username% and test_user the candidate is -test_user, and a taken ID
					// continues as -test_user1.
					result = result.replace("%index%", "");

					// A final lowercase also covers literal text in the pattern itself.
					result = result.toLowerCase();

					if (!BelvoLixIDServerRESTConnector.checkBelvoLixID(result)) {
						BelvoLixIDServerRESTConnector.createBelvoLixID(result, user.getEmailAddress());
						this.dataAccessor.saveBelvoLixIDForUserKey(this.dataAccessor.getUserKeyForUsername(user.getName()), user.getDirectoryId(), result);
						// also save 2FA Activated Settings to set flag, that this User is now ready for BelvoLixID
						this.dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), new BelvoLixID2FAActivatedSettings());
						otpID = result;
						// log this to audit log for the admin
						this.dataAccessor.logAutomaticUserChangeToAuditLog(userKey, user.getDirectoryId(), otpID, httpServletRequest.getRemoteAddr());
						if (BelvoLixIDCommonStaticAccessor.getInformUser()) {
							this.dataAccessor.mailChangeBelvoLixIDToUser(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
						}
						if (BelvoLixIDCommonStaticAccessor.getInformAdmin() && (BelvoLixIDCommonStaticAccessor.isUserObserved(this.dataAccessor.getGroupMappingKeysForUserKey(userKey, user.getDirectoryId())))) {
							this.dataAccessor.mailChangeBelvoLixIDToInformGroup(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
						}
					}

					else {
						int indexToAdd = 1;
						while (BelvoLixIDServerRESTConnector.checkBelvoLixID(result + indexToAdd)) {
							indexToAdd += 1;
						}
						BelvoLixIDServerRESTConnector.createBelvoLixID(result + indexToAdd, user.getEmailAddress());
						this.dataAccessor.saveBelvoLixIDForUserKey(this.dataAccessor.getUserKeyForUsername(user.getName()), user.getDirectoryId(), result + indexToAdd);
						// also save 2FA Activated Settings to set flag, that this User is now ready for BelvoLixID
						this.dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), new BelvoLixID2FAActivatedSettings());
						otpID = result + indexToAdd;
						// log this to audit log for the admin
						this.dataAccessor.logAutomaticUserChangeToAuditLog(userKey, user.getDirectoryId(), otpID, httpServletRequest.getRemoteAddr());
						if (BelvoLixIDCommonStaticAccessor.getInformUser()) {
							this.dataAccessor.mailChangeBelvoLixIDToUser(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
						}
						if (BelvoLixIDCommonStaticAccessor.getInformAdmin() && (BelvoLixIDCommonStaticAccessor.isUserObserved(this.dataAccessor.getGroupMappingKeysForUserKey(userKey, user.getDirectoryId())))) {
							this.dataAccessor.mailChangeBelvoLixIDToInformGroup(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
						}
					}
				}
			} catch (final BelvoLixIDRESTException e) {
				// REST failures show the server's message to the user without a log entry; the
				// Crowd and directory failures below are logged and answered with the generic
				// text.
				this.sendJSONAnswer(false, this.i18nResolver.getText("secsignid.messages.error.rest.normal.user") + e.getLocalizedMessage(), httpServletResp);
				return;
			} catch (final OperationFailedException e) {
				this.sendJSONAnswer(false, this.i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
				logger.error("OperationFailedException on handleActivateTOTP:" + e.getMessage());
				logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
				return;
			} catch (final ApplicationPermissionException e) {
				this.sendJSONAnswer(false, this.i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
				logger.error("ApplicationPermissionException on handleActivateTOTP:" + e.getMessage());
				logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
				return;
			} catch (final InvalidAuthenticationException e) {
				this.sendJSONAnswer(false, this.i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
				logger.error("InvalidAuthenticationException on handleActivateTOTP:" + e.getMessage());
				logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
				return;
			} catch (final DirectoryPermissionException e) {
				// These three types are caught only in this block because some call in it declares
				// them; the read-only mapping lookup at the top does not.
				this.sendJSONAnswer(false, this.i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
				logger.error("DirectoryPermissionException on handleActivateTOTP:" + e.getMessage());
				logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
				return;
			} catch (final com.atlassian.crowd.exception.runtime.OperationFailedException e) {
				this.sendJSONAnswer(false, this.i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
				logger.error("runtime.OperationFailedException on handleActivateTOTP:" + e.getMessage());
				logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
				return;
			} catch (final OperationNotPermittedException e) {
				this.sendJSONAnswer(false, this.i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
				logger.error("OperationNotPermittedException on handleActivateTOTP:" + e.getMessage());
				logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
				return;
			} catch (final NamingException e) {
				this.sendJSONAnswer(false, this.i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
				logger.error("NamingException on handleActivateTOTP:" + e.getMessage());
				logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
				return;
			} catch (final DirectoryNotFoundException e) {
				this.sendJSONAnswer(false, this.i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
				logger.error("DirectoryNotFoundException on handleActivateTOTP:" + e.getMessage());
				logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
				return;
			} catch (final com.atlassian.crowd.exception.runtime.UserNotFoundException e) {
				this.sendJSONAnswer(false, this.i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
				logger.error("runtime.UserNotFoundException on handleActivateTOTP:" + e.getMessage());
				logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
				return;
			} catch (final UserNotFoundException e) {
				this.sendJSONAnswer(false, this.i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
				logger.error("UserNotFoundException on handleActivateTOTP:" + e.getMessage());
				logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
				return;
			}

			// From here on the flow matches the branch for an existing ID, now using the freshly
			// created one.
			answerObject.append("secsignid", otpID);

			// The new ID is asked for its QR code straight away, passing the session access token,
			// which is null unless an earlier step of this session stored one.
			try {
				// get QR-Code info
				BelvoLixIDRESTTOTPResponse totpResponse = BelvoLixIDServerRESTConnector.getTOTPQRCode(otpID, this.getAccessToken(httpServletRequest));
				// check if string is empty
				if (totpResponse.getTotpQRCodeBase64().equals("") || totpResponse.getTotpKeyUri().equals("")) {
					// Same single retry on empty fields as for an existing ID.
					totpResponse = BelvoLixIDServerRESTConnector.getTOTPQRCode(otpID, this.getAccessToken(httpServletRequest));
				}
				if ((totpResponse.getTotpQRCodeBase64() == null) || (totpResponse.getTotpKeyUri() == null)) {
					logger.error("BelvoLixIDRESTException on getTOTPQRCode: No Code found, Server not ready?");
					return;
				}
				// we now have the Base64 encoded image
				answerObject.append("totpQRUrl", totpResponse.getTotpKeyUri());
				answerObject.append("totpQRCode", totpResponse.getTotpQRCodeBase64());

				// Same extraction as above: the text between secret= and the next &, with the same
				// need for a following parameter.
				String toExtract = totpResponse.getTotpKeyUri();
				int startIndex = toExtract.indexOf("secret=") + 7;
				int endIndex = toExtract.indexOf("&", startIndex);
				String secret = toExtract.substring(startIndex, endIndex);
				answerObject.append("totpQRSecret", secret);
				answerObject.append("success", true);
			} catch (final BelvoLixIDRESTException e) {
				this.sendJSONAnswer(false, this.i18nResolver.getText("secsignid.messages.error.rest.normal.user") + e.getLocalizedMessage(), httpServletResp);
				return;
			}
			// write the json on servlet response
			httpServletResp.setContentType("application/json");
			httpServletResp.getWriter().write(answerObject.toString());
			return;
		}

	}


    /**
     * Starts the FIDO registration for the logged in user and answers with the creation options.
     */
    private void handleActivateFIDO(HttpServletRequest httpServletReq, HttpServletResponse httpServletResp, HashMap<String, Object> context) throws JSONException, IOException
    {
        // The user is known to be logged in because doPost checked it before dispatching.
        final User user = dataAccessor.getUserCurrentlyLoggedIn();
        final String userKey = dataAccessor.getUserKeyForUsername(user.getName());

        // check if the user has a BelvoLix ID
        String belvoLixID = null;
        try
        {
            // Resolves the mapped ID through the shared helper; a null result means no ID is
            // stored for this user and the auto-fill derivation is tried instead.
            belvoLixID = BelvoLixIDAuthenticationUtil.getBelvoLixIdForUser(dataAccessor, user, userKey);
            if (belvoLixID == null) // user doesn't have explicit BelvoLix ID assigned
            {
                // try auto fill BelvoLix ID if enabled
                belvoLixID = BelvoLixIDAuthenticationUtil.tryFindAutoFillBelvoLixId(user, true);
            }

            // is the (auto fill) user's BelvoLixID already created (and assigned)?
            final boolean userHasBelvoLixID = BelvoLixIDServerRESTConnector.checkBelvoLixID(belvoLixID);

            // A mapped ID missing on the server is recreated just like a freshly derived auto-fill
            // ID, and in both cases the stored activated settings are replaced by a new settings
            // object.
            if (!userHasBelvoLixID)
            {
                // create new BelvoLixID for the user
                BelvoLixIDServerRESTConnector.createBelvoLixID(belvoLixID, user.getEmailAddress());

                // save the user the BelvoLixID
                BelvoLixIDAuthenticationUtil.saveBelvoLixIdForUser(httpServletReq, dataAccessor, user, belvoLixID);

                // reset the activated methods
                dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), new BelvoLixID2FAActivatedSettings());
            }

            // Optional label for the new credential; a missing parameter reaches the server as
            // null.
            String credentialNickname = httpServletReq.getParameter("credentialNickname");

            // get response data from BelvoLix REST server
            final BelvoLixIDRESTFIDORegisterStartResponse registerStartResponse =
                BelvoLixIDServerRESTConnector.startFIDORegister(belvoLixID, credentialNickname, getAccessToken(httpServletReq));

            // answer client request
            HashMap<String, Object> parameters = new HashMap<>();

            // Only the creation options are returned; the later activate-fido-finish-register
            // request carries credentialId, clientDataJson and attestationObject back.
            parameters.put("creationOptions", registerStartResponse.getCreationOptions());

            sendSuccessJSONAnswer(httpServletResp, parameters);
        }
        catch (ApplicationPermissionException
                | DirectoryNotFoundException
                | UserNotFoundException
                | OperationFailedException
                | InvalidAuthenticationException | BelvoLixIDRESTException
                | DirectoryPermissionException
                | OperationNotPermittedException
                | NamingException e)
        {
            // REST and Crowd failures alike are logged with their stack trace and answered with
            // the generic Crowd text, so the server's message is not shown to the user here.
            logger.error(e.getMessage(), e);
            sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
        }
    }

    /**
     * Finishes the FIDO registration and marks FIDO as active for the logged in user.
     */
    private void  handleActivateFIDOFinishRegister(HttpServletRequest httpServletReq, HttpServletResponse httpServletResp, HashMap<String, Object> context) throws JSONException, IOException
    {
        final User user = dataAccessor.getUserCurrentlyLoggedIn();
        final String userKey = dataAccessor.getUserKeyForUsername(user.getName());

        try
        {
            //get the user's BelvoLix ID
            String belvoLixID = BelvoLixIDAuthenticationUtil.getBelvoLixIdForUser(dataAccessor, user, userKey);

            // The short-circuit keeps a null ID from being sent to the server; a missing mapping
            // and an ID unknown to the server get the same generic error.
            if (belvoLixID == null || !BelvoLixIDServerRESTConnector.checkBelvoLixID(belvoLixID))
            {
                sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
                return;
            }

            // Request parameter names are case-sensitive: the client sends clientDataJson, while
            // the local variable spells it differently.
            String credentialId     = httpServletReq.getParameter("credentialId");
            String clientDataJSON   = httpServletReq.getParameter("clientDataJson");
            String attestationObject= httpServletReq.getParameter("attestationObject");

            // FIDO complete registration
            BelvoLixIDServerRESTConnector.finishFIDORegister(belvoLixID, credentialId, clientDataJSON, attestationObject, getAccessToken(httpServletReq));

            //enable fido as active method
            BelvoLixID2FAActivatedSettings activatedSettings =
                dataAccessor.get2FAActivatedSettingsFromUserKey(userKey, user.getDirectoryId());

            // Read-modify-write of the stored settings keeps the flags of other methods; it runs
            // only after finishFIDORegister returned without exception, so a rejected registration
            // leaves the FIDO flag as it was.
            activatedSettings.setFidoActive(true);
            dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), activatedSettings);

            // now inform the user and add logging
            if (BelvoLixIDCommonStaticAccessor.getInformUser())
                dataAccessor.mailActivateFIDOToUser(userKey, user.getDirectoryId());
            // The audit entry is written whatever the inform settings say; only the two mails
            // depend on them.
            dataAccessor.logActivateFIDO(userKey, user.getDirectoryId(), httpServletReq.getRemoteAddr());

            // check if the user you want to inform the group about is observed
            if (BelvoLixIDCommonStaticAccessor.getInformAdmin())
            {
                // The group mail needs both the inform-admin setting and a group mapping that
                // isUserObserved accepts.
                if (BelvoLixIDCommonStaticAccessor.isUserObserved(dataAccessor.getGroupMappingKeysForUserKey(userKey, user.getDirectoryId())))
                {
                    // inform users of the observed group
                    dataAccessor.mailActivateFIDOToInformGroup(userKey, user.getDirectoryId());
                }
            }

            sendJSONAnswer(true, null, httpServletResp);
        }
        catch (ApplicationPermissionException
                | DirectoryNotFoundException
                | UserNotFoundException
                | OperationFailedException
                | InvalidAuthenticationException
                | BelvoLixIDRESTException
                | DirectoryPermissionException e)
        {
            logger.error(e.getMessage(), e);
            sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
        }
    }

    /**
     * Marks FIDO as active for the logged in user whose FIDO credential is already registered.
     */
    private void  handleActivateFIDOFinishRegisterExists(HttpServletRequest httpServletReq, HttpServletResponse httpServletResp, HashMap<String, Object> context) throws JSONException, IOException
    {
        final User user = dataAccessor.getUserCurrentlyLoggedIn();
        final String userKey = dataAccessor.getUserKeyForUsername(user.getName());

        try
        {
            //get the user's BelvoLix ID
            String belvoLixID = BelvoLixIDAuthenticationUtil.getBelvoLixIdForUser(dataAccessor, user, userKey);

            // Same ID check as the register step; no request parameters are read by this handler.
            if (belvoLixID == null || !BelvoLixIDServerRESTConnector.checkBelvoLixID(belvoLixID))
            {
                sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
                return;
            }

            // FIDO complete registration not required here (see handleActivateFIDOFinishRegister)

            //enable fido as active method
            BelvoLixID2FAActivatedSettings activatedSettings =
                dataAccessor.get2FAActivatedSettingsFromUserKey(userKey, user.getDirectoryId());

            // Same read-modify-write and notifications as after a fresh registration.
            activatedSettings.setFidoActive(true);
            dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), activatedSettings);

            // now inform the user and add logging
            if (BelvoLixIDCommonStaticAccessor.getInformUser())
                dataAccessor.mailActivateFIDOToUser(userKey, user.getDirectoryId());
            dataAccessor.logActivateFIDO(userKey, user.getDirectoryId(), httpServletReq.getRemoteAddr());

            // check if the user you want to inform the group about is observed
            if (BelvoLixIDCommonStaticAccessor.getInformAdmin())
            {
                if (BelvoLixIDCommonStaticAccessor.isUserObserved(dataAccessor.getGroupMappingKeysForUserKey(userKey, user.getDirectoryId())))
                {
                    // inform users of the observed group
                    dataAccessor.mailActivateFIDOToInformGroup(userKey, user.getDirectoryId());
                }
            }

            sendJSONAnswer(true, null, httpServletResp);
        }
        catch (ApplicationPermissionException
                | DirectoryNotFoundException
                | UserNotFoundException
                | OperationFailedException
                | InvalidAuthenticationException
                | BelvoLixIDRESTException
                | DirectoryPermissionException e)
        {
            logger.error(e.getMessage(), e);
            sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
        }
    }

    /**
     * Finishes the FIDO authentication, requesting an access token if the activation requires one.
     */
    private void  handleActivateFIDOFinishAuthenticate(HttpServletRequest httpServletReq, HttpServletResponse httpServletResp, HashMap<String, Object> context) throws JSONException, IOException
    {
        final User user = dataAccessor.getUserCurrentlyLoggedIn();
        final String userKey = dataAccessor.getUserKeyForUsername(user.getName());

        // check if the user has a BelvoLix ID
        String belvoLixID = null;
        try
        {
            //get the user's BelvoLix ID
            belvoLixID = BelvoLixIDAuthenticationUtil.getBelvoLixIdForUser(dataAccessor, user, userKey);

            // Same ID check as the register steps, answered with the generic error before any
            // parameter is read.
            if (belvoLixID == null || !BelvoLixIDServerRESTConnector.checkBelvoLixID(belvoLixID))
            {
                sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
                return;
            }

            // Assertion fields posted by the client; they are passed to the server unchanged, as
            // null when a parameter is missing.
            String credentialId     = httpServletReq.getParameter("credentialId");
            String clientDataJSON   = httpServletReq.getParameter("clientDataJson");
            String authenticatorData= httpServletReq.getParameter("authenticatorData");
            String signature        = httpServletReq.getParameter("signature");
            String userHandle       = httpServletReq.getParameter("userHandle");

            // is an access token required to activate the method?
            boolean accessTokenRequired = isAccessTokenRequiredForActivation(belvoLixID, getMethodToActivate(httpServletReq));

            // With no target stored in the session, getMethodToActivate yields UNKNOWN, no token
            // is required, and the plain finishFIDOAuthenticate path runs.
            if (accessTokenRequired)
            {
                // The exchange uses the token authorization id stored by activateMethodWithFIDO;
                // it stores the resulting token under ACCESS_TOKEN_KEY, and logs and swallows its
                // own REST failures by returning false.
                requestAccessTokenForFIDOAuthentication(httpServletReq, credentialId, clientDataJSON, authenticatorData, signature, userHandle);
            }
            else
            {
                // complete FIDO authentication
                BelvoLixIDServerRESTConnector.finishFIDOAuthenticate(belvoLixID, credentialId, clientDataJSON, authenticatorData, signature, userHandle);
            }

            sendJSONAnswer(true, null, httpServletResp);
        }
        catch (ApplicationPermissionException
                | DirectoryNotFoundException
                | UserNotFoundException
                | OperationFailedException
                | InvalidAuthenticationException
                | BelvoLixIDRESTException e)
        {
            logger.error(e.getMessage(), e);
            sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
        }
    }

	/**
	 * Handles the logged-in user's request to activate a BelvoLixID. Possible outcomes: create and
	 * save an ID when none is mapped, start an authentication when the mapped ID has devices,
	 * return a restore QR code when it has none, or create the mapped ID on the server when it
	 * does not exist there. Every path writes exactly one JSON response, or hands that job to
	 * startAuth.
	 */
	private void handleActivateBelvoLixID(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResp, HashMap<String, Object> context) throws JSONException, IOException {
		// Fields are mixed between append, which gives one-element arrays, and put, which gives
		// plain values; the branch for an ID unknown to the server sends qrID as a plain string
		// but success as [true].
		JSONObject answerObject = new JSONObject();

		User user = dataAccessor.getUserCurrentlyLoggedIn();
		String username = user.getName();
		String userKey = dataAccessor.getUserKeyForUsername(username);

		String[] idArray = null;

		try {
			String idString = dataAccessor.getBelvoLixIdStringForApplicationUserKey(userKey, user.getDirectoryId());
			idArray = BelvoLixIDMappingUtils.getArrayOfBelvoLixIds(idString);
		}
		catch(OperationFailedException e) {
			sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
			logger.error("OperationFailedException on handleActivateBelvoLixID:"+e.getMessage());
			logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
			return;
		} catch (ApplicationPermissionException e) {
			sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
			logger.error("ApplicationPermissionException on handleActivateBelvoLixID:"+e.getMessage());
			logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
			return;
		} catch (InvalidAuthenticationException e) {
			sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
			logger.error("InvalidAuthenticationException on handleActivateBelvoLixID:"+e.getMessage());
			logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
			return;
        } catch (com.atlassian.crowd.exception.runtime.OperationFailedException e) {
			sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
			logger.error("runtime.OperationFailedException on handleActivateBelvoLixID:"+e.getMessage());
			logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
			return;
        } catch (UserNotFoundException e) {
			sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
			logger.error("UserNotFoundException on handleActivateBelvoLixID:"+e.getMessage());
			logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
			return;
		} catch (DirectoryNotFoundException e) {
			sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
			logger.error("DirectoryNotFoundException on handleActivateBelvoLixID:"+e.getMessage());
			logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
			return;
		} catch (com.atlassian.crowd.exception.runtime.UserNotFoundException e) {
			sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
			logger.error("runtime.UserNotFoundException on handleActivateBelvoLixID:"+e.getMessage());
			logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
			return;
		}

		// An empty mapping leads to a newly derived ID; no path in this block falls through, so
		// the code after it always sees at least one mapped ID.
		if(idArray == null || idArray.length == 0) {
			// no BelvoLixID mapped yet: generate one from the autofill settings
			
			String otpID = "";
			boolean autofillMail = false;
			boolean autofillUser = false;
			boolean autofillUsercompany = false;
			boolean autoFillPattern = false;
			// Read outside the try because it is needed after it; it chooses between creating the
			// ID on the server now and only requesting a creation QR code for it.
			boolean useRestore = BelvoLixIDCommonStaticAccessor.getUseRestore();
			
			// Unlike the TOTP and mail flows, this block only picks a free candidate ID; creation,
			// saving and notifications follow below.
			try {
				autofillMail = BelvoLixIDCommonStaticAccessor.getAutoFillMail();
				autofillUser = BelvoLixIDCommonStaticAccessor.getAutoFillUsername();
				autofillUsercompany = BelvoLixIDCommonStaticAccessor.getAutoFillUsernameCompany();
				autoFillPattern = BelvoLixIDCommonStaticAccessor.getAutoFillPattern();
				
				if(autofillMail == true) {
					if(!BelvoLixIDServerRESTConnector.checkBelvoLixID(user.getEmailAddress().toLowerCase())) {
						otpID = user.getEmailAddress().toLowerCase();
					}
					else {
						// With the lowercased address taken and the address plus 1 free, the
						// candidate becomes the address followed by 1.
						int indexToAdd = 1;
						while(BelvoLixIDServerRESTConnector.checkBelvoLixID(user.getEmailAddress().toLowerCase()+indexToAdd)) {
							indexToAdd++;
						}
						otpID = user.getEmailAddress().toLowerCase()+indexToAdd;
					}
				}
				else if(autofillUser == true) {
					if(!BelvoLixIDServerRESTConnector.checkBelvoLixID(user.getName().toLowerCase().replace(" ", "_"))) {
						otpID = user.getName().toLowerCase().replace(" ", "_");
					}
					else {
						int indexToAdd = 1;
						while(BelvoLixIDServerRESTConnector.checkBelvoLixID(user.getName().toLowerCase().replace(" ", "_")+indexToAdd)) {
							indexToAdd++;
						}
						otpID = user.getName().toLowerCase().replace(" ", "_")+indexToAdd;
					}
				}
				else if(autofillUsercompany == true) {
					if(!BelvoLixIDServerRESTConnector.checkBelvoLixID(user.getName().toLowerCase().replace(" ", "_")+"@"+BelvoLixIDCommonStaticAccessor.getCleanLowerCaseCompanyName())) {
						otpID = user.getName().toLowerCase().replace(" ", "_")+"@"+BelvoLixIDCommonStaticAccessor.getCleanLowerCaseCompanyName();
					}
					else {
						int indexToAdd = 1;
						while(BelvoLixIDServerRESTConnector.checkBelvoLixID(user.getName().toLowerCase().replace(" ", "_")+"@"+BelvoLixIDCommonStaticAccessor.getCleanLowerCaseCompanyName()+indexToAdd)) {
							indexToAdd++;
						}
						otpID = user.getName().toLowerCase().replace(" ", "_")+"@"+BelvoLixIDCommonStaticAccessor.getCleanLowerCaseCompanyName()+indexToAdd;
					}
				}
				else if(autoFillPattern == true) {
					// Same placeholder filling as in the TOTP flow, followed by the same free-ID
					// search.
					String result = BelvoLixIDCommonStaticAccessor.getAutoFillPatternPattern();
					result = result.replace("%username%", user.getName().toLowerCase().replace(" ", "_"));
					result = result.replace("%displayname%", user.getDisplayName().replace(" ", "") .toLowerCase());
					result = result.replace("%mail%", user.getEmailAddress().toLowerCase());
					result = result.replace("%index%", "");
					result = result.toLowerCase();
					
					if(!BelvoLixIDServerRESTConnector.checkBelvoLixID(result)) {
						otpID = result;
					}
					else {
						int indexToAdd = 1;
						while(BelvoLixIDServerRESTConnector.checkBelvoLixID(result + indexToAdd)) {
							indexToAdd++;
						}
						otpID = result + indexToAdd;
					}
				}
			} catch (BelvoLixIDRESTException e) {
				sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.rest.normal.user")+e.getLocalizedMessage(), httpServletResp);
				return;
			}
			
			
			// Restore mode: the ID is created on the server now and the response carries a restore
			// QR code and restore URL.
			if(useRestore) {
				try {
					// The server is asked first; if creation fails, nothing is saved locally.
					BelvoLixIDRESTCreateBelvoLixIDResponse createBelvoLixIDResponse = BelvoLixIDServerRESTConnector.createBelvoLixID(otpID, user.getEmailAddress());
					// The mapping, a new settings object and the audit entry follow the creation
					// in that order, then the optional mails.
					dataAccessor.saveBelvoLixIDForUserKey(dataAccessor.getUserKeyForUsername(user.getName()), user.getDirectoryId(), otpID);
					dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), new BelvoLixID2FAActivatedSettings());
					dataAccessor.logAutomaticUserChangeToAuditLog(userKey, user.getDirectoryId(), otpID, httpServletRequest.getRemoteAddr());
					if(BelvoLixIDCommonStaticAccessor.getInformUser() == true) {
						dataAccessor.mailChangeBelvoLixIDToUser(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
					}
					if(BelvoLixIDCommonStaticAccessor.getInformAdmin() == true) {
						if(BelvoLixIDCommonStaticAccessor.isUserObserved(dataAccessor.getGroupMappingKeysForUserKey(userKey, user.getDirectoryId()))) {
							dataAccessor.mailChangeBelvoLixIDToInformGroup(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
						}
					}
					// qrMail is sent only by the restore path; the non-restore path sends create
					// instead.
					answerObject.append("qrMail", user.getEmailAddress());
					answerObject.append("qrID", otpID);
					answerObject.append("savedQRCode", createBelvoLixIDResponse.getQrCodeBase64());
					answerObject.append("savedUrl", createBelvoLixIDResponse.getRestoreUrl());
					answerObject.append("qrExists", true);
					answerObject.append("success", true);
					
					// send response
					httpServletResp.setContentType("application/json");
					httpServletResp.getWriter().write( answerObject.toString() );
					return;
				} catch (BelvoLixIDRESTException e) {
					sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.rest.normal.user")+e.getLocalizedMessage(), httpServletResp);
					return;
				} catch (OperationFailedException e) {
					sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
					logger.error("OperationFailedException on handleActivateBelvoLixID:"+e.getMessage());
					logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
					return;
				} catch (ApplicationPermissionException e) {
					sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
					logger.error("ApplicationPermissionException on handleActivateBelvoLixID:"+e.getMessage());
					logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
					return;
				} catch (InvalidAuthenticationException e) {
					sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
					logger.error("InvalidAuthenticationException on handleActivateBelvoLixID:"+e.getMessage());
					logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
					return;
            	} catch (DirectoryPermissionException e) {
					sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
					logger.error("DirectoryPermissionException on handleActivateBelvoLixID:"+e.getMessage());
					logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
					return;
				} catch (com.atlassian.crowd.exception.runtime.OperationFailedException e) {
					sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
					logger.error("runtime.OperationFailedException on handleActivateBelvoLixID:"+e.getMessage());
					logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
					return;
	            } catch (OperationNotPermittedException e) {
					sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
					logger.error("OperationNotPermittedException on handleActivateBelvoLixID:"+e.getMessage());
					logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
					return;
				} catch (NamingException e) {
					sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
					logger.error("NamingException on handleActivateBelvoLixID:"+e.getMessage());
					logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
					return;
				} catch (DirectoryNotFoundException e) {
					sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
					logger.error("DirectoryNotFoundException on handleActivateBelvoLixID:"+e.getMessage());
					logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
					return;
				} catch (com.atlassian.crowd.exception.runtime.UserNotFoundException e) {
					sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
					logger.error("runtime.UserNotFoundException on handleActivateBelvoLixID:"+e.getMessage());
					logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
					return;
				} catch (UserNotFoundException e) {
					sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
					logger.error("UserNotFoundException on handleActivateBelvoLixID:"+e.getMessage());
					logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
					return;
				}
			}
			else {
				try {
					// Non-restore mode: the server returns a creation QR code and URL for the
					// candidate, and the mapping is saved locally right after.
					BelvoLixIDRESTCreateQRCodeResponse createQRCodeResponse = BelvoLixIDServerRESTConnector.getCreateBelvoLixIDQrCode(otpID);
					dataAccessor.saveBelvoLixIDForUserKey(dataAccessor.getUserKeyForUsername(user.getName()), user.getDirectoryId(), otpID);
					dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), new BelvoLixID2FAActivatedSettings());
					dataAccessor.logAutomaticUserChangeToAuditLog(userKey, user.getDirectoryId(), otpID, httpServletRequest.getRemoteAddr());
					if(BelvoLixIDCommonStaticAccessor.getInformUser() == true) {
						dataAccessor.mailChangeBelvoLixIDToUser(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
					}
					if(BelvoLixIDCommonStaticAccessor.getInformAdmin() == true) {
						if(BelvoLixIDCommonStaticAccessor.isUserObserved(dataAccessor.getGroupMappingKeysForUserKey(userKey, user.getDirectoryId()))) {
							dataAccessor.mailChangeBelvoLixIDToInformGroup(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
						}
					}
					// create marks the answer of the non-restore path; both paths share qrID,
					// savedQRCode, savedUrl, qrExists and success.
					answerObject.append("create", true);

					answerObject.append("qrID", otpID);
					answerObject.append("savedQRCode", createQRCodeResponse.getQrCodeBase64());
					answerObject.append("savedUrl", createQRCodeResponse.getCreateUrl());
					answerObject.append("qrExists", true);
					answerObject.append("success", true);
					
					// send response
					httpServletResp.setContentType("application/json");
					httpServletResp.getWriter().write( answerObject.toString() );
					return;
				} catch (BelvoLixIDRESTException e) {
					sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.rest.normal.user")+e.getLocalizedMessage(), httpServletResp);
					return;
				} catch (OperationFailedException e) {
					sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
					logger.error("OperationFailedException on handleActivateBelvoLixID:"+e.getMessage());
					logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
					return;
				} catch (ApplicationPermissionException e) {
					sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
					logger.error("ApplicationPermissionException on handleActivateBelvoLixID:"+e.getMessage());
					logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
					return;
				} catch (InvalidAuthenticationException e) {
					sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
					logger.error("InvalidAuthenticationException on handleActivateBelvoLixID:"+e.getMessage());
					logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
					return;
            	} catch (DirectoryPermissionException e) {
					sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
					logger.error("DirectoryPermissionException on handleActivateBelvoLixID:"+e.getMessage());
					logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
					return;
				} catch (com.atlassian.crowd.exception.runtime.OperationFailedException e) {
					sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
					logger.error("runtime.OperationFailedException on handleActivateBelvoLixID:"+e.getMessage());
					logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
					return;
	            } catch (OperationNotPermittedException e) {
					sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
					logger.error("OperationNotPermittedException on handleActivateBelvoLixID:"+e.getMessage());
					logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
					return;
				} catch (NamingException e) {
					sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
					logger.error("NamingException on handleActivateBelvoLixID:"+e.getMessage());
					logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
					return;
				} catch (DirectoryNotFoundException e) {
					sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
					logger.error("DirectoryNotFoundException on handleActivateBelvoLixID:"+e.getMessage());
					logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
					return;
				} catch (com.atlassian.crowd.exception.runtime.UserNotFoundException e) {
					sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
					logger.error("runtime.UserNotFoundException on handleActivateBelvoLixID:"+e.getMessage());
					logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
					return;
				} catch (UserNotFoundException e) {
					sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
					logger.error("UserNotFoundException on handleActivateBelvoLixID:"+e.getMessage());
					logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
					return;
				}
			}
		}
		
		// Only the first mapped BelvoLixID is used. Any further IDs in the mapping string are
		// ignored by this handler.
		String belvoLixId = idArray[0];
		
		// The server decides the path: an existing ID with at least one device gets an
		// authentication, an existing ID with none gets a restore QR code, and an unknown ID is
		// created.
		try {
			if(BelvoLixIDServerRESTConnector.checkBelvoLixID(belvoLixId)) {
				// BelvoLixID already exists
				BelvoLixIDRESTDevicesResponse devices = BelvoLixIDServerRESTConnector.getDevicesOfBelvoLixID(belvoLixId);
				// A device count of 0 means the ID exists without any device; a count of 2, for
				// example, gives restored true.
				boolean restored = (devices.getDeviceCount() != 0);
				if(restored) {
					// start an auth to get an SID
					startAuth(httpServletRequest, httpServletResp, belvoLixId, username, userKey, user.getDirectoryId(), context);
					return;
				}
				else {
					// BelvoLixID is not restored
						BelvoLixIDRESTRestorationResponse restorationResponse = BelvoLixIDServerRESTConnector.getRestoreQRCode(belvoLixId, getAccessToken(httpServletRequest));
					
						// The mail here comes from a fresh lookup by user key rather than from the
						// logged-in user object used elsewhere in this method.
						answerObject.append("qrMail", dataAccessor.getUserForKeyFirst(userKey).getEmailAddress());
					answerObject.append("qrID", belvoLixId);
					answerObject.append("savedQRCode", restorationResponse.getQrCodeBase64());
					answerObject.append("savedUrl", restorationResponse.getRestoreUrl());
					answerObject.append("qrExists", true);
					answerObject.append("success", true);
					
					// send response
					httpServletResp.setContentType("application/json");
					httpServletResp.getWriter().write( answerObject.toString() );
					return;
				}
			}
			else {
				// BelvolixID does not exist, create it
				boolean useRestore = BelvoLixIDCommonStaticAccessor.getUseRestore();

				String qrCode;
				String url;
					
				// Same restore switch as for a new ID: restore creates the ID now and adds qrMail,
				// the other mode requests a creation QR and adds create.
				if(useRestore) {
					BelvoLixIDRESTCreateBelvoLixIDResponse createBelvoLixIDResponse = BelvoLixIDServerRESTConnector.createBelvoLixID(belvoLixId, user.getEmailAddress());
					qrCode = createBelvoLixIDResponse.getQrCodeBase64();
					url = createBelvoLixIDResponse.getRestoreUrl();
					answerObject.append("qrMail",user.getEmailAddress());
				}
				else {
					BelvoLixIDRESTCreateQRCodeResponse createQRCodeResponse = BelvoLixIDServerRESTConnector.getCreateBelvoLixIDQrCode(belvoLixId);
					qrCode = createQRCodeResponse.getQrCodeBase64();
					url = createQRCodeResponse.getCreateUrl();
					answerObject.append("create", Boolean.TRUE);
				}
				
				// Saved through the shared helper, which takes the request, instead of the direct
				// data accessor calls used for new IDs above.
				BelvoLixIDAuthenticationUtil.saveBelvoLixIdForUser(httpServletRequest, dataAccessor, user, belvoLixId);
				answerObject.put("qrID", belvoLixId);
				answerObject.put("savedQRCode", qrCode);
				// Only this branch percent-encodes savedUrl (UTF-8, form encoding), so a space
				// becomes + and & becomes %26; the other branches send the URL unchanged.
				answerObject.put("savedUrl", URLEncoder.encode(url, "UTF-8"));
				answerObject.put("qrExists", true);
				answerObject.append("success", true);
				// send response
				httpServletResp.setContentType("application/json");
				httpServletResp.getWriter().write( answerObject.toString() );	
				return;
			}
		} catch (BelvoLixIDRESTException e) {
			sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.rest.normal.user")+e.getLocalizedMessage(), httpServletResp);
			return;
		} catch (OperationFailedException e) {
			// These Crowd catches do not return, but nothing follows the try, so the method ends
			// either way after the one error answer.
			sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
			logger.error("OperationFailedException on handleActivateBelvoLixID:"+e.getMessage());
			logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
		} catch (com.atlassian.crowd.exception.runtime.OperationFailedException e) {
			sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
			logger.error("runtime.OperationFailedException on handleActivateBelvoLixID:"+e.getMessage());
			logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
		} catch (com.atlassian.crowd.exception.runtime.UserNotFoundException e) {
			sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
			logger.error("runtime.UserNotFoundException on handleActivateBelvoLixID:"+e.getMessage());
			logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
		} catch (InvalidAuthenticationException e) {
			sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
			logger.error("InvalidAuthenticationException on handleActivateBelvoLixID:"+e.getMessage());
			logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
		} catch (DirectoryPermissionException e) {
			sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
			logger.error("DirectoryPermissionException on handleActivateBelvoLixID:"+e.getMessage());
			logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
		} catch (ApplicationPermissionException e) {
			sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
			logger.error("ApplicationPermissionException on handleActivateBelvoLixID:"+e.getMessage());
			logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
		} catch (OperationNotPermittedException e) {
			sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
			logger.error("OperationNotPermittedException on handleActivateBelvoLixID:"+e.getMessage());
			logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
		} catch (DirectoryNotFoundException e) {
			sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
			logger.error("DirectoryNotFoundException on handleActivateBelvoLixID:"+e.getMessage());
			logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
		} catch (NamingException e) {
			sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
			logger.error("NamingException on handleActivateBelvoLixID:"+e.getMessage());
			logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
		} catch (UserNotFoundException e) {
			sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
			logger.error("UserNotFoundException on handleActivateBelvoLixID:"+e.getMessage());
			logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
		}
		return;
	}

    /**
     * Handle the activation of mail OTP for the currently logged-in user.
     * Uses the first mapped BelvoLix ID or creates one via the autofill settings,
     * then starts the mail authentication.
     * @param httpServletRequest
     * @param httpServletResp
     * @param context
     * @throws java.io.IOException
     * @throws JSONException
     */
    private void handleActivateMailOTP(HttpServletRequest httpServletRequest,
    								 HttpServletResponse httpServletResp,
    								 HashMap<String, Object> context)
																			throws JSONException, IOException {
    	//create JSON answer object
    	JSONObject answerObject = new JSONObject();
    	
    	User user = dataAccessor.getUserCurrentlyLoggedIn();
    	
    	String username = user.getName();
    	String userKey = dataAccessor.getUserKeyForUsername(username);
    	String[] idArray = null;
    	
    	//try to get BelvoLixIDs from user mapping
    	try
    	{
    		// Same lookup as the other handlers; its result decides between deriving a new ID and
    		// using the first mapped one.
    		String idString = dataAccessor.getBelvoLixIdStringForApplicationUserKey(userKey, user.getDirectoryId());
    		idArray = BelvoLixIDMappingUtils.getArrayOfBelvoLixIds(idString);
    	}
    	catch (OperationFailedException e)
    	{
    		sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
    		logger.error("OperationFailedException on handleActivateMailOTP:" + e.getMessage());
    		logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
    		    		
    		return;
    	}
    	catch (ApplicationPermissionException e)
    	{
    		sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
    		logger.error("ApplicationPermissionException on handleActivateMailOTP:" + e.getMessage());
    		logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
    		    		
    		return;
    	}
    	catch (InvalidAuthenticationException e)
    	{
    		sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
    		logger.error("InvalidAuthenticationException on handleActivateMailOTP:" + e.getMessage());
    		logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
    		    		
    		return;
    	}
    	catch (com.atlassian.crowd.exception.runtime.OperationFailedException e)
    	{
    		sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
    		logger.error("runtime.OperationFailedException on handleActivateMailOTP:" + e.getMessage());
    		logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
    		    		
    		return;
    	}
    	catch (UserNotFoundException e)
    	{
    		sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
    		logger.error("UserNotFoundException on handleActivateMailOTP:" + e.getMessage());
    		logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
    	
    		return;
    	}
    	catch (DirectoryNotFoundException e)
    	{
    		sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
    		logger.error("DirectoryNotFoundException on handleActivateMailOTP:" + e.getMessage());
    		logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
    		    		
    		return;
    	}
    	catch (com.atlassian.crowd.exception.runtime.UserNotFoundException e)
    	{
    		sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
    		logger.error("runtime.UserNotFoundException on handleActivateMailOTP:" + e.getMessage());
    		logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
    		    		
    		return;
    	}
    	    	
    	//if the id array is null or empty no id has been saved yet, so create one
    	if (idArray == null || idArray.length == 0)
    	{
    		String otpID = "";
    		
	    	//---check for autofill-----
	    	try
	    	{
		    	// Same four settings in the same order as the TOTP flow; the first one switched on
		    	// decides the format.
		    	boolean autofillMail = BelvoLixIDCommonStaticAccessor.getAutoFillMail();
		    	boolean autofillUser = BelvoLixIDCommonStaticAccessor.getAutoFillUsername();
		    	boolean autofillUsercompany = BelvoLixIDCommonStaticAccessor.getAutoFillUsernameCompany();
		    	boolean autoFillPattern = BelvoLixIDCommonStaticAccessor.getAutoFillPattern();
		    	
		    	if (autofillMail) {
		    		//check if a BelvoLix ID exists with the mail address
		    	    //if none exists create it
		    	    if (!BelvoLixIDServerRESTConnector.checkBelvoLixID(user.getEmailAddress().toLowerCase()))
		    	    {
		    	    	//create BelvoLixID
		    	    	BelvoLixIDServerRESTConnector.createBelvoLixID(user.getEmailAddress().toLowerCase(), user.getEmailAddress());
		    	    	// Saved right after the server creation, then a new settings object, the
		    	    	// audit entry and the optional mails.
		    	    	dataAccessor.saveBelvoLixIDForUserKey(dataAccessor.getUserKeyForUsername(user.getName()), user.getDirectoryId(), user.getEmailAddress().toLowerCase());
		    			//add default 2FA settings
		    			dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), new BelvoLixID2FAActivatedSettings());
		    	    	otpID = user.getEmailAddress().toLowerCase();
		    	    	
		    	    	//log change and inform user and admins
		    	    	dataAccessor.logAutomaticUserChangeToAuditLog(userKey, user.getDirectoryId(), otpID, httpServletRequest.getRemoteAddr());
		    	    	if (BelvoLixIDCommonStaticAccessor.getInformUser()) dataAccessor.mailChangeBelvoLixIDToUser(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
		    	    	if (BelvoLixIDCommonStaticAccessor.getInformAdmin()) {
		    	    		if (BelvoLixIDCommonStaticAccessor.isUserObserved(dataAccessor.getGroupMappingKeysForUserKey(userKey, user.getDirectoryId()))) dataAccessor.mailChangeBelvoLixIDToInformGroup(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
		    	    	}
		    	    }
		    	    
		    	    //if it exists already create one with an index appended
		    	    else
		    	    {
		    	    	//manage adding of index after mail address
		    	    	int indexToAdd = 1;
		    	    	
		    	    	//search for free id
		    	    	while (true)
		    	    	{
		    	    		//if found a free one break loop
		    	    		if (!BelvoLixIDServerRESTConnector.checkBelvoLixID(user.getEmailAddress() + indexToAdd)) break;
		    	    		
		    	    		//increase found index
		    	    		indexToAdd++;
		    	    	}
		    	    	
		    	    	//create BelvoLixID
		    	    	BelvoLixIDServerRESTConnector.createBelvoLixID(user.getEmailAddress().toLowerCase() + indexToAdd, user.getEmailAddress());
		    	    	dataAccessor.saveBelvoLixIDForUserKey(dataAccessor.getUserKeyForUsername(user.getName()), user.getDirectoryId(), user.getEmailAddress().toLowerCase() + indexToAdd);
		    			//add default 2FA settings
		    			dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), new BelvoLixID2FAActivatedSettings());
		    	    	otpID = user.getEmailAddress().toLowerCase() + indexToAdd;
		    	    	
		    	    	//log change and inform user and admins
		    	    	dataAccessor.logAutomaticUserChangeToAuditLog(userKey, user.getDirectoryId(), otpID, httpServletRequest.getRemoteAddr());
		    	    	if (BelvoLixIDCommonStaticAccessor.getInformUser()) dataAccessor.mailChangeBelvoLixIDToUser(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
		    	    	if (BelvoLixIDCommonStaticAccessor.getInformAdmin()) {
		    	    		if (BelvoLixIDCommonStaticAccessor.isUserObserved(dataAccessor.getGroupMappingKeysForUserKey(userKey, user.getDirectoryId()))) dataAccessor.mailChangeBelvoLixIDToInformGroup(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
		    	    	}
		    	    }
		    	} else if (autofillUser) {
		    		//check if a BelvoLix ID exists with the username
		    	    //if none exists create it
		    	    if (!BelvoLixIDServerRESTConnector.checkBelvoLixID(user.getName().toLowerCase().replace(" ", "_")))
		    	    {
		    	    	//create BelvoLixID
		    	    	BelvoLixIDServerRESTConnector.createBelvoLixID(user.getName().toLowerCase().replace(" ", "_"), user.getEmailAddress());
		    	    	dataAccessor.saveBelvoLixIDForUserKey(dataAccessor.getUserKeyForUsername(user.getName()), user.getDirectoryId(), user.getName().toLowerCase().replace(" ", "_"));
		    	    	//add default 2FA settings
		    			dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), new BelvoLixID2FAActivatedSettings());
		    	    	otpID = user.getName().toLowerCase().replace(" ", "_");
		    	    	
		    	    	//log change and inform user and admins
		    	    	dataAccessor.logAutomaticUserChangeToAuditLog(userKey, user.getDirectoryId(), otpID, httpServletRequest.getRemoteAddr());
		    	    	if (BelvoLixIDCommonStaticAccessor.getInformUser()) dataAccessor.mailChangeBelvoLixIDToUser(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
		    	    	if (BelvoLixIDCommonStaticAccessor.getInformAdmin()) {
		    	    		if (BelvoLixIDCommonStaticAccessor.isUserObserved(dataAccessor.getGroupMappingKeysForUserKey(userKey, user.getDirectoryId()))) dataAccessor.mailChangeBelvoLixIDToInformGroup(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
		    	    	}
		    	    }
		    	    
		    	    //if it exists already create one with an index appended
		    	    else
		    	    {
		    	    	//manage adding of index after username
		    	    	int indexToAdd = 1;
		    	    	
		    	    	//search for free id
		    	    	while (true)
		    	    	{
		    	    		//if found a free one break loop
		    	    		if (!BelvoLixIDServerRESTConnector.checkBelvoLixID(user.getName().toLowerCase().replace(" ", "_") + indexToAdd)) break;
		    	    		
		    	    		//increase found index
		    	    		indexToAdd++;
		    	    	}
		    	    	
		    	    	//create BelvoLixID
		    	    	BelvoLixIDServerRESTConnector.createBelvoLixID(user.getName().toLowerCase().replace(" ", "_") + indexToAdd, user.getEmailAddress());
		    	    	// The loop checks the server once per candidate and has no upper bound. It
		    	    	// stops only at the first free ID or when a BelvoLixIDRESTException leaves
		    	    	// the try block.
		    	    	dataAccessor.saveBelvoLixIDForUserKey(dataAccessor.getUserKeyForUsername(user.getName()), user.getDirectoryId(), user.getName().toLowerCase().replace(" ", "_") + indexToAdd);
		    			//add default 2FA settings
		    			dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), new BelvoLixID2FAActivatedSettings());
		    	    	otpID = user.getName().toLowerCase().replace(" ", "_") + indexToAdd;
		    	    	
		    	    	//log change and inform user and admins
		    	    	dataAccessor.logAutomaticUserChangeToAuditLog(userKey, user.getDirectoryId(), otpID, httpServletRequest.getRemoteAddr());
		    	    	if (BelvoLixIDCommonStaticAccessor.getInformUser()) dataAccessor.mailChangeBelvoLixIDToUser(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
		    	    	if (BelvoLixIDCommonStaticAccessor.getInformAdmin()) {
		    	    		if (BelvoLixIDCommonStaticAccessor.isUserObserved(dataAccessor.getGroupMappingKeysForUserKey(userKey, user.getDirectoryId()))) dataAccessor.mailChangeBelvoLixIDToInformGroup(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
		    	    	}
		    	    }
		    	} else if (autofillUsercompany) {
		    		//check if a BelvoLix ID exists with the username and company name
		    	    //if none exists create it
		    	    if (!BelvoLixIDServerRESTConnector.checkBelvoLixID(user.getName().toLowerCase().replace(" ", "_") + "@" + BelvoLixIDCommonStaticAccessor.getCleanLowerCaseCompanyName()))
		    	    {
		    	    	//create BelvoLixID
		    	    	BelvoLixIDServerRESTConnector.createBelvoLixID(user.getName().toLowerCase().replace(" ", "_") + "@" + BelvoLixIDCommonStaticAccessor.getCleanLowerCaseCompanyName(), user.getEmailAddress());
		    	    	dataAccessor.saveBelvoLixIDForUserKey(dataAccessor.getUserKeyForUsername(user.getName()), user.getDirectoryId(), user.getName().toLowerCase().replace(" ", "_") + "@" + BelvoLixIDCommonStaticAccessor.getCleanLowerCaseCompanyName());
		    	    	//add default 2FA settings
		    			dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), new BelvoLixID2FAActivatedSettings());
		    	    	otpID = user.getName().toLowerCase().replace(" ", "_") + "@" + BelvoLixIDCommonStaticAccessor.getCleanLowerCaseCompanyName();
		    	    	
		    	    	//log change and inform user and admins
		    	    	dataAccessor.logAutomaticUserChangeToAuditLog(userKey, user.getDirectoryId(), otpID, httpServletRequest.getRemoteAddr());
		    	    	if (BelvoLixIDCommonStaticAccessor.getInformUser()) dataAccessor.mailChangeBelvoLixIDToUser(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
		    	    	if (BelvoLixIDCommonStaticAccessor.getInformAdmin()) {
		    	    		if (BelvoLixIDCommonStaticAccessor.isUserObserved(dataAccessor.getGroupMappingKeysForUserKey(userKey, user.getDirectoryId()))) dataAccessor.mailChangeBelvoLixIDToInformGroup(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
		    	    	}
		    	    }
		    	    
		    	    //if it exists already create one with an index appended
		    	    else
		    	    {
		    	    	//manage adding of index after company name
		    	    	int indexToAdd = 1;
		    	    	
		    	    	//search for free id
		    	    	while (true)
		    	    	{
		    	    		//if found a free one break loop
		    	    		if (!BelvoLixIDServerRESTConnector.checkBelvoLixID(user.getName().toLowerCase().replace(" ", "_") + "@" + BelvoLixIDCommonStaticAccessor.getCleanLowerCaseCompanyName() + indexToAdd)) break;
		    	    		
		    	    		//increase found index
		    	    		indexToAdd++;
		    	    	}
		    	    	
		    	    	//create BelvoLixID
		    	    	BelvoLixIDServerRESTConnector.createBelvoLixID(user.getName().toLowerCase().replace(" ", "_") + "@" + BelvoLixIDCommonStaticAccessor.getCleanLowerCaseCompanyName() + indexToAdd, user.getEmailAddress());
		    	    	dataAccessor.saveBelvoLixIDForUserKey(dataAccessor.getUserKeyForUsername(user.getName()), user.getDirectoryId(), user.getName().toLowerCase().replace(" ", "_") + "@" + BelvoLixIDCommonStaticAccessor.getCleanLowerCaseCompanyName() + indexToAdd);
		    			//add default 2FA settings
		    			dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), new BelvoLixID2FAActivatedSettings());
		    	    	otpID = user.getName().toLowerCase().replace(" ", "_") + "@" + BelvoLixIDCommonStaticAccessor.getCleanLowerCaseCompanyName() + indexToAdd;
		    	    	
		    	    	//log change and inform user and admins
		    	    	dataAccessor.logAutomaticUserChangeToAuditLog(userKey, user.getDirectoryId(), otpID, httpServletRequest.getRemoteAddr());
		    	    	if (BelvoLixIDCommonStaticAccessor.getInformUser()) dataAccessor.mailChangeBelvoLixIDToUser(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
		    	    	if (BelvoLixIDCommonStaticAccessor.getInformAdmin()) {
		    	    		if (BelvoLixIDCommonStaticAccessor.isUserObserved(dataAccessor.getGroupMappingKeysForUserKey(userKey, user.getDirectoryId()))) dataAccessor.mailChangeBelvoLixIDToInformGroup(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
		    	    	}
		    	    }
		    	} else if (autoFillPattern) {
		    		//get pattern
		    		String result = BelvoLixIDCommonStaticAccessor.getAutoFillPatternPattern();
		    		
		    		//replace data
		    		// Placeholders are replaced in this order and each replace hits every
		    		// occurrence. For the pattern "%username%.x" and the user "Jane Doe", the
		    		// result is "jane_doe.x".
		    		result = result.replace("%username%", user.getName().toLowerCase().replace(" ", "_"));
		    		result = result.replace("%displayname%", user.getDisplayName().replace(" ", "").toLowerCase());
		    		result = result.replace("%mail%", user.getEmailAddress().toLowerCase());
		    		// %index% is removed; when the result is taken, the counter is appended to the
		    		// end of the whole string.
		    		result = result.replace("%index%", "");
		    		result = result.toLowerCase();
		    		
		    		//check if a BelvoLix ID exists with the pattern result
		    	    //if none exists create it
		    	    if (!BelvoLixIDServerRESTConnector.checkBelvoLixID(result))
		    	    {
		    	    	//create BelvoLixID
		    	    	BelvoLixIDServerRESTConnector.createBelvoLixID(result, user.getEmailAddress());
		    	    	dataAccessor.saveBelvoLixIDForUserKey(dataAccessor.getUserKeyForUsername(user.getName()), user.getDirectoryId(), result);
		    	    	//add default 2FA settings
		    			dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), new BelvoLixID2FAActivatedSettings());
		    	    	otpID = result;
		    	    	
		    	    	//log change and inform user and admins
		    	    	dataAccessor.logAutomaticUserChangeToAuditLog(userKey, user.getDirectoryId(), otpID, httpServletRequest.getRemoteAddr());
		    	    	if (BelvoLixIDCommonStaticAccessor.getInformUser()) dataAccessor.mailChangeBelvoLixIDToUser(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
		    	    	if (BelvoLixIDCommonStaticAccessor.getInformAdmin()) {
		    	    		if (BelvoLixIDCommonStaticAccessor.isUserObserved(dataAccessor.getGroupMappingKeysForUserKey(userKey, user.getDirectoryId()))) dataAccessor.mailChangeBelvoLixIDToInformGroup(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
		    	    	}
		    	    }
		    	    
		    	    //if it exists already create one with an index appended
		    	    else
		    	    {
		    	    	//manage adding of index after pattern result
		    	    	int indexToAdd = 1;
		    	    	
		    	    	//search for free id
		    	    	while (true)
		    	    	{
		    	    		//if found a free one break loop
		    	    		if (!BelvoLixIDServerRESTConnector.checkBelvoLixID(result + indexToAdd)) break;
		    	    		
		    	    		//increase found index
		    	    		indexToAdd++;
		    	    	}
		    	    	
		    	    	//create BelvoLixID
		    	    	BelvoLixIDServerRESTConnector.createBelvoLixID(result + indexToAdd, user.getEmailAddress());
		    	    	dataAccessor.saveBelvoLixIDForUserKey(dataAccessor.getUserKeyForUsername(user.getName()), user.getDirectoryId(), result + indexToAdd);
		    			//add default 2FA settings
		    			dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), new BelvoLixID2FAActivatedSettings());
		    	    	otpID = result + indexToAdd;
		    	    	
		    	    	//log change and inform user and admins
		    	    	dataAccessor.logAutomaticUserChangeToAuditLog(userKey, user.getDirectoryId(), otpID, httpServletRequest.getRemoteAddr());
		    	    	if (BelvoLixIDCommonStaticAccessor.getInformUser()) dataAccessor.mailChangeBelvoLixIDToUser(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
		    	    	if (BelvoLixIDCommonStaticAccessor.getInformAdmin()) {
		    	    		if (BelvoLixIDCommonStaticAccessor.isUserObserved(dataAccessor.getGroupMappingKeysForUserKey(userKey, user.getDirectoryId()))) dataAccessor.mailChangeBelvoLixIDToInformGroup(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
		    	    	}
		    	    }
		    	}
	    	}
	    	catch (BelvoLixIDRESTException e)
	    	{
				// A REST failure during derivation or creation answers with the server's message
				// and stops before any mail code is sent.
				sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.rest.normal.user") + e.getLocalizedMessage(), httpServletResp);
	    		
	    		return;
	    	}
	    	catch (OperationFailedException e)
	    	{
	    		sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
	    		logger.error("OperationFailedException on handleActivateMailOTP:" + e.getMessage());
	    		logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
	    		    		
	    		return;
	    	}
	    	catch (ApplicationPermissionException e)
	    	{
	    		sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
	    		logger.error("ApplicationPermissionException on handleActivateMailOTP:" + e.getMessage());
	    		logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
	    		    		
	    		return;
	    	}
	    	catch (InvalidAuthenticationException e)
	    	{
	    		sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
	    		logger.error("InvalidAuthenticationException on handleActivateMailOTP:" + e.getMessage());
	    		logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
	    		    		
	    		return;
	    	}
	    	catch (DirectoryPermissionException e) {
	    		sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
	    		logger.error("DirectoryPermissionException on handleActivateMailOTP:" + e.getMessage());
	    		logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
	    		    		
	    		return;
			}
	    	catch (com.atlassian.crowd.exception.runtime.OperationFailedException e)
	    	{
	    		sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
	    		logger.error("runtime.OperationFailedException on handleActivateMailOTP:" + e.getMessage());
	    		logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
	    		    		
	    		return;
	    	}
	    	catch (OperationNotPermittedException e) {
	    		sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
	    		logger.error("OperationNotPermittedException on handleActivateMailOTP:" + e.getMessage());
	    		logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
	    		    		
	    		return;
			}
	    	catch (NamingException e) {
	    		sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
	    		logger.error("NamingException on handleActivateMailOTP:" + e.getMessage());
	    		logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
	    		    		
	    		return;
			}
	    	catch (DirectoryNotFoundException e)
	    	{
	    		sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
	    		logger.error("DirectoryNotFoundException on handleActivateMailOTP:" + e.getMessage());
	    		logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
	    		    		
	    		return;
	    	}
	    	catch (com.atlassian.crowd.exception.runtime.UserNotFoundException e)
	    	{
	    		sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
	    		logger.error("runtime.UserNotFoundException on handleActivateMailOTP:" + e.getMessage());
	    		logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
	    		    		
	    		return;
	    	}
	    	catch (UserNotFoundException e)
	    	{
	    		sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
	    		logger.error("UserNotFoundException on handleActivateMailOTP:" + e.getMessage());
	    		logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
	    		    		
	    		return;
	    	}
	    	
	    	//send request to server to send mail
    		try
    		{
    			// The code goes to the freshly created ID, addressed to the user's stored email.
    			BelvoLixIDServerRESTConnector.startMailAuth(otpID, user.getEmailAddress());
    			
    			//add properties to JSON answer
    			answerObject.append("secsignid", otpID);
    			answerObject.append("success", true);
    			
    			//send answer
    			httpServletResp.setContentType("application/json");
    			httpServletResp.getWriter().write(answerObject.toString());
    		} catch (BelvoLixIDRESTException e)
    		{
    			sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.rest.normal.user") + e.getLocalizedMessage(), httpServletResp);
    		}
    	}
    	else
    	{
    		//use the first mapped BelvoLix ID
    		String belvoLixId = idArray[0];
    		
    		//send request to server to send mail
    		try
    		{
    			// An existing mapping skips all derivation and creation; the code is sent for the
    			// first mapped ID.
    			BelvoLixIDServerRESTConnector.startMailAuth(belvoLixId, user.getEmailAddress());
    			
    			//add properties to JSON answer
    			answerObject.append("secsignid", belvoLixId);
    			answerObject.append("success", true);
    			
    			//send answer
    			httpServletResp.setContentType("application/json");
    			httpServletResp.getWriter().write(answerObject.toString());
    		} catch (BelvoLixIDRESTException e)
    		{
    			sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.rest.normal.user") + e.getLocalizedMessage(), httpServletResp);
    		}
    	}
    }

	/**
	 * Verifies a TOTP code directly against the server, without any access token, and on success
	 * turns on TOTP in the stored settings and sends the configured notifications.
	 */
	private void handleCheckAndActivateTOTP(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResp, HashMap<String, Object> context) throws JSONException, IOException
	{		
		User user = dataAccessor.getUserCurrentlyLoggedIn();
		String username = user.getName();
		String userKey = dataAccessor.getUserKeyForUsername(username);
		
		String otpCode = httpServletRequest.getParameter("otpCode");
		// A missing or empty code is answered with the wrong-code text without a server call.
		if(otpCode == null || otpCode.length() == 0)
		{
			sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.otp.wrong"), httpServletResp);
			return;
		}
		
		try
		{
			String idString = dataAccessor.getBelvoLixIdStringForApplicationUserKey(userKey, user.getDirectoryId());
			String[] idArray = BelvoLixIDMappingUtils.getArrayOfBelvoLixIds(idString);
			
			// Only the first mapped ID is checked; an empty mapping throws
			// ArrayIndexOutOfBoundsException here, which no catch covers.
			String belvoLixId = idArray[0];
			
			// true means the server accepted the code for this ID; false leads to the wrong-code
			// text and no settings change.
			boolean result = BelvoLixIDServerRESTConnector.verifyOTPCode(belvoLixId, otpCode);
			
			if(result)
			{
				// Read-modify-write so the flags of other methods are kept.
				BelvoLixID2FAActivatedSettings activatedSettings = dataAccessor.get2FAActivatedSettingsFromUserKey(userKey, user.getDirectoryId());
				activatedSettings.setTotpActive(true);
				dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), activatedSettings);
	
				if(BelvoLixIDCommonStaticAccessor.getInformUser())
					dataAccessor.mailActivateTOTPToUser(userKey, user.getDirectoryId());
				
				// The audit entry is written before the group mail and regardless of the inform
				// settings.
				dataAccessor.logActivateTOTP(userKey, user.getDirectoryId(), httpServletRequest.getRemoteAddr());
				if(BelvoLixIDCommonStaticAccessor.getInformAdmin() && 
						BelvoLixIDCommonStaticAccessor.isUserObserved(dataAccessor.getGroupMappingKeysForUserKey(userKey, user.getDirectoryId())))
					dataAccessor.mailActivateTOTPToInformGroup(userKey, user.getDirectoryId());
				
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
			sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.rest.normal.user") + e.getLocalizedMessage(),httpServletResp);
			return;
		}
		catch (OperationFailedException e)
		{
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
	 * Mail counterpart of the TOTP activation: the code comes from the mailCode parameter and the
	 * server's verdict has three outcomes.
	 */
	private void handleCheckAndActivateMailOTP(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResp, HashMap<String, Object> context) throws JSONException, IOException
	{
		User user = dataAccessor.getUserCurrentlyLoggedIn();
		String username = user.getName();
		String userKey = dataAccessor.getUserKeyForUsername(username);
		
		String otpCode = httpServletRequest.getParameter("mailCode");
		if(otpCode == null || otpCode.length() == 0)
		{
			sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.otp.wrong"), httpServletResp);
			return;
		}
		
		try
		{
			String idString = dataAccessor.getBelvoLixIdStringForApplicationUserKey(userKey, user.getDirectoryId());
			String[] idArray = BelvoLixIDMappingUtils.getArrayOfBelvoLixIds(idString);
			
			String belvoLixId = idArray[0];
			
			// getValid true activates the method; otherwise getExists chooses between the
			// wrong-code text and the not-exist text.
			BelvoLixIDRESTVerifyMailCodeResponse result = BelvoLixIDServerRESTConnector.verifyMailCode(belvoLixId, otpCode);
			
			if(result.getValid())
			{
				BelvoLixID2FAActivatedSettings activatedSettings = dataAccessor.get2FAActivatedSettingsFromUserKey(userKey, user.getDirectoryId());
				// Only the mail OTP flag changes; the other flags come from the stored settings.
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
	 * needs an access token, the code is spent on a token exchange instead of a plain
	 * verification, and the stored token then feeds later REST calls of this session.
	 */
	private void handleCheckTOTP(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResp, HashMap<String, Object> context) throws JSONException, IOException
	{
		User user = dataAccessor.getUserCurrentlyLoggedIn();
		String username = user.getName();
		String userKey = dataAccessor.getUserKeyForUsername(username);
		
		
		//check otpCode parameter
		String otpCode = httpServletRequest.getParameter("otpCode");
		// A missing or empty code is refused before any lookup or server call.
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
			// The token path first creates a token authorization for TOTP and the target method,
			// storing its id in the session, and then exchanges that id plus the code; result is
			// true only when a token came back.
			if(accessTokenRequired)
			{
				//request the access token
				requestAccessTokenAuthorization(httpServletRequest, belvoLixId, BelvoLixIDRESTAuthenticationMethod.TOTP, getMethodToActivate(httpServletRequest));
				
				
				// Any REST failure of the exchange is logged inside the helper and turned into
				// false, so the client then gets the wrong-code text rather than the server's
				// message.
				result = requestAccessTokenForTOTPAuthentication(httpServletRequest, otpCode);
				
			}
			else
			{
				// Without a token requirement the code is only verified; nothing is stored.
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
			// Valid codes are answered with success only; unlike handleCheckAndActivateMailOTP,
			// nothing is saved.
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
			sendJSONAnswer(false,
					i18nResolver.getText("secsignid.messages.error.rest.normal.user") + e.getLocalizedMessage(),
					httpServletResp);
			return;
		} catch (OperationFailedException e) {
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
		
		// The id comes from the HTTP session, not from the request, so polling works only in the
		// session that started the auth session.
		String authSessionId = (String) BelvoLixIDHttpSessionUtil.getAttribute(
				httpServletReq.getSession(),
				AUTH_SESSION_ID_KEY);
		
		if ( authSessionId == null ) {
			sendJSONAnswer(false,
					"No AuthSession",
					httpServletResp);
			return;
		}
		
		try {
			
			// Each call queries the server once for the current state; the numeric value drives
			// the switch below.
			BelvoLixIDRESTCheckAuthSessionStateResponse sessionState = BelvoLixIDServerRESTConnector.checkAuth(authSessionId);
			int sessionStateInt = sessionState.getAuthSessionStateValue();
			
			JSONObject answerObject = new JSONObject();
			// put is used here, so success and authSessionState are plain values; success is true
			// even for denied or expired sessions, with the outcome carried by authSessionState
			// and errormsg.
			answerObject.put("success", true);
			answerObject.put("authSessionState",sessionStateInt);
			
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
			// The authenticated state triggers the access token exchange when an authorization id
			// is in the session; it adds nothing to the answer and its failures are only logged.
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
			// Any other state value produces no errormsg; the client gets only success and the
			// state number.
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
		String userKey = dataAccessor.getUserKeyForUsername(username);
		
		
		// get session state
		String authSessionId = (String) BelvoLixIDHttpSessionUtil.getAttribute(
				httpServletReq.getSession(),
				AUTH_SESSION_ID_KEY);
		
		if ( authSessionId == null ) {
			sendJSONAnswer(false,
					"No AuthSession",
					httpServletResp);
			return;
		}
		
		try {
			// Same state check as handleCheckAuth, but the authenticated state sets the two-step
			// flag instead of requesting an access token.
			BelvoLixIDRESTCheckAuthSessionStateResponse sessionState = BelvoLixIDServerRESTConnector.checkAuth(authSessionId);
			int sessionStateInt = sessionState.getAuthSessionStateValue();
			
			JSONObject answerObject = new JSONObject();
			answerObject.put("success", true);
			answerObject.put("authSessionState",sessionStateInt);
			
			
			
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
			// The flag, mails and audit entry are applied on every poll that sees the
			// authenticated state, not just the first.
			case 3:
				// authenticated
				// activate BelvoLixID for the user including logging and informing the user
				try {
					// activate SSID
					BelvoLixID2FAActivatedSettings activatedSettings = dataAccessor.get2FAActivatedSettingsFromUserKey(userKey,user.getDirectoryId());
					// Read-modify-write keeps the flags of other methods.
					activatedSettings.setTwoStepActive(true);
					dataAccessor.save2FAActivatedSettingsForUserKey(userKey,user.getDirectoryId(),activatedSettings);
					// inform user (only, if selected in plugin)
					if (BelvoLixIDCommonStaticAccessor.getInformUser()) {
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
					// A Crowd failure writes the error answer and returns, so the state answer
					// below is not written after it.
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
		// Service name, base URL and the access pass switch are read fresh on each call from the
		// plugin settings and the accessor.
		String serviceAddress = dataAccessor.getBaseUrl();
		boolean noAccesspass = BelvoLixIDCommonStaticAccessor.getNoAccessPass();
				
		logger.info("create a new authentication session for '" + belvoLixId + "' and service '"+serviceName+".");
		JSONObject answerObject = new JSONObject();
		
			
		try {
			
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
													AUTH_SESSION_ID_KEY,
													String.valueOf(result.getAuthSessionId()));

			// Fields are appended, so each arrives as a one-element array, for example
			// {"success":[true],"authsessionid":["123"]}; unlike activateMethodWithBelvoLixId,
			// only the session id is stored in the HTTP session.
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

	

	/**
	 * Writes {"success":true} or {"success":false,"errormsg":...}. On success errormsg is ignored
	 * except in the log; on failure a null errormsg leaves the key out, because org.json's put
	 * removes a key given a null value.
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
				// If building the object fails, the client gets HTTP 400 with the exception
				// message instead of JSON.
				httpServletResp.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
			}
		} else {
			try {
				answerObject.put("success", false);
				answerObject.put("errormsg", errormsg);
				httpServletResp.setContentType("application/json");
				httpServletResp.getWriter().write(answerObject.toString());
			} catch (JSONException e) {
				logger.error("Exception on error msg '" + errormsg + "' with reason: " + e.getMessage(), e);
				httpServletResp.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
			}
		}
	}

	/**
	 * Turns a handler's parameter map into the answer and forces success to true, overwriting any
	 * success entry in the map. A JSONException is only printed to standard error, and then no
	 * answer is written.
	 */
	private void sendSuccessJSONAnswer(HttpServletResponse response, Map<String, Object> parameters) throws IOException {
		try {
			JSONObject answerObject = createJSONObjectFromMap(parameters);
			answerObject.put("success", true);

			response.setContentType("application/json");
			response.getWriter().write(answerObject.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets the two-step flag for the logged-in user and sends the same mails and audit entry as
	 * the authenticated branch of handleCheckAuthAndActivateBelvoLixID, without reading any auth
	 * session state.
	 */
	private void handleActivateSuccessfullBelvoLixID(final HttpServletRequest httpServletRequest, final HttpServletResponse httpServletResp, HashMap<String, Object> context) throws JSONException, IOException {
		User user = dataAccessor.getUserCurrentlyLoggedIn();

		String username = user.getName();

		String userKey = dataAccessor.getUserKeyForUsername(username);

		try {
			BelvoLixID2FAActivatedSettings activatedSettings = dataAccessor.get2FAActivatedSettingsFromUserKey(userKey,
					user.getDirectoryId());

			// Read-modify-write keeps the flags of other methods.
			activatedSettings.setTwoStepActive(true);
			dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), activatedSettings);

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
			// REST failures and the checked UserNotFoundException are logged with the full
			// exception and answered with the generic Crowd text.
			sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
			logger.error(e.getMessage(), e);
		} catch (UserNotFoundException e) {
			sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * MAIL_OTP and UNKNOWN return false without a server call; any other target costs one access
	 * token info request. For example, TOTP for an ID whose server settings allow access without a
	 * token returns false.
	 */
	private boolean isAccessTokenRequiredForActivation(String belvoLixId,
			BelvoLixIDRESTAuthenticationMethod methodToActivate) throws BelvoLixIDRESTException {
		if (methodToActivate == BelvoLixIDRESTAuthenticationMethod.MAIL_OTP
				|| methodToActivate == BelvoLixIDRESTAuthenticationMethod.UNKNOWN)
			return false;

		BelvoLixIDRESTAccessTokenInfoResponse accessTokenInfoResponse = BelvoLixIDServerRESTConnector
				.getAccessTokenInfo(belvoLixId);
		// A token is required exactly when the server reports that access without a token is not
		// allowed for this BelvoLixID.
		return !accessTokenInfoResponse.isAccessAllowedWithoutToken();
	}

	/**
	 * Reads the method the user selected from the data accessor's stored user data, not from the
	 * HTTP session, and maps it like a request key, so a null value becomes UNKNOWN.
	 */
	private BelvoLixIDRESTAuthenticationMethod getAuthenticationMethodFromMethodToActivate(String userKey, long directoryId)
			throws OperationFailedException, ApplicationPermissionException, InvalidAuthenticationException, DirectoryNotFoundException, UserNotFoundException {
		String selectedInactiveMethod = dataAccessor.getMethodToActivate(userKey, directoryId);
		return convertKeyToAuthenticationMethod(selectedInactiveMethod);
	}

	/**
	 * Maps request keys to enum values by exact, case-sensitive match: totp gives TOTP while TOTP
	 * gives UNKNOWN. Null is tested first because a switch on a null String throws
	 * NullPointerException.
	 */
	private BelvoLixIDRESTAuthenticationMethod convertKeyToAuthenticationMethod(String key) {
		if (key == null)
			return BelvoLixIDRESTAuthenticationMethod.UNKNOWN;

		switch (key) {
		case TWO_STEP_KEY:
			return BelvoLixIDRESTAuthenticationMethod.SEC_SIGN_ID;
		case TOTP_KEY:
			return BelvoLixIDRESTAuthenticationMethod.TOTP;
		case FIDO_KEY:
			return BelvoLixIDRESTAuthenticationMethod.FIDO;
		case MAIL_OTP_KEY:
			return BelvoLixIDRESTAuthenticationMethod.MAIL_OTP;
		default:
			return BelvoLixIDRESTAuthenticationMethod.UNKNOWN;
		}
	}

	/**
	 * Picks the capability from the target: TOTP_SECRET for TOTP, SEC_SIGN_ID_DEVICE for
	 * SEC_SIGN_ID, FIDO_DEVICE for FIDO, and SEC_SIGN_ID_DEVICE with a debug log for anything
	 * else, such as MAIL_OTP. Callers pass as authenticationMethod the method they authenticate
	 * with, which goes to the server unchanged.
	 */
	private BelvoLixIDRESTAccessTokenAuthorizationResponse requestAccessTokenAuthorization(HttpServletRequest request,
			String belvoLixId, BelvoLixIDRESTAuthenticationMethod authenticationMethod,
			BelvoLixIDRESTAuthenticationMethod methodToActivate) throws BelvoLixIDRESTException {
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

		// The token id replaces any earlier one in the session, so only the latest authorization
		// can be exchanged by the helpers below.
		BelvoLixIDHttpSessionUtil.setAttribute(request.getSession(), ACCESS_TOKEN_AUTHORIZATION_ID_KEY,
				accessTokenAuthorizationResponse.getTokenId());

		return accessTokenAuthorizationResponse;
	}

	/**
	 * Null when no authorization was requested in this HTTP session.
	 */
	private String getAccessTokenAuthorizationId(HttpServletRequest request) {
		return (String) BelvoLixIDHttpSessionUtil.getAttribute(request.getSession(), ACCESS_TOKEN_AUTHORIZATION_ID_KEY);
	}

	/**
	 * Exchanges the stored authorization id for an access token after a BelvoLix ID
	 * authentication; with no id in the session it returns without a server call. REST failures
	 * are logged only, so the caller cannot tell whether a token was stored.
	 */
	private void requestAccessTokenForTwoStepAuthentication(HttpServletRequest request) {
		String tokenId = getAccessTokenAuthorizationId(request);
		if (tokenId == null)
			return;

		BelvoLixIDRESTAccessTokenRequest accessTokenRequest = new BelvoLixIDRESTAccessTokenRequest(tokenId);
		try {
			BelvoLixIDRESTAccessTokenResponse accessTokenResponse = BelvoLixIDServerRESTConnector
					.requestAccessToken(accessTokenRequest);
			BelvoLixIDHttpSessionUtil.setAttribute(request.getSession(), ACCESS_TOKEN_KEY,
					accessTokenResponse.getToken());
		} catch (BelvoLixIDRESTException e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Exchanges the stored authorization id together with the TOTP code; returns true only when
	 * the server returned a token, which is then stored under ACCESS_TOKEN_KEY. A missing
	 * authorization id or any REST failure gives false.
	 */
	private boolean requestAccessTokenForTOTPAuthentication(HttpServletRequest request, String totp) {
		String tokenId = getAccessTokenAuthorizationId(request);
		if (tokenId == null)
			return false;

		BelvoLixIDRESTAccessTokenTOTPRequest accessTokenRequest = new BelvoLixIDRESTAccessTokenTOTPRequest(tokenId, totp);
		try {
			BelvoLixIDRESTAccessTokenResponse accessTokenResponse = BelvoLixIDServerRESTConnector
					.requestAccessToken(accessTokenRequest);
			BelvoLixIDHttpSessionUtil.setAttribute(request.getSession(), ACCESS_TOKEN_KEY,
					accessTokenResponse.getToken());

			return true;
		} catch (BelvoLixIDRESTException e) {
			logger.error(e.getMessage(), e);

			return false;
		}
	}

	/**
	 * FIDO counterpart of the TOTP exchange: the assertion fields replace the code in the token
	 * request, with the same true or false rules and the same storage key.
	 */
	private boolean requestAccessTokenForFIDOAuthentication(HttpServletRequest request, String credentialId,
			String clientDataJson, String authenticatorData, String signature, String userHandle) {
		String tokenId = getAccessTokenAuthorizationId(request);
		if (tokenId == null)
			return false;

		BelvoLixIDRESTAccessTokenFIDORequest accessTokenRequest = new BelvoLixIDRESTAccessTokenFIDORequest(tokenId,
				credentialId, clientDataJson, authenticatorData, signature, userHandle);
		try {
			BelvoLixIDRESTAccessTokenResponse accessTokenResponse = BelvoLixIDServerRESTConnector
					.requestAccessToken(accessTokenRequest);
			BelvoLixIDHttpSessionUtil.setAttribute(request.getSession(), ACCESS_TOKEN_KEY,
					accessTokenResponse.getToken());

			return true;
		} catch (BelvoLixIDRESTException e) {
			logger.error(e.getMessage(), e);

			return false;
		}
	}

	/**
	 * Null until one of the exchange helpers stored a token in this HTTP session.
	 */
	private String getAccessToken(HttpServletRequest request) {
		return (String) BelvoLixIDHttpSessionUtil.getAttribute(request.getSession(), ACCESS_TOKEN_KEY);
	}

	/**
	 * Reads the target stored by activateMethod; a session without it, such as one where
	 * activate-method was never sent, yields UNKNOWN.
	 */
	private BelvoLixIDRESTAuthenticationMethod getMethodToActivate(HttpServletRequest request) {
		BelvoLixIDRESTAuthenticationMethod methodToActivate = ((BelvoLixIDRESTAuthenticationMethod) BelvoLixIDHttpSessionUtil.getAttribute(request.getSession(), METHOD_TO_ACTIVATE_KEY));
		if (methodToActivate == null)
			return BelvoLixIDRESTAuthenticationMethod.UNKNOWN;

		return methodToActivate;
	}

	/**
	 * Copies the map entry by entry with put; a null value leaves its key out, and key order does
	 * not matter for a JSON object.
	 */
	private JSONObject createJSONObjectFromMap(Map<String, Object> map) throws JSONException {
		JSONObject createdObject = new JSONObject();
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			createdObject.put(entry.getKey(), entry.getValue());
		}
		return createdObject;
	}
}
