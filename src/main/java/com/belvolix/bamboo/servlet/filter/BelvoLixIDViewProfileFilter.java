/*
 * Adds a second-factor section to the current user's profile page. The downstream chain first
 * writes the normal page into a response wrapper. The logged-in user's name and directory id, plus
 * the request, then seed a context that the user info provider expands, and the rendered template
 * is injected into the buffered page and written to the real response. There is no catch here, so
 * an exception from the user lookup, the provider or rendering leaves doFilter before the buffered
 * page is written.
 */
package com.belvolix.bamboo.servlet.filter;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.belvolix.atlassian.common.contextprovider.BelvoLixIDUserInfoProvider;
import com.belvolix.atlassian.common.interfaces.BelvoLixIDDataAccessor;
import com.belvolix.atlassian.common.util.BelvoLixIDCharArrayWriter;
import com.belvolix.atlassian.common.util.BelvoLixIDServletResponseWrapper;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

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

public class BelvoLixIDViewProfileFilter implements Filter {

	private static final Logger logger = LoggerFactory.getLogger(BelvoLixIDViewProfileFilter.class);
	private final TemplateRenderer templateRenderer;
    private final ActiveObjects ao;
    private final PluginSettingsFactory pluginSettingsFactory;
    private final BelvoLixIDDataAccessor dataAccessor;

    /**
     * Resource path of the profile section template, rendered on each request.
     */
    private String viewProfileTemplate = "/templates/secsignid-viewprofile.vm";

    
    public BelvoLixIDViewProfileFilter(TemplateRenderer templateRenderer, ActiveObjects ao,
                                      PluginSettingsFactory pluginSettingsFactory, BelvoLixIDDataAccessor dataAccessor) {
		this.templateRenderer = templateRenderer;
        this.ao = ao;
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.dataAccessor = dataAccessor;
    }

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		BelvoLixIDServletResponseWrapper responseWrapper = new BelvoLixIDServletResponseWrapper((HttpServletResponse) response);

		HttpServletRequest httpServletReq = (HttpServletRequest) request;

      	// This must come before injection: the wrapper captures the page produced downstream,
      	// which the rendered section is merged into.
      	chain.doFilter(request, responseWrapper);

		User user = this.dataAccessor.getUserCurrentlyLoggedIn();

		//set context
		HashMap<String, Object> context = new HashMap<String, Object>();
		context.put("name", user.getName());
		// The directory id is passed as a string rather than a number.
		context.put("dirid", String.valueOf(user.getDirectoryId()));
		context.put("req", request);

		BelvoLixIDUserInfoProvider infoProvider = new BelvoLixIDUserInfoProvider();
        // The provider receives the seed context; putAll then lets any key it returns, such as
        // name, replace the seeded value.
        Map contextPlugin = infoProvider.getContextMap(context);
        context.putAll(contextPlugin);

		BelvoLixIDCharArrayWriter renderedTemplate = new BelvoLixIDCharArrayWriter();
		this.templateRenderer.render(this.viewProfileTemplate, context, renderedTemplate);

		responseWrapper.inject(renderedTemplate);
		
		PrintWriter responseOutput = response.getWriter();

		// The length comes from the wrapper after injection, so it covers the merged page, and it
		// is set before the body is written.
		response.setContentLength(responseWrapper.length());

		responseOutput.write(responseWrapper.toString());
		responseOutput.close();
	}


	@Override
	public void init(FilterConfig filterConfig) throws ServletException {}


	@Override
	public void destroy() {}
}
