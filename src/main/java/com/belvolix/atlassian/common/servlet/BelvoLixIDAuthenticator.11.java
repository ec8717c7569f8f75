package com.belvolix.atlassian.common.servlet;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.InvalidAuthenticationException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryPermissionException;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.belvolix.atlassian.common.accessor.BelvoLixIDCommonStaticAccessor;
import com.belvolix.atlassian.common.data.BelvoLixID2FAActivatedSettings;
import com.belvolix.atlassian.common.data.BelvoLixIDTrustDeviceToken;
import com.belvolix.atlassian.common.interfaces.BelvoLixIDDataAccessor;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTAccessTokenAuthorizationRequest;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTAccessTokenAuthorizationResponse;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTAccessTokenRequest;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTAccessTokenResponse;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTAuthenticationMethod;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTDevicesResponse;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTException;
import com.belvolix.atlassian.common.rest.BelvoLixIDServerRESTConnector;
import com.belvolix.atlassian.common.util.BelvoLixIDAuthenticationUtil;
import com.belvolix.atlassian.common.util.BelvoLixIDHttpSessionUtil;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BelvoLixIDAuthenticator extends HttpServlet {
    
    private static final Logger logger = LoggerFactory.getLogger(BelvoLixIDAuthenticator.class);
    
    /**
     * Communication with UI
     */
    private final TemplateRenderer templateRenderer;
    private final I18nResolver i18nResolver;
    
    /**
     * Communication with storage and common utils
     */
    private BelvoLixIDDataAccessor dataAccessor;
    
    /**
     * The temp mappings for BelvoLix ID to UserKey
     */
    private HashMap<String, String> tempMappings;
    
      
    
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
        
        // Both the user key and the User come from the request. The cancel-QR and QR branches
        // below use user without a null check.
        String userKey = BelvoLixIDAuthenticationUtil.getUserKeyFromRequest(httpServletReq);
        User user = BelvoLixIDAuthenticationUtil.getUserFromRequest(httpServletReq, dataAccessor);


        // what user pressed the cancel button for dialog?
        if(httpServletReq.getParameter("standard-id-cancel-button") != null) {
            logger.debug("Adding ID canceled on Authenticator");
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
                dataAccessor.saveBelvoLixIDForUserKey(userKey, user.getDirectoryId(), "");
                dataAccessor.logAutomaticUserChangeToAuditLog(userKey, user.getDirectoryId(), "", httpServletReq.getRemoteAddr());
                if(BelvoLixIDCommonStaticAccessor.getInformUser())
                    dataAccessor.mailChangeBelvoLixIDToUser(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), "");
                // The admin group is mailed only if admin notification is on and one of the user's
                // group mappings is observed.
                if(BelvoLixIDCommonStaticAccessor.getInformAdmin() && BelvoLixIDCommonStaticAccessor.isUserObserved(dataAccessor.getGroupMappingKeysForUserKey(userKey, user.getDirectoryId())))
                    dataAccessor.mailChangeBelvoLixIDToInformGroup(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), "");
                dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), new BelvoLixID2FAActivatedSettings());
                
                // On success the ID dialog is rendered and the method returns. If an exception
                // occurs, it is only logged, and the method goes on to check the remaining
                // buttons.
                templateRenderer.render(getIdDialogTemplate(), context, httpServletResp.getWriter());
                return;
            }
            catch(Exception e) {
                logger.debug("Problem deleting QR-Code for user: " + user.getName());
            }
        }
            
        // QR code was scanned
        if(httpServletReq.getParameter("standard-qrcode-dialog-button") != null) {
            
            logger.debug("QRCode scanned on Authenticator");

            try {
                // This ID is not lower-cased, unlike the one in handleDialog, so its temp mapping
                // key keeps the case the user entered.
                String idToAdd = httpServletReq.getParameter("belvolix_id");

                tempMappings.put(idToAdd, userKey);

                startAuth(httpServletReq, httpServletResp, idToAdd, user.getName(), userKey, user.getDirectoryId(), context);
                return;
            }
            catch(Exception e) {
                logger.debug("Problem deleting QR-Code for user: " + user.getName());
            }
        }
        
        if(httpServletReq.getParameter("standard-qrcode-dialog-button-create") != null) {
            // This has the same flow as the scanned-QR branch, for the create button.
            String idToAdd = httpServletReq.getParameter("belvolix_id");

            try {
                tempMappings.put(idToAdd, userKey);
                startAuth(httpServletReq, httpServletResp, idToAdd, user.getName(), userKey, user.getDirectoryId(), context);
            } catch (Exception exception) {
                logger.debug("Problem deleting QR-Code for user: " + user.getName());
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
        
        // The "add" flag tells the template that the dialog is in add-ID mode.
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
        
        // checkDuplicates replaces this array. Element 0 holds a Boolean that tells whether the ID
        // is already assigned.
        Object[] duplicateTest = new Object[3];
        try {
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
        
        // Unboxing fails if checkDuplicates returns null in element 0.
        boolean duplicate = (boolean) duplicateTest[0];
            
        if( duplicate ) {
            logger.debug("Duplicate found for BelvoLix ID " + idToAdd + " on Dialog on Authenticator");
            addErrorToContext("secsignid.dialog.addid.exists", null, context);
            templateRenderer.render(getIdDialogTemplate(), context, httpServletResp.getWriter());
            return;
        }
        
        // The illegal-character check runs only after the duplicate lookup, so the lookup sees the
        // raw lower-cased input.
        if(BelvoLixIDCommonStaticAccessor.belvoLixIdContainsIllegalCharacters(idToAdd)) {
                
            logger.debug("Illegal Chars found for BelvoLix ID " + idToAdd + " on Dialog on Authenticator");
            addErrorToContext("secsignid.messages.error.illegalcharacters", null, context);
            templateRenderer.render(getIdDialogTemplate(), context, httpServletResp.getWriter());
            return;
        }
        
        boolean exist;
        try {
            exist = BelvoLixIDServerRESTConnector.checkBelvoLixID(idToAdd);
        } catch(BelvoLixIDRESTException e) {
            
            // The localized text is joined with the server's message, separated by a colon.
            addErrorToContext("secsignid.messages.error.rest.normal.user", i18nResolver.getText("secsignid.messages.error.rest.normal.user") + ":" + e.getMessage(), context);
            logger.debug("BelvoLixIDRESTException on Dialog on Authenticator: " + e.getMessage());
            templateRenderer.render(getIdDialogTemplate(), context, httpServletResp.getWriter());
            return;
        }
        if(!exist) {
            
            addErrorToContext("secsignid.messages.error.secsignid.notexisting", i18nResolver.getText("secsignid.messages.error.secsignid.notexisting", new Serializable[]{idToAdd}), context);
            logger.debug("BelvoLix ID " + idToAdd + " not exists on Dialog on Authenticator");
            templateRenderer.render(getIdDialogTemplate(), context, httpServletResp.getWriter());
            return;
        }
        
        try {
            BelvoLixIDRESTDevicesResponse devicesResponse = BelvoLixIDServerRESTConnector.getDevicesOfBelvoLixID(idToAdd);
            // An ID the server knows but that has no devices is reported to the user as not
            // existing.
            boolean restored = devicesResponse.getDeviceCount() != 0;
            if( !restored ) {
                
                addErrorToContext("secsignid.messages.error.secsignid.notexisting", i18nResolver.getText("secsignid.messages.error.secsignid.notexisting", new Serializable[]{idToAdd}), context);
                logger.debug("BelvoLix ID " + idToAdd + " not exists on Dialog on Authenticator");
                templateRenderer.render(getIdDialogTemplate(), context, httpServletResp.getWriter());
                return;
            }
        } catch(IOException e) {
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
        startAuth(httpServletReq, httpServletResp, idToAdd, user.getName(), userKey, user.getDirectoryId(), context);
    }
    
    private void sendRedirect(HttpServletRequest httpServletReq, HttpServletResponse httpServletResp) throws IOException {
        dataAccessor.sendRedirect(httpServletReq, httpServletResp);
    }
    

    /**
     * When no explicit message is given, the localized text for the key is used. The key itself is
     * always stored as well, under errormsgkey.
     */
    private void addErrorToContext(String errorMessageKey, String errorMessage, HashMap<String, Object> context) {
        context.put("errormsgkey", errorMessageKey);
        if(errorMessage == null)
            context.put("errormsg", i18nResolver.getText(errorMessageKey));
        else
            context.put("errormsg", errorMessage);
    }

    private BelvoLixIDTrustDeviceToken getTrustDeviceTokenFromRequest(String userKey, long dirId, HttpServletRequest request) {
        // getCookies returns null, not an empty array, when the request has no cookies.
        Cookie[] cookies = request.getCookies();
        if(cookies == null)
            return null;

        String tokenValue = null;
        for(int i=0,size=cookies.length;i<size;i++) {
            Cookie cookie = cookies[i];
            // The cookie name ends in the lower-cased application name, so each application keeps
            // its own trust token. It must match the name written in
            // createTrustDeviceTokenIfActive, or stored tokens are never found again.
            if (cookie.getName().equals("secsignid_trustdevicetoken_" + dataAccessor.getApplication().toLowerCase())) {
                tokenValue = cookie.getValue();
                break;
            }
        }

        // Without a matching cookie, this returns null, which means the device is not trusted.
        if(tokenValue == null)
            return null;

        String userAgent = request.getHeader("User-Agent");
        // A missing or blank User-Agent is replaced by the fixed value "empty". Creating and
        // reading a token must use the same substitution, because the agent string is passed to
        // the data accessor in both cases.
        if(userAgent == null || userAgent.equals(""))
            userAgent = "empty";

        // Every lookup failure is logged and turned into null, so an error is treated the same as
        // an untrusted device.
        try {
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

    private void createTrustDeviceTokenIfActive(String userKey, long dirId, HttpServletRequest request, HttpServletResponse response) {

        // A cookie is issued only if the request carries a trustDevice parameter and trust devices
        // are enabled globally. The parameter is checked for presence only; its value does not
        // matter.
        boolean trustDevice = request.getParameter("trustDevice") != null;

        if(!trustDevice)
            return;

        if(!BelvoLixIDCommonStaticAccessor.getTrustDeviceEnabled())
            return;

        String userAgent = request.getHeader("User-Agent");
        // This applies the same "empty" substitution as getTrustDeviceTokenFromRequest, so that a
        // token created here can be looked up with the same agent string later.
        if(userAgent == null || userAgent.equals(""))
            userAgent = "empty";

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

        // Any accessor failure leaves token null. In that case no cookie is set, and login goes on
        // without a trusted device.
        if (token == null) {
            return;
        }

        Cookie cookie = new Cookie("secsignid_trustdevicetoken_" + dataAccessor.getApplication().toLowerCase(), token.getToken());
        cookie.setPath("/");
        // Converts the configured trust duration in days to cookie seconds, for example 30 days
        // gives 30 * 86400 = 2592000 seconds. The product is int arithmetic, so a very large day
        // count would overflow.
        cookie.setMaxAge(BelvoLixIDCommonStaticAccessor.getTrustDeviceDuration() * 24 * 60 * 60); // days to seconds
        response.addCookie(cookie);
    }

    private BelvoLixIDRESTAuthenticationMethod getAuthenticationMethodFromMethodToActivate(String userKey, long directoryId) throws OperationFailedException, ApplicationPermissionException, InvalidAuthenticationException, DirectoryNotFoundException, UserNotFoundException {

        BelvoLixIDRESTAuthenticationMethod methodToActivate = BelvoLixIDRESTAuthenticationMethod.UNKNOWN;

        String selectedInactiveMethod = dataAccessor.getMethodToActivate(userKey, directoryId);
        // A null, empty or "none" setting means no method is pending activation. Any value not
        // listed in the switch also maps to UNKNOWN.
        if (selectedInactiveMethod == null || selectedInactiveMethod.equals("none") || selectedInactiveMethod.equals("")) {
            methodToActivate = BelvoLixIDRESTAuthenticationMethod.UNKNOWN;
        } else {
            switch (selectedInactiveMethod) {
                case "id":
                    methodToActivate = BelvoLixIDRESTAuthenticationMethod.SEC_SIGN_ID;
                    break;
                case "totp":
                    methodToActivate = BelvoLixIDRESTAuthenticationMethod.TOTP;
                    break;
                case "fido":
                    methodToActivate = BelvoLixIDRESTAuthenticationMethod.FIDO;
                    break;
                case "mail-otp":
                    methodToActivate = BelvoLixIDRESTAuthenticationMethod.MAIL_OTP;
                    break;
                default:
                    methodToActivate = BelvoLixIDRESTAuthenticationMethod.UNKNOWN;
                    break;
            }
        }

        return methodToActivate;
    }

    private BelvoLixIDRESTAccessTokenAuthorizationResponse requestAccessTokenAuthorization(HttpServletRequest request, String belvoLixId, BelvoLixIDRESTAuthenticationMethod authenticationMethod, BelvoLixIDRESTAuthenticationMethod methodToActivate) throws BelvoLixIDRESTException {

        BelvoLixIDRESTAccessTokenAuthorizationRequest.Capability capability;
        // MAIL_OTP and UNKNOWN have no capability of their own, so they fall back to
        // SEC_SIGN_ID_DEVICE, the same as SEC_SIGN_ID.
        if(methodToActivate == BelvoLixIDRESTAuthenticationMethod.TOTP) {
            capability = BelvoLixIDRESTAccessTokenAuthorizationRequest.Capability.TOTP_SECRET;
        }
        else if(methodToActivate == BelvoLixIDRESTAuthenticationMethod.SEC_SIGN_ID) {
            capability = BelvoLixIDRESTAccessTokenAuthorizationRequest.Capability.SEC_SIGN_ID_DEVICE;
        }
        else if(methodToActivate == BelvoLixIDRESTAuthenticationMethod.FIDO) {
            capability = BelvoLixIDRESTAccessTokenAuthorizationRequest.Capability.FIDO_DEVICE;
        } else {
            logger.debug("No Capability was found for " + methodToActivate + ". Using " + BelvoLixIDRESTAccessTokenAuthorizationRequest.Capability.SEC_SIGN_ID_DEVICE);
            capability = BelvoLixIDRESTAccessTokenAuthorizationRequest.Capability.SEC_SIGN_ID_DEVICE;
        }

        BelvoLixIDRESTAccessTokenAuthorizationResponse accessTokenAuthorizationResponse = BelvoLixIDServerRESTConnector.requestAccessTokenAuthorization(belvoLixId, authenticationMethod, capability);
        // The token id is stored in the session so that requestAccessTokenForTwoStepAuthentication
        // can pick it up on a later request.
        BelvoLixIDHttpSessionUtil.setAttribute(request.getSession(), "authenticator.accesstokenauthorizationid", accessTokenAuthorizationResponse.getTokenId());

        return accessTokenAuthorizationResponse;

    }

    private String getAccessTokenAuthorizationId(HttpServletRequest request) {
        return (String) BelvoLixIDHttpSessionUtil.getAttribute(request.getSession(), "authenticator.accesstokenauthorizationid");
    }

    private void requestAccessTokenForTwoStepAuthentication(HttpServletRequest request) {

        String tokenId = getAccessTokenAuthorizationId(request);
        // If no authorization was requested earlier in this session, nothing is fetched.
        if(tokenId == null)
            return;

        BelvoLixIDRESTAccessTokenRequest accessTokenRequest = new BelvoLixIDRESTAccessTokenRequest(tokenId);

        try {
            // A REST failure is only logged, so the session keeps no access token attribute.
            BelvoLixIDRESTAccessTokenResponse accessTokenResponse = BelvoLixIDServerRESTConnector.requestAccessToken(accessTokenRequest);
            BelvoLixIDHttpSessionUtil.setAttribute(request.getSession(), "authenticator.accesstoken", accessTokenResponse.getToken());
        } catch (BelvoLixIDRESTException e) {
            logger.error(e.getMessage(), e);
        }

    }

}
