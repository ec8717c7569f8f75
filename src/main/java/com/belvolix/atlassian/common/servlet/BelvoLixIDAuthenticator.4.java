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
import com.atlassian.templaterenderer.RenderingException;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.belvolix.atlassian.common.accessor.BelvoLixIDCommonStaticAccessor;
import com.belvolix.atlassian.common.interfaces.BelvoLixIDDataAccessor;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTCreateQRCodeResponse;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTCreateBelvoLixIDResponse;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTException;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTRestorationResponse;
import com.belvolix.atlassian.common.rest.BelvoLixIDServerRESTConnector;
import com.belvolix.atlassian.common.util.BelvoLixIDAuthenticationUtil;
import com.belvolix.atlassian.common.util.BelvoLixIDMappingUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import javax.naming.NamingException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet that decides, after the first login step, whether a user is sent to BelvoLix ID
 * authentication, shown a QR code for linking a device, or offered a new or existing BelvoLix ID.
 */
public class BelvoLixIDAuthenticator extends HttpServlet
{
	private static final Logger logger = LoggerFactory.getLogger(BelvoLixIDAuthenticator.class);

	private final TemplateRenderer templateRenderer;
	private final I18nResolver i18nResolver;

	private BelvoLixIDDataAccessor dataAccessor;

	// Checks for BelvoLix IDs for this user on this directory. Renders dialog according to options of BelvoLix IDs.
	private void handleTwoStepAuth(HttpServletRequest httpServletReq, HttpServletResponse httpServletResp,
			User user, String userKey,
			HashMap<String, Object> context)
		throws RenderingException, IOException
	{
		// retrieve some variables from the user object
		String username = user.getName();

		// Assigned only inside the try below; every catch returns, so it is always set when the
		// second block uses it.
		String[] idArray;
		try
		{
			// get all BelvoLix IDs for this user on this directory
			String idString = dataAccessor.getBelvoLixIdStringForApplicationUserKey(userKey, user.getDirectoryId());
			idArray = BelvoLixIDMappingUtils.getArrayOfBelvoLixIds(idString);

			// Fills the context before any branch renders, so the options are present in every
			// dialog rendered below.
			this.fillContextWithAllowedOptions(httpServletReq, userKey, user.getDirectoryId(), context);
		} catch (OperationFailedException e)
		{
			logger.error("OperationFailedException on JiraLogin with twoStepAuth and no pwdallowed");
			this.renderLoginWithError(httpServletReq, httpServletResp,
					"secsignid.messages.error.crowd.failed", null, context);
			return;
		} catch (ApplicationPermissionException e)
		{
			logger.error("ApplicationPermissionException on JiraLogin with twoStepAuth and no pwdallowed");
			this.renderLoginWithError(httpServletReq, httpServletResp,
					"secsignid.messages.error.crowd.failed", null, context);
			return;
		} catch (InvalidAuthenticationException e)
		{
			logger.error("InvalidAuthenticationException on JiraLogin with twoStepAuth and no pwdallowed");
			this.renderLoginWithError(httpServletReq, httpServletResp,
					"secsignid.messages.error.crowd.failed", null, context);
			return;
		} catch (UserNotFoundException e)
		{
			logger.error("UserNotFoundException on JiraLogin with twoStepAuth and no pwdallowed");
			this.renderLoginWithError(httpServletReq, httpServletResp,
					"secsignid.messages.error.crowd.failed", null, context);
			return;
		} catch (DirectoryNotFoundException e)
		{
			logger.error("DirectoryNotFoundException on JiraLogin with twoStepAuth and no pwdallowed");
			this.renderLoginWithError(httpServletReq, httpServletResp,
					"secsignid.messages.error.crowd.failed", null, context);
			return;
		} catch (BelvoLixIDRESTException e)
		{
			logger.error("BelvoLixIDRESTException on JiraLogin with twoStepAuth and no pwdallowed");
			this.renderLoginWithError(httpServletReq, httpServletResp,
					"secsignid.messages.error.rest.normal.user", null, context);
			return;
		}

		try
		{
			// Only the first mapped BelvoLix ID is used; further IDs of the user are ignored here.
			if (idArray.length != 0)
			{
				String belvoLixId = idArray[0];

				boolean idExisting = BelvoLixIDServerRESTConnector.checkBelvoLixID(belvoLixId);
				// ID does exist -> continue with login
				if (idExisting)
				{
					// check whether devices are linked to this BelvoLix ID
					int deviceCount = BelvoLixIDServerRESTConnector.getDevicesOfBelvoLixID(belvoLixId).getDeviceCount();
					// An ID with no linked devices cannot authenticate, so the user is shown a
					// restore QR code to link one instead of starting authentication.
					if (deviceCount != 0)
					{
						// replace the template-variables with the settings for normal login
						this.startAuth(httpServletReq, httpServletResp, belvoLixId, username, userKey, user.getDirectoryId(), context);

					} else
					{
						// show QR-Code for linking device
						BelvoLixIDRESTRestorationResponse restorationResponse =
								BelvoLixIDServerRESTConnector.getRestoreQRCode(
								belvoLixId, this.getAccessToken(httpServletReq));

						context.put("qrMail", user.getEmailAddress());
						context.put("qrID", belvoLixId);
						context.put("savedQRCode", restorationResponse.getQrCodeBase64());
						// The restore URL is percent-encoded as UTF-8 because it is passed to the
						// template as a parameter value.
						context.put("savedUrl", URLEncoder.encode(restorationResponse.getRestoreUrl(), "UTF-8"));
						context.put("qrExists", true);

						templateRenderer.render(this.getIdDialogTemplate(), context, httpServletResp.getWriter());
					}
				}
				// ID does not exist on the server - create it without saving it again
				else
				{
					// The ID is already mapped to the user, so false keeps the mapping from being
					// saved a second time.
					this.createAndRenderBelvoLixId(httpServletReq, httpServletResp, user, belvoLixId, false, context);
				}
			} else
			{
				// No ID is mapped yet, so a suggested ID is derived from the user; false is passed
				// on unchanged to the lookup.
				String belvoLixId = BelvoLixIDAuthenticationUtil.tryFindAutoFillBelvoLixId(user, false);

				boolean idExisting = BelvoLixIDServerRESTConnector.checkBelvoLixID(belvoLixId);
				// ID exists fill login page with ID and set to yet to be created
				if (idExisting)
				{
					boolean allowUserCreate = BelvoLixIDCommonStaticAccessor.getAllowUserCreate();
					boolean allowUserExisting = BelvoLixIDCommonStaticAccessor.getAllowUserExisting();

					// The suggested ID is taken by someone else, and with both options disabled
					// the user has no way to pick another ID, so login ends with an error.
					if (!allowUserCreate && !allowUserExisting)
					{
						// display error message: neither creating a new BelvoLix ID nor using an existing one
						// is allowed, but the suggested BelvoLix ID already exists
						this.renderLoginWithError(httpServletReq, httpServletResp, "secsignid.messages.error.noid.already",
								null, context);
						// end method here
						return;
					}

					// The template uses these flags to offer creating a different ID or claiming
					// the existing one; the ID itself is not saved at this point.
					context.put("allowUserCreate", allowUserCreate);
					context.put("allowUserExisting", allowUserExisting);
					context.put("warnmsg", i18nResolver.getText("secsignid.signup.own.already.name") + " " + belvoLixId);
					context.put("belvoLixID", belvoLixId);
					context.put("username", username);
					// The directory ID is passed as a string so the dialog can send it back with
					// the form.
					context.put("dirid", String.valueOf(user.getDirectoryId()));
					context.put("companyName", BelvoLixIDCommonStaticAccessor.getCleanLowerCaseCompanyName());

					templateRenderer.render(this.getIdDialogTemplate(), context, httpServletResp.getWriter());
				} else
				{
					// ID does not exist and has to be created for the user
					this.createAndRenderBelvoLixId(httpServletReq, httpServletResp, user, belvoLixId, true, context);
				}
			}
		} catch (BelvoLixIDRESTException e)
		{
			// Any REST failure while checking, querying or creating IDs ends in the same login
			// error page.
			logger.error(e.getMessage(), e);
			this.renderLoginWithError(httpServletReq, httpServletResp,
					"secsignid.messages.error.rest.normal.user", null, context);
		}
	}

	/**
	 * Renders the QR-code dialog for a BelvoLix ID that the server does not know yet. With
	 * saveBelvoLixId false the mapping to the user is assumed to exist already and is not written
	 * again. Any REST failure renders the login page with the REST error, and any directory or
	 * encoding failure renders it with the crowd error instead of the dialog.
	 */
	private void createAndRenderBelvoLixId(HttpServletRequest request, HttpServletResponse response,
			User user, String belvoLixId, boolean saveBelvoLixId, HashMap<String, Object> context)
		throws IOException
	{
		try
		{
			String qrCode;
			String url;

			boolean useRestore = BelvoLixIDCommonStaticAccessor.getUseRestore();

			// With restore enabled the ID is created on the server right away and the dialog gets
			// the user's mail; otherwise only a creation QR code is fetched and the template is
			// flagged with "create".
			if (useRestore)
			{
				BelvoLixIDRESTCreateBelvoLixIDResponse createBelvoLixIDResponse = BelvoLixIDServerRESTConnector.createBelvoLixID(
						belvoLixId, user.getEmailAddress());

				qrCode = createBelvoLixIDResponse.getQrCodeBase64();
				url = createBelvoLixIDResponse.getRestoreUrl();

				context.put("qrMail", user.getEmailAddress());

			} else
			{
				BelvoLixIDRESTCreateQRCodeResponse createQRCodeResponse =
						BelvoLixIDServerRESTConnector.getCreateBelvoLixIDQrCode(belvoLixId);

				qrCode = createQRCodeResponse.getQrCodeBase64();
				url = createQRCodeResponse.getCreateUrl();

				context.put("create", Boolean.TRUE);
			}

			// The mapping is stored only after the server call above succeeded, so a failed
			// creation never leaves an ID saved for the user that was not created.
			if (saveBelvoLixId)
			{
				BelvoLixIDAuthenticationUtil.saveBelvoLixIdForUser(request, dataAccessor, user, belvoLixId);
			}

			context.put("qrID", belvoLixId);
			context.put("savedQRCode", qrCode);
			// The URL is percent-encoded as UTF-8 so it can be embedded in the template as one
			// parameter value.
			context.put("savedUrl", URLEncoder.encode(url, "UTF-8"));
			context.put("qrExists", true);

			templateRenderer.render(this.getIdDialogTemplate(), context, response.getWriter());
		} catch (BelvoLixIDRESTException e)
		{
			logger.error(e.getMessage(), e);
			this.renderLoginWithError(request, response, "secsignid.messages.error.rest.normal.user",
					null, context);
		} catch (OperationNotPermittedException | ApplicationPermissionException | DirectoryPermissionException | DirectoryNotFoundException | OperationFailedException | InvalidAuthenticationException | NamingException | UnsupportedEncodingException |
				com.atlassian.crowd.exception.runtime.OperationFailedException | UserNotFoundException e)
		{
			logger.error(e.getMessage(), e);
			this.renderLoginWithError(request, response, "secsignid.messages.error.crowd.failed",
					null, context);
		}
	}
}
