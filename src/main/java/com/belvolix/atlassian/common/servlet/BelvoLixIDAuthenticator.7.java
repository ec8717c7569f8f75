package com.belvolix.atlassian.common.servlet;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.InvalidAuthenticationException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryPermissionException;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.belvolix.atlassian.common.accessor.BelvoLixIDCommonStaticAccessor;
import com.belvolix.atlassian.common.data.BelvoLixID2FAActivatedSettings;
import com.belvolix.atlassian.common.data.BelvoLixID2FASettings;
import com.belvolix.atlassian.common.interfaces.BelvoLixIDDataAccessor;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTAuthenticationMethod;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTException;
import com.belvolix.atlassian.common.rest.BelvoLixIDServerRESTConnector;
import com.belvolix.atlassian.common.util.BelvoLixIDAuthenticationUtil;
import com.belvolix.atlassian.common.util.BelvoLixIDCommonConstants;
import com.belvolix.atlassian.common.util.BelvoLixIDHttpSessionUtil;
import com.belvolix.atlassian.common.util.BelvoLixIDMappingUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BelvoLixIDAuthenticator extends HttpServlet
{
	private static final Logger logger = LoggerFactory.getLogger( BelvoLixIDAuthenticator.class );

	private final TemplateRenderer templateRenderer;
	private BelvoLixIDDataAccessor dataAccessor;

	private void handleMethodSelection(HttpServletRequest httpServletReq, HttpServletResponse httpServletResp,
			User user, final String userKey, HashMap<String, Object> context) throws IOException {
		User usr = user;
		String belvoLixId = null;
		String usrKey = userKey;
		if(usr == null) {
			usrKey = BelvoLixIDAuthenticationUtil.getUserKeyFromRequest(httpServletReq);
			usr = BelvoLixIDAuthenticationUtil.getUserFromRequest(httpServletReq, dataAccessor);
			if(usr == null) {
				renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.crowd.failed", null, context );
				return;
			}
		}
		HttpSession session = httpServletReq.getSession();

		//Cancel a pending auth session and clear its data
		String authSessionId = (String) BelvoLixIDHttpSessionUtil.getAttribute( session, "authenticator.authsession.id" );
		if(authSessionId != null) {
			BelvoLixIDHttpSessionUtil.removeAttribute( session, "authenticator.authsession.id",
					"authenticator.authsession.icon", "authenticator.authsession.secsignid",
					"authenticator.authsession.username", "authenticator.authsession.state");
			//Cancel authsession
			try {
				BelvoLixIDServerRESTConnector.cancelAuthSession( authSessionId );
			}catch(BelvoLixIDRESTException e){
				logger.error(e.getMessage(), e);
			}
		}

		BelvoLixID2FASettings settingsForUser = null;
		Integer passwordlessAllowed = null;
		Integer twoStepAllowed = null;
		Integer totpAllowed = null;
		Integer mailotpAllowed = null;
		Integer fidoAllowed = null;

		// Any failure reading the user's 2FA settings ends the request with the generic failure
		// error instead of continuing without settings.
		try {
			settingsForUser = get2FASettingsFromUserKey( httpServletReq, usrKey, usr.getDirectoryId() );
			passwordlessAllowed = settingsForUser.getPasswordlessAllowed();
			twoStepAllowed = settingsForUser.getTwoStepAllowed();
			totpAllowed = settingsForUser.getTotpAllowed();
			mailotpAllowed = settingsForUser.getMailOtpAllowed();
			fidoAllowed = settingsForUser.getFidoAllowed();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.crowd.failed", null, context );
			return;
		}

		// All three of these settings values must be present. Otherwise the request is rejected
		// with the same error as a settings read failure.
		if(twoStepAllowed != null && totpAllowed != null && mailotpAllowed != null) {
			boolean canAuthenticateTwoStep = twoStepAllowed.equals( BelvoLixIDCommonConstants.AuthIsAllowed ) || passwordlessAllowed.equals( BelvoLixIDCommonConstants.AuthIsAllowed );
			boolean canAuthenticateTOTP = totpAllowed.equals( BelvoLixIDCommonConstants.AuthIsAllowed );
			boolean canAuthenticateMailOTP = mailotpAllowed.equals( BelvoLixIDCommonConstants.AuthIsAllowed );
			boolean canAuthenticateFIDO = fidoAllowed.equals( BelvoLixIDCommonConstants.AuthIsAllowed ) && BelvoLixIDCommonStaticAccessor.isFIDOSupported();

			try {
				BelvoLixID2FAActivatedSettings activatedSettings = get2FAActivatedSettingsFromUserKey( httpServletReq, usrKey, usr.getDirectoryId() );

				boolean twoStepActivated = activatedSettings.isTwoStepActive();
				boolean totpActivated = activatedSettings.isTotpActive();
				boolean mailOtpActivated = activatedSettings.isMailOtpActive();
				boolean fidoActivated = activatedSettings.isFidoActive();

				//Check if none is activated
				boolean noneActivated = !( ( twoStepActivated && canAuthenticateTwoStep ) ||
						( totpActivated && canAuthenticateTOTP ) ||
						( fidoActivated && canAuthenticateFIDO ) ||
						( mailOtpActivated && canAuthenticateMailOTP ) );

				// When nothing usable is activated, every allowed method is selectable so the user
				// can pick a first one. Otherwise only the allowed methods that are also activated
				// can be chosen.
				boolean selectedTwoStep = canAuthenticateTwoStep && ( noneActivated || twoStepActivated );
				boolean selectedTOTP = canAuthenticateTOTP && ( noneActivated || totpActivated );
				boolean selectedFIDO = canAuthenticateFIDO && ( noneActivated || fidoActivated );
				boolean selectedMailOTP = canAuthenticateMailOTP && ( noneActivated || mailOtpActivated );

				//Dont allow user to login in that case just reject it
				if( !( canAuthenticateTwoStep || canAuthenticateTOTP || canAuthenticateFIDO || canAuthenticateMailOTP ) ) {
					renderLoginWithError( httpServletReq, httpServletResp, "secsignid.messages.error.user.nologin", null, context );
					return;
				}

				// The allowed count includes FIDO only when the platform supports it. The
				// activated count includes methods whose flag is set even if they are not allowed,
				// so both counts can be 2 while the allowed and activated pairs differ.
				int allowedMethods = ( canAuthenticateTwoStep ? 1 : 0 ) + ( canAuthenticateTOTP ? 1 : 0 ) +
						( canAuthenticateFIDO ? 1 : 0 ) + ( canAuthenticateMailOTP ? 1 : 0 );
				int authMethodsActivated = ( twoStepActivated ? 1 : 0 ) + ( totpActivated ? 1 : 0 ) +
						( fidoActivated ? 1 : 0 ) + ( mailOtpActivated ? 1 : 0 );

				String method = null;
				String methodToActivate = null;

				String changeMethod = httpServletReq.getParameter( "changeMethod" );
				belvoLixId = BelvoLixIDAuthenticationUtil.getBelvoLixIdForUser( dataAccessor, usr, usrKey );
				List<BelvoLixIDRESTAuthenticationMethod> supportedAuthMethods = BelvoLixIDAuthenticationUtil.getAvailableMethodsForActivation( httpServletReq, usr, usrKey, belvoLixId );
				// The change-method path applies only when exactly two methods are allowed. With
				// one, three or four allowed methods, the "changeMethod" parameter is ignored and
				// the normal selection below runs.
				if( changeMethod != null && allowedMethods == 2 ) {
					// With both allowed methods activated, switching means starting the activated
					// method whose name differs from changeMethod. The chain checks two-step,
					// TOTP, FIDO and mail OTP in that order, and the first match wins.
					if(authMethodsActivated == 2) {
						//Change method to the activated method
						if( twoStepActivated && !changeMethod.equals( "id" ) ) {
							handleTwoStepAuth( httpServletReq, httpServletResp, usr, usrKey, context );
							return;
						} else if( totpActivated && !changeMethod.equals( "totp" ) ) {
							handleTwoStepOTPAuth( httpServletReq, httpServletResp, usr, usrKey, context );
							return;
						} else if( fidoActivated && !changeMethod.equals( "fido" ) ) {
							handleTwoStepFIDOAuth( httpServletReq, httpServletResp, usr, usrKey, context );
							return;
						} else if (mailOtpActivated && !changeMethod.equals( "mail-otp" ) ){
							handleTwoStepMailAuth( httpServletReq, httpServletResp, usr, usrKey, context );
							return;
						}
					}else if(authMethodsActivated == 1) {
						//Use the selected change method
						method = changeMethod;
						//The not activated method

						if(canAuthenticateTwoStep && !twoStepActivated) {
							methodToActivate = "id";
						} else if( canAuthenticateTOTP && !totpActivated ) {
							methodToActivate = "totp";
						} else if( canAuthenticateFIDO && !fidoActivated ) {
							methodToActivate = "fido";
						} else if( canAuthenticateMailOTP && !mailOtpActivated ) {
							methodToActivate = "mail-otp";
						}

						dataAccessor.saveMethodToActivate( usrKey, usr.getDirectoryId(), methodToActivate );

						// Only reached when exactly two methods are allowed and one is activated,
						// so one allowed method is inactive and methodToActivate is set by the
						// chain above. It is also stored before this check, so a later request can
						// read it back through getMethodToActivate.
						if( !methodToActivate.equals( "none" ) && !methodToActivate.equals( "" ) ) {
							context.put( "activatingMethod", Boolean.TRUE );

							if( method.equals( "id" ) && supportedAuthMethods.contains( BelvoLixIDRESTAuthenticationMethod.SEC_SIGN_ID ) ) {
								handleTwoStepAuth( httpServletReq, httpServletResp, usr, usrKey, context );
							} else if( method.equals( "totp" ) && supportedAuthMethods.contains(BelvoLixIDRESTAuthenticationMethod.TOTP) ) {
								handleTwoStepOTPAuth( httpServletReq, httpServletResp, usr, usrKey, context );
							} else if(method.equals("fido") && supportedAuthMethods.contains(BelvoLixIDRESTAuthenticationMethod.FIDO)) {
								handleTwoStepFIDOAuth( httpServletReq, httpServletResp, usr, usrKey, context );
							} else if(method.equals("mail-otp") && supportedAuthMethods.contains(BelvoLixIDRESTAuthenticationMethod.MAIL_OTP)) {
								handleTwoStepMailAuth( httpServletReq, httpServletResp, usr, usrKey, context );
							} else {
								renderLogin( httpServletReq, httpServletResp, context );
							}
							return;
						}
					}
				}

				if( method == null ) {
					method = httpServletReq.getParameter( "selected-method" );
					//User did not select a method
					if(method == null) {
						context.put("firstMethod", noneActivated);
						context.put("hasInactiveMethods", ( canAuthenticateTwoStep && !twoStepActivated ) || ( canAuthenticateTOTP && !totpActivated ) || ( canAuthenticateFIDO && !fidoActivated ) || ( canAuthenticateMailOTP && !mailOtpActivated ));
						context.put("twoStepEnabled", canAuthenticateTwoStep);
						context.put("totpEnabled", canAuthenticateTOTP);
						context.put("mailOtpEnabled", canAuthenticateMailOTP);
						context.put("fidoEnabled", canAuthenticateFIDO);
						context.put("twoStepActive", twoStepActivated);
						context.put("totpActive", totpActivated);
						context.put("mailOtpActive", mailOtpActivated);
						context.put("fidoActive", fidoActivated);
						context.put("twoStepAuthentication", supportedAuthMethods.contains(BelvoLixIDRESTAuthenticationMethod.SEC_SIGN_ID));
						context.put("totpAuthentication", supportedAuthMethods.contains(BelvoLixIDRESTAuthenticationMethod.TOTP));
						context.put("fidoAuthentication", supportedAuthMethods.contains(BelvoLixIDRESTAuthenticationMethod.FIDO));
						context.put("mailOtpAuthentication", supportedAuthMethods.contains(BelvoLixIDRESTAuthenticationMethod.MAIL_OTP));
						templateRenderer.render( getMethodSelectionTemplate(), context, httpServletResp.getWriter() );
						return;
					}
				}

				// A method to activate from the change-method path takes priority. Otherwise it
				// comes from the selection form's "selected-inactive-method" parameter.
				if( methodToActivate == null ) {
					methodToActivate = httpServletReq.getParameter( "selected-inactive-method" );
				}

				// Saving "none" or an empty string stores no pending activation and falls through
				// to a normal login with the selected method.
				if( methodToActivate != null ) {
					dataAccessor.saveMethodToActivate( usrKey, usr.getDirectoryId(), methodToActivate );

					if( !methodToActivate.equals( "none" ) && !methodToActivate.equals( "" ) ) {
						context.put( "activatingMethod", Boolean.TRUE );

						if( method.equals( "id" ) && supportedAuthMethods.contains( BelvoLixIDRESTAuthenticationMethod.SEC_SIGN_ID ) ) {
							handleTwoStepAuth( httpServletReq, httpServletResp, usr, usrKey, context );
						} else if( method.equals( "totp" ) && supportedAuthMethods.contains(BelvoLixIDRESTAuthenticationMethod.TOTP) ) {
							handleTwoStepOTPAuth( httpServletReq, httpServletResp, usr, usrKey, context );
						} else if(method.equals("fido") && supportedAuthMethods.contains(BelvoLixIDRESTAuthenticationMethod.FIDO)) {
							handleTwoStepFIDOAuth( httpServletReq, httpServletResp, usr, usrKey, context );
						} else if(method.equals("mail-otp") && supportedAuthMethods.contains(BelvoLixIDRESTAuthenticationMethod.MAIL_OTP)) {
							handleTwoStepMailAuth( httpServletReq, httpServletResp, usr, usrKey, context );
						} else {
							renderLogin( httpServletReq, httpServletResp, context );
						}

						return;
					}
				}

				// Normal login only starts a method that is both named and selectable. Any other
				// value, including an unknown name, re-renders the login page.
				if( method.equals( "id" ) && selectedTwoStep ) {
					handleTwoStepAuth( httpServletReq, httpServletResp, usr, usrKey, context );
				} else if( method.equals( "totp" ) && selectedTOTP ) {
					handleTwoStepOTPAuth( httpServletReq, httpServletResp, usr, usrKey, context );
				} else if( method.equals("fido") && selectedFIDO ) {
					handleTwoStepFIDOAuth( httpServletReq, httpServletResp, usr, usrKey, context );
				} else if( method.equals("mail-otp") && selectedMailOTP ) {
					handleTwoStepMailAuth( httpServletReq, httpServletResp, usr, usrKey, context );
				} else {
					renderLogin( httpServletReq, httpServletResp, context );
				}
				return;
			} catch (OperationFailedException e) {
				logger.error("OperationFailedException on handleStandardLogin");
				renderLogin( httpServletReq, httpServletResp, context );
				return;
			} catch (ApplicationPermissionException e) {
				logger.error("ApplicationPermissionException on handleStandardLogin");
				renderLogin( httpServletReq, httpServletResp, context );
				return;
			} catch (InvalidAuthenticationException e) {
				logger.error("InvalidAuthenticationException on handleStandardLogin");
				renderLogin( httpServletReq, httpServletResp, context );
				return;
			} catch (BelvoLixIDRESTException e) {
				logger.error("BelvoLixIDRESTException on handleStandardLogin");
				renderLogin( httpServletReq, httpServletResp, context );
				return;
			} catch (DirectoryPermissionException e) {
				logger.error("DirectoryPermissionException on handleStandardLogin");
				renderLogin( httpServletReq, httpServletResp, context );
				return;
			} catch (UserNotFoundException e) {
				logger.error("UserNotFoundException on handleStandardLogin");
				renderLogin( httpServletReq, httpServletResp, context );
				return;
			} catch (DirectoryNotFoundException e) {
				logger.error("DirectoryNotFoundException on handleStandardLogin");
				renderLogin( httpServletReq, httpServletResp, context );
				return;
			}
		} else {
			renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.crowd.failed", null, context );
			return;
		}

	}

	// Starts the method the user chose to activate; returns true if such a method was started
	private boolean handleActivatingInactiveMethod(HttpServletRequest request, HttpServletResponse response, String currentMethod, HashMap<String, Object> context) {
		String userKey = BelvoLixIDAuthenticationUtil.getUserKeyFromRequest(request);
		User user = BelvoLixIDAuthenticationUtil.getUserFromRequest(request, dataAccessor);

		if(user == null) {
			return false;
		}

		try {

			String selectedInactiveMethod = dataAccessor.getMethodToActivate(userKey, user.getDirectoryId());

			if(selectedInactiveMethod == null || selectedInactiveMethod.equals( "none" ) || selectedInactiveMethod.equals( "" ) ) {

				//NOP

			} else {
				// If the pending method is the one being used now, the pending marker is cleared
				// by saving an empty string, and false is returned so the caller continues
				// normally.
				if(selectedInactiveMethod.equals(currentMethod)) {
					//Unset the method to activate
					dataAccessor.saveMethodToActivate(userKey, user.getDirectoryId(), "");

				}else {

					//User wants to activate the inactive method

					HttpSession session = request.getSession();

					//Set attribute that this user wants two step authorization for activization
					BelvoLixIDHttpSessionUtil.setAttribute( session, "authenticator.twostepauthorization", Boolean.TRUE);

					try {

						if(selectedInactiveMethod.equals( "id" )) {

							handleTwoStepAuth( request, response, user, userKey, context );

						} else if(selectedInactiveMethod.equals( "totp" )) {

							handleTwoStepOTPAuth( request, response, user, userKey, context );

						} else if(selectedInactiveMethod.equals( "fido" )) {

							handleTwoStepFIDOAuth( request, response, user, userKey, context );

						} else if(selectedInactiveMethod.equals( "mail-otp" )) {

							handleTwoStepMailAuth( request, response, user, userKey, context );

						}

						// True is returned for any other pending value, even one that matches none
						// of the four names and starts nothing.
						return true;

					} catch (IOException e) {

						logger.error(e.getMessage(), e);
						return false;

					}
				}
			}

		} catch(OperationFailedException e){
			logger.error("OperationFailedException on getMethodToActivate on handleActivatingInactiveMethod");
		} catch (ApplicationPermissionException e) {
			logger.error("ApplicationPermissionException on getMethodToActivate on handleActivatingInactiveMethod");
		} catch (InvalidAuthenticationException e) {
			logger.error("InvalidAuthenticationException on getMethodToActivate on handleActivatingInactiveMethod");
		} catch (DirectoryPermissionException e) {
			logger.error("DirectoryPermissionException on saveMethodToActivate on handleActivatingInactiveMethod");
		} catch (UserNotFoundException e) {
			logger.error("UserNotFoundException on saveMethodToActivate on handleActivatingInactiveMethod");
		} catch (DirectoryNotFoundException e) {
			logger.error("DirectoryNotFoundException on saveMethodToActivate on handleActivatingInactiveMethod");
		}

		return false;

	}

	/**
	 * Two-step may be activated if it is allowed and either already active or no usable method is
	 * active. Otherwise it is allowed only when "id" is the pending method, the session carries
	 * the two-step authorization flag, and the mapping key resolves to this same user key.
	 */
	private boolean canActivateTwoStep(HttpServletRequest request) {

		String userKey = BelvoLixIDAuthenticationUtil.getUserKeyFromRequest(request);
		User user = BelvoLixIDAuthenticationUtil.getUserFromRequest(request, dataAccessor);

		if(user == null) {
			return false;
		}

		BelvoLixID2FASettings settingsForUser = null;
		Integer passwordlessAllowed = null;
		Integer twoStepAllowed = null;
		Integer totpAllowed = null;
		Integer mailotpAllowed = null;
		Integer fidoAllowed = null;

		try {

			settingsForUser = get2FASettingsFromUserKey( request, userKey, user.getDirectoryId() );

			passwordlessAllowed = settingsForUser.getPasswordlessAllowed();
			twoStepAllowed = settingsForUser.getTwoStepAllowed();
			totpAllowed = settingsForUser.getTotpAllowed();
			fidoAllowed = settingsForUser.getFidoAllowed();
			mailotpAllowed = settingsForUser.getMailOtpAllowed();

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return false;
		}

		// Unlike handleMethodSelection, these values are not null-checked. A missing setting
		// throws here, outside the try, and is not caught.
		boolean canAuthenticateTwoStep = twoStepAllowed.equals( BelvoLixIDCommonConstants.AuthIsAllowed ) || passwordlessAllowed.equals( BelvoLixIDCommonConstants.AuthIsAllowed );
		boolean canAuthenticateTOTP = totpAllowed.equals( BelvoLixIDCommonConstants.AuthIsAllowed );
		boolean canAuthenticateMailOTP = mailotpAllowed.equals( BelvoLixIDCommonConstants.AuthIsAllowed );
		boolean canAuthenticateFIDO = fidoAllowed.equals( BelvoLixIDCommonConstants.AuthIsAllowed ) && BelvoLixIDCommonStaticAccessor.isFIDOSupported();

		try {

			BelvoLixID2FAActivatedSettings activatedSettings = get2FAActivatedSettingsFromUserKey( request, userKey, user.getDirectoryId() );

			boolean twoStepActivated = activatedSettings.isTwoStepActive();
			boolean totpActivated = activatedSettings.isTotpActive();
			boolean fidoActivated = activatedSettings.isFidoActive();
			boolean mailOtpActivated = activatedSettings.isMailOtpActive();

			//Check if none is activated
			boolean noneActivated = !( ( twoStepActivated && canAuthenticateTwoStep ) ||
					( totpActivated && canAuthenticateTOTP ) ||
					( fidoActivated && canAuthenticateFIDO ) ||
					( mailOtpActivated && canAuthenticateMailOTP ) );

			//Two-step is not allowed for this user
			if(!canAuthenticateTwoStep) {
				return false;
			}else if(twoStepActivated || noneActivated) {
				//Two-step is already active or no method is active yet
				return true;
			} else {

				String selectedInactiveMethod = dataAccessor.getMethodToActivate(userKey, user.getDirectoryId());

				if(selectedInactiveMethod == null){

					return false;

				} else {

					if(selectedInactiveMethod.equals( "id" )){

						HttpSession session = request.getSession();

						Boolean twoStepAu = (Boolean) BelvoLixIDHttpSessionUtil.getAttribute( session, "authenticator.twostepauthorization");

						if(!Boolean.TRUE.equals(twoStepAu)) {
							return false;
						}

						String mappingKey = BelvoLixIDAuthenticationUtil.getMappingKeyFromRequest(request);

						if(mappingKey != null) {

							String muk = BelvoLixIDMappingUtils.getUserKeyFromMappingKey(mappingKey);

							if(userKey.equals( muk )) {
								return true;
							}

						}

					} else {

						return false;

					}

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
		} catch (DirectoryNotFoundException e) {
			logger.error(e.getMessage(), e);
		} catch (UserNotFoundException e) {
			logger.error(e.getMessage(), e);
		}

		// Every exception path, and a mapping key that is missing or belongs to another user,
		// denies activation.
		return false;

	}
}
