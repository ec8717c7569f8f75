package com.belvolix.atlassian.common.servlet;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.InvalidAuthenticationException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.templaterenderer.RenderingException;
import com.belvolix.atlassian.common.accessor.BelvoLixIDCommonStaticAccessor;
import com.belvolix.atlassian.common.data.BelvoLixID2FAActivatedSettings;
import com.belvolix.atlassian.common.interfaces.BelvoLixIDDataAccessor;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTException;
import com.belvolix.atlassian.common.rest.BelvoLixIDServerRESTConnector;
import com.belvolix.atlassian.common.util.BelvoLixIDMappingUtils;

import java.io.IOException;
import java.util.HashMap;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BelvoLixIDAuthenticator extends HttpServlet
{
	private final static Logger logger = LoggerFactory.getLogger(BelvoLixIDAuthenticator.class);
	
	private BelvoLixIDDataAccessor dataAccessor;
	
	//Two-step mail authentication: uses the user's first BelvoLix ID, or creates one automatically
	//according to the autofill settings, and then renders the mail login or an error page.
	private void handleTwoStepMailAuth(final HttpServletRequest httpServletReq, 
			final HttpServletResponse httpServletResp, final User user, final String userKey,
			HashMap<String,Object> context) throws RenderingException, IOException
	{
			// This runs before the stored IDs are read, so an ID it creates is picked up by the
			// lookup below and the autofill branch is skipped.
			createNewIdForMailOTPIfRequired(httpServletReq, userKey, user);
			String[] idArray = null;
			try 
			{
				// The stored IDs are looked up by user key together with directory ID, so the same
				// key in another directory maps to different IDs.
				String idString  = dataAccessor.getBelvoLixIdStringForApplicationUserKey(userKey, user.getDirectoryId());
				idArray  = BelvoLixIDMappingUtils.getArrayOfBelvoLixIds(idString);
				// The allowed login options must be in the context before any page is rendered,
				// including the error pages below.
				fillContextWithAllowedOptions(httpServletReq, userKey, user.getDirectoryId(), context);
			} 
			catch (OperationFailedException e) 
			{
				logger.debug("OperationFailedException on JiraLogin with twoStepAuth and no pwdallowed");
				renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.crowd.failed", null, context);
				return;
			} 
			catch (ApplicationPermissionException e) 
			{
				logger.debug("ApplicationPermissionException on JiraLogin with twoStepAuth and no pwdallowed");
				renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.crowd.failed", null, context);
				return;
			} 
			catch (InvalidAuthenticationException e)
			{
				logger.debug("InvalidAuthenticationException on JiraLogin with twoStepAuth and no pwdallowed");
				renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.crowd.failed", null, context);
				return;
			} 
			catch (UserNotFoundException e)
			{
				logger.debug("UserNotFoundException on JiraLogin with twoStepAuth and no pwdallowed");
				renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.crowd.failed", null, context);
				return;
			} 
			catch (DirectoryNotFoundException e)
			{
				logger.debug("DirectoryNotFoundException on JiraLogin with twoStepAuth and no pwdallowed");
				renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.crowd.failed",  null, context);
				return;
			}
			catch (BelvoLixIDRESTException e) 
			{
				logger.error("BelvoLixIDRESTException on JiraLogin with twoStepAuth and no pwdallowed");
				renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.rest.normal.user", null, context);
				return;
			} 
			
			
			// A user who already has IDs logs in with the first one. Any further IDs are ignored
			// here.
			if(idArray != null && idArray.length != 0)
			{
				// The first entry of the stored mapping string is the one used for the mail
				// one-time password.
				String belvoLixId = idArray[0];
				
				prepareAndRenderMailLogin(httpServletReq, httpServletResp, context, belvoLixId, user.getEmailAddress());
								
				return;
			}
			else
			{
				// automatic mail otp id create
				String otpID = "";

				try
				{
					boolean autofillMail = BelvoLixIDCommonStaticAccessor.getAutoFillMail();
					boolean autofillUser = BelvoLixIDCommonStaticAccessor.getAutoFillUsername();
					boolean autofillUsercompany = BelvoLixIDCommonStaticAccessor.getAutoFillUsernameCompany();
					boolean autoFillPattern = BelvoLixIDCommonStaticAccessor.getAutoFillPattern();
					
					// Only the first enabled autofill mode is used, checked in the order mail,
					// username, username with company, pattern. If none is enabled, otpID stays
					// empty and the mail login is still rendered with it.
					if(autofillMail)
					{
						if(!BelvoLixIDServerRESTConnector.checkBelvoLixID(user.getEmailAddress().toLowerCase()))
						{
							BelvoLixIDServerRESTConnector.createBelvoLixID(user.getEmailAddress().toLowerCase(), user.getEmailAddress());
							dataAccessor.saveBelvoLixIDForUserKey(dataAccessor.getUserKeyForUsername(user.getName()), user.getDirectoryId(), user.getEmailAddress().toLowerCase());
							// The new ID is stored together with default 2FA settings, so the next
							// login finds both.
							dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), new BelvoLixID2FAActivatedSettings());
							otpID = user.getEmailAddress().toLowerCase();
							// Every automatic ID creation is written to the audit log with the
							// client address before any mail is sent.
							dataAccessor.logAutomaticUserChangeToAuditLog(userKey, user.getDirectoryId(), otpID, httpServletReq.getRemoteAddr());
							
							// The user is notified only when that setting is on. The same user key
							// and directory are passed as both the changed user and the acting
							// user.
							if(BelvoLixIDCommonStaticAccessor.getInformUser())
							{
								//inform user by email
								dataAccessor.mailChangeBelvoLixIDToUser(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
							}
							// The admin group is mailed only if admin notification is on and the
							// user belongs to an observed group mapping.
							if(BelvoLixIDCommonStaticAccessor.getInformAdmin() && BelvoLixIDCommonStaticAccessor.isUserObserved(dataAccessor.getGroupMappingKeysForUserKey(userKey, user.getDirectoryId())))
							{
								//inform admin by email
								dataAccessor.mailChangeBelvoLixIDToInformGroup(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
							}
						}
						else
						{
							int indexToAdd = 1;
							while(BelvoLixIDServerRESTConnector.checkBelvoLixID(user.getEmailAddress() + indexToAdd))
							{
								indexToAdd++;
							}
							BelvoLixIDServerRESTConnector.createBelvoLixID(user.getEmailAddress().toLowerCase() + indexToAdd, user.getEmailAddress());
							dataAccessor.saveBelvoLixIDForUserKey(dataAccessor.getUserKeyForUsername(user.getName()), user.getDirectoryId(), user.getEmailAddress().toLowerCase() + indexToAdd);
							dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), new BelvoLixID2FAActivatedSettings());
							otpID = user.getEmailAddress().toLowerCase() + indexToAdd;
							dataAccessor.logAutomaticUserChangeToAuditLog(userKey, user.getDirectoryId(), otpID, httpServletReq.getRemoteAddr());
							
							if(BelvoLixIDCommonStaticAccessor.getInformUser())
							{
								//inform user by email
								dataAccessor.mailChangeBelvoLixIDToUser(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
							}
							if(BelvoLixIDCommonStaticAccessor.getInformAdmin() && BelvoLixIDCommonStaticAccessor.isUserObserved(dataAccessor.getGroupMappingKeysForUserKey(userKey, user.getDirectoryId())))
							{
								//inform admin by email
								dataAccessor.mailChangeBelvoLixIDToInformGroup(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
							}
						}				
					}
					else if(autofillUser)
					{
						// The ID is built from the username, lowercased, with spaces turned into
						// underscores. It is rebuilt the same way at every use, so all uses must
						// stay in sync.
						if(!BelvoLixIDServerRESTConnector.checkBelvoLixID(user.getName().toLowerCase().replace(" ", "_")))
						{
							BelvoLixIDServerRESTConnector.createBelvoLixID(user.getName().toLowerCase().replace(" ", "_"), user.getEmailAddress());
							dataAccessor.saveBelvoLixIDForUserKey(dataAccessor.getUserKeyForUsername(user.getName()), user.getDirectoryId(), user.getName().toLowerCase().replace(" ", "_"));
							dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), new BelvoLixID2FAActivatedSettings());
							otpID = user.getName().toLowerCase().replace(" ", "_");
							dataAccessor.logAutomaticUserChangeToAuditLog(userKey, user.getDirectoryId(), otpID, httpServletReq.getRemoteAddr());
							
							if(BelvoLixIDCommonStaticAccessor.getInformUser())
							{
								//inform user by email
								dataAccessor.mailChangeBelvoLixIDToUser(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
							}
							if(BelvoLixIDCommonStaticAccessor.getInformAdmin() && BelvoLixIDCommonStaticAccessor.isUserObserved(dataAccessor.getGroupMappingKeysForUserKey(userKey, user.getDirectoryId())))
							{
								//inform admin by email
								dataAccessor.mailChangeBelvoLixIDToInformGroup(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
							}
						}
						else
						{
							int indexToAdd = 1;
							while(BelvoLixIDServerRESTConnector.checkBelvoLixID(user.getName().toLowerCase().replace(" ", "_") + indexToAdd))
							{
								indexToAdd++;
							}
							BelvoLixIDServerRESTConnector.createBelvoLixID(user.getName().toLowerCase().replace(" ", "_") + indexToAdd, user.getEmailAddress());
							dataAccessor.saveBelvoLixIDForUserKey(dataAccessor.getUserKeyForUsername(user.getName()), user.getDirectoryId(), user.getName().toLowerCase().replace(" ", "_") + indexToAdd);
							dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), new BelvoLixID2FAActivatedSettings());
							otpID = user.getName().toLowerCase().replace(" ", "_") + indexToAdd;
							dataAccessor.logAutomaticUserChangeToAuditLog(userKey, user.getDirectoryId(), otpID, httpServletReq.getRemoteAddr());
							
							if(BelvoLixIDCommonStaticAccessor.getInformUser())
							{
								//inform user by email
								dataAccessor.mailChangeBelvoLixIDToUser(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
							}
							if(BelvoLixIDCommonStaticAccessor.getInformAdmin() && BelvoLixIDCommonStaticAccessor.isUserObserved(dataAccessor.getGroupMappingKeysForUserKey(userKey, user.getDirectoryId())))
							{
								//inform admin by email
								dataAccessor.mailChangeBelvoLixIDToInformGroup(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
							}
						}				
					}else if(autofillUsercompany)
					{		
						// The company part comes already lowercased from the accessor, and a
						// collision suffix goes after the company name. For example,
						// "john_doe@acme" becomes "john_doe@acme1".
						if(!BelvoLixIDServerRESTConnector.checkBelvoLixID(user.getName().toLowerCase().replace(" ", "_") + "@" + BelvoLixIDCommonStaticAccessor.getCleanLowerCaseCompanyName()))
						{
							BelvoLixIDServerRESTConnector.createBelvoLixID(user.getName().toLowerCase().replace(" ", "_") + "@" + BelvoLixIDCommonStaticAccessor.getCleanLowerCaseCompanyName(), user.getEmailAddress());
							dataAccessor.saveBelvoLixIDForUserKey(dataAccessor.getUserKeyForUsername(user.getName()), user.getDirectoryId(), user.getName().toLowerCase().replace(" ", "_") + "@" + BelvoLixIDCommonStaticAccessor.getCleanLowerCaseCompanyName());
							dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), new BelvoLixID2FAActivatedSettings());
							otpID = user.getName().toLowerCase().replace(" ", "_") + "@" + BelvoLixIDCommonStaticAccessor.getCleanLowerCaseCompanyName();
							dataAccessor.logAutomaticUserChangeToAuditLog(userKey, user.getDirectoryId(), otpID, httpServletReq.getRemoteAddr());
							
							if(BelvoLixIDCommonStaticAccessor.getInformUser())
							{
								//inform user by email
								dataAccessor.mailChangeBelvoLixIDToUser(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
							}
							if(BelvoLixIDCommonStaticAccessor.getInformAdmin() && BelvoLixIDCommonStaticAccessor.isUserObserved(dataAccessor.getGroupMappingKeysForUserKey(userKey, user.getDirectoryId())))
							{
								//inform admin by email
								dataAccessor.mailChangeBelvoLixIDToInformGroup(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
							}
						}
						else
						{
							int indexToAdd = 1;
							while(BelvoLixIDServerRESTConnector.checkBelvoLixID(user.getName().toLowerCase().replace(" ", "_") + "@" + BelvoLixIDCommonStaticAccessor.getCleanLowerCaseCompanyName() + indexToAdd))
							{
								indexToAdd++;
							}
							BelvoLixIDServerRESTConnector.createBelvoLixID(user.getName().toLowerCase().replace(" ", "_") + "@" + BelvoLixIDCommonStaticAccessor.getCleanLowerCaseCompanyName() + indexToAdd, user.getEmailAddress());
							dataAccessor.saveBelvoLixIDForUserKey(dataAccessor.getUserKeyForUsername(user.getName()), user.getDirectoryId(), user.getName().toLowerCase().replace(" ", "_") + "@" + BelvoLixIDCommonStaticAccessor.getCleanLowerCaseCompanyName() + indexToAdd);
							dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), new BelvoLixID2FAActivatedSettings());
							otpID = user.getName().toLowerCase().replace(" ", "_") + "@" + BelvoLixIDCommonStaticAccessor.getCleanLowerCaseCompanyName() + indexToAdd;
							dataAccessor.logAutomaticUserChangeToAuditLog(userKey, user.getDirectoryId(), otpID, httpServletReq.getRemoteAddr());
							
							if(BelvoLixIDCommonStaticAccessor.getInformUser())
							{
								//inform user by email
								dataAccessor.mailChangeBelvoLixIDToUser(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
							}
							if(BelvoLixIDCommonStaticAccessor.getInformAdmin() && BelvoLixIDCommonStaticAccessor.isUserObserved(dataAccessor.getGroupMappingKeysForUserKey(userKey, user.getDirectoryId())))
							{
								//inform admin by email
								dataAccessor.mailChangeBelvoLixIDToInformGroup(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
							}
						}
					} 
					else if(autoFillPattern)
					{
						// The pattern comes from the settings and may contain %username%,
						// %displayname%, %mail% and %index%.
						String autoFillPatterPattern = BelvoLixIDCommonStaticAccessor.getAutoFillPatternPattern();
						String result = autoFillPatterPattern;

						// Placeholders are replaced in this order before the whole result is
						// lowercased. For example, "%username%@corp" with the name "John Doe"
						// becomes "john_doe@corp".
						result = result.replace("%username%", user.getName().toLowerCase().replace(" ", "_"));
						// Unlike %username%, spaces in the display name are removed rather than
						// turned into underscores. For example, "John Doe" becomes "johndoe".
						result = result.replace("%displayname%", user.getDisplayName().replace(" ", "").toLowerCase());
						result = result.replace("%mail%", user.getEmailAddress().toLowerCase());
						// With no index yet, the %index% placeholder is removed. A numeric suffix
						// is added only when the resulting ID is already taken, and it always goes
						// at the very end, not where %index% stood.
						result = result.replace("%index%", "");
						// This lowercases any literal text in the pattern as well, so the ID that
						// is checked and created is entirely lowercase.
						result = result.toLowerCase();
						if(!BelvoLixIDServerRESTConnector.checkBelvoLixID(result))
						{
							BelvoLixIDServerRESTConnector.createBelvoLixID(result, user.getEmailAddress());
							dataAccessor.saveBelvoLixIDForUserKey(dataAccessor.getUserKeyForUsername(user.getName()), user.getDirectoryId(), result);
							dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), new BelvoLixID2FAActivatedSettings());
							otpID = result;
							dataAccessor.logAutomaticUserChangeToAuditLog(userKey, user.getDirectoryId(), otpID, httpServletReq.getRemoteAddr());

							if(BelvoLixIDCommonStaticAccessor.getInformUser())
							{
								//inform user by email
								dataAccessor.mailChangeBelvoLixIDToUser(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
							}
							if(BelvoLixIDCommonStaticAccessor.getInformAdmin() && BelvoLixIDCommonStaticAccessor.isUserObserved(dataAccessor.getGroupMappingKeysForUserKey(userKey, user.getDirectoryId())))
							{
								//inform admin by email
								dataAccessor.mailChangeBelvoLixIDToInformGroup(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
							}
						}
						else
						{
							int indexToAdd = 1;
							while(BelvoLixIDServerRESTConnector.checkBelvoLixID(result + indexToAdd))
							{
								indexToAdd++;
							}
							BelvoLixIDServerRESTConnector.createBelvoLixID(result + indexToAdd, user.getEmailAddress());
							dataAccessor.saveBelvoLixIDForUserKey(dataAccessor.getUserKeyForUsername(user.getName()), user.getDirectoryId(), result + indexToAdd);
							dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), new BelvoLixID2FAActivatedSettings());
							otpID = result + indexToAdd;
							dataAccessor.logAutomaticUserChangeToAuditLog(userKey, user.getDirectoryId(), otpID, httpServletReq.getRemoteAddr());

							if(BelvoLixIDCommonStaticAccessor.getInformUser())
							{
								//inform user by email
								dataAccessor.mailChangeBelvoLixIDToUser(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
							}
							if(BelvoLixIDCommonStaticAccessor.getInformAdmin() && BelvoLixIDCommonStaticAccessor.isUserObserved(dataAccessor.getGroupMappingKeysForUserKey(userKey, user.getDirectoryId())))
							{
								//inform admin by email
								dataAccessor.mailChangeBelvoLixIDToInformGroup(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
							}
						}
					} 

				}
				catch (BelvoLixIDRESTException e) 
				{
					logger.error(e.getMessage(), e);
					logger.error("BelvoLixIDRESTException on creating ID for OTP:" + e.getMessage());
					renderLoginWithError(httpServletReq,httpServletResp, "secsignid.messages.error.rest.normal.user", null, context);
					return;
				}					
				catch (Exception e) 
				{
					logger.error(e.getMessage(), e);
					logger.debug("OperationFailedException on creating ID for OTP:" + e.getMessage());
					renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.crowd.failed", null, context);
					return;
				} 
				// This is reached only when the autofill block completed without an exception. The
				// ID that was just created is used for the mail login.
				prepareAndRenderMailLogin(httpServletReq, httpServletResp, context, otpID, user.getEmailAddress());			
			}			
	}
}
