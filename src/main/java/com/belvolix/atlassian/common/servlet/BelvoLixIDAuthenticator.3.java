package com.belvolix.atlassian.common.servlet;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.InvalidAuthenticationException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryPermissionException;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.RenderingException;
import com.belvolix.atlassian.common.accessor.BelvoLixIDCommonStaticAccessor;
import com.belvolix.atlassian.common.data.BelvoLixID2FAActivatedSettings;
import com.belvolix.atlassian.common.data.BelvoLixID2FASettings;
import com.belvolix.atlassian.common.data.BelvoLixIDTrustDeviceToken;
import com.belvolix.atlassian.common.interfaces.BelvoLixIDDataAccessor;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTException;
import com.belvolix.atlassian.common.util.BelvoLixIDCommonConstants;
import com.belvolix.atlassian.common.util.BelvoLixIDHttpSessionUtil;
import com.belvolix.atlassian.common.util.BelvoLixIDMappingUtils;

import java.io.IOException;
import java.util.HashMap;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BelvoLixIDAuthenticator extends HttpServlet {

	private final I18nResolver i18nResolver;

	private BelvoLixIDDataAccessor dataAccessor;

	private boolean safeZone;

	private static final Logger logger = LoggerFactory.getLogger(BelvoLixIDAuthenticator.class);

	private void fillContextWithAllowedOptions(HttpServletRequest httpServletRequest, String userKey, long directoryID,
			HashMap<String, Object> contextToFill) throws UserNotFoundException, OperationFailedException,
			ApplicationPermissionException, InvalidAuthenticationException, DirectoryNotFoundException,
			BelvoLixIDRESTException {

		// is it allowed to use Passwordless login for this user?
		BelvoLixID2FASettings settingsForUser = get2FASettingsFromUserKey(httpServletRequest, userKey, directoryID);
		boolean passwordlessEnabled = settingsForUser.getPasswordlessAllowed()
				.equals(BelvoLixIDCommonConstants.AuthIsAllowed);
		// is it allowed to use Two-Step login for this user?
		boolean twoStepAllowed = settingsForUser.getTwoStepAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed);
		// is it allowed to use TOTP login for this user?
		boolean totpAllowed = settingsForUser.getTotpAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed);
		// is it allowed to use Mail OTP login for this user?
		boolean mailotpAllowed = settingsForUser.getMailOtpAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed);

		// is it allowed to use Fido login for this user
		// allowed && library supports it
		boolean fidoAllowed = settingsForUser.getFidoAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed)
				&& BelvoLixIDCommonStaticAccessor.isFIDOSupported();

		// get activated methods for the given user
		BelvoLixID2FAActivatedSettings activatedSettingsForUser = get2FAActivatedSettingsFromUserKey(httpServletRequest,
				userKey, directoryID);
		boolean usedTOTPBefore = activatedSettingsForUser.isTotpActive();
		contextToFill.put("usedTOTPBefore", usedTOTPBefore);

		if (contextToFill.containsKey("idLogin"))
			contextToFill.put("changeAllowed", Boolean.FALSE);
		else if (!passwordlessEnabled && twoStepAllowed && !totpAllowed && !mailotpAllowed && !fidoAllowed)
			contextToFill.put("changeAllowed", Boolean.FALSE);
		else if (!passwordlessEnabled && !twoStepAllowed && totpAllowed && !mailotpAllowed && !fidoAllowed)
			contextToFill.put("changeAllowed", Boolean.FALSE);
		else if (!passwordlessEnabled && !twoStepAllowed && !totpAllowed && mailotpAllowed && !fidoAllowed)
			contextToFill.put("changeAllowed", Boolean.FALSE);
		else if (!passwordlessEnabled && !twoStepAllowed && !totpAllowed && !mailotpAllowed && fidoAllowed)
			contextToFill.put("changeAllowed", Boolean.FALSE);
		else if (passwordlessEnabled && !twoStepAllowed && !totpAllowed && !mailotpAllowed && !fidoAllowed)
			contextToFill.put("changeAllowed", Boolean.FALSE);
		else
			contextToFill.put("changeAllowed", Boolean.TRUE);
	}

	/**
	 * Handles a login with username and password and continues with the
	 * second factor the user is allowed to use.
	 *
	 * @param httpServletReq
	 * @param httpServletResp
	 * @param context
	 * @throws IOException
	 */
	private void handleStandardLogin(HttpServletRequest httpServletReq, HttpServletResponse httpServletResp,
			HashMap<String, Object> context) throws IOException {
		logger.debug("handle Standard Login");
		String username = getUsernameFromRequest(httpServletReq);
		String userKey = dataAccessor.getUserKeyForUsername(username);
		logger.debug("username for standard login is " + username + " and userkey is " + userKey);
		if (userKey == null) {
			logger.debug("auth user without finding userkey to check for delegated Authenticator with username "
					+ username);
			String result = dataAccessor.loginWithUsernameAndPassword(httpServletReq, httpServletResp,
					getServletContext());
			if (result == null) {
				logger.debug("No username entered");
				renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.nousername", null,
						context);
				return;
			}
			logger.debug("result is " + result);
			if (!result.equals("success")) {
				logger.debug("Wrong username/password");
				renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.wronguserpwd", null,
						context);
				return;
			}
			userKey = dataAccessor.getUserKeyForUsername(username);

			logger.debug("username for standard login is " + username + " and userkey is " + userKey);

			if (!dataAccessor.logoutUser(httpServletReq, httpServletResp)) {
				renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.login.contact.admin",
						null, context);
				return;
			}
		}
		User user = null;
		try {
			user = dataAccessor.getUserForKeyFirst(userKey);
		} catch (OperationFailedException e) {
			logger.error(e.getMessage(), e);
			renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.crowd.failed", null,
					context);
			return;
		}
		if (user == null) {
			logger.debug("User " + username + " does not exist");
			renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.wronguserpwd", null,
					context);
			return;
		}
		logger.debug("user for standard login is " + user.toString());

		try {
			dataAccessor.saveMethodToActivate(userKey, user.getDirectoryId(), "");
		} catch (OperationFailedException e1) {
			logger.error("OperationFailedException on saveMethodToActivate on handleStandardLogin");
		} catch (DirectoryPermissionException e1) {
			logger.error("DirectoryPermissionException on saveMethodToActivate on handleStandardLogin");
		} catch (ApplicationPermissionException e1) {
			logger.error("ApplicationPermissionException on saveMethodToActivate on handleStandardLogin");
		} catch (InvalidAuthenticationException e1) {
			logger.error("InvalidAuthenticationException on saveMethodToActivate on handleStandardLogin");
		} catch (UserNotFoundException e) {
			logger.error("UserNotFoundException on saveMethodToActivate on handleStandardLogin");
		} catch (DirectoryNotFoundException e) {
			logger.error("DirectoryNotFoundException on saveMethodToActivate on handleStandardLogin");
		}

		logger.debug("check for SafeZone for username " + username);

		if (safeZone && httpServletReq.getParameter("isSafeLogin") != null) {
			logger.debug("is SafeZone for username " + username);

			handleSafeZoneLogin(httpServletReq, httpServletResp, context);

		} else {
			logger.debug("is not SafeZone for username " + username);
			BelvoLixID2FASettings settingsForUser = null;
			logger.debug("get 2FAsettings for username " + username);
			try {
				settingsForUser = get2FASettingsFromUserKey(httpServletReq, userKey, user.getDirectoryId());
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.crowd.failed", null,
						context);
				return;
			}
			logger.debug("settings for username " + username + ":" + settingsForUser.toString());
			BelvoLixIDTrustDeviceToken trustDeviceToken;
			trustDeviceToken = getTrustDeviceTokenFromRequest(userKey, user.getDirectoryId(), httpServletReq);

			if (settingsForUser.getPwdAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed)
					|| (trustDeviceToken != null && BelvoLixIDCommonStaticAccessor.getTrustDeviceEnabled())) {
				logger.debug("login with username and password allowed for username " + username);
				String result = dataAccessor.loginWithUsernameAndPassword(httpServletReq, httpServletResp,
						getServletContext());
				logger.debug("result for login with username and password is:  " + result);
				handleFilterResultJira(httpServletReq, httpServletResp, result, context);
				logger.debug("handleFilterResult done");
			} else {
				String result = dataAccessor.checkLoginWithUsernameAndPassword(httpServletReq, httpServletResp,
						getServletContext());

				// if login is confirmed, check which second factor is allowed/active
				if (result.equals("success") || result.equals("OK")) {

					HttpSession session = httpServletReq.getSession();
					BelvoLixIDHttpSessionUtil.setUserMappingKey(session, userKey + ":" + user.getDirectoryId());
					BelvoLixIDHttpSessionUtil.setUsername(session, username); // save
																				// username
																				// in
																				// session

					boolean twoStepEnabled = settingsForUser.getTwoStepAllowed()
							.equals(BelvoLixIDCommonConstants.AuthIsAllowed)
							|| settingsForUser.getPasswordlessAllowed()
									.equals(BelvoLixIDCommonConstants.AuthIsAllowed);
					boolean totpEnabled = settingsForUser.getTotpAllowed()
							.equals(BelvoLixIDCommonConstants.AuthIsAllowed);
					boolean mailOtpEnabled = settingsForUser.getMailOtpAllowed()
							.equals(BelvoLixIDCommonConstants.AuthIsAllowed);
					boolean fidoEnabled = settingsForUser.getFidoAllowed()
							.equals(BelvoLixIDCommonConstants.AuthIsAllowed)
							&& BelvoLixIDCommonStaticAccessor.isFIDOSupported();

					BelvoLixID2FAActivatedSettings activatedSettings = null;
					try {
						activatedSettings = get2FAActivatedSettingsFromUserKey(httpServletReq, userKey,
								user.getDirectoryId());
						boolean twoStepActive = activatedSettings.isTwoStepActive();
						boolean totpActive = activatedSettings.isTotpActive();
						boolean mailOtpActive = activatedSettings.isMailOtpActive();
						boolean fidoActive = activatedSettings.isFidoActive();

						boolean firstMethod = (!twoStepActive || !twoStepEnabled)
								&& (!totpActive || !totpEnabled) && (!fidoActive || !fidoEnabled)
								&& (!mailOtpActive || !mailOtpEnabled);
						boolean canSelectedTwoStep = twoStepEnabled && (firstMethod || twoStepActive);
						boolean canSelectedTotp = totpEnabled && (firstMethod || totpActive);
						boolean canSelectedFIDO = fidoEnabled && (firstMethod || fidoActive);
						boolean canSelectedMailOtp = mailOtpEnabled && (firstMethod || mailOtpActive);

						if (!twoStepEnabled && !totpEnabled && !fidoEnabled && !mailOtpEnabled) {
							// error: User is not set up to authenticate (no
							// method
							// allowed)!
							renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.user.nologin",
									null, context);
							return;
						} else if (twoStepEnabled && !totpEnabled && !mailOtpEnabled && !fidoEnabled) {
							// Only two-step auth allowed
							handleTwoStepAuth(httpServletReq, httpServletResp, user, userKey, context);
							return;
						} else if (!twoStepEnabled && totpEnabled && !mailOtpEnabled && !fidoEnabled) {
							// Only TOTP auth allowed
							handleTwoStepOTPAuth(httpServletReq, httpServletResp, user, userKey, context);
							return;
						} else if (!twoStepEnabled && !totpEnabled && mailOtpEnabled && !fidoEnabled) {
							// Only Mail Auth allowed
							handleTwoStepMailAuth(httpServletReq, httpServletResp, user, userKey, context);
							return;
						} else if (!twoStepEnabled && !totpEnabled && !mailOtpEnabled && fidoEnabled) {
							// Only FIDO auth allowed
							handleTwoStepFIDOAuth(httpServletReq, httpServletResp, user, userKey, context);
							return;
						} else if (!twoStepEnabled && !totpEnabled && !mailOtpEnabled && !fidoEnabled) {
							renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.loginwithid",
									i18nResolver.getText("secsignid.messages.error.loginwithid"), context);
							return;
						}

						// Multiple methods allowed
						int methodsEnabled = (twoStepEnabled ? 1 : 0) + (totpEnabled ? 1 : 0) + (mailOtpEnabled ? 1 : 0)
								+ (fidoEnabled ? 1 : 0);
						int methodsActive = (twoStepActive ? 1 : 0) + (totpActive ? 1 : 0) + (mailOtpActive ? 1 : 0)
								+ (fidoActive ? 1 : 0);
						String lastMethodUsed = dataAccessor.getLastMethodUsed(userKey, user.getDirectoryId());
						if (lastMethodUsed != null) {
							if (lastMethodUsed.equals("id") && twoStepEnabled && twoStepActive) {
								if (methodsEnabled == 2 && methodsActive == 1) {
									if (totpEnabled && !totpActive) {
										context.put("changeMethod", "totp");
									} else if (fidoEnabled && !fidoActive) {
										context.put("changeMethod", "fido");
									} else if (mailOtpEnabled && !mailOtpActive) {
										context.put("changeMethod", "mail-otp");
									}
								}
								handleTwoStepAuth(httpServletReq, httpServletResp, user, userKey, context);
								return;
							} else if (lastMethodUsed.equals("totp") && totpEnabled && totpActive) {
								if (methodsEnabled == 2 && methodsActive == 1) {
									if (twoStepEnabled && !twoStepActive) {
										context.put("changeMethod", "id");
									} else if (fidoEnabled && !fidoActive) {
										context.put("changeMethod", "fido");
									} else if (mailOtpEnabled && !mailOtpActive) {
										context.put("changeMethod", "mail-otp");
									}
								}
								handleTwoStepOTPAuth(httpServletReq, httpServletResp, user, userKey, context);
								return;
							} else if (lastMethodUsed.equals("fido") && fidoEnabled && fidoActive) {
								if (methodsEnabled == 2 && methodsActive == 1) {
									if (twoStepEnabled && !twoStepActive) {
										context.put("changeMethod", "id");
									} else if (totpEnabled && !totpActive) {
										context.put("changeMethod", "totp");
									} else if (mailOtpEnabled && !mailOtpActive) {
										context.put("changeMethod", "mail-otp");
									}
								}
								handleTwoStepFIDOAuth(httpServletReq, httpServletResp, user, userKey, context);
								return;
							} else if (lastMethodUsed.equals("mail-otp") && mailOtpEnabled && mailOtpActive) {
								if (methodsEnabled == 2 && methodsActive == 1) {
									if (twoStepEnabled && !twoStepActive) {
										context.put("changeMethod", "id");
									} else if (totpEnabled && !totpActive) {
										context.put("changeMethod", "totp");
									} else if (fidoEnabled && !fidoActive) {
										context.put("changeMethod", "fido");
									}
								}
								handleTwoStepMailAuth(httpServletReq, httpServletResp, user, userKey, context);
								return;
							}
						}

						if (methodsActive == 1) {
							if (canSelectedTwoStep) {
								if (methodsEnabled == 2) {
									if (totpEnabled && !totpActive) {
										context.put("changeMethod", "totp");
									} else if (fidoEnabled && !fidoActive) {
										context.put("changeMethod", "fido");
									} else if (mailOtpEnabled && !mailOtpActive) {
										context.put("changeMethod", "mail-otp");
									}
								}
								handleTwoStepAuth(httpServletReq, httpServletResp, user, userKey, context);
								return;
							} else if (canSelectedTotp) {
								if (methodsEnabled == 2) {
									if (twoStepEnabled && !twoStepActive) {
										context.put("changeMethod", "id");
									} else if (fidoEnabled && !fidoActive) {
										context.put("changeMethod", "fido");
									} else if (mailOtpEnabled && !mailOtpActive) {
										context.put("changeMethod", "mail-otp");
									}
								}
								handleTwoStepOTPAuth(httpServletReq, httpServletResp, user, userKey, context);
								return;
							} else if (canSelectedFIDO) {
								if (methodsEnabled == 2) {
									if (twoStepEnabled && !twoStepActive) {
										context.put("changeMethod", "id");
									} else if (totpEnabled && !totpActive) {
										context.put("changeMethod", "totp");
									} else if (mailOtpEnabled && !mailOtpActive) {
										context.put("changeMethod", "mail-otp");
									}
								}
								handleTwoStepFIDOAuth(httpServletReq, httpServletResp, user, userKey, context);
								return;
							} else if (canSelectedMailOtp) {
								if (methodsEnabled == 2) {
									if (twoStepEnabled && !twoStepActive) {
										context.put("changeMethod", "id");
									} else if (totpEnabled && !totpActive) {
										context.put("changeMethod", "totp");
									} else if (fidoEnabled && !fidoActive) {
										context.put("changeMethod", "fido");
									}
								}
								handleTwoStepMailAuth(httpServletReq, httpServletResp, user, userKey, context);
								return;
							}
						}

					} catch (OperationFailedException e) {
						logger.error("OperationFailedException on handleStandardLogin");
					} catch (ApplicationPermissionException e) {
						logger.error("ApplicationPermissionException on handleStandardLogin");
					} catch (InvalidAuthenticationException e) {
						logger.error("InvalidAuthenticationException on handleStandardLogin");
					} catch (BelvoLixIDRESTException e) {
						logger.error("BelvoLixIDRESTException on handleStandardLogin");
					} catch (UserNotFoundException e) {
						logger.error("UserNotFoundException on handleStandardLogin");
					} catch (DirectoryNotFoundException e) {
						logger.error("DirectoryNotFoundException on handleStandardLogin");
					} catch (com.atlassian.crowd.exception.runtime.UserNotFoundException e) {
						logger.error("runtime.UserNotFoundException on handleStandardLogin");
					}

					// ask user for method to use first / make it changeable
					handleMethodSelection(httpServletReq, httpServletResp, user, userKey, context);

				} else {
					if (result.equals("auth_error_type")) {
						handleFilterResultJira(httpServletReq, httpServletResp, result, context);
					} else {
						result = "failed";
						handleFilterResultJira(httpServletReq, httpServletResp, result, context);
					}
				}
			}
		}
	}

	private void handleSafeZoneLogin(HttpServletRequest httpServletReq, HttpServletResponse httpServletResp,
			HashMap<String, Object> context) throws IOException {
		String filterResult = "";
		String username = getUsernameFromRequest(httpServletReq);
		String userKey = dataAccessor.getUserKeyForUsername(username);
		User user;
		try {
			user = dataAccessor.getUserForKeyFirst(userKey);
		} catch (OperationFailedException e) {
			logger.error(e.getMessage(), e);
			renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.crowd.failed", null,
					context);
			return;
		}
		filterResult = dataAccessor.loginWithUsernameAndPassword(httpServletReq, httpServletResp, getServletContext());
		if (filterResult.equals("success") || filterResult.equals("OK")) {

			try {
				if (httpServletReq.getHeader("X-Forwarded-For") != null) {
					String[] clientIpAddresses = httpServletReq.getHeader("X-Forwarded-For").split(",");
					dataAccessor.saveIPForUserKey(userKey, user.getDirectoryId(),
							"IP: " + httpServletReq.getRemoteAddr() + " Forwarded-For:"
									+ BelvoLixIDMappingUtils.arrayToString(clientIpAddresses));
				} else {
					dataAccessor.saveIPForUserKey(userKey, user.getDirectoryId(), httpServletReq.getRemoteAddr());
				}
			} catch (Exception e) {
				logger.error("Exception on saving IP for SafeZone: " + e.getMessage());
			}
			clearAllSettingsFromSession(httpServletReq, userKey, user.getDirectoryId());
			if (handleSAMLLogin(httpServletReq, httpServletResp)) {
				logger.debug("Processed SAML Request. Redirect to SAML Service Provider.");
				return;
			} else
				sendRedirect(httpServletReq, httpServletResp);
		} else {
			handleFilterResultJira(httpServletReq, httpServletResp, filterResult, context);
		}
	}

	private void renderLoginWithError(HttpServletRequest httpServletReq, HttpServletResponse httpServletResp,
			String errorMessageKey, String errorMessage, HashMap<String, Object> context) throws RenderingException,
			IOException {
		addErrorToContext(errorMessageKey, errorMessage, context);
		renderLogin(httpServletReq, httpServletResp, context);
	}

}
