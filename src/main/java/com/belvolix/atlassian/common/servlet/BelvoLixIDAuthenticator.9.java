package com.belvolix.atlassian.common.servlet;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.InvalidAuthenticationException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryPermissionException;
import com.atlassian.templaterenderer.RenderingException;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.belvolix.atlassian.common.accessor.BelvoLixIDCommonStaticAccessor;
import com.belvolix.atlassian.common.data.BelvoLixID2FAActivatedSettings;
import com.belvolix.atlassian.common.interfaces.BelvoLixIDDataAccessor;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTAccessTokenAuthorizationResponse;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTAuthenticationMethod;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTCreateAuthSessionResponse;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTException;
import com.belvolix.atlassian.common.rest.BelvoLixIDServerRESTConnector;
import com.belvolix.atlassian.common.util.BelvoLixIDAuthenticationUtil;
import com.belvolix.atlassian.common.util.BelvoLixIDHttpSessionUtil;
import com.belvolix.atlassian.common.util.BelvoLixIDIPHelper;
import com.belvolix.atlassian.common.util.BelvoLixIDMappingUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BelvoLixIDAuthenticator extends HttpServlet {

    private static final Logger logger = LoggerFactory.getLogger(BelvoLixIDAuthenticator.class);

    private final TemplateRenderer templateRenderer;

    private BelvoLixIDDataAccessor dataAccessor;

    private HashMap<String, String> tempMappings;

    private boolean noAccesspass;

    private void handleSessionState(HttpServletRequest httpServletReq, HttpServletResponse httpServletResp, HashMap<String, Object> context) throws IOException {
        HttpSession session = httpServletReq.getSession();
        int sessionState = (Integer)BelvoLixIDHttpSessionUtil.getAttribute(session, "authenticator.authsession.state");
        String secsignidAuthed = (String)BelvoLixIDHttpSessionUtil.getAttribute(session, "authenticator.authsession.secsignid");
        BelvoLixIDHttpSessionUtil.removeAttribute(session, "authenticator.authsession.id", "authenticator.authsession.icon", "authenticator.authsession.secsignid", "authenticator.authsession.username", "authenticator.authsession.state");

        User user = null;
        String userKey = null;
        switch (sessionState) {
            // authentication session was accepted
            case 3:
                if( this.tempMappings.containsKey(secsignidAuthed) ){
                    try {
                        userKey = this.tempMappings.get(secsignidAuthed);
                        user = this.dataAccessor.getUserForKeyFirst(userKey);

                        if (user == null) {
                            renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.action.noappuser", null, context);
                            return;
                        }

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
                        String mappingKey = this.dataAccessor.getMappingKeyForBelvoLixID(secsignidAuthed);
                        userKey = BelvoLixIDMappingUtils.getUserKeyFromMappingKey(mappingKey);
                        user = this.dataAccessor.getUserForKeyFirst(userKey);

                        if (user == null) {
                            renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.action.noappuser", null, context);
                            return;
                        }

                        //mark two-step authentication as active for the user
                        BelvoLixID2FAActivatedSettings activatedSettings = get2FAActivatedSettingsFromUserKey(httpServletReq, userKey, user.getDirectoryId());
                        activatedSettings.setTwoStepActive(true);
                        this.dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), activatedSettings);

                    } catch (OperationFailedException operationFailedException) {
                        logger.error("OperationFailedException on handleSessionState " + operationFailedException.getMessage());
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
                this.tempMappings.remove(secsignidAuthed);
                if(user == null) return;
                logger.info("auth session authenticated, login belvolix id '" + secsignidAuthed + "' assigned to app user '" + user.getName() + "'");

                this.dataAccessor.deleteUserCreated(user.getName());

                this.requestAccessTokenForTwoStepAuthentication(httpServletReq);

                //Activate method, integrated in handleActivatingInactiveMethod

                if (this.handleActivatingInactiveMethod(httpServletReq, httpServletResp, "id", context)){
                    return;
                }

                if (this.loginApplicationUser(user, httpServletReq, httpServletResp)) {

                    try {
                        if (httpServletReq.getHeader("X-Forwarded-For") != null) {
                            String[] clientIpAddresses = httpServletReq.getHeader("X-Forwarded-For")
                                .split(",");
                        this.dataAccessor.saveIPForUserKey(userKey, user.getDirectoryId(),
                                "IP: " + httpServletReq.getRemoteAddr() + " Forwarded-For:" + BelvoLixIDMappingUtils.arrayToString(clientIpAddresses));
                        } else {
                            this.dataAccessor.saveIPForUserKey(userKey, user.getDirectoryId(), httpServletReq.getRemoteAddr());
                        }
                        this.dataAccessor.saveLastMethodUsed(userKey, user.getDirectoryId(), "id");
                    } catch (Exception e) {
                        logger.error("Exception on saving IP-Mapping: " + e.getLocalizedMessage());
                    }

                    this.dataAccessor.deleteUserCreated(userKey);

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
            default:
                renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.session.invalid", null, context);
        }
    }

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

        if (BelvoLixIDCommonStaticAccessor.getUseForwardedHeader()) {
            String[] xForwardedFor = null;
            if (httpServletReq.getHeader("X-Forwarded-For") != null) {
                //Log the Forwarded-For-Header
                logger.debug("Request has set header field X-Forwarded-For to '" + httpServletReq.getHeader("X-Forwarded-For") + "'");

                //Get and clean IP-Adresses
                LinkedList<String> clientIpAddrList = new LinkedList<String>();
                String[] clientIpAddresses = httpServletReq.getHeader("X-Forwarded-For").split(",");
                for (String clientIpAddress : clientIpAddresses) {
                    String clientIpAddrTrimmed = clientIpAddress.trim();
                    if (!clientIpAddrTrimmed.isEmpty()) {
                        clientIpAddrList.add(clientIpAddrTrimmed);
                    }
                }

                //Create Array for for-statement
                xForwardedFor = clientIpAddrList.toArray(new String[clientIpAddrList.size()]);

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
                                int suffixInt = Integer.parseInt(ipInRange.substring(suffixIndex + 1, ipInRange.length()));
                                try {
                                    subnetAddress = InetAddress.getByName(subnetIP);
                                } catch (UnknownHostException ex) {
                                    logger.error(ex.getMessage());
                                    return false;
                                }

                                //Try to convert IP to InetAddress
                                InetAddress forwardedIpAddress;
                                try {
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
                String ip = httpServletReq.getRemoteAddr();
                InetAddress hostAddress = null;
                try {
                    hostAddress = InetAddress.getByName(ip);
                } catch (UnknownHostException ex) {
                    logger.error(ex.getMessage());
                    return false;
                }

                logger.debug("Request has has remoteAddresse set to '" + hostAddress + "'");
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
            InetAddress hostAddress = null;
            try {
                hostAddress = InetAddress.getByName(ip);
            } catch (UnknownHostException ex) {
                logger.error(ex.getMessage());
                return false;
            }
            logger.debug("Request has has remoteAddresse set to '" + hostAddress + "'");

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
        return false;
    }

    private boolean loginApplicationUser (User appUser, HttpServletRequest request, HttpServletResponse response) {
        try {
            logger.info("login application user '" + appUser.getName() + "'.");
            this.dataAccessor.loginUserWithoutPassword(request, response, appUser);
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    private void startAuth(HttpServletRequest httpServletReq, HttpServletResponse httpServletResp,String belvoLixId, String username, String userKey, long directoryId, HashMap<String, Object> context) throws RenderingException, IOException {
        String serviceName = BelvoLixIDCommonStaticAccessor.getServiceName();
        String serviceAddress = this.dataAccessor.getBaseUrl();

        this.noAccesspass = BelvoLixIDCommonStaticAccessor.getNoAccessPass();
        BelvoLixIDRESTCreateAuthSessionResponse createAuthSessionResponse;

        try {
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
            BelvoLixIDRESTAuthenticationMethod methodToActivate = getAuthenticationMethodFromMethodToActivate(userKey, directoryId);
            //if BelvoLixID is not the method to activate and the server needs an access Token for the activation
            boolean accessTokenRequired = BelvoLixIDAuthenticationUtil.isAccessTokenRequiredForActivation(belvoLixId, methodToActivate);
            if(accessTokenRequired && methodToActivate != BelvoLixIDRESTAuthenticationMethod.SEC_SIGN_ID){
                BelvoLixIDRESTAccessTokenAuthorizationResponse accessTokenResponse = this.requestAccessTokenAuthorization(httpServletReq, belvoLixId, BelvoLixIDRESTAuthenticationMethod.SEC_SIGN_ID, methodToActivate);

                HttpSession session = httpServletReq.getSession();
                BelvoLixIDHttpSessionUtil.setAttribute(
                        session, "authenticator.authsession.id", String.valueOf(accessTokenResponse.getAuthSessionId()));
                BelvoLixIDHttpSessionUtil.setAttribute(
                        session, "authenticator.authsession.secsignid", belvoLixId);

                BelvoLixIDHttpSessionUtil.setAttribute(
                        session, "authenticator.authsession.username", username);

                context.put("secsignid", belvoLixId);
                context.put("authsessionid", String.valueOf(accessTokenResponse.getAuthSessionId()));

                context.put("accessTokenAuthorization", Boolean.TRUE);
            }
            else {
                createAuthSessionResponse = BelvoLixIDServerRESTConnector.getAuthSession(
                        belvoLixId,
                        serviceName,
                        serviceAddress,
                        !this.noAccesspass);

                if (createAuthSessionResponse.getFrozen()) {
                    renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.secsignid.frozen", null, context);
                    return;
                }

                HttpSession session = httpServletReq.getSession();
                BelvoLixIDHttpSessionUtil.setAttribute(
                        session, "authenticator.authsession.id", String.valueOf(createAuthSessionResponse.getAuthSessionId()));
                BelvoLixIDHttpSessionUtil.setAttribute(
                        session, "authenticator.authsession.icon", createAuthSessionResponse.getAuthSessionIconData());
                BelvoLixIDHttpSessionUtil.setAttribute(
                        session, "authenticator.authsession.secsignid", belvoLixId);

                BelvoLixIDHttpSessionUtil.setAttribute(
                        session, "authenticator.authsession.username", username);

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
            context.put("errormsg", ex.getMessage());
            //Render login again, so another method can be chosen.
            renderLogin(httpServletReq, httpServletResp, context);
            return;
        }

        // login page

        templateRenderer.render(this.getAccesspassTemplate(), context, httpServletResp.getWriter());
    }
}
