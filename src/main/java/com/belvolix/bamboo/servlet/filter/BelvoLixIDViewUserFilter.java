package com.belvolix.bamboo.servlet.filter;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.InvalidAuthenticationException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.PermissionException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.belvolix.atlassian.common.accessor.BelvoLixIDCommonStaticAccessor;
import com.belvolix.atlassian.common.data.BelvoLixID2FAActivatedSettings;
import com.belvolix.atlassian.common.data.BelvoLixID2FASettings;
import com.belvolix.atlassian.common.data.BelvoLixIDTrustDeviceToken;
import com.belvolix.atlassian.common.interfaces.BelvoLixIDDataAccessor;
import com.belvolix.atlassian.common.util.BelvoLixIDCharArrayWriter;
import com.belvolix.atlassian.common.util.BelvoLixIDCommonConstants;
import com.belvolix.atlassian.common.util.BelvoLixIDServletResponseWrapper;
import com.belvolix.atlassian.common.util.BelvoLixIDTemplateHelper;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filter to add the BelvoLixID specific settings to a user's view page
 *
 */
public class BelvoLixIDViewUserFilter implements Filter {

	private static final Logger logger = LoggerFactory.getLogger(BelvoLixIDViewUserFilter.class);

	/**
	 * Template renderer for adding information to the page template
	 */
	private final TemplateRenderer templateRenderer;

	/**
	 * Managers and information accessor to fetch BelvoLixID User and group mapping information
	 */
	private final BelvoLixIDDataAccessor dataAccessor;

	/**
	 * Constructor of the filter for dependency injection of the required classes
	 * @param templateRenderer
	 * @param dataAccessor
	 */
	public BelvoLixIDViewUserFilter( TemplateRenderer templateRenderer, BelvoLixIDDataAccessor dataAccessor )
	{
		this.templateRenderer = templateRenderer;
		this.dataAccessor = dataAccessor;
	}

	/**
	 * Override init method
	 */
	public void init( FilterConfig filterConfig ) throws ServletException {}
    /**
     * Override destroy method
     */
	public void destroy() {}

	/**
	 * Viewuser page template
	 */
	private String viewUserTemplate = "/templates/secsignid-viewuser.vm";

	/**
	 * Filter function for adding additional elements to the servlet request
	 * Checks if a username is provided and then adds some template specific values and adds
	 * the template and model to the filter chain
	 * 
	 * @param request
	 * @param response
	 * @param chain
	 * @throws IOException
	 * @throws ServletException
	 */
	public void doFilter( ServletRequest request, ServletResponse response, FilterChain chain ) throws IOException, ServletException
	{
		// check if a user is provided and if so then add the user specific settings
		if(request.getParameter( "username" ) != null) {
			// create new response wrapper for modifications in template
			BelvoLixIDServletResponseWrapper responseWrapper = new BelvoLixIDServletResponseWrapper(
					(HttpServletResponse) response );
			// Any exception after the chain has run falls back to writing the unmodified page held
			// by the wrapper, so the view page is still shown without the BelvoLixID settings.
			try
			{
				HttpServletRequest httpServletReq = (HttpServletRequest) request;

				// create chain
				chain.doFilter( request, responseWrapper );

				// create new context
				HashMap<String, Object> context = new HashMap<String, Object>();

				// add context path
				context.put( "contextPath", httpServletReq.getContextPath() );

				// add group mapping object
				String username = httpServletReq.getParameter( "username" );
				String userKey = dataAccessor.getUserKeyForUsername( username );
				// If no user is found for the key, the user.getDirectoryId() call below throws,
				// and the outer catch then sends the page without the injected settings.
				User user = dataAccessor.getUserForKeyFirst( userKey );
				HashMap<String, BelvoLixID2FASettings> mappings = null;

				// load group mapping into context for template
				try {
					// On any of the caught Crowd exceptions mappings stays null, and the template
					// receives a null group mapping.
					List<String> groupNames = dataAccessor.getGroupMappingKeysForUserKey( userKey, user.getDirectoryId() );
					mappings = dataAccessor.get2FASettingsForGroups( groupNames );
				} catch ( OperationFailedException e ) {
					logger.error( "OperationFailedException on ViewUserfilter" );
				} catch ( InvalidAuthenticationException e ) {
					logger.error( "InvalidAuthenticationException on ViewUserfilter" );
				} catch ( ApplicationPermissionException e ) {
					logger.error( "ApplicationPermissionException on ViewUserfilter" );
				} catch ( DirectoryNotFoundException e ) {
					logger.error( "DirectoryNotFoundException on ViewUserfilter" );
				} 

				// check if the user has a belvolix id assigned

				String belvoLixIdsStr = null;

				// Read once here so that FIDO is turned off per user whenever it is not supported,
				// even if the user's own setting allows it.
				boolean fidoSupported = BelvoLixIDCommonStaticAccessor.isFIDOSupported();
				
				// Get the passwordless, 2SA and 2SA with GoogleOTP settings for this user
				BelvoLixID2FASettings settingsForUser = null;

				// Get the currently activated passwordless,2SA and 2SA with GoogleOTP settings for this user
				BelvoLixID2FAActivatedSettings activatedSettingsForUser = null;

				// These are assigned on every path through the following try/catch, so they always
				// hold a value when put into the context.
				Integer pwdAllowed, passwordlessAllowed, twoStepAllowed, mailotpAllowed, totpAllowed, fidoAllowed;

				try {
					// If the settings lookup fails or returns null, every method falls back to
					// password login only, while settingsForUser may still be null in the context.
					settingsForUser = dataAccessor.get2FASettingsFromUserKey( userKey, user.getDirectoryId() );

					activatedSettingsForUser = dataAccessor.get2FAActivatedSettingsFromUserKey( userKey, user
							.getDirectoryId() );

					pwdAllowed = settingsForUser.getPwdAllowed();
					passwordlessAllowed = settingsForUser.getPasswordlessAllowed();
					twoStepAllowed = settingsForUser.getTwoStepAllowed();
					mailotpAllowed = settingsForUser.getMailOtpAllowed();
					totpAllowed = settingsForUser.getTotpAllowed();
					fidoAllowed = settingsForUser.getFidoAllowed();

					if( !fidoSupported ) {
						// Overrides the stored user setting, so the template never offers FIDO
						// while it is unsupported.
						fidoAllowed = BelvoLixIDCommonConstants.AuthIsNotAllowed;
					}
				} catch ( Exception e ) {
					// Default is that user is allows password authentication
					pwdAllowed = BelvoLixIDCommonConstants.PasswordLoginIsAllowed;
					passwordlessAllowed = BelvoLixIDCommonConstants.AuthIsNotAllowed;
					twoStepAllowed = BelvoLixIDCommonConstants.AuthIsNotAllowed;
					mailotpAllowed = BelvoLixIDCommonConstants.AuthIsNotAllowed;
					totpAllowed = BelvoLixIDCommonConstants.AuthIsNotAllowed;
					fidoAllowed = BelvoLixIDCommonConstants.AuthIsNotAllowed;
				}
				
				// Is the user logged in admin?
				User loggedInUser = dataAccessor.getUserCurrentlyLoggedIn();
				// Sent to the template as a string, like ownProfile.
				boolean isAdmin = dataAccessor.isUserAdmin( loggedInUser );
				
				try {
					belvoLixIdsStr = dataAccessor.getBelvoLixIdStringForApplicationUserKey( userKey, user
						.getDirectoryId() );
				} catch ( Exception e ) {
					// An empty string instead of null, so the template gets a value even when no
					// BelvoLixID can be fetched.
					belvoLixIdsStr = "";
				}

				context.put( "groupMappingsOfUser", mappings );
				context.put( "filterObject", this );
				
				//Access to information about what type of authentication is enabled/disabled globally
				context.put( "passwordlessAuthEnabled", BelvoLixIDCommonStaticAccessor.getPasswordlessAuthEnabled() );
				context.put( "twoStepAuthEnabled", BelvoLixIDCommonStaticAccessor.getTwoStepAuthEnabled() );
				context.put( "mailotpAuthEnabled", BelvoLixIDCommonStaticAccessor.getMailotpAuthEnabled() );
				context.put( "totpAuthEnabled", BelvoLixIDCommonStaticAccessor.getTotpAuthEnabled() );
				context.put( "fidoAuthEnabled", BelvoLixIDCommonStaticAccessor.getFidoAuthEnabled() );
				
				// Lets the template compare the per-user Integer values against the constant
				// instead of a hard-coded number.
				context.put( "authIsAllowedValue", BelvoLixIDCommonConstants.AuthIsAllowed );

				context.put( "user2FASettings", settingsForUser );
				context.put( "user2FAActivatedSettings", activatedSettingsForUser );
				// The group names are handed to the template in lower case, so comparisons there
				// must use lower-case names as well.
				context.put( "PASSWORDLESSGROUPNAME", "PasswordlessAllowed".toLowerCase() );
				context.put( "TWOSTEPGROUPNAME", "2SASecSignIDAllowed".toLowerCase() );
				context.put( "MAILOTPGROUPNAME", "2SAMailOTPAllowed".toLowerCase() );
				context.put( "TOTPGROUPNAME", "2SATOTPAllowed".toLowerCase() );
				context.put( "FIDOGROUPNAME", "2SAFIDOAllowed".toLowerCase() );
				context.put( "userName", user.getName() );
				// The value is the user name, not the key obtained above.
				context.put( "userKey", user.getName() );
				context.put( "userDirID", user.getDirectoryId() );
				context.put( "templateHelper", new BelvoLixIDTemplateHelper() );
				context.put( "req", httpServletReq );
				context.put( "directoryID", user.getDirectoryId() );
				
				// This is false when no one is logged in, because equals with a null argument
				// returns false.
				boolean ownProfile = user.equals( loggedInUser );
				
				context.put( "ownProfile", String.valueOf( ownProfile ) );
				context.put( "secsignidstr", belvoLixIdsStr );
				context.put( "pwdAllowed", pwdAllowed );
				context.put( "passwordlessAllowed", passwordlessAllowed );
				context.put( "twoStepAllowed", twoStepAllowed );
				context.put( "mailotpAllowed", mailotpAllowed );
				context.put( "totpAllowed", totpAllowed );
				context.put( "fidoAllowed", fidoAllowed );
				context.put( "is-pwdallowed-value", BelvoLixIDCommonConstants.PasswordLoginIsAllowed );
				context.put( "logged-in-isadmin", String.valueOf( isAdmin ) );
				context.put( "groupsCreated", BelvoLixIDCommonStaticAccessor.getGroupsCreated() );

				// render the template for modifications in the response writer
				BelvoLixIDCharArrayWriter renderedTemplate = new BelvoLixIDCharArrayWriter();
				// The renderer writes into a char buffer so the wrapper can inject it before
				// anything reaches the real response.
				templateRenderer.render( viewUserTemplate, context, renderedTemplate );

				// inject the rendered template into the response
				responseWrapper.inject( renderedTemplate );

				// write out the rendered response
				PrintWriter responseOutput = response.getWriter();
				// The content length is set from the wrapper after the injection, so it matches
				// the modified body rather than the original page.
				response.setContentLength( responseWrapper.length() );
				responseOutput.write( responseWrapper.toString() );
				responseOutput.close();
			}
			catch ( Exception e )
			{
				// fall back to writing out the response without the injected template
				PrintWriter responseOutput = response.getWriter();
				response.setContentLength( responseWrapper.length() );
				responseOutput.write( responseWrapper.toString() );
				responseOutput.close();
			}
		} else {
			// continue filter chain
			chain.doFilter( request, response );
		}
	}

	/**
	 * Get the trust device token from the application specific cookie if set
	 * 
	 * @param userKey
	 * @param dirId
	 * @param request
	 * @return the trust device token, or null if there is no cookie or it could not be fetched
	 */
	private BelvoLixIDTrustDeviceToken getTrustDeviceTokenFromRequest( String userKey, long dirId,
			HttpServletRequest request )
	{
		// getCookies returns null, not an empty array, when the request has no cookies.
		Cookie[] cookies = request.getCookies();
		if( cookies == null ) {
			return null;
		}

		String tokenValue = null;
		for( Cookie cookie : cookies ) {
			// The cookie name depends on the application, for example the prefix followed by the
			// lower-cased application name.
			if( cookie.getName().equals( "secsignid_trustdevicetoken_"
					+ dataAccessor.getApplication().toLowerCase() ) ) {
				tokenValue = cookie.getValue();
				break;
			}
		}

		if( tokenValue == null ) {
			return null;
		}

		String userAgent = request.getHeader( "User-Agent" );
		// A missing or blank User-Agent is replaced by a fixed value, so the token lookup always
		// receives a non-empty agent.
		if( userAgent == null || userAgent.equals( "" ) ) {
			userAgent = "empty";
		}

		// Every checked lookup failure is logged and treated like a missing token, so callers only
		// ever see a token or null.
		try {
			return dataAccessor.getTrustDeviceToken( userKey, dirId, tokenValue, userAgent );
		} catch ( UserNotFoundException e ) {
			logger.error( BelvoLixIDCommonStaticAccessor.getStackTraceOfError( e ) );
			logger.error( "UserNotFoundException on getTrustDeviceToken" );
			return null;
		} catch ( InvalidAuthenticationException e ) {
			logger.error( BelvoLixIDCommonStaticAccessor.getStackTraceOfError( e ) );
			logger.error( "InvalidAuthenticationException on getTrustDeviceToken" );
			return null;
		} catch ( ApplicationPermissionException e ) {
			logger.error( BelvoLixIDCommonStaticAccessor.getStackTraceOfError( e ) );
			logger.error( "ApplicationPermissionException on getTrustDeviceToken" );
			return null;
		} catch ( DirectoryNotFoundException e ) {
			logger.error( BelvoLixIDCommonStaticAccessor.getStackTraceOfError( e ) );
			logger.error( "DirectoryNotFoundException on getTrustDeviceToken" );
			return null;
		} catch ( PermissionException e ) {
			logger.error( BelvoLixIDCommonStaticAccessor.getStackTraceOfError( e ) );
			logger.error( "PermissionException on getTrustDeviceToken" );
			return null;
		} catch ( OperationFailedException e ) {
			logger.error( BelvoLixIDCommonStaticAccessor.getStackTraceOfError( e ) );
			logger.error( "OperationFailedException on getTrustDeviceToken" );
			return null;
		}
	}

}
