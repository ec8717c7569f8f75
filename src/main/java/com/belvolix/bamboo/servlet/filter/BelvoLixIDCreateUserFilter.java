package com.belvolix.bamboo.servlet.filter;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.belvolix.atlassian.common.interfaces.BelvoLixIDDataAccessor;
import com.belvolix.atlassian.common.util.BelvoLixIDCharArrayWriter;
import com.belvolix.atlassian.common.util.BelvoLixIDServletResponseWrapper;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet filter that injects the create user template into the response before the closing form tag.
 * @see BelvoLixIDAuthenticationFilter
 *
 */
public class BelvoLixIDCreateUserFilter implements Filter {

	private final static Logger logger = LoggerFactory.getLogger(BelvoLixIDCreateUserFilter.class);
	private final TemplateRenderer templateRenderer;
	@SuppressWarnings("unused")
	private final ActiveObjects ao;
	@SuppressWarnings("unused")
	private final PluginSettingsFactory pluginSettingsFactory;
	private final BelvoLixIDDataAccessor dataAccessor;
	@SuppressWarnings("unused")
	private final I18nResolver i18nResolver;
	/**
	 * This template is rendered and injected into every response that passes this filter.
	 */
	private String createUserTemplate = "/templates/secsignid-createuser.vm";

	/**
	 * @param templateRenderer {@link TemplateRenderer} for rendering the create user template
	 * @param ao {@link ActiveObjects} for database access
	 * @param pluginSettingsFactory {@link PluginSettingsFactory} to store and get configuration
	 * @param i18nResolver {@link I18nResolver} for internationalization
	 * @param dataAccessor {@link BelvoLixIDDataAccessor} is a utility class to save and read various
	 * pieces of information
	 */
	public BelvoLixIDCreateUserFilter(TemplateRenderer templateRenderer, ActiveObjects ao,
	    PluginSettingsFactory pluginSettingsFactory, I18nResolver i18nResolver, BelvoLixIDDataAccessor dataAccessor) {
		this.templateRenderer = templateRenderer;
		this.ao = ao;
		this.pluginSettingsFactory = pluginSettingsFactory;
		this.i18nResolver = i18nResolver;
		this.dataAccessor = dataAccessor;
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
	}

	@Override
	public void destroy() {
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
	    ServletException {
		// the user a POST asks the host to create, if no directory holds him yet
		String createdUsername = "POST".equals(((HttpServletRequest) request).getMethod()) ? request.getParameter("username") : null;
		// A name that already exists is not a creation, so it is never recorded in the
		// created-users set.
		if (createdUsername != null && userExists(createdUsername)) {
			createdUsername = null;
		}
		//Inject html code in the response
		BelvoLixIDServletResponseWrapper responseWrapper = new BelvoLixIDServletResponseWrapper(
		    (HttpServletResponse) response);
		// The wrapper buffers the body so it can be changed after the chain has written it.
		chain.doFilter(request, responseWrapper);
		// the host created him: he is logged out on his first login by Bamboo (BelvoLixIDAuthenticationFilter)
		if (createdUsername != null && userExists(createdUsername)) {
			// BelvoLixIDAuthenticationFilter.logoutAfterCreate reads this set and logs the user
			// out on the first request that is treated as a login.
			dataAccessor.getUsersCreated().add(createdUsername);
		}
		// The template is rendered with an empty context, so it gets no request-specific values.
		HashMap<String, Object> context = new HashMap<String, Object>();
		//character array writer 
		BelvoLixIDCharArrayWriter renderedTemplate = new BelvoLixIDCharArrayWriter();
		this.templateRenderer.render(this.createUserTemplate, context, renderedTemplate);
		//inject response string
		responseWrapper.inject(renderedTemplate, "</form>");
		// Output goes to the original response, because the wrapper only holds the buffered and
		// injected body.
		final PrintWriter responseOutput = response.getWriter();

		// The length is taken after injection, so it covers the added template.
		response.setContentLength(responseWrapper.length());

		responseOutput.write(responseWrapper.toString());
		// Closing the writer commits the response, so nothing later in the request can add to it.
		responseOutput.close();
	}

	/**
	 * A failed lookup counts as "does not exist". Before the chain that keeps the name as a
	 * candidate. After the chain it means the name is not recorded.
	 */
	private boolean userExists(String username) {
		try {
			return dataAccessor.getUserForKeyFirst(dataAccessor.getUserKeyForUsername(username)) != null;
		} catch (OperationFailedException e) {
			logger.error("Cannot look up user " + username + ": " + e.getMessage());
			return false;
		}
	}

}
