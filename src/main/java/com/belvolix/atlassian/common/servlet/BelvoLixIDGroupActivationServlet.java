/*
 * Handles admin POSTs that set which sign-in methods a group may use, either for one group named
 * in the request or for every group key the data accessor returns. A request goes ahead only when
 * a user is logged in, that user is an admin, and the session has no belvolix.basicAuth attribute;
 * otherwise it gets a JSON refusal. For each affected group, six method flags are read from
 * request parameters and turned into a BelvoLixID2FASettings object. That object is stored under a
 * key built from the group name and directory id, written to the audit log, and optionally
 * announced by mail depending on the static inform settings. Replies are JSON objects with a
 * success flag and, on failure, an errorMsg.
 */
package com.belvolix.atlassian.common.servlet;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.InvalidAuthenticationException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.manager.directory.DirectoryPermissionException;
import com.belvolix.atlassian.common.accessor.BelvoLixIDCommonStaticAccessor;
import com.belvolix.atlassian.common.data.BelvoLixID2FASettings;
import com.belvolix.atlassian.common.interfaces.BelvoLixIDDataAccessor;
import com.belvolix.atlassian.common.util.BelvoLixIDCommonConstants;
import com.belvolix.atlassian.common.util.BelvoLixIDMappingUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Set;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BelvoLixIDGroupActivationServlet extends HttpServlet {
	
	
	private static final long serialVersionUID = 6842235411471448500L;
	private static final Logger logger        = LoggerFactory.getLogger(BelvoLixIDGroupActivationServlet.class);

	/**
	 * Provides the current user, the admin check, group mapping keys, storage, audit logging and
	 * mail; it is set once by the constructor.
	 */
	private BelvoLixIDDataAccessor dataAccessor;
	
	/**
	 * Reply body, replaced with a new object at the start of each doPost and filled in by
	 * whichever branch ends the request.
	 */
	JSONObject answerObject;
	
	HashMap<String, String> groupMappings;
	
	public BelvoLixIDGroupActivationServlet(BelvoLixIDDataAccessor dataAccessor) {
		this.dataAccessor = dataAccessor;
	}
	
	/**
	 * Two request parameters choose the work: secsignid-save-all-group applies the posted flags to
	 * every group, and secsignid-save-auth-group applies them to the single group given by
	 * groupname and dirid. The all-groups branch does not return after its success reply, so
	 * control then reaches the single-group check.
	 */
	@Override
	protected void doPost(HttpServletRequest httpServletRequest,
			HttpServletResponse httpServletResponse) throws IOException {
		//check if user is admin		
		answerObject = new JSONObject();
		User user = dataAccessor.getUserCurrentlyLoggedIn();
		// Any non-null value of this session attribute sends the request to the refusal branch,
		// even when the user is an admin.
		boolean basicAuthUsed = httpServletRequest.getSession().getAttribute("belvolix.basicAuth") != null; 
		if (user != null && dataAccessor.isUserAdmin(user) && !basicAuthUsed) {
			try {
			
			
			
				httpServletRequest.getParameterMap();
				

				//check if it is single or all change
				if (httpServletRequest.getParameter("secsignid-save-all-group") != null) { //all change save to db and answer
					// all groups
					
				
					
					Set<String> allUserGroups = dataAccessor.getAllUserGroupsMappingKeys();
					
					// Each mapping key holds a group name and a directory id; both are split out
					// here and later rebuilt into the storage key.
					for (String mappingKey : allUserGroups) {
						String groupName = BelvoLixIDMappingUtils.getGroupNameFromGroupMappingKey(mappingKey);
						long dirid = BelvoLixIDMappingUtils.getDirIDFromGroupMappingKey(mappingKey);
						
						
						// The flags come from the same parameters on every pass, so every group
						// gets the same settings. Boolean.valueOf gives true only for the text
						// true in any letter case, so a missing or misspelled parameter counts as
						// false.
						boolean pwdAllowed = Boolean
								.valueOf(httpServletRequest
										.getParameter("pwdAllowedValue"));
						boolean passwordlessAllowed = Boolean
								.valueOf(httpServletRequest
										.getParameter("passwordlessValue"));
						boolean twostepAllowed = Boolean
								.valueOf(httpServletRequest
										.getParameter("twoStepValue"));
						boolean mailotpAllowed = Boolean
								.valueOf(httpServletRequest
										.getParameter("mailotpValue"));
						boolean totpAllowed = Boolean
								.valueOf(httpServletRequest
										.getParameter("totpValue"));
						boolean fidoAllowed = Boolean
								.valueOf(httpServletRequest
										.getParameter("fidoValue"));
						
						HashMap<String, String> allowedMapping = new HashMap<String, String>();
						allowedMapping.put(
								groupName.toLowerCase().replace(" ", "___")
										+ ";" + dirid, "activate");
						HashMap<String, String> notAllowedMapping = new HashMap<String, String>();
						notAllowedMapping.put(
								groupName.toLowerCase().replace(" ", "___")
										+ ";" + dirid, "deactivate");

						
						// A new settings object is made for each group, so no flag set for one
						// group carries over to the next.
						BelvoLixID2FASettings settingsToSave = new BelvoLixID2FASettings();
						
						try {
							// With password allowed, the settings object is saved without any
							// method flag set, so every method keeps the default of a fresh
							// BelvoLixID2FASettings.
							if (!pwdAllowed) {
								// not only password is allowed, so at least one
								// other option is allowed...
								// so change this option
								if (passwordlessAllowed) {
									settingsToSave.setPasswordlessAllowed(BelvoLixIDCommonConstants.AuthIsAllowed);
								} else { // is is not allowed for this user
									settingsToSave.setPasswordlessAllowed(BelvoLixIDCommonConstants.AuthIsNotAllowed);
								}
							
								if (twostepAllowed) {
									settingsToSave.setTwoStepAllowed(BelvoLixIDCommonConstants.AuthIsAllowed);
								} else { // other is not allowed
									settingsToSave.setTwoStepAllowed(BelvoLixIDCommonConstants.AuthIsNotAllowed);
								}
								
								if (mailotpAllowed) {
									settingsToSave.setMailOtpAllowed(BelvoLixIDCommonConstants.AuthIsAllowed);
								} else { // other is not allowed
									settingsToSave.setMailOtpAllowed(BelvoLixIDCommonConstants.AuthIsNotAllowed);
								}
								
								if (totpAllowed) {
									settingsToSave.setTotpAllowed(BelvoLixIDCommonConstants.AuthIsAllowed);
								} else { // other is not allowed
									settingsToSave.setTotpAllowed(BelvoLixIDCommonConstants.AuthIsNotAllowed);
								}
								
								if (fidoAllowed) {
									settingsToSave.setFidoAllowed(BelvoLixIDCommonConstants.AuthIsAllowed);
								} else { // other is not allowed
									settingsToSave.setFidoAllowed(BelvoLixIDCommonConstants.AuthIsNotAllowed);
								}
							}
							
							// Storage key: the group name in lower case with each space replaced
							// by three underscores, then a semicolon and the directory id. For
							// example, group Jira Admins in directory 10000 gives
							// jira___admins;10000. The single-group branch builds its key the same
							// way.
							HashMap<String, BelvoLixID2FASettings> toSaveMappings = new HashMap<String, BelvoLixID2FASettings>();
							toSaveMappings.put(groupName.toLowerCase().replace(" ", "___") + ";" + dirid,settingsToSave);
							// The save happens before the audit entry and the mails, so an
							// exception from those later calls comes after this save call has
							// returned.
							dataAccessor.save2FAGroupMappings(toSaveMappings);

							// The audit entry gets the flags as posted, including pwdAllowed,
							// together with the client address from getRemoteAddr.
							dataAccessor.logGroup2FAChangeToAuditLog(groupName, dirid, pwdAllowed,
									passwordlessAllowed, twostepAllowed, mailotpAllowed, totpAllowed, fidoAllowed,
									httpServletRequest.getRemoteAddr());
							// inform users of group about 2fa change
							// inform admin
							if (BelvoLixIDCommonStaticAccessor.getInformAdmin()) {
								// The acting admin's name and directory id both come from looking
								// up the logged-in user again.
								dataAccessor
										.mail2FAChangeOfGroupToInformGroup(
												groupName,
												dirid,
												pwdAllowed,
												passwordlessAllowed,
												twostepAllowed,
												mailotpAllowed,
												totpAllowed,
												fidoAllowed,
												dataAccessor
														.getUserCurrentlyLoggedIn()
														.getName(),
												dataAccessor
														.getUserCurrentlyLoggedIn()
														.getDirectoryId());
							}

							// inform group about change
							if (BelvoLixIDCommonStaticAccessor.getInformUser()) {
								// Controlled only by the static inform-user setting and
								// independent of the admin mail above.
								dataAccessor.mail2FAChangeToGroupMembers(
										groupName, dirid);
							}

						} catch (GroupNotFoundException e) {
							// Any of these exceptions stops the loop and ends the whole request
							// with a failure reply; groups handled in earlier passes are not
							// revisited.
							logger.error("GroupNotFoundException on changing GroupMappings: "
									+ e.getMessage());
							answerObject.put("success", false);
							httpServletResponse.setContentType("application/json");
							answerObject.put("errorMsg",
									"GroupNotFoundException on changing mappings");
							httpServletResponse.getWriter().write(
									answerObject.toString());
							return;
						} catch (OperationFailedException e) {
							logger.error("OperationFailedException on changing GroupMappings: "
									+ e.getMessage());
							answerObject.put("success", false);
							httpServletResponse.setContentType("application/json");
							answerObject
									.put("errorMsg",
											"OperationFailedException on changing mappings");
							httpServletResponse.getWriter().write(
									answerObject.toString());
							return;
						} catch (DirectoryNotFoundException e) {
							logger.error("DirectoryNotFoundException on changing GroupMappings: "
									+ e.getMessage());
							answerObject.put("success", false);
							httpServletResponse.setContentType("application/json");
							answerObject
									.put("errorMsg",
											"DirectoryNotFoundException on changing mappings");
							httpServletResponse.getWriter().write(
									answerObject.toString());
							return;
						} catch (DirectoryPermissionException e) {
							logger.error("DirectoryPermissionException on changing GroupMappings: "
									+ e.getMessage());
							answerObject.put("success", false);
							answerObject
									.put("errorMsg",
											"DirectoryPermissionException on changing mappings");
							httpServletResponse.setContentType("application/json");
							httpServletResponse.getWriter().write(
									answerObject.toString());
							return;
						} catch (ApplicationPermissionException e) {
							logger.error("ApplicationPermissionException on changing GroupMappings: "
									+ e.getMessage());
							answerObject.put("success", false);
							answerObject
									.put("errorMsg",
											"ApplicationPermissionException on changing mappings");
							httpServletResponse.setContentType("application/json");
							httpServletResponse.getWriter().write(
									answerObject.toString());
							return;
						} catch (InvalidAuthenticationException e) {
							logger.error("InvalidAuthenticationException on changing GroupMappings: "
									+ e.getMessage());
							answerObject.put("success", false);
							answerObject
									.put("errorMsg",
											"InvalidAuthenticationException on changing mappings");
							httpServletResponse.setContentType("application/json");
							httpServletResponse.getWriter().write(
									answerObject.toString());
							return;
						}
						
						
					}
					
					//answer
					answerObject.put("success", true);
					httpServletResponse.setContentType("application/json");
					httpServletResponse.getWriter().write(
							answerObject.toString());
					
					
				}
				
				// A request with neither action parameter ends here with no body written. After an
				// all-groups save, the request also ends here unless the single-group parameter
				// was sent too.
				if (httpServletRequest.getParameter("secsignid-save-auth-group") == null) {
					return;
				}
				
				
				//one change
				

				String groupName = httpServletRequest.getParameter("groupname");
				// dirid must parse as a decimal long; Long.parseLong throws NumberFormatException
				// for a missing or non-numeric value.
				String diridString = httpServletRequest.getParameter("dirid");
				long dirid = Long.parseLong(diridString);
				
				
				// Same parameter names and parsing as the all-groups branch, so an absent flag
				// again reads as false.
				boolean pwdAllowed = Boolean.valueOf(httpServletRequest.getParameter("pwdAllowedValue"));
				boolean passwordlessAllowed = Boolean.valueOf(httpServletRequest.getParameter("passwordlessValue"));
				boolean twostepAllowed = Boolean.valueOf(httpServletRequest.getParameter("twoStepValue"));
				boolean mailotpAllowed = Boolean.valueOf(httpServletRequest.getParameter("mailotpValue"));
				boolean totpAllowed = Boolean.valueOf(httpServletRequest.getParameter("totpValue"));
				boolean fidoAllowed = Boolean.valueOf(httpServletRequest.getParameter("fidoValue"));
				
				// When pwdAllowed is true, this object is saved with no method flag set, as in the
				// all-groups branch.
				BelvoLixID2FASettings settingsToSave = new BelvoLixID2FASettings();
				
				try {
					if (!pwdAllowed) {
						// not only password is allowed, so at least one other option is allowed... 
						// so change this option
						if (passwordlessAllowed) {
							settingsToSave.setPasswordlessAllowed(BelvoLixIDCommonConstants.AuthIsAllowed);
						} else { // is is not allowed for this user
							settingsToSave.setPasswordlessAllowed(BelvoLixIDCommonConstants.AuthIsNotAllowed);
						}

						//same for twostep
						if (twostepAllowed) {
							settingsToSave.setTwoStepAllowed(BelvoLixIDCommonConstants.AuthIsAllowed);
						} else { // other is not allowed
							settingsToSave.setTwoStepAllowed(BelvoLixIDCommonConstants.AuthIsNotAllowed);
						}
						
						if (mailotpAllowed) {
							settingsToSave.setMailOtpAllowed(BelvoLixIDCommonConstants.AuthIsAllowed);
						} else { // other is not allowed
							settingsToSave.setMailOtpAllowed(BelvoLixIDCommonConstants.AuthIsNotAllowed);
						}
						
						if (totpAllowed) {
							settingsToSave.setTotpAllowed(BelvoLixIDCommonConstants.AuthIsAllowed);
						} else { // other is not allowed
							settingsToSave.setTotpAllowed(BelvoLixIDCommonConstants.AuthIsNotAllowed);
						}
						
						if (fidoAllowed) {
							settingsToSave.setFidoAllowed(BelvoLixIDCommonConstants.AuthIsAllowed);
						} else { // other is not allowed
							settingsToSave.setFidoAllowed(BelvoLixIDCommonConstants.AuthIsNotAllowed);
						}
					}
					
					HashMap<String, BelvoLixID2FASettings> toSaveMappings = new HashMap<String, BelvoLixID2FASettings>();
					// Same key format as the all-groups branch. The groupname parameter must be
					// present, because toLowerCase on a null value throws NullPointerException.
					toSaveMappings.put(groupName.toLowerCase().replace(" ", "___")+ ";" + dirid,settingsToSave);
					

					// Only this one key is saved; mappings stored for other groups are not part of
					// the map passed here.
					dataAccessor.save2FAGroupMappings(toSaveMappings);
						
						dataAccessor.logGroup2FAChangeToAuditLog(groupName, dirid, pwdAllowed,
								passwordlessAllowed, twostepAllowed, mailotpAllowed, totpAllowed, fidoAllowed, httpServletRequest.getRemoteAddr());

						//inform users of group about 2fa change
						// inform admin
						if (BelvoLixIDCommonStaticAccessor.getInformAdmin()) {
							dataAccessor.mail2FAChangeOfGroupToInformGroup(groupName,
									dirid, pwdAllowed, passwordlessAllowed, twostepAllowed, mailotpAllowed, totpAllowed, fidoAllowed,
									dataAccessor.getUserCurrentlyLoggedIn().getName(),
									dataAccessor.getUserCurrentlyLoggedIn().getDirectoryId());
						}

						// inform group about change
						if (BelvoLixIDCommonStaticAccessor.getInformUser()) {
							dataAccessor.mail2FAChangeToGroupMembers(groupName, dirid);
						}
					
					//answer
					answerObject.put("success", true);
					httpServletResponse.setContentType("application/json");
					httpServletResponse.getWriter().write(
							answerObject.toString());
					return;
				} catch (GroupNotFoundException e) {
					logger.error("GroupNotFoundException on changing GroupMappings: " + e.getMessage());
					answerObject.put("success", false);
					httpServletResponse.setContentType("application/json");
					answerObject.put("errorMsg", "GroupNotFoundException on changing mappings");
					httpServletResponse.getWriter().write(answerObject.toString());
					return;
				} catch (OperationFailedException e) {
					logger.error("OperationFailedException on changing GroupMappings: " + e.getMessage());
					answerObject.put("success", false);
					httpServletResponse.setContentType("application/json");
					answerObject.put("errorMsg", "OperationFailedException on changing mappings");
					httpServletResponse.getWriter().write(answerObject.toString());
					return;
				} catch (DirectoryNotFoundException e) {
					logger.error("DirectoryNotFoundException on changing GroupMappings: " + e.getMessage());
					answerObject.put("success", false);
					httpServletResponse.setContentType("application/json");
					answerObject.put("errorMsg", "DirectoryNotFoundException on changing mappings");
					httpServletResponse.getWriter().write(answerObject.toString());
					return;
				} catch (DirectoryPermissionException e) {
					logger.error("DirectoryPermissionException on changing GroupMappings: " + e.getMessage());
					answerObject.put("success", false);
					answerObject.put("errorMsg", "DirectoryPermissionException on changing mappings");
					httpServletResponse.setContentType("application/json");
					httpServletResponse.getWriter().write(answerObject.toString());
					return;
				} catch (ApplicationPermissionException e) {
					logger.error("ApplicationPermissionException on changing GroupMappings: " + e.getMessage());
					answerObject.put("success", false);
					answerObject.put("errorMsg", "ApplicationPermissionException on changing mappings");
					httpServletResponse.setContentType("application/json");
					httpServletResponse.getWriter().write(answerObject.toString());
					return;
				} catch (InvalidAuthenticationException e) {
					logger.error("InvalidAuthenticationException on changing GroupMappings: " + e.getMessage());
					answerObject.put("success", false);
					answerObject.put("errorMsg", "InvalidAuthenticationException on changing mappings");
					httpServletResponse.setContentType("application/json");
					httpServletResponse.getWriter().write(answerObject.toString());
					return;
				}
	
				
				

			
			}
	
			catch (DirectoryNotFoundException e) {
				// no answer is sent in this case
			}
			  catch (OperationFailedException e) {
				 // Reached only for an OperationFailedException thrown outside the inner try
				 // blocks. The reply is written inside its own try so that a JSONException from
				 // put is logged here and does not leave doPost.
				 logger.error("OperationFailedException on changing GroupMappings: " + e.getMessage());
					try {
						answerObject.put("success", false);
						httpServletResponse.setContentType("application/json");
						answerObject.put("errorMsg", "DirectoryNotFoundException on changing mappings");
						httpServletResponse.getWriter().write(answerObject.toString());
					} catch (JSONException e1) {
						logger.error("JSON ERROR ON GROUPACTIVATIONSERVLET SENDING ERROR: " + e1.getMessage());
					}
			} catch (JSONException e) {
				// A JSONException from building any reply above is only logged, and no further
				// reply is written.
				logger.error("JSON ERROR ON GROUPACTIVATIONSERVLET: " + e.getMessage());
			}
			
			
		}
		else {
			try {
				// Refusal reply for a missing user, a non-admin user, or a session that carries
				// the basic-auth attribute.
				answerObject.put("success", false);
				answerObject.put("errorMsg", "User not authorized");
				httpServletResponse.setContentType("application/json");
				httpServletResponse.getWriter().write(answerObject.toString());
			} catch (JSONException e) {
				
				logger.error(e.getMessage(),e);
			}
	
		}
		
	}
	
	
}
