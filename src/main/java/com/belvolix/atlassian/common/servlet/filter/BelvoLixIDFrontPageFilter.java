/*
 * Buffers the downstream response in BelvoLixIDServletResponseWrapper, then renders the front page
 * template and inserts it before the last closing body tag, but only for a logged-in
 * administrator. Other users get the buffered content unchanged. The template receives
 * pluginPinAccount=true when the setup is past its first start, uses the cloud server and has no
 * plugin pin account.
 */
package com.belvolix.atlassian.common.servlet.filter;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.belvolix.atlassian.common.accessor.BelvoLixIDCommonStaticAccessor;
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
import javax.servlet.http.HttpServletResponse;

/**
 * This filter injects the front page template into the pages shown to
 * administrators and flags a missing plugin pin account when the cloud
 * server is used.
 */
public class BelvoLixIDFrontPageFilter implements Filter {
    private final String FRONT_PAGE_TEMPLATE = "/templates/secsignid-frontpage.vm";

    private final TemplateRenderer templateRenderer;
    private final BelvoLixIDDataAccessor dataAccessor;

    public BelvoLixIDFrontPageFilter(
            TemplateRenderer templateRenderer,
            BelvoLixIDDataAccessor dataAccessor) {
        this.dataAccessor = dataAccessor;
        this.templateRenderer = templateRenderer;
    }

    @Override
    public void doFilter(final ServletRequest request, final ServletResponse response,
                         final FilterChain chain) throws IOException, ServletException {


        BelvoLixIDServletResponseWrapper responseWrapper = new BelvoLixIDServletResponseWrapper((HttpServletResponse) response);

        // The chain must run first, so that the buffer holds the whole page before the user is
        // checked and the template is inserted.
        chain.doFilter(request, responseWrapper);

        User user = this.dataAccessor.getUserCurrentlyLoggedIn();
        boolean isAdmin = user != null && dataAccessor.isUserAdmin(user);

        HashMap<String, Object> context = new HashMap<String, Object>();
        if (!isAdmin) {
            // Non-admin output is copied unchanged: no template is rendered and no content length
            // is set.
            response.getWriter().write(responseWrapper.toString());
            return;
        }

        if (!BelvoLixIDCommonStaticAccessor.getFirstStart() &&
                BelvoLixIDCommonStaticAccessor.isUsingCloudServer() &&
                !BelvoLixIDCommonStaticAccessor.hasPluginPinAccount()) {
            context.put("pluginPinAccount", Boolean.TRUE);
        }

        BelvoLixIDCharArrayWriter renderedTemplate = new BelvoLixIDCharArrayWriter();

        this.templateRenderer.render(FRONT_PAGE_TEMPLATE, context, renderedTemplate);

        // insert the rendered template before the closing body tag of the target response
        responseWrapper.inject(renderedTemplate);

        // getWriter throws IllegalStateException when the response's output stream was already
        // obtained, and in that case nothing is written.
        try {
            // Write the response by using the default writer

            PrintWriter responseOutput = response.getWriter();

            // Set after injection and counted in bytes of the response encoding, so it covers the
            // inserted template.
            response.setContentLength(responseWrapper.length());

            responseOutput.write(responseWrapper.toString());
            responseOutput.close();

        } catch (IllegalStateException ise) {
            // The response's writer is not available. Nothing to do.
        }

    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void destroy() {
    }

}
