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
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTTOTPResponse;
import com.belvolix.atlassian.common.rest.BelvoLixIDServerRESTConnector;
import com.belvolix.atlassian.common.util.BelvoLixIDMappingUtils;

import java.io.IOException;
import java.util.HashMap;

import javax.naming.NamingException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet that turns on TOTP for the logged-in user and answers with the QR code, key URI and
 * secret as JSON.
 */
public class BelvoLixIDActivateMethodsServlet extends HttpServlet {
	private static final Logger logger = LoggerFactory.getLogger(BelvoLixIDActivateMethodsServlet.class);

	private BelvoLixIDDataAccessor dataAccessor;

	private final I18nResolver i18nResolver;

	/**
	 * Activates TOTP for the logged-in user: uses the first mapped BelvoLixID or
	 * creates one by the auto-fill settings, then answers with the TOTP QR data as JSON.
	 */
	private void handleActivateTOTP(final HttpServletRequest httpServletRequest, final HttpServletResponse httpServletResp, final HashMap<String, Object> context) throws JSONException, IOException {
		// The answer fields are added with JSONObject.append, which stores each value in a JSON
		// array, so clients read "success" as [true] and "secsignid" as ["id"], not as plain
		// values.
		JSONObject answerObject = new JSONObject();
		// The rest of the method reads name, directory and mail from this user, so a logged-in
		// user is expected here.
		User user = this.dataAccessor.getUserCurrentlyLoggedIn();

		String username = user.getName();
		String userKey = this.dataAccessor.getUserKeyForUsername(username);

		String[] idArray = null;
		String[] qrPair = null;
		String idString = null;
		// A Crowd failure while loading the mapping is never shown in detail. The user gets the
		// generic Crowd message, and the log gets the exception and its stack trace.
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
			answerObject.append("secsignid", belvoLixId);

			try {

				// The token is read from the request on each call, so the retry below sends the
				// same caller's credentials.
				BelvoLixIDRESTTOTPResponse totpArray = BelvoLixIDServerRESTConnector.getTOTPQRCode(belvoLixId, this.getAccessToken(httpServletRequest));
				// check if string is empty
				if (totpArray.getTotpQRCodeBase64().equals("") || totpArray.getTotpKeyUri().equals("")) {
					// An empty QR image or key URI gets exactly one more request. Whatever the
					// second answer holds is used as it is.
					totpArray = BelvoLixIDServerRESTConnector.getTOTPQRCode(belvoLixId, this.getAccessToken(httpServletRequest));
				}
				if ((totpArray.getTotpQRCodeBase64() == null) || (totpArray.getTotpKeyUri() == null)) {
					logger.error("BelvoLixIDRESTException on getTOTPQRCode: No Code found, Server not ready?");
					return;
				}
				// we now have the Base64 encoded image
				answerObject.append("totpQRUrl", totpArray.getTotpKeyUri());
				answerObject.append("totpQRCode", totpArray.getTotpQRCodeBase64());

				String toExtract = totpArray.getTotpKeyUri();
				int startIndex = toExtract.indexOf("secret=") + 7;
				int endIndex = toExtract.indexOf("&", startIndex);
				String secret = toExtract.substring(startIndex, endIndex);
				answerObject.append("totpQRSecret", secret);
				answerObject.append("success", true);

			} catch (final BelvoLixIDRESTException e1) {
				// REST failures add the server's localized message to the text for the user.
				// Unlike the Crowd failures, they are not logged here.
				this.sendJSONAnswer(false, this.i18nResolver.getText("secsignid.messages.error.rest.normal.user") + e1.getLocalizedMessage(), httpServletResp);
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

			// Only the first enabled auto-fill mode is used, in this order: mail, username,
			// username with company, pattern. In every mode the ID is created on the server first.
			// The mapping, the 2FA-activated flag, the audit entry and the optional mails follow,
			// so a server error stops the steps before any local state is saved.
			try {
				// create a new BelvoLixID (check if one exists only for Auto-mapping methods)
				boolean autofillMail = BelvoLixIDCommonStaticAccessor.getAutoFillMail();
				boolean autofillUser = BelvoLixIDCommonStaticAccessor.getAutoFillUsername();
				boolean autofillUsercompany = BelvoLixIDCommonStaticAccessor.getAutoFillUsernameCompany();
				boolean autoFillPattern = BelvoLixIDCommonStaticAccessor.getAutoFillPattern();

				if (autofillMail) {
					// The mail address is lowercased for the ID, while the unchanged address is
					// passed as the contact mail when the ID is created.
					if (!BelvoLixIDServerRESTConnector.checkBelvoLixID(user.getEmailAddress().toLowerCase())) {
						BelvoLixIDServerRESTConnector.createBelvoLixID(user.getEmailAddress().toLowerCase(), user.getEmailAddress());
						this.dataAccessor.saveBelvoLixIDForUserKey(this.dataAccessor.getUserKeyForUsername(user.getName()), user.getDirectoryId(), user.getEmailAddress().toLowerCase());
						// also save 2FA Activated Settings to set flag, that this User is now ready for BelvoLixID
						this.dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), new BelvoLixID2FAActivatedSettings());
						otpID = user.getEmailAddress().toLowerCase();
						// log this to audit log for the admin
						this.dataAccessor.logAutomaticUserChangeToAuditLog(userKey, user.getDirectoryId(), otpID, httpServletRequest.getRemoteAddr());
						if (BelvoLixIDCommonStaticAccessor.getInformUser()) {
							this.dataAccessor.mailChangeBelvoLixIDToUser(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
						}
						// The inform group is mailed only when admin notices are on and the user's
						// group mappings are observed. The user mail depends only on
						// getInformUser.
						if (BelvoLixIDCommonStaticAccessor.getInformAdmin() && (BelvoLixIDCommonStaticAccessor.isUserObserved(this.dataAccessor.getGroupMappingKeysForUserKey(userKey, user.getDirectoryId())))) {
							this.dataAccessor.mailChangeBelvoLixIDToInformGroup(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
						}
					} else {
						int indexToAdd = 1;
						while (BelvoLixIDServerRESTConnector.checkBelvoLixID(user.getEmailAddress().toLowerCase() + indexToAdd)) {
							indexToAdd += 1;
						}
						BelvoLixIDServerRESTConnector.createBelvoLixID(user.getEmailAddress().toLowerCase() + indexToAdd, user.getEmailAddress());
						// The saved mapping, the audit entry and the mails must all use the same
						// suffixed ID that was created on the server. Otherwise the user is mapped
						// to an ID that does not exist.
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
					// Username IDs are lowercase with spaces replaced by underscores. For example,
					// "John Doe" becomes "john_doe".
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
					// The company form adds "@" and the cleaned company name to the username form.
					// For example, "John Doe" gives "john_doe@" followed by that name. A suffix
					// goes after the company name, such as "john_doe@<company>1".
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
					// Pattern placeholders: %username% is lowercased with underscores,
					// %displayname% has its spaces removed rather than replaced, and %mail% is
					// lowercased. %index% is removed, and any needed suffix is added at the end of
					// the whole ID instead.
					String autoFillPatterPattern = BelvoLixIDCommonStaticAccessor.getAutoFillPatternPattern();
					String result = autoFillPatterPattern;
					// we have a pattern: replace values
					result = result.replace("%username%", user.getName().toLowerCase().replace(" ", "_"));
					result = result.replace("%displayname%", user.getDisplayName().replace(" ", "").toLowerCase());
					result = result.replace("%mail%", user.getEmailAddress().toLowerCase());
					result = result.replace("%index%", "");

					// The whole result is lowercased, which includes the literal text of the
					// pattern, so the check and the create see the same form.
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
						// The suffix rule is the same as in the other modes: the first free number
						// from 1 up is appended to the finished pattern.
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

			// otpID holds the ID from whichever branch ran, and the QR code is requested for
			// exactly that ID.
			answerObject.append("secsignid", otpID);

			try {
				// get QR-Code info
				BelvoLixIDRESTTOTPResponse totpArray = BelvoLixIDServerRESTConnector.getTOTPQRCode(otpID, this.getAccessToken(httpServletRequest));
				// check if string is empty
				if (totpArray.getTotpQRCodeBase64().equals("") || totpArray.getTotpKeyUri().equals("")) {
					totpArray = BelvoLixIDServerRESTConnector.getTOTPQRCode(otpID, this.getAccessToken(httpServletRequest));
				}
				if ((totpArray.getTotpQRCodeBase64() == null) || (totpArray.getTotpKeyUri() == null)) {
					logger.error("BelvoLixIDRESTException on getTOTPQRCode: No Code found, Server not ready?");
					return;
				}
				// we now have the Base64 encoded image
				answerObject.append("totpQRUrl", totpArray.getTotpKeyUri());
				answerObject.append("totpQRCode", totpArray.getTotpQRCodeBase64());

				String toExtract = totpArray.getTotpKeyUri();
				// The secret is taken the same way as for an existing ID: from "secret=" up to the
				// next "&".
				int startIndex = toExtract.indexOf("secret=") + 7;
				int endIndex = toExtract.indexOf("&", startIndex);
				String secret = toExtract.substring(startIndex, endIndex);
				answerObject.append("totpQRSecret", secret);
				answerObject.append("success", true);
			} catch (final BelvoLixIDRESTException e1) {
				this.sendJSONAnswer(false, this.i18nResolver.getText("secsignid.messages.error.rest.normal.user") + e1.getLocalizedMessage(), httpServletResp);
				return;
			}
			// write the json on servlet response
			httpServletResp.setContentType("application/json");
			httpServletResp.getWriter().write(answerObject.toString());
			return;
		}

	}

}
