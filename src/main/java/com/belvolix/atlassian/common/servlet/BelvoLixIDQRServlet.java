/*
 * Answers AJAX POST calls from the BelvoLix ID management panel. The request parameters pick one
 * of three tasks: check whether an ID has been restored on a device, check whether an ID exists on
 * the BelvoLix ID Server, or create a new ID. Each task writes its outcome into one JSONObject
 * that doPost creates and then sends as the JSON response. Creating an ID runs in order: validate
 * the wished ID locally and through the data accessor, check it on the REST server, obtain a QR
 * code, switch on two-step authentication for the user, then report the QR code and related
 * fields. Failures are reported as an "errormsg" entry with a localized text, not as an HTTP error
 * status.
 */
package com.belvolix.atlassian.common.servlet;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.exception.ApplicationNotFoundException;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.InvalidAuthenticationException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryPermissionException;
import com.atlassian.sal.api.message.I18nResolver;
import com.belvolix.atlassian.common.accessor.BelvoLixIDCommonStaticAccessor;
import com.belvolix.atlassian.common.data.BelvoLixID2FAActivatedSettings;
import com.belvolix.atlassian.common.interfaces.BelvoLixIDDataAccessor;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTCreateQRCodeResponse;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTCreateBelvoLixIDResponse;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTDevicesResponse;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTException;
import com.belvolix.atlassian.common.rest.BelvoLixIDServerRESTConnector;
import com.belvolix.atlassian.common.util.BelvoLixIDAuthenticationUtil;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * The class BelvoLixIDQRServlet is responsible for answering ajax calls to create new BelvoLix IDs.
 * With doPost the BelvoLixIDQRServlet accept a POST call with a new BelvoLix ID to create a new account.
 * This new BelvoLix ID will be saved on the BelvoLix ID Server.
 * In the answer the BelvoLixIDQRServlet send a JsonObject whit the QR Code of the new BelvoLix ID and information about the account
 * to the manage BelvoLix IDs md panel.
 *
 *
 */
public class BelvoLixIDQRServlet  extends HttpServlet {
    /**
     * Final SessionAttributeKey
     */
    public static final String USERNAME_SESSION_ATTRIBUTE_KEY = "qr.username";

    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = 6842235411471448500L;

    /**
     * logger
     */
    private static final Logger logger = LoggerFactory.getLogger(BelvoLixIDQRServlet.class);

    /**
     * I18nResolver from constructor
     */
    private final I18nResolver i18nResolver;

    /**
     * BelvoLixIDDataAccessor from constructor
     */
    private BelvoLixIDDataAccessor dataAccessor;

    /**
     * Constructor with I18nResolver and BelvoLixIDDataAccessor as parameters.
     *
     * @param newI18nResolver
     * @param newDataAccessor
     */
    public BelvoLixIDQRServlet(I18nResolver newI18nResolver, BelvoLixIDDataAccessor newDataAccessor) {

        // Both collaborators come from the caller. i18nResolver turns message keys into the texts
        // put under "errormsg", and dataAccessor serves user lookup, duplicate checks and the
        // stored two-step settings.
        this.i18nResolver = newI18nResolver;
        this.dataAccessor = newDataAccessor;

    }

    /**
     * doPost sends a JSON answer which contains information about the newly created BelvoLix ID for manage BelvoLix ID md panel
     *
     * @param httpServletReq
     * @param httpServletResp
     * @throws IOException
     */
    protected void doPost(HttpServletRequest httpServletReq, HttpServletResponse httpServletResp) throws IOException {

        //create empty json
        JSONObject answerJSONObject = new JSONObject();

        // Only the presence of a parameter matters, not its value, so even an empty "checkRestore"
        // picks this branch. If both check parameters are sent, "checkRestore" wins. If neither is
        // sent, the request creates an ID.
        if(httpServletReq.getParameter("checkRestore") != null) {

            // The boolean result is ignored here. The client reads either "restored" or "errormsg"
            // from the answer instead.
            try {
                //check whether the BelvoLix ID has been restored on a device and save into json answer
                checkRestore(httpServletReq, httpServletResp, answerJSONObject);
            } catch (JSONException e) {

                // A JSONException is only logged at debug level. The response still goes out,
                // holding whatever entries were put before the failure.
                logger.debug("JSONException on QRServlet");
            }

        } else if(httpServletReq.getParameter("checkCreate") != null) {

            try {
                //check whether the BelvoLix ID exists on the server and save into json answer
                checkCreate(httpServletReq, httpServletResp, answerJSONObject);
            } catch (JSONException e) {

                logger.debug("JSONException on QRServlet");
            }
        } else {

            // Only the create branch adds a "success" flag. The two check branches leave it out.
            try {
                //create new BelvoLix ID and save into json answer
                if(createID(httpServletReq, httpServletResp, answerJSONObject)) {

                    answerJSONObject.put("success", true);
                } else {

                    answerJSONObject.put("success", false);
                }
            } catch (JSONException e) {

                logger.debug("JSONException on QRServlet");
            }
        }

        // This runs after every branch that ends normally or with a caught JSONException, so the
        // client always gets a JSON body, at worst "{}".
        httpServletResp.setContentType("application/json");
        httpServletResp.getWriter().write(answerJSONObject.toString());

    }

    /**
     * puts into the JSON answer whether the BelvoLix ID has at least one device, i.e. was restored
     *
     * @param httpServletReq
     * @param httpServletResp
     * @param answerJSONObject
     * @throws JSONException
     */
    private boolean checkRestore(HttpServletRequest httpServletReq, HttpServletResponse httpServletResp, JSONObject answerJSONObject) throws JSONException {

        try {
            // The ID comes from the "idToRestore" parameter. If the parameter is absent, null is
            // passed on to the connector.
            String belvoLixIdToTest = httpServletReq.getParameter("idToRestore");
            BelvoLixIDRESTDevicesResponse devicesResponse = BelvoLixIDServerRESTConnector.getDevicesOfBelvoLixID(belvoLixIdToTest);

            // Any non-zero device count counts as restored. For example, 2 devices gives
            // "restored": true and 0 devices gives false.
            boolean restored = (devicesResponse.getDeviceCount() != 0);
            // Both outcomes return true. The method returns false only when an exception was
            // caught and an "errormsg" was written.
            if (restored) {
                answerJSONObject.put("restored", true);

                return true;
            } else {
                answerJSONObject.put("restored", false);

                return true;
            }
        } catch (BelvoLixIDRESTException e) {
            // REST failures get the REST error text. Any other exception falls through to the
            // synchronization error text below.
            answerJSONObject.put("errormsg", i18nResolver.getText("secsignid.messages.error.rest.normal.user"));
        } catch (Exception e) {
            answerJSONObject.put("errormsg", i18nResolver.getText("secsignid.messages.error.synch.normal.user "));
        }
        return false;
    }

    /**
     * puts into the JSON answer whether the BelvoLix ID exists on the BelvoLix ID Server
     *
     * @param httpServletReq
     * @param httpServletResp
     * @param answerJSONObject
     * @throws JSONException
     */
    private boolean checkCreate(HttpServletRequest httpServletReq, HttpServletResponse httpServletResp, JSONObject answerJSONObject) throws JSONException {

        try {
            // This check reads the same "idToRestore" parameter as checkRestore, so the client
            // sends the ID to test under that name in both cases.
            String belvoLixIdToTest = httpServletReq.getParameter("idToRestore");
            boolean created = BelvoLixIDServerRESTConnector.checkBelvoLixID(belvoLixIdToTest);
            if(created) {
                answerJSONObject.put("created", true);
            } else {
                answerJSONObject.put("created", false);

            }
            // True means the server answered, whether or not the ID exists. The existence itself
            // travels in "created".
            return true;

        } catch (BelvoLixIDRESTException e) {
            answerJSONObject.put("errormsg", i18nResolver.getText("secsignid.messages.error.rest.normal.user"));
            return false;

        } catch (Exception e) {
            answerJSONObject.put("errormsg", i18nResolver.getText("secsignid.messages.error.synch.normal.user "));
            return false;
        }
    }

    /**
     * sends a JSON answer which contains information about the newly created BelvoLix ID for manage BelvoLix ID md panel
     *
     * @param httpServletReq
     * @param httpServletResp
     * @param answerJSONObject
     * @throws JSONException
     */
    private boolean createID(HttpServletRequest httpServletReq, HttpServletResponse httpServletResp, JSONObject answerJSONObject) throws JSONException {

        //check if an BelvoLix ID is entered
        if(httpServletReq.getParameter("wishID") == null || httpServletReq.getParameter("wishID").equals("")) {

            // Rejects a missing or empty wishID. A string of only spaces is not empty and passes
            // this check.
            answerJSONObject.put("errormsg", i18nResolver.getText("secsignid.messages.error.noidentered"));

            return false;
        } else {

            String wishId = httpServletReq.getParameter("wishID");
            // The user and key are first taken from the request through the authentication
            // utility.
            String userKey = BelvoLixIDAuthenticationUtil.getUserKeyFromRequest(httpServletReq);
            User user = BelvoLixIDAuthenticationUtil.getUserFromRequest(httpServletReq, dataAccessor);

            // If either lookup from the request gave nothing, both values are replaced by the
            // currently logged-in user and that user's key, so the two always refer to the same
            // account.
            if(userKey == null || user == null) {
                user = dataAccessor.getUserCurrentlyLoggedIn();
                userKey = dataAccessor.getUserKeyForUsername(user.getName());

            }

            //  do not allow "admin" or "admintest" as a BelvoLix ID
            if (wishId.toLowerCase().equals("admin") || wishId.toLowerCase().equals("admintest")) {

                // The reserved names are compared after lowercasing, so "Admin" or "ADMINTEST" are
                // also refused. They get the duplicate message, as if the ID were taken.
                answerJSONObject.put("errormsg", i18nResolver.getText("secsignid.messages.error.action.duplicate2") + " " + wishId);

                return false;
            }

            // Runs only after the reserved-name check, so a reserved name is reported as a
            // duplicate even if it would also fail the character check.
            if(BelvoLixIDCommonStaticAccessor.belvoLixIdContainsIllegalCharacters(wishId)) {
                answerJSONObject.put("errormsg", i18nResolver.getText("secsignid.messages.error.action.illegalcharacters2") + " " + wishId);

                return false;
            }

            //check for duplicate belvolix id
            try {
                // Only the first array element is used, read as a Boolean duplicate flag. Any
                // exception here, including a failed cast or an empty array, ends in the
                // synchronization error text.
                Object[] result = dataAccessor.checkDuplicates(wishId);

                if((Boolean)result[0]) {

                    answerJSONObject.put("errormsg", i18nResolver.getText("secsignid.messages.error.action.duplicate2") + " " + wishId);

                    return false;
                }
            } catch (Exception e) {

                answerJSONObject.put("errormsg", i18nResolver.getText("secsignid.messages.error.synch.normal.user "));

                return false;
            }

            boolean exist = false;

            try {
                // Only BelvoLixIDRESTException is caught around this call. Any other runtime
                // exception leaves createID, and doPost catches only JSONException.
                exist = BelvoLixIDServerRESTConnector.checkBelvoLixID(wishId);

            } catch (BelvoLixIDRESTException e) {
                answerJSONObject.put("errormsg", i18nResolver.getText("secsignid.messages.error.rest.normal.user"));
                logger.error("BelvoLixIDRESTException on createID: " + e.getMessage());

                return false;
            }

            if(exist) {

                // An ID that already exists on the BelvoLix ID Server is refused even though the
                // local duplicate check passed.
                answerJSONObject.put("errormsg", i18nResolver.getText("secsignid.tutorial.first.admin.id.exists") + " " + wishId);

                return false;
            }


            /*************unrestored belvolix id, create with restore**********************/
            if(BelvoLixIDCommonStaticAccessor.getUseRestore() && httpServletReq.getParameter("tutorial") == null) {
                // The restore procedure is used only when restore is switched on globally and the
                // request has no "tutorial" parameter. The tutorial flow therefore always uses the
                // default procedure below.
                String qrCode = null;
                String url = null;
                String email = null;

                try {
                    // The e-mail is fetched first because createBelvoLixID takes it as an
                    // argument. A failure in any of these directory lookups stops the method
                    // before anything is created on the server.
                    email = dataAccessor.getEmailForUserKey(userKey, user.getDirectoryId());
                } catch (UserNotFoundException e) {
                    logger.error(e.toString() + " on createID without Restore: " + e.getMessage());
                    logger.error(e.getMessage(), e);
                    answerJSONObject.put("errormsg", i18nResolver.getText("secsignid.messages.error.synch.normal.user "));

                    return false;
                } catch (ApplicationNotFoundException e) {
                    logger.error(e.toString() + " on createID without Restore: " + e.getMessage());
                    logger.error(e.getMessage(), e);
                    answerJSONObject.put("errormsg", i18nResolver.getText("secsignid.messages.error.synch.normal.user "));

                    return false;
                } catch (OperationFailedException e) {
                    logger.error(e.toString() + " on createID without Restore: " + e.getMessage());
                    logger.error(e.getMessage(), e);
                    answerJSONObject.put("errormsg", i18nResolver.getText("secsignid.messages.error.synch.normal.user "));

                    return false;
                } catch (DirectoryNotFoundException e) {
                    logger.error(e.toString() + " on createID without Restore: " + e.getMessage());
                    logger.error(e.getMessage(), e);
                    answerJSONObject.put("errormsg", i18nResolver.getText("secsignid.messages.error.synch.normal.user "));

                    return false;
                }

                try {
                    // On this path the ID is created on the server directly. The response carries
                    // the QR code as Base64 and a restore URL.
                    BelvoLixIDRESTCreateBelvoLixIDResponse createBelvoLixIDResponse = BelvoLixIDServerRESTConnector.createBelvoLixID(wishId, email);

                    qrCode = createBelvoLixIDResponse.getQrCodeBase64();
                    url = createBelvoLixIDResponse.getRestoreUrl();

                } catch (BelvoLixIDRESTException e) {
                    answerJSONObject.put("errormsg", i18nResolver.getText("secsignid.messages.error.rest.normal.user"));

                    logger.error("BelvoLixIDRESTException on createID: " + e.getMessage());
                    return false;
                }

                // Only the QR code has to be non-null here, while a null restore URL is accepted.
                // The default path below requires both values.
                if(qrCode != null) {
                    try {
                        // The user's two-step settings are loaded, marked active and saved back
                        // under the same key and directory. Each failure type below is logged with
                        // its stack trace and answered with the synchronization text.
                        BelvoLixID2FAActivatedSettings activatedSettings = dataAccessor.get2FAActivatedSettingsFromUserKey(userKey, user.getDirectoryId());
                        activatedSettings.setTwoStepActive(true);

                        dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), activatedSettings);

                    } catch (OperationFailedException e) {
                        logger.error("OperationFailedException on createID with Restore: " + e.getMessage());
                        logger.error(e.getMessage(), e);
                        answerJSONObject.put("errormsg", i18nResolver.getText("secsignid.messages.error.synch.normal.user "));

                        return false;

                    } catch (ApplicationPermissionException e) {
                        logger.error("ApplicationPermissionException on createID with Restore: " + e.getMessage());
                        logger.error(e.getMessage(), e);
                        answerJSONObject.put("errormsg", i18nResolver.getText("secsignid.messages.error.synch.normal.user "));

                        return false;

                    } catch (InvalidAuthenticationException e) {
                        logger.error("InvalidAuthenticationException on createID with Restore: " + e.getMessage());
                        logger.error(e.getMessage(), e);
                        answerJSONObject.put("errormsg", i18nResolver.getText("secsignid.messages.error.synch.normal.user "));

                        return false;

                    } catch (DirectoryPermissionException e) {
                        logger.error("DirectoryPermissionException on createID with Restore: " + e.getMessage());
                        logger.error(e.getMessage(), e);
                        answerJSONObject.put("errormsg", i18nResolver.getText("secsignid.messages.error.synch.normal.user "));

                        return false;

                    } catch (Exception e) {
                        logger.error(e.toString() + " on createID with Restore: " + e.getMessage());
                        logger.error(e.getMessage(), e);
                        answerJSONObject.put("errormsg", i18nResolver.getText("secsignid.messages.error.synch.normal.user "));

                        return false;
                    }

                    // On this path "created" is false and a "mail" entry is added. The default
                    // path sends "created" true and no mail, so the client can tell which
                    // procedure ran.
                    answerJSONObject.put("qrCode", qrCode);
                    answerJSONObject.put("id", wishId);
                    answerJSONObject.put("url", url);
                    answerJSONObject.put("created", false);
                    answerJSONObject.put("mail", email);

                    return true;

                } else {
                    // A missing QR code returns false without an "errormsg", so the answer holds
                    // only "success": false.
                    return false;
                }

            } else {

                /*********************unrestored belvolix id, default create procedure*****************************/
                String qrCode = null;
                // On the default path the server is asked only for a QR code and a create URL for
                // the wished ID.
                String url = null;

                try {
                    // Only the REST exception is caught here. Anything else leaves the method in
                    // the same way as the existence check above.
                    BelvoLixIDRESTCreateQRCodeResponse createQRCodeResponse = BelvoLixIDServerRESTConnector.getCreateBelvoLixIDQrCode(wishId);

                    qrCode = createQRCodeResponse.getQrCodeBase64();
                    url = createQRCodeResponse.getCreateUrl();

                } catch (BelvoLixIDRESTException e) {
                    answerJSONObject.put("errormsg", i18nResolver.getText("secsignid.messages.error.rest.normal.user"));

                    logger.error("BelvoLixIDRESTException on createID: " + e.getMessage());
                    return false;
                }

                // Both the QR code and the URL must be present before two-step authentication is
                // switched on for the user.
                if(qrCode != null && url != null) {
                    try {
                        // Same steps as on the restore path: the stored two-step settings for this
                        // key and directory are loaded, set active and written back before any QR
                        // data is put into the answer.
                        BelvoLixID2FAActivatedSettings activatedSettings = dataAccessor.get2FAActivatedSettingsFromUserKey(userKey, user.getDirectoryId());
                        activatedSettings.setTwoStepActive(true);

                        dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), activatedSettings);

                    } catch (OperationFailedException e) {
                        logger.error("OperationFailedException on createID without Restore: " + e.getMessage());
                        logger.error(e.getMessage(), e);
                        answerJSONObject.put("errormsg", i18nResolver.getText("secsignid.messages.error.synch.normal.user "));

                        return false;

                    } catch (ApplicationPermissionException e) {
                        logger.error("ApplicationPermissionException on createID without Restore: " + e.getMessage());
                        logger.error(e.getMessage(), e);
                        answerJSONObject.put("errormsg", i18nResolver.getText("secsignid.messages.error.synch.normal.user "));

                        return false;

                    } catch (InvalidAuthenticationException e) {
                        logger.error("InvalidAuthenticationException on createID without Restore: " + e.getMessage());
                        logger.error(e.getMessage(), e);
                        answerJSONObject.put("errormsg", i18nResolver.getText("secsignid.messages.error.synch.normal.user "));

                        return false;

                    } catch (DirectoryPermissionException e) {
                        logger.error("DirectoryPermissionException on createID without Restore: " + e.getMessage());
                        logger.error(e.getMessage(), e);
                        answerJSONObject.put("errormsg", i18nResolver.getText("secsignid.messages.error.synch.normal.user "));

                        return false;

                    } catch (Exception e) {
                        logger.error(e.toString() + " on createID without Restore: " + e.getMessage());
                        logger.error(e.getMessage(), e);
                        answerJSONObject.put("errormsg", i18nResolver.getText("secsignid.messages.error.synch.normal.user "));

                        return false;
                    }

                    // The QR data is put into the answer only after the settings were saved, so a
                    // failed save never hands out a QR code.
                    answerJSONObject.put("qrCode", qrCode);
                    answerJSONObject.put("url", url);
                    answerJSONObject.put("id", wishId);
                    answerJSONObject.put("created", true);

                    return true;
                } else {
                    // As on the restore path, a missing QR code or URL yields false with no error
                    // text.
                    return false;
                }
            }

        }
    }

}
