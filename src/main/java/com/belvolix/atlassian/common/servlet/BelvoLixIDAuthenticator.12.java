package com.belvolix.atlassian.common.servlet;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.InvalidAuthenticationException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.OperationNotPermittedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryPermissionException;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.belvolix.atlassian.common.accessor.BelvoLixIDCommonStaticAccessor;
import com.belvolix.atlassian.common.data.BelvoLixID2FAActivatedSettings;
import com.belvolix.atlassian.common.data.BelvoLixID2FASettings;
import com.belvolix.atlassian.common.interfaces.BelvoLixIDDataAccessor;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTAccessTokenFIDORequest;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTAccessTokenInfoResponse;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTAccessTokenResponse;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTAccessTokenTOTPRequest;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTAuthenticationMethod;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTException;
import com.belvolix.atlassian.common.rest.BelvoLixIDServerRESTConnector;
import com.belvolix.atlassian.common.util.BelvoLixIDAuthenticationUtil;
import com.belvolix.atlassian.common.util.BelvoLixIDHttpSessionUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BelvoLixIDAuthenticator extends HttpServlet
{
    private static final Logger logger = LoggerFactory.getLogger(BelvoLixIDAuthenticator.class);
    
    private final TemplateRenderer templateRenderer;
    
    private BelvoLixIDDataAccessor dataAccessor;
    
    /**
     * Returns false without contacting the server when the session has no authorization id. On
     * success the token is stored under "authenticator.accesstoken", which is where getAccessToken
     * reads it.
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
            
            // A REST failure is thrown before this line, so a failed request leaves any token
            // already in the session untouched.
            BelvoLixIDHttpSessionUtil.setAttribute(request.getSession(), "authenticator.accesstoken", accessTokenResponse.getToken());
            
            return true;
        }
        catch(BelvoLixIDRESTException e)
        {
            logger.error(e.getMessage(), e);
            return false;
        }
    }
    
    /**
     * The FIDO counterpart of the TOTP request: the same tokenId precondition and the same session
     * key for the resulting token.
     */
    private boolean requestAccessTokenForFIDOAuthentication(HttpServletRequest request, String credentialId, String clientDataJson, String authenticatorData, String signature, String userHandle)
    {
        String tokenId = getAccessTokenAuthorizationId(request);
        
        if(tokenId == null)
            return false;
        
        BelvoLixIDRESTAccessTokenFIDORequest accessTokenRequest = new BelvoLixIDRESTAccessTokenFIDORequest(tokenId, credentialId, clientDataJson, authenticatorData, signature, userHandle);
        
        BelvoLixIDRESTAccessTokenResponse accessTokenResponse = null;
        
        try
        {
            accessTokenResponse = BelvoLixIDServerRESTConnector.requestAccessToken(accessTokenRequest);
            
            BelvoLixIDHttpSessionUtil.setAttribute(request.getSession(), "authenticator.accesstoken", accessTokenResponse.getToken());
            
            return true;
        }
        catch(BelvoLixIDRESTException e)
        {
            logger.error(e.getMessage(), e);
            return false;
        }
    }
    
    /**
     * Returns null when no token request has succeeded in this session.
     */
    private String getAccessToken(HttpServletRequest request)
    {
        return (String)BelvoLixIDHttpSessionUtil.getAttribute(request.getSession(), "authenticator.accesstoken");
    }
    
    /**
     * Unlike the other template getters, the non-Crowd path here has an extra "login/" folder
     * level, so the file must sit at that path.
     */
    private String getBelvoLixLoginTemplate()
    {
        if(BelvoLixIDCommonStaticAccessor.getUseNewCrowdLogin())
            return "/templates/login/secsignid-crowd-belvolix-login.vm";
        else
            return "/templates/login/login/secsignid-belvolix-login.vm";
    }
    
    private String getBothLoginTemplate()
    {
        if(BelvoLixIDCommonStaticAccessor.getUseNewCrowdLogin())
            return "/templates/login/secsignid-crowd-both-login.vm";
        else
            return "/templates/login/secsignid-both-login.vm";
    }
    
    private String getNormalLoginTemplate()
    {
        if(BelvoLixIDCommonStaticAccessor.getUseNewCrowdLogin())
            return "/templates/login/secsignid-crowd-normal-login.vm";
        else
            return "/templates/login/secsignid-normal-login.vm";
    }

    private String getSafeZoneLoginTemplate()
    {
        if(BelvoLixIDCommonStaticAccessor.getUseNewCrowdLogin())
            return "/templates/login/secsignid-crowd-safezone-login.vm";
        else
            return "/templates/login/secsignid-safezone-login.vm";
    }
    
    private String getAccesspassTemplate()
    {
        if(BelvoLixIDCommonStaticAccessor.getUseNewCrowdLogin())
            return "/templates/login/secsignid-crowd-accesspass.vm";
        else
            return "/templates/login/secsignid-accesspass.vm";
    }
    
    private String getIdDialogTemplate()
    {
        if(BelvoLixIDCommonStaticAccessor.getUseNewCrowdLogin())
            return "/templates/login/secsignid-crowd-add-id-dialog.vm";
        else
            return "/templates/login/secsignid-add-id-dialog.vm";
    }
    
    private String getMailLoginTemplate()
    {
        if(BelvoLixIDCommonStaticAccessor.getUseNewCrowdLogin())
            return "/templates/login/secsignid-crowd-mail-login.vm";
        else
            return "/templates/login/secsignid-mail-login.vm";
    }
    
    private String getTOTPLoginTemplate()
    {
        if(BelvoLixIDCommonStaticAccessor.getUseNewCrowdLogin())
            return "/templates/login/secsignid-crowd-totp-login.vm";
        else
            return "/templates/login/secsignid-totp-login.vm";
    }
    
    private String getFIDOLoginTemplate()
    {
        if(BelvoLixIDCommonStaticAccessor.getUseNewCrowdLogin())
            return "/templates/login/secsignid-crowd-fido-login.vm";
        else
            return "/templates/login/secsignid-fido-login.vm";
    }
    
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
        // Keys are the user key, the directory id and a suffix joined with no separator, so "ab"
        // in directory 12 and "ab1" in directory 2 share the same keys; each user key and
        // directory pair must keep that string unique.
        Object attributeTime = request.getSession().getAttribute(userKey + dirid + "settingstime");
        
        if(attributeTime != null)
        {
            Date timeNow = new Date();
            Date timeAttribute = (Date)attributeTime;
            
            // The session timestamp is trusted as is; 120 * 1000 ms is two minutes, so a value
            // stored at 10:00:00.000 is reused until 10:01:59.999 and reloaded from 10:02:00.000
            // on.
            if((timeNow.getTime() - timeAttribute.getTime()) < 120 * 1000)
            {
                // A timestamp can outlive its settings string, so a missing string inside the
                // window still triggers a reload and restarts the two-minute window.
                Object fromSession = request.getSession().getAttribute(userKey + dirid + "2fasettings");
                if(fromSession != null)
                {
                    // The session holds the toString() form rather than the object, so this
                    // constructor must parse exactly what toString() writes, or cached reads will
                    // differ from fresh loads.
                    return new BelvoLixID2FASettings((String)fromSession);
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
    
    // activated settings stored in the session are reused for two minutes before they are loaded again
    private BelvoLixID2FAActivatedSettings get2FAActivatedSettingsFromUserKey(HttpServletRequest request, String userKey, long dirid) throws OperationFailedException, ApplicationPermissionException, InvalidAuthenticationException, BelvoLixIDRESTException, UserNotFoundException, DirectoryNotFoundException
    {
        Object attributeTime = request.getSession().getAttribute(userKey + dirid + "activatedsettingstime");
        
        if(attributeTime != null)
        {
            Date timeNow = new Date();
            Date timeAttribute = (Date)attributeTime;
            
            // Same two-minute window as the plain settings, with its own timestamp key, so the two
            // caches expire independently of each other.
            if((timeNow.getTime() - timeAttribute.getTime()) < 120 * 1000)
            {
                Object fromSession = request.getSession().getAttribute(userKey + dirid + "2faactivatedsettings");
                if(fromSession != null)
                {
                    // Parsed back from the toString() form stored below; both forms must
                    // round-trip.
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
     * Removes both cached settings and both timestamps so that the next read of either kind goes
     * to the data accessor instead of reusing a value up to two minutes old.
     */
    private void clearAllSettingsFromSession(HttpServletRequest request, String userKey, long dirid)
    {
        request.getSession().removeAttribute(userKey + dirid + "2faactivatedsettings");
        request.getSession().removeAttribute(userKey + dirid + "activatedsettingstime");
        
        request.getSession().removeAttribute(userKey + dirid + "2fasettings");
        request.getSession().removeAttribute(userKey + dirid + "settingstime");
    }

    /**
     * Stores the ID and address in the session so that handleExecuteMailLogin can start the mail
     * authentication on a later request without taking them from the client.
     */
    private void prepareAndRenderMailLogin(HttpServletRequest request, HttpServletResponse response, HashMap<String, Object> context, String belvoLixId, String email) throws IOException
    {
        context.put("belvoLixID", belvoLixId);
        
        HttpSession session = request.getSession();
        
        session.setAttribute("mailotp.secsignid", belvoLixId);
        session.setAttribute("mailotp.email", email);
        
        templateRenderer.render(getMailLoginTemplate(), context, response.getWriter());
    }

    /**
     * The stored values are removed before they are checked, so each stored pair starts at most
     * one mail authentication; a repeated call fails with the crowd error.
     */
    private void handleExecuteMailLogin(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        HttpSession session = request.getSession();
        
        String belvoLixId = (String)session.getAttribute("mailotp.secsignid");
        String email = (String)session.getAttribute("mailotp.email");
        
        session.removeAttribute("mailotp.secsignid");
        session.removeAttribute("mailotp.email");
        
        if(belvoLixId == null || email == null)
        {
            // The error key is left in the session for handleExecuteMailLoginError, because the
            // JSON reply carries only the success flag.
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
                // The ID is written to the session before the REST call, so it stays set even when
                // startMailAuth throws.
                BelvoLixIDHttpSessionUtil.setAttribute(session, "authenticator.secsignid", belvoLixId);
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
     * Reads and clears the pending error once, falling back to the generic crowd failure message
     * when none was recorded.
     */
    private void handleExecuteMailLoginError(HttpServletRequest request, HttpServletResponse response, HashMap<String, Object> context) throws IOException
    {
        String error = (String)request.getSession().getAttribute("mailotp.error");
        request.getSession().removeAttribute("mailotp.error");
        
        if(error == null)
            error = "secsignid.messages.error.crowd.failed";
        
        renderLoginWithError(request, response, error, null, context);
    }

    /**
     * Writes a body of the form {"success":true} or {"success":false}.
     */
    private void sendJSONSuccessResponse(HttpServletResponse response, boolean success) throws IOException, JSONException
    {
        HashMap<String, Object> responseMap = new HashMap<>();
        
        responseMap.put("success", success);
        
        JSONObject obj = createJSONObjectFromMap(responseMap);
        
        sendJSONResponse(response, obj);
    }

    private void sendJSONResponse(HttpServletResponse response, JSONObject object) throws IOException
    {
        response.setContentType("application/json");
        response.getWriter().write(object.toString());
    }

    /**
     * Copies each map entry into the JSON object as it is; the key order follows the map's
     * iteration order.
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
     * Only acts on a cloud server with a plugin PIN account, and only when mail OTP is the sole
     * active method. A server-side ID that does not exist yet is created and kept. An ID that
     * needs a token but lists no methods is swapped for a new auto-filled ID.
     */
    private void createNewIdForMailOTPIfRequired(HttpServletRequest request, String userKey, User user)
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

            // Read through the session cache, so a change made within the last two minutes may not
            // be seen here yet.
            BelvoLixID2FAActivatedSettings activatedSettings = get2FAActivatedSettingsFromUserKey(request, userKey, user.getDirectoryId());
            
            if(!activatedSettings.isMailOtpActive())
                return;
            
            if(activatedSettings.isTwoStepActive()
                    || activatedSettings.isTotpActive() 
                    || activatedSettings.isFidoActive())
                return;
            
            // Creating the missing ID ends the check, so the replacement logic below runs only for
            // IDs already known to the server.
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
            
            // Any listed method means the existing ID is already in use on the server, so it is
            // kept.
            if(infoResponse.getAuthenticationMethods().length > 0)
            {
                return;
            }
            
            String newBelvoLixId = BelvoLixIDAuthenticationUtil.tryFindAutoFillBelvoLixId(user, true);
            
            BelvoLixIDAuthenticationUtil.saveBelvoLixIdForUser(request, dataAccessor, user, newBelvoLixId);
            // The activated settings are saved again under the same user key after the ID changes,
            // with the values read above.
            dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), activatedSettings);
        }
        catch(ApplicationPermissionException | DirectoryNotFoundException | UserNotFoundException | OperationFailedException | InvalidAuthenticationException | BelvoLixIDRESTException | DirectoryPermissionException | OperationNotPermittedException | NamingException e)
        {
            logger.error("Couldn't check if new ID is required for Mail OTP");
            logger.error(e.getMessage(), e);
        }
    }
    
    /**
     * Runs only when no method is active locally, and replaces the ID only when the server
     * requires a token and lists TOTP as its only method.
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
            
            List<BelvoLixIDRESTAuthenticationMethod> authenticationMethods = Arrays.asList(infoResponse.getAuthenticationMethods());
            
            // More than one method on the server means more than TOTP is in use, so the ID is
            // kept.
            if(authenticationMethods.size() > 1)
            {
                return;
            }
            
            if(!authenticationMethods.contains(BelvoLixIDRESTAuthenticationMethod.TOTP))
            {
                return;
            }
            
            String newBelvoLixId = BelvoLixIDAuthenticationUtil.tryFindAutoFillBelvoLixId(user, true);
            
            BelvoLixIDAuthenticationUtil.saveBelvoLixIdForUser(request, dataAccessor, user, newBelvoLixId);
            dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), activatedSettings);
        }
        catch(ApplicationPermissionException | DirectoryNotFoundException | UserNotFoundException | OperationFailedException | InvalidAuthenticationException | BelvoLixIDRESTException | DirectoryPermissionException | OperationNotPermittedException | NamingException e)
        {
            logger.error("Couldn't check if new ID is required for Mail OTP");
            logger.error(e.getMessage(), e);
        }
    }
}
