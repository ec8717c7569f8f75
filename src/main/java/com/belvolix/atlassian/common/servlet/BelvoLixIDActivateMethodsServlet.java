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

import java.io.IOException;
import java.util.HashMap;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet that handles the activation of authentication methods for the
 * currently logged in user.
 */
public class BelvoLixIDActivateMethodsServlet extends HttpServlet {

    private static final long serialVersionUID = 6842235411471448500L;

    private static final Logger logger = LoggerFactory.getLogger(BelvoLixIDActivateMethodsServlet.class);

    private BelvoLixIDDataAccessor dataAccessor;

    private final I18nResolver i18nResolver;

    /**
     * Session attribute names; any code reading these attributes must use exactly the same
     * strings.
     */
    private static final String AUTH_SESSION_ID_KEY = "activatemethods.authsession.id";
    private static final String AUTH_SESSION_ICON_KEY = "authenticator.authsession.icon";
    private static final String AUTH_SESSION_BELVOLIX_ID_KEY = "authenticator.authsession.secsignid";

    private static final String ACCESS_TOKEN_AUTHORIZATION_ID_KEY = "activatemethods.accesstokenauthorizationid";
    private static final String ACCESS_TOKEN_KEY = "activatemethods.accesstoken";
    private static final String METHOD_TO_ACTIVATE_KEY = "activatemethods.methodtoactivate";

    private static final String TWO_STEP_KEY = "id";
    private static final String TOTP_KEY = "totp";
    private static final String MAIL_OTP_KEY = "mail-otp";
    private static final String FIDO_KEY = "fido";

    
    /**
     * Both collaborators are supplied from outside; the servlet keeps no other per-user state in
     * fields.
     */
    public BelvoLixIDActivateMethodsServlet(I18nResolver i18nResolver,
                                           BelvoLixIDDataAccessor dataAccessor) {
        this.i18nResolver = i18nResolver;
        this.dataAccessor = dataAccessor;
    }
 
    /**
     * Dispatches on which request parameter is present; its value is ignored. Checks run in the
     * order written and only the first match is handled, so a request carrying several flags only
     * ever reaches the earliest one. Every answer is written as JSON.
     */
    protected void doPost(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResp) throws IOException {
        // Fresh per request and handed to the selected handler; nothing from it outlives the
        // request.
        HashMap<String, Object> context = new HashMap<String, Object>();


        User user = this.dataAccessor.getUserCurrentlyLoggedIn();
 
   		// getSession() creates a session if none exists, so the basic-auth lookup below never sees
   		// a null session.
   		javax.servlet.http.HttpSession session = httpServletRequest.getSession();
 
   		// If ATL Session does not exist send back no access
		
   		boolean basicAuthUsed = session.getAttribute("belvolix.basicAuth") != null;
   		
   		// A null user and a session flagged with the basic-auth attribute get the same refusal. So
   		// requests authenticated by basic auth can never activate methods, even for a valid user.
   		if(user == null || basicAuthUsed) {
            sendJSONAnswer(false, "User not authorized", httpServletResp);
            return;
        }
 
        // Cancelling needs the auth session id from the request; without it the request is
        // answered with an error and nothing is sent to the server.
        if(httpServletRequest.getParameter("cancel-secsignid") != null) {
        	String authSessionId = httpServletRequest.getParameter("authsessionid");
    		if(authSessionId == null) {
    			sendJSONAnswer(false, "No AuthSession", httpServletResp);
    			return;
    		}

			try {
				BelvoLixIDServerRESTConnector.cancelAuthSession(authSessionId);
			} catch (BelvoLixIDRESTException e) {
				// The localized prefix and the exception text are joined directly, with nothing in
				// between.
				sendJSONAnswer(false, this.i18nResolver.getText("secsignid.messages.error.rest.normal.user")+e.getLocalizedMessage(), httpServletResp);
			}
    		return;
        }

        // Each handler follows the same pattern: a JSONException is logged with its stack trace
        // and turned into one localized JSON error.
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

        // Both keys are read as given and may be null; activateMethod converts them and answers
        // unknown values with an error.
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
        User user = this.dataAccessor.getUserCurrentlyLoggedIn();
		// The user is non-null here because doPost refuses a null user before reaching this
		// method.
		String userKey = this.dataAccessor.getUserKeyForUsername(user.getName());
		
		try {
			String belvoLixId = BelvoLixIDAuthenticationUtil.getBelvoLixIdForUser(dataAccessor, user, userKey);

            BelvoLixIDRESTAuthenticationMethod authenticationMethod = convertKeyToAuthenticationMethod(authenticationMethodKey);

            BelvoLixIDRESTAuthenticationMethod methodToActivate = convertKeyToAuthenticationMethod(methodToActivateKey);
            // Rejecting UNKNOWN here keeps an unrecognised target out of the session and out of
            // the access-token check.
            if(methodToActivate == BelvoLixIDRESTAuthenticationMethod.UNKNOWN) {
                sendJSONAnswer(false, "Unknown method to activate.", response);
                return;
            }
            // Stored in the HTTP session before any server call so the choice outlives this
            // request. Only known methods get here, because UNKNOWN returned just above.
            BelvoLixIDHttpSessionUtil.setAttribute(request.getSession(), METHOD_TO_ACTIVATE_KEY, methodToActivate);

            boolean accessTokenRequired = isAccessTokenRequiredForActivation(belvoLixId, methodToActivate);

            // Dispatches on the method the user proves identity with, which is separate from the
            // method being activated.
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
        HttpSession session = request.getSession();
        try {
            HashMap<String, Object> parameters = new HashMap<>();
            parameters.put("secsignid", belvoLixId);

            // With an access token required, the client gets only the auth session id and no icon
            // data. The session records the id and the BelvoLix ID but not the icon.
            if(accessTokenRequired) {
                BelvoLixIDRESTAccessTokenAuthorizationResponse accessTokenAuthorizationResponse = requestAccessTokenAuthorization(request, belvoLixId, BelvoLixIDRESTAuthenticationMethod.SEC_SIGN_ID, methodToActivate);
                parameters.put("authsessionid", String.valueOf(accessTokenAuthorizationResponse.getAuthSessionId()));

                // The auth session id is kept as a String in the session, matching the value sent
                // to the client.
                BelvoLixIDHttpSessionUtil.setAttribute(session, AUTH_SESSION_ID_KEY, String.valueOf(accessTokenAuthorizationResponse.getAuthSessionId()));
                BelvoLixIDHttpSessionUtil.setAttribute(session, AUTH_SESSION_BELVOLIX_ID_KEY, belvoLixId);
            } else {
                String serviceName = BelvoLixIDCommonStaticAccessor.getServiceName();
                String serviceAddress = this.dataAccessor.getBaseUrl();
                boolean noAccesspass = BelvoLixIDCommonStaticAccessor.getNoAccessPass();

                // The flag is inverted: the server call takes "use access pass", while the
                // accessor reports "no access pass".
                BelvoLixIDRESTCreateAuthSessionResponse createAuthSessionResponse = BelvoLixIDServerRESTConnector.getAuthSession(belvoLixId, serviceName, serviceAddress, !noAccesspass);

                parameters.put("authsessionid", String.valueOf(createAuthSessionResponse.getAuthSessionId()));
                parameters.put("authsessionicondata", createAuthSessionResponse.getAuthSessionIconData());

                // Id, icon and BelvoLix ID are stored together so a later request in the same
                // session can refer to this auth session.
                BelvoLixIDHttpSessionUtil.setAttribute(session, AUTH_SESSION_ID_KEY, String.valueOf(createAuthSessionResponse.getAuthSessionId()));
                BelvoLixIDHttpSessionUtil.setAttribute(session, AUTH_SESSION_ICON_KEY, createAuthSessionResponse.getAuthSessionIconData());
                BelvoLixIDHttpSessionUtil.setAttribute(session, AUTH_SESSION_BELVOLIX_ID_KEY, belvoLixId);
            }
            sendSuccessJSONAnswer(response, parameters);
        } catch (BelvoLixIDRESTException e) {
            logger.error(e.getMessage(), e);
            sendJSONAnswer(false, this.i18nResolver.getText("secsignid.messages.error.crowd.all"), response);
        }
    }

    /**
     * Answers success at once, without contacting the server or reading the arguments.
     */
    private void activateMethodWithTOTP(HttpServletRequest request, HttpServletResponse response, User user, String belvoLixId, boolean accessTokenRequired, BelvoLixIDRESTAuthenticationMethod methodToActivate) throws IOException {
        sendJSONAnswer(true, null, response);
    }

}
