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
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTCreateQRCodeResponse;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTCreateBelvoLixIDResponse;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTDevicesResponse;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTException;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTRestorationResponse;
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

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet that activates two-factor methods for the current user by mapping a BelvoLixID and
 * answering with JSON.
 */
public class BelvoLixIDActivateMethodsServlet extends HttpServlet {

	private static final Logger logger = LoggerFactory.getLogger(BelvoLixIDActivateMethodsServlet.class);

	private BelvoLixIDDataAccessor dataAccessor;
	private final I18nResolver i18nResolver;

	/**
	 * Handles the logged-in user's request to activate a BelvoLixID. Possible outcomes: create and
	 * save an ID when none is mapped, start an authentication when the mapped ID has devices,
	 * return a restore QR code when it has none, or create the mapped ID on the server when it
	 * does not exist there. Every path writes exactly one JSON response, or hands that job to
	 * startAuth.
	 */
	private void handleActivateBelvoLixID(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResp, HashMap<String, Object> context) throws JSONException, IOException {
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
			// Every Crowd lookup failure gets the same generic message for the client. The
			// exception type and stack trace go only to the log.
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

		// Reached when the stored mapping string yields no IDs. Each branch below saves a new ID
		// and returns, so the code after this block only runs when idArray has at least one entry.
		if(idArray == null || idArray.length == 0) {
			// no BelvoLixID mapped yet: generate one from the autofill settings
			
			String otpID = "";
			boolean autofillMail = false;
			boolean autofillUser = false;
			boolean autofillUsercompany = false;
			boolean autoFillPattern = false;
			boolean useRestore = BelvoLixIDCommonStaticAccessor.getUseRestore();
			
			try {
				autofillMail = BelvoLixIDCommonStaticAccessor.getAutoFillMail();
				autofillUser = BelvoLixIDCommonStaticAccessor.getAutoFillUsername();
				autofillUsercompany = BelvoLixIDCommonStaticAccessor.getAutoFillUsernameCompany();
				autoFillPattern = BelvoLixIDCommonStaticAccessor.getAutoFillPattern();
				
				// Only the first enabled autofill option applies, in this order: mail, username,
				// username@company, pattern. If none is enabled, otpID stays "" and that empty ID
				// is what gets created and saved.
				if(autofillMail == true) {
					if(!BelvoLixIDServerRESTConnector.checkBelvoLixID(user.getEmailAddress().toLowerCase())) {
						otpID = user.getEmailAddress().toLowerCase();
					}
					else {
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
					// The company name is appended after "@", and the suffix goes after the
					// company. Example: "john_doe@acme" becomes "john_doe@acme1", not
					// "john_doe1@acme".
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
					String autoFillPatterPattern = BelvoLixIDCommonStaticAccessor.getAutoFillPatternPattern();
					String result = autoFillPatterPattern;
					// Spaces in the username become underscores, matching the username autofill
					// branches. For the display name, spaces are removed entirely.
					result = result.replace("%username%", user.getName().toLowerCase().replace(" ", "_"));
					result = result.replace("%displayname%", user.getDisplayName().replace(" ", "") .toLowerCase());
					result = result.replace("%mail%", user.getEmailAddress().toLowerCase());
					// %index% is dropped from the pattern. A suffix is only appended at the end,
					// by the loop below, and only when the base ID is already taken.
					result = result.replace("%index%", "");
					// The whole result is lower-cased again because the pattern text itself may
					// contain upper case letters.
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
			} catch (BelvoLixIDRESTException e1) {
				// REST failures append the server's localized message to the user-facing text and
				// are not logged.
				sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.rest.normal.user")+e1.getLocalizedMessage(), httpServletResp);
				return;
			}
			
			
			// With restore enabled, the ID is created on the server right away and a restore URL
			// is returned. Without it, only a creation QR code is requested. The client tells the
			// two apart by the "qrMail" or "create" key.
			if(useRestore) {
				try {
					// The server call comes before any local save. If it throws, nothing has been
					// stored for the user yet.
					BelvoLixIDRESTCreateBelvoLixIDResponse newQrPair = BelvoLixIDServerRESTConnector.createBelvoLixID(otpID, user.getEmailAddress());
					// The user key is looked up again by name here, while the lines below reuse
					// the earlier userKey. Both lookups use the same username.
					dataAccessor.saveBelvoLixIDForUserKey(dataAccessor.getUserKeyForUsername(user.getName()), user.getDirectoryId(), otpID);
					// A new default 2FA settings object replaces whatever settings were stored for
					// this user.
					dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), new BelvoLixID2FAActivatedSettings());
					dataAccessor.logAutomaticUserChangeToAuditLog(userKey, user.getDirectoryId(), otpID, httpServletRequest.getRemoteAddr());
					// Mails go out only after the mapping, the settings and the audit log entry
					// have been written.
					if(BelvoLixIDCommonStaticAccessor.getInformUser() == true) {
						dataAccessor.mailChangeBelvoLixIDToUser(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
					}
					if(BelvoLixIDCommonStaticAccessor.getInformAdmin() == true) {
						if(BelvoLixIDCommonStaticAccessor.isUserObserved(dataAccessor.getGroupMappingKeysForUserKey(userKey, user.getDirectoryId()))) {
							dataAccessor.mailChangeBelvoLixIDToInformGroup(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
						}
					}
					// JSONObject.append wraps each value in a JSON array, so the client receives
					// arrays such as ["id"] rather than plain values.
					answerObject.append("qrMail", user.getEmailAddress());
					answerObject.append("qrID", otpID);
					answerObject.append("savedQRCode", newQrPair.getQrCodeBase64());
					answerObject.append("savedUrl", newQrPair.getRestoreUrl());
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
					BelvoLixIDRESTCreateQRCodeResponse newQrPair = BelvoLixIDServerRESTConnector.getCreateBelvoLixIDQrCode(otpID);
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
					answerObject.append("create", true);

					answerObject.append("qrID", otpID);
					answerObject.append("savedQRCode", newQrPair.getQrCodeBase64());
					answerObject.append("savedUrl", newQrPair.getCreateUrl());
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
		
		try {
			if(BelvoLixIDServerRESTConnector.checkBelvoLixID(belvoLixId)) {
				// BelvoLixID already exists
				BelvoLixIDRESTDevicesResponse devices = BelvoLixIDServerRESTConnector.getDevicesOfBelvoLixID(belvoLixId);
				// A device count of zero means the ID exists on the server but no device is bound
				// to it. That case gets a restore QR code instead of an authentication.
				boolean restored = (devices.getDeviceCount() != 0);
				if(restored) {
					// start an auth to get an SID
					startAuth(httpServletRequest, httpServletResp, belvoLixId, username, userKey, user.getDirectoryId(), context);
					return;
				}
				else {
					// BelvoLixID is not restored
						BelvoLixIDRESTRestorationResponse restorationResponse = BelvoLixIDServerRESTConnector.getRestoreQRCode(belvoLixId, getAccessToken(httpServletRequest));
					
						// The email address comes from the user looked up by key, not from the
						// logged-in User object.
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
					
				if(useRestore) {
					BelvoLixIDRESTCreateBelvoLixIDResponse createBelvoLixIDResponse = BelvoLixIDServerRESTConnector.createBelvoLixID(belvoLixId, user.getEmailAddress());
					qrCode = createBelvoLixIDResponse.getQrCodeBase64();
					url = createBelvoLixIDResponse.getRestoreUrl();
					// These entries go into the shared context map, not into the JSON answer. The
					// JSON answer in this branch has neither qrMail nor create.
					context.put("qrMail",user.getEmailAddress());
				}
				else {
					BelvoLixIDRESTCreateQRCodeResponse createQRCodeResponse = BelvoLixIDServerRESTConnector.getCreateBelvoLixIDQrCode(belvoLixId);
					qrCode = createQRCodeResponse.getQrCodeBase64();
					url = createQRCodeResponse.getCreateUrl();
					context.put("create", Boolean.TRUE);
				}
				
				// The mapping is saved after the server call succeeds. An exception from that call
				// leaves the stored mapping unchanged.
				BelvoLixIDAuthenticationUtil.saveBelvoLixIdForUser(httpServletRequest, dataAccessor, user, belvoLixId);
				// This branch uses put for these keys, so they are plain values here, not arrays.
				// Only "success" is appended as an array.
				answerObject.put("qrID", belvoLixId);
				answerObject.put("savedQRCode", qrCode);
				// Only here is the URL URL-encoded before it is sent. The other branches return
				// the raw URL.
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
}
