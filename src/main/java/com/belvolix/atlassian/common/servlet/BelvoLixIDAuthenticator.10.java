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
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTException;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTTOTPResponse;
import com.belvolix.atlassian.common.rest.BelvoLixIDServerRESTConnector;
import com.belvolix.atlassian.common.util.BelvoLixIDHttpSessionUtil;
import com.belvolix.atlassian.common.util.BelvoLixIDMappingUtils;

import java.io.IOException;
import java.util.HashMap;

import javax.naming.NamingException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet that drives BelvoLix ID login pages: it decides which BelvoLix ID a Crowd user
 * authenticates with and renders the matching template. Templates get their data through the
 * context map, so keys put there ("username", "belvoLixID", "totpQRUrl", "totpQRCode",
 * "totpQRSecret") must match the template.
 */
public class BelvoLixIDAuthenticator extends HttpServlet {

    private final static Logger logger = LoggerFactory.getLogger(BelvoLixIDAuthenticator.class);

    /**
     * Renders the login and TOTP templates into the response writer.
     */
    private final TemplateRenderer templateRenderer;
    /**
     * Resolves message keys to text; used when an error message needs the server's exception text
     * appended.
     */
    private final I18nResolver i18nResolver;

    /**
     * Access to stored ID mappings, 2FA settings, audit log and notification mails.
     */
    private BelvoLixIDDataAccessor dataAccessor;

    /**
     * Two-step OTP authentication: uses the user's first BelvoLix ID or, if the user has none,
     * creates one according to the configured auto fill mode, then prepares the TOTP setup
     * data when TOTP is not yet active and renders the TOTP login page.
     */
    private void handleTwoStepOTPAuth(HttpServletRequest httpServletReq, HttpServletResponse httpServletResp, User user, String userKey, HashMap<String, Object> context) throws RenderingException, IOException {

        // Set before anything else so every error page rendered below can still show the user
        // name.
        context.put("username", user.getName());

        createNewIdForTOTPIfRequired(httpServletReq, userKey, user);

        String[] idArray = null;
        try {
            // The stored value may hold several IDs; the mapping utility splits it, and only the
            // first entry is used further down.
            String idString = dataAccessor.getBelvoLixIdStringForApplicationUserKey(userKey, user.getDirectoryId());
            idArray = BelvoLixIDMappingUtils.getArrayOfBelvoLixIds(idString);

            // Only reached when the ID lookup succeeded, so error pages rendered from the catches
            // below lack the allowed options.
            fillContextWithAllowedOptions(httpServletReq, userKey, user.getDirectoryId(), context);

        } catch (OperationFailedException e) {
            // Every directory failure in the lookup ends the same way: a generic Crowd error page
            // and no further processing.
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

        // Null and empty are treated alike: the user has no ID yet, so one may be created from the
        // auto-fill settings.
        if(idArray == null || idArray.length == 0){

            // Stays empty when no auto-fill mode is enabled; the empty value is still stored in
            // the session and sent when the TOTP setup data is requested.
            String otpID = ""; //lets see, if auto fill is configured

            try{

                // The modes are checked in a fixed order (mail, username, username@company,
                // pattern) and only the first enabled one is applied, even if several are switched
                // on.
                boolean autofillMail = BelvoLixIDCommonStaticAccessor.getAutoFillMail();
                boolean autofillUser = BelvoLixIDCommonStaticAccessor.getAutoFillUsername();
                boolean autofillUsercompany = BelvoLixIDCommonStaticAccessor.getAutoFillUsernameCompany();
                boolean autoFillPattern = BelvoLixIDCommonStaticAccessor.getAutoFillPattern();

                if(autofillMail){

                    // The ID is the lowercased mail address, while the original address is passed
                    // to the server as the contact mail.
                    if(!BelvoLixIDServerRESTConnector.checkBelvoLixID(user.getEmailAddress().toLowerCase())){
                        BelvoLixIDServerRESTConnector.createBelvoLixID(user.getEmailAddress().toLowerCase(), user.getEmailAddress());
                        dataAccessor.saveBelvoLixIDForUserKey(dataAccessor.getUserKeyForUsername(user.getName()), user.getDirectoryId(), user.getEmailAddress().toLowerCase());
                        dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), new BelvoLixID2FAActivatedSettings());
                        otpID = user.getEmailAddress().toLowerCase();
                        // Each branch does the same sequence: create on the server, store the
                        // mapping, reset 2FA settings, write the audit log, then send the optional
                        // mails. The server ID exists before the local mapping is saved.
                        dataAccessor.logAutomaticUserChangeToAuditLog(userKey, user.getDirectoryId(), otpID, httpServletReq.getRemoteAddr());

                        if(BelvoLixIDCommonStaticAccessor.getInformUser()) {
                            dataAccessor.mailChangeBelvoLixIDToUser(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
                        }
                        // The inform group is mailed only when admin notification is on and one of
                        // the user's groups is observed.
                        if(BelvoLixIDCommonStaticAccessor.getInformAdmin() && BelvoLixIDCommonStaticAccessor.isUserObserved(dataAccessor.getGroupMappingKeysForUserKey(userKey, user.getDirectoryId()))) {
                            dataAccessor.mailChangeBelvoLixIDToInformGroup(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
                        }
                    }else{
                        int indexToAdd = 1;
                        while(BelvoLixIDServerRESTConnector.checkBelvoLixID(user.getEmailAddress().toLowerCase() + indexToAdd)){
                            indexToAdd++;
                        }

                        BelvoLixIDServerRESTConnector.createBelvoLixID(user.getEmailAddress().toLowerCase() + indexToAdd, user.getEmailAddress());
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
                    // Username IDs are lowercased with spaces turned into underscores, for example
                    // "John Doe" becomes "john_doe".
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

                        // Same suffix search as for mail: "john_doe" taken leads to "john_doe1",
                        // then "john_doe2" and so on.
                        int indexToAdd = 1;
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
                    // The company part comes from the configured company name in cleaned lowercase
                    // form, for example "john_doe@acme".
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
                        // The suffix is appended after the company name, not before the "@":
                        // "john_doe@acme" taken gives "john_doe@acme1".
                        int indexToAdd = 1;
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
                    // The pattern mode builds the ID by replacing placeholders in the configured
                    // pattern.
                    String result = "";
                    String autoFillPatterPattern = BelvoLixIDCommonStaticAccessor.getAutoFillPatternPattern();
                    result = autoFillPatterPattern;
                    // Username here gets spaces replaced by underscores, while the display name
                    // below has spaces removed entirely: "John Doe" gives "john_doe" and
                    // "johndoe".
                    result = result.replace("%username%", user.getName().toLowerCase().replace(" ", "_"));
                    result = result.replace("%displayname%", user.getDisplayName().replace(" ", "").toLowerCase());
                    result = result.replace("%mail%", user.getEmailAddress().toLowerCase());
                    // %index% is removed, not filled. When a suffix is needed it is appended to
                    // the end of the whole result, wherever %index% stood. Example:
                    // "%username%%index%@x" with "jd" taken gives "jd@x", then "jd@x1".
                    result = result.replace("%index%", "");
                    // The whole result is lowercased, so literal text in the pattern is lowercased
                    // too.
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
                        // Same suffix search as the other modes, applied to the finished pattern
                        // result.
                        int indexToAdd = 1;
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
                // Server errors while creating or checking the ID show the REST error page; all
                // directory and naming errors below show the Crowd error page. In every case the
                // method returns without rendering the TOTP page.
                logger.error(e.getMessage(), e);
                logger.error("BelvoLixIDRESTException on creating ID for OTP:" + e.getMessage());
                renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.rest.normal.user", null, context);
                return;
            } catch (OperationFailedException e) {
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

            // The chosen ID goes into the session under "authenticator.secsignid" and into the
            // template context as the same value.
            BelvoLixIDHttpSessionUtil.setAttribute(httpServletReq.getSession(), "authenticator.secsignid", otpID);
            context.put("belvoLixID", otpID);

            // Starts as false, so when reading the 2FA settings fails the user is treated as not
            // yet having TOTP and setup data is fetched.
            boolean totpActive = false;
            try {
                try {
                    // Failures reading the settings are only logged; the flow continues with
                    // totpActive false.
                    BelvoLixID2FAActivatedSettings activatedSettings = get2FAActivatedSettingsFromUserKey(httpServletReq, userKey, user.getDirectoryId());
                    totpActive = activatedSettings.isTotpActive();
                } catch (OperationFailedException e) {
                    logger.error("OperationFailedException on getTOTPActiveForUserKey on handleTwoStepOTPAuth");
                } catch (ApplicationPermissionException e) {
                    logger.error("ApplicationPermissionException on getTOTPActiveForUserKey on handleTwoStepOTPAuth");
                } catch (InvalidAuthenticationException e) {
                    logger.error("InvalidAuthenticationException on getTOTPActiveForUserKey on handleTwoStepOTPAuth");
                }
                // Setup data (QR code and key URI) is requested only while TOTP is not active; an
                // active user gets the plain code entry page.
                if (!totpActive) {
                    BelvoLixIDRESTTOTPResponse totpResponse = BelvoLixIDServerRESTConnector.getTOTPQRCode(otpID, getAccessToken(httpServletReq));
                    String qrCode = totpResponse.getTotpQRCodeBase64();
                    String secretUrl = totpResponse.getTotpKeyUri();
                    // Treated as "server not ready" only when both values are empty; if just one
                    // is empty the page is rendered with whatever was returned.
                    if (totpResponse.getTotpKeyUri().equals("") && totpResponse.getTotpQRCodeBase64().equals("")) {
                        logger.error("BelvoLixIDRESTException on getTOTPQRCode: No Code found, Server not ready?");
                        renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.rest.normal.user", null, context);
                        return;
                    } else {
                        context.put("totpQRUrl", secretUrl);
                        context.put("totpQRCode", qrCode);
                        try {
                            String toExtract = secretUrl;
                            // The secret is the text between "secret=" and the next "&" in the key
                            // URI. Example: "secret=" at index 16 gives start 23; with the next
                            // "&" at 26 the secret is the three characters 23 to 25.
                            int startIndex = toExtract.indexOf("secret=") + 7;
                            // If no "&" follows the secret, indexOf returns -1 and substring
                            // throws, which ends in the error page below.
                            int endIndex = toExtract.indexOf("&", startIndex);
                            String secret = toExtract.substring(startIndex, endIndex);
                            context.put("totpQRSecret", secret);

                        } catch (IndexOutOfBoundsException e) {
                            logger.error("BelvoLixIDRESTException on getTOTPQRCode: No Code found, Server not ready?");
                            renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.rest.normal.user", null, context);
                            return;
                        }
                    }
                }
            } catch (BelvoLixIDRESTException e) {
                // Unlike the other error pages, this one shows the translated message followed by
                // the server's exception text.
                logger.error("BelvoLixIDRESTException on getTOTPQRCode: "+e.getMessage());
                renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.rest.normal.user", i18nResolver.getText("secsignid.messages.error.rest.normal.user") + ":" + e.getMessage(), context);
                return;
            } catch (UserNotFoundException e) {
                // Missing user or directory while fetching setup data is only printed; the TOTP
                // page is still rendered, possibly without QR data.
                e.printStackTrace();
            } catch (DirectoryNotFoundException e) {
                e.printStackTrace();
            }

            // Rendered only when no error page was written above, since every error path returns
            // first.
            templateRenderer.render(getTOTPLoginTemplate(), context, httpServletResp.getWriter());

        } else {

            // the user already has a BelvoLix ID, the first one is used for OTP
            String belvoLixId = idArray[0];
            // An existing user uses the first stored ID; any further IDs are ignored for OTP.
            BelvoLixIDHttpSessionUtil.setAttribute(httpServletReq.getSession(), "authenticator.secsignid", belvoLixId);
            context.put("belvoLixID", belvoLixId);

            try {
                // Same rule as for a new ID: a failed settings read leaves totpActive false and
                // setup data is fetched.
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
                    // Uses the same first ID that was stored in the session above.
                    BelvoLixIDRESTTOTPResponse totpResponse = BelvoLixIDServerRESTConnector.getTOTPQRCode(idArray[0], getAccessToken(httpServletReq));
                    String qrCode = totpResponse.getTotpQRCodeBase64();
                    String secretUrl = totpResponse.getTotpKeyUri();
                    // Only both values empty counts as a missing code; the secret extraction below
                    // may still fail on a malformed key URI.
                    if (totpResponse.getTotpKeyUri().equals("") && totpResponse.getTotpQRCodeBase64().equals("")) {
                        logger.error("BelvoLixIDRESTException on getTOTPQRCode: No Code found, Server not ready?");
                        renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.rest.normal.user", null, context);
                        return;
                    } else {
                        context.put("totpQRUrl", secretUrl);
                        context.put("totpQRCode", qrCode);
                        try {
                            String toExtract = secretUrl;
                            // Same extraction as for a new ID: the text after "secret=" up to the
                            // next "&".
                            int startIndex = toExtract.indexOf("secret=") + 7;
                            int endIndex = toExtract.indexOf("&", startIndex);
                            String secret = toExtract.substring(startIndex, endIndex);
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
                // The server's exception text is appended to the translated message shown to the
                // user.
                renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.rest.normal.user", i18nResolver.getText("secsignid.messages.error.rest.normal.user") + ":" + e.getMessage(), context);
                return;
            } catch (UserNotFoundException e) {
                // Logged only; the TOTP page below is still rendered.
                e.printStackTrace();
            } catch (DirectoryNotFoundException e) {
                e.printStackTrace();
            }

            // Reached for existing users whenever no error page was rendered.
            templateRenderer.render(getTOTPLoginTemplate(), context, httpServletResp.getWriter());
        }
    }

}
