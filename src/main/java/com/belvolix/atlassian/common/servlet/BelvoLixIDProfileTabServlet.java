/*
 * Renders the profile tab page for the logged-in user from a .vm template. doGet redirects to the
 * base URL when nobody is logged in or the session carries the belvolix.basicAuth attribute.
 * Otherwise it fills a context map with the context path, the request, the user, the user name and
 * its URL-encoded form, plus entries from BelvoLixIDUserInfoProvider, and renders the template to
 * the response. A private helper returns the first id from a user's stored id string.
 */
package com.belvolix.atlassian.common.servlet;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.InvalidAuthenticationException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.plugin.webresource.WebResourceManager;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.belvolix.atlassian.common.contextprovider.BelvoLixIDUserInfoProvider;
import com.belvolix.atlassian.common.interfaces.BelvoLixIDDataAccessor;
import com.belvolix.atlassian.common.util.BelvoLixIDMappingUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BelvoLixIDProfileTabServlet extends HttpServlet {

	private static final long serialVersionUID = 6021643587383083271L;

	private static final Logger logger        = LoggerFactory.getLogger(BelvoLixIDProfileTabServlet.class);

	/**
	 * Template path passed to templateRenderer.render in doGet.
	 */
	private String profileTabTemplate = "/templates/secsignid-profiletab.vm";
	
	private final TemplateRenderer templateRenderer;
	private final I18nResolver i18nResolver;
	private final WebResourceManager webResourceManager;
	private BelvoLixIDDataAccessor dataAccessor;

	public WebResourceManager getWebResourceManager() {
		return webResourceManager;
	}

	
	public BelvoLixIDProfileTabServlet(TemplateRenderer templateRenderer,
			I18nResolver i18nResolver, WebResourceManager webResourceManager,
			BelvoLixIDDataAccessor dataAccessor) {
		this.templateRenderer = templateRenderer;
		this.i18nResolver = i18nResolver;
		this.webResourceManager = webResourceManager;
		this.dataAccessor = dataAccessor;
	}
	
	protected void doGet(HttpServletRequest httpServletReq, HttpServletResponse httpServletResp) throws IOException {
    
		HashMap<String, Object> context = new HashMap<String, Object>();
	   context.put("contextPath", httpServletReq.getContextPath());
	   User appUser = dataAccessor.getUserCurrentlyLoggedIn();
	   
	   boolean basicAuthUsed = httpServletReq.getSession().getAttribute("belvolix.basicAuth") != null;
	   
	   // A session with any belvolix.basicAuth value is redirected just like one with no logged-in
	   // user, and nothing is rendered.
	   if (appUser == null || basicAuthUsed) {
		   httpServletResp.sendRedirect(dataAccessor.getBaseUrl());
		   return;
	   }
	   
	   
	   
	   dataAccessor.getUserKeyForUsername(appUser.getName());
	   
	   context.put("name", appUser.getName());
	   context.put("req", httpServletReq);
		BelvoLixIDUserInfoProvider infoProvider = new BelvoLixIDUserInfoProvider();
		// The provider receives the map built so far, and its entries are merged in. The puts
		// below run afterwards, so profileUser and the two user-name keys override any entries the
		// provider returned under the same names.
		context.putAll(infoProvider.getContextMap(context));
		
		context.put("profileUser", appUser);
		context.put("bitbucketuser", appUser.getName());
		// URLEncoder uses form encoding with UTF-8, where a space becomes a plus sign; a user
		// named j doe is stored as j+doe.
		context.put("bitbucketuserurldec", URLEncoder.encode(appUser.getName(),"utf-8"));

		// The content type with its charset is set before getWriter is called, so the writer
		// encodes the rendered page as UTF-8.
		httpServletResp.setContentType("text/html;charset=utf-8");
	  
		templateRenderer.render(profileTabTemplate, context, httpServletResp.getWriter());
		
	}
	
	/**
	 * Returns the first BelvoLixID stored for the user key in the user's directory, or null when
	 * none is stored.
	 */
	private String getBelvoLixIdForUser(User user, String userKey) throws ApplicationPermissionException, DirectoryNotFoundException, UserNotFoundException, OperationFailedException, InvalidAuthenticationException {
		
		// The lookup is limited to the user's own directory id; getArrayOfBelvoLixIds turns the
		// stored string into an array, and only its first entry is used.
		String idString = dataAccessor.getBelvoLixIdStringForApplicationUserKey(userKey,user.getDirectoryId());
		String[] idArray = BelvoLixIDMappingUtils.getArrayOfBelvoLixIds(idString);
		if (idArray.length == 0) {
			return null;
		} else {
			return idArray[0];
		}
		
	}
	
	
	
}
