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
import com.belvolix.atlassian.common.accessor.BelvoLixIDCommonStaticAccessor;
import com.belvolix.atlassian.common.data.BelvoLixID2FAActivatedSettings;
import com.belvolix.atlassian.common.interfaces.BelvoLixIDDataAccessor;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTException;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTFIDORegisterStartResponse;
import com.belvolix.atlassian.common.rest.BelvoLixIDServerRESTConnector;
import com.belvolix.atlassian.common.util.BelvoLixIDAuthenticationUtil;

import java.io.IOException;
import java.util.HashMap;

import javax.naming.NamingException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BelvoLixIDActivateMethodsServlet extends HttpServlet
{
    private static final Logger logger = LoggerFactory.getLogger(BelvoLixIDActivateMethodsServlet.class);

    private BelvoLixIDDataAccessor dataAccessor;

    private final I18nResolver i18nResolver;

    /**
     * Starts the FIDO registration for the logged in user and answers with the creation options.
     */
    private void handleActivateFIDO(HttpServletRequest httpServletReq, HttpServletResponse httpServletResp, HashMap<String, Object> context) throws JSONException, IOException
    {
        final User user = dataAccessor.getUserCurrentlyLoggedIn();
        final String userKey = dataAccessor.getUserKeyForUsername(user.getName());

        // check if the user has a BelvoLix ID
        String belvoLixID = null;
        try
        {
            belvoLixID = BelvoLixIDAuthenticationUtil.getBelvoLixIdForUser(dataAccessor, user, userKey);
            if (belvoLixID == null) // user doesn't have explicit BelvoLix ID assigned
            {
                // try auto fill BelvoLix ID if enabled
                belvoLixID = BelvoLixIDAuthenticationUtil.tryFindAutoFillBelvoLixId(user, true);
            }

            // is the (auto fill) user's BelvoLixID already created (and assigned)?
            final boolean userHasBelvoLixID = BelvoLixIDServerRESTConnector.checkBelvoLixID(belvoLixID);

            if (!userHasBelvoLixID)
            {
                // create new BelvoLixID for the user
                BelvoLixIDServerRESTConnector.createBelvoLixID(belvoLixID, user.getEmailAddress());

                // save the user the BelvoLixID
                BelvoLixIDAuthenticationUtil.saveBelvoLixIdForUser(httpServletReq, dataAccessor, user, belvoLixID);

                // reset the activated methods
                dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), new BelvoLixID2FAActivatedSettings());
            }

            String credentialNickname = httpServletReq.getParameter("credentialNickname");

            // get response data from BelvoLix REST server
            final BelvoLixIDRESTFIDORegisterStartResponse BelvoLixIDRESTFIDORegisterStartResponse =
                BelvoLixIDServerRESTConnector.startFIDORegister(belvoLixID, credentialNickname, getAccessToken(httpServletReq));

            // answer client request
            HashMap<String, Object> parameters = new HashMap<>();

            parameters.put("creationOptions", BelvoLixIDRESTFIDORegisterStartResponse.getCreationOptions());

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

            if (belvoLixID == null || !BelvoLixIDServerRESTConnector.checkBelvoLixID(belvoLixID))
            {
                sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
                return;
            }

            String credentialId     = httpServletReq.getParameter("credentialId");
            String clientDataJSON   = httpServletReq.getParameter("clientDataJson");
            String attestationObject= httpServletReq.getParameter("attestationObject");

            // FIDO complete registration
            BelvoLixIDServerRESTConnector.finishFIDORegister(belvoLixID, credentialId, clientDataJSON, attestationObject, getAccessToken(httpServletReq));

            //enable fido as active method
            BelvoLixID2FAActivatedSettings activatedSettings =
                dataAccessor.get2FAActivatedSettingsFromUserKey(userKey, user.getDirectoryId());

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

            if (belvoLixID == null || !BelvoLixIDServerRESTConnector.checkBelvoLixID(belvoLixID))
            {
                sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
                return;
            }

            // FIDO complete registration not required here (see handleActivateFIDOFinishRegister)

            //enable fido as active method
            BelvoLixID2FAActivatedSettings activatedSettings =
                dataAccessor.get2FAActivatedSettingsFromUserKey(userKey, user.getDirectoryId());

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

            if (belvoLixID == null || !BelvoLixIDServerRESTConnector.checkBelvoLixID(belvoLixID))
            {
                sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
                return;
            }

            String credentialId     = httpServletReq.getParameter("credentialId");
            String clientDataJSON   = httpServletReq.getParameter("clientDataJson");
            String authenticatorData= httpServletReq.getParameter("authenticatorData");
            String signature        = httpServletReq.getParameter("signature");
            String userHandle       = httpServletReq.getParameter("userHandle");

            // is an access token required to activate the method?
            boolean accessTokenRequired = isAccessTokenRequiredForActivation(belvoLixID, getMethodToActivate(httpServletReq));

            if (accessTokenRequired)
            {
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
}
