/*
 * Rejects requests whose Authorization header carries Basic credentials or a Bearer token when
 * that login type is disabled globally, unless the client address and request URI match a
 * whitelist entry. doFilter hands the decision to filterUrlAndSendRedirect, which returns true
 * only after it has sent a 401; otherwise the request continues down the chain. Any request with
 * an Authorization header that is not rejected gets the session attribute "belvolix.basicAuth" set
 * to true. The disabled flags, the whitelist and the forwarded-header setting are read from
 * BelvoLixIDCommonStaticAccessor on every request.
 */
package com.belvolix.atlassian.common.servlet.filter;

import com.atlassian.templaterenderer.TemplateRenderer;
import com.belvolix.atlassian.common.accessor.BelvoLixIDCommonStaticAccessor;
import com.belvolix.atlassian.common.data.BelvoLixIDWhiteListItem;
import com.belvolix.atlassian.common.interfaces.BelvoLixIDDataAccessor;
import com.belvolix.atlassian.common.util.BelvoLixIDIPHelper;
import com.belvolix.atlassian.common.util.BelvoLixIDMappingUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BelvoLixID Basic Auth Filter
 * <p>
 * This filter handles the lock up for http basic auth.
 */
public class BelvoLixIDBasicAuthFilter implements Filter {

    private static final Logger logger = LoggerFactory.getLogger(BelvoLixIDBasicAuthFilter.class);

    private final TemplateRenderer templateRenderer;
    /**
     * Only consulted through getApplication(), to recognise Bitbucket so that its /scm/ paths skip
     * both blocking checks.
     */
    private BelvoLixIDDataAccessor dataAccessor;

    public BelvoLixIDBasicAuthFilter(
            TemplateRenderer templateRenderer,
            BelvoLixIDDataAccessor dataAccessor) {
        this.templateRenderer = templateRenderer;
        this.dataAccessor = dataAccessor;
    }

    @Override
    public void doFilter(final ServletRequest request, final ServletResponse response,
                         final FilterChain filterChain) throws IOException, ServletException {

        HttpServletRequest httpServletReq = (HttpServletRequest) request;
        HttpServletResponse httpServletResp = (HttpServletResponse) response;

        String requestUri = httpServletReq.getRequestURI();
        // getSession() creates a session when none exists, so every filtered request ends up with
        // one for the trace lines and the later session flag.
        HttpSession session = httpServletReq.getSession();

        logger.trace("Session timeout is: " + session.getMaxInactiveInterval() + " seconds");

        logger.debug("Filtering request url '" + requestUri + "'");

        logger.trace("     path info [filter]: " + httpServletReq.getPathInfo());
        logger.trace("     parameter [filter]: " + BelvoLixIDMappingUtils.toString(httpServletReq.getParameterMap()));
        logger.trace("     header [filter]: " + BelvoLixIDMappingUtils.headerToString(httpServletReq));
        logger.trace("     session [filter] SAMLRequest: " + session.getAttribute("SAMLRequest"));
        logger.trace("     session [filter] RelayState: " + session.getAttribute("RelayState"));

        /*
        Requests to Bitbucket's git repositories (/scm/) are never blocked.
        Otherwise check if basic auth is allowed
        */
        boolean appliedFilterAndSentRedirect = filterUrlAndSendRedirect(requestUri, httpServletReq, httpServletResp);
        // The isCommitted check also stops the chain when the response was already committed
        // elsewhere, so downstream code never writes to a finished response.
        if (appliedFilterAndSentRedirect || httpServletResp.isCommitted()) return;

        logger.trace("Not filtered the request uri '" + requestUri + "' as login page.");
        filterChain.doFilter(httpServletReq, httpServletResp);
        return;

    }

    private boolean filterUrlAndSendRedirect(String requestUri, HttpServletRequest httpServletReq, HttpServletResponse httpServletResp) throws IOException {
        logger.trace("Filter " + requestUri + " to check http basic auth");

        // Built with the context path so it lines up with getRequestURI, e.g. context "/bitbucket"
        // gives "/bitbucket/scm/", and the root context gives "/scm/".
        String gitPrefix = httpServletReq.getContextPath() + "/scm/";

        // check if basic auth requests need to be blocked
        if (BelvoLixIDCommonStaticAccessor.isBasicAuthDisabled()
                && !(dataAccessor.getApplication().equals("Bitbucket") && requestUri.startsWith(gitPrefix))) {
            logger.trace("Http basic auth is disabled. Check if http basic auth header is set to reject request with a 401.");

            // Check if http basic auth was set
            String authHeader = httpServletReq.getHeader("authorization");
            // contains is a case-sensitive substring test on the whole header value, so "Basic
            // dXNlcjpwdw==" matches, while a header without "Basic" falls through to the token
            // check.
            if (authHeader != null && authHeader.contains("Basic")) {
                logger.trace("Call to " + requestUri + " from " + httpServletReq.getRemoteHost() + " with basic auth registered. Basic Auth disabled, check whitelist.");
                // check if request is allowed?
                if (!checkRequestAllowed(httpServletReq, httpServletResp)) {
                    // Returning true tells doFilter that a response was sent, so the chain is
                    // skipped.
                    httpServletResp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                    httpServletResp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                    return true;
                }
                // allow login
                HttpSession session = httpServletReq.getSession();
                // enable the flag for basic auth
                session.setAttribute("belvolix.basicAuth", true);
                // The flag is set before returning false, so code further down the chain sees the
                // request as authenticated by header.
                return false;
            }
        }

        // check if access token requests need to be blocked
        if (BelvoLixIDCommonStaticAccessor.isAccessTokenDisabled()
                && !(dataAccessor.getApplication().equals("Bitbucket") && requestUri.startsWith(gitPrefix))) {
            // Mirrors the basic auth block, keyed on isAccessTokenDisabled and a "Bearer" header;
            // it is reached when basic auth is enabled, when the Bitbucket exemption applies, or
            // when the header did not contain "Basic".
            logger.trace("Http basic auth is disabled. Check if http basic auth header is set to reject request with a 401.");

            // Check if an access token was set
            String authHeader = httpServletReq.getHeader("authorization");
            if (authHeader != null && authHeader.contains("Bearer")) {
                logger.trace("Call to " + requestUri + " from " + httpServletReq.getRemoteHost() + " with Access Token registered. Access Token disabled, check whitelist.");
                // check if request is allowed?
                if (!checkRequestAllowed(httpServletReq, httpServletResp)) {
                    httpServletResp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                    httpServletResp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                    return true;
                }
                // allow login
                HttpSession session = httpServletReq.getSession();
                // enable the flag for basic auth
                session.setAttribute("belvolix.basicAuth", true);
                return false;
            }
        }

        // Any request carrying an authorization header is let through and flagged in the session
        String authHeader = httpServletReq.getHeader("authorization");
        // Reached when no blocking check applied. The flag is set for any non-null Authorization
        // header, including schemes other than Basic or Bearer, which pass without a warning.
        if (authHeader != null) {
            if (authHeader.contains("Basic")) {
                logger.warn("Call to " + requestUri + " from " + httpServletReq.getRemoteHost() + " with basic auth registered. Basic Auth not disabled, let request pass.");
            }
            if (authHeader.contains("Bearer")) {
                logger.warn("Call to " + requestUri + " from " + httpServletReq.getRemoteHost() + " with Access Token registered. Access Token not disabled, let request pass.");
            }
            HttpSession session = httpServletReq.getSession();
            // enable the flag for basic auth
            session.setAttribute("belvolix.basicAuth", true);
        }


        return false;
    }

    @Override
    public void init(FilterConfig fc) throws ServletException {
        // nothing to init for now
    }

    @Override
    public void destroy() {
        // nothing to destroy for now
    }

    /**
     * Check if request passes whitelist check
     */
    private boolean checkRequestAllowed(HttpServletRequest httpServletReq, HttpServletResponse httpServletResp) {

        // getRequestURI includes the context path but no query string, so
        // "/jira/rest/api/2/issue?x=1" is compared as "/jira/rest/api/2/issue".
        String requestUrl = httpServletReq.getRequestURI();

        List<BelvoLixIDWhiteListItem> whiteList = BelvoLixIDCommonStaticAccessor
                .getWhiteList();

        String ip = httpServletReq.getRemoteAddr();

        logger.trace("checkBasicAuthForRequestAllowed for requestUrl: " + requestUrl + " and IP " + ip);

        InetAddress hostAddress = null;
        try {
            // getRemoteAddr normally returns an IP literal, which getByName parses without a
            // lookup. An address that cannot be parsed rejects the request.
            hostAddress = InetAddress.getByName(ip);
        } catch (UnknownHostException ex) {
            logger.error(ex.getMessage());
            return false;
        }

        // The client can set X-Forwarded-For itself: it counts only when the admin uses the forwarded
        // header, and then only its last address, the one the nearest proxy appended.
        String[] xForwardedFor = null;
        if (BelvoLixIDCommonStaticAccessor.getUseForwardedHeader() && httpServletReq.getHeader("X-Forwarded-For") != null) {
            logger.trace("Request has set header field X-Forwarded-For to '" + httpServletReq.getHeader("X-Forwarded-For") + "'");
            // create array of ips
            LinkedList<String> clientIpAddrList = new LinkedList<String>();
            String[] clientIpAddresses = httpServletReq.getHeader("X-Forwarded-For").split(",");
            for (String clientIpAddress : clientIpAddresses) {
                String clientIpAddrTrimmed = clientIpAddress.trim();
                if (!clientIpAddrTrimmed.isEmpty()) {
                    clientIpAddrList.add(clientIpAddrTrimmed);
                }
            }
            xForwardedFor = clientIpAddrList.isEmpty() ? null : new String[] {clientIpAddrList.getLast()};
        }

        logger.trace("Request comes from remote address '" + ip + "' (forwarded: "
                + BelvoLixIDMappingUtils.arrayToString(xForwardedFor) + ") and will be checked on whitelist '" + whiteList.toString() + "'");

        // The first entry whose address and URL both match grants access, and entries are tried in
        // whitelist order.
        for (BelvoLixIDWhiteListItem whiteListItem : whiteList) {
            // if the whitelist item does not define an ip, it is not relevant for this check
            if (!whiteListItem.getIpAddress().equals("")) {

                String subnetIP = whiteListItem.getIpAddress();

                InetAddress addressOnWhitelist = null;
                try {
                    // An entry given as a hostname is resolved through DNS here. Any unresolvable
                    // entry ends the whole check with false, even if a later entry would have
                    // matched.
                    addressOnWhitelist = InetAddress.getByName(subnetIP);
                } catch (UnknownHostException ex) {
                    logger.error(ex.getMessage());
                    return false;
                }

                String urlFromWhitelist = whiteListItem.getUrl();
                // Adds the context path to relative entries, e.g. context "/jira" with entry
                // "/rest/api" gives "/jira/rest/api". With the root context the empty prefix
                // always matches, so the entry is used unchanged.
                if (!urlFromWhitelist.startsWith(httpServletReq.getContextPath())) {
                    urlFromWhitelist = httpServletReq.getContextPath() + urlFromWhitelist;
                }

                // handle request without X-Forwarded-For Header set
                if (BelvoLixIDIPHelper.isEqual(hostAddress, addressOnWhitelist)) {
                    // The URL must equal the request URI exactly; prefixes and patterns do not
                    // match.
                    if (requestUrl.equals(urlFromWhitelist)) {
                        return true;
                    }
                }

                // also check the X-Forwarded-For addresses
                if (xForwardedFor != null) {
                    for (String forwardedFor : xForwardedFor) {

                        // Unlike a bad whitelist entry, an unparsable forwarded address is only
                        // logged and skipped, and the loop goes on to the next entry.
                        try {
                            InetAddress forwardedIpAddress = InetAddress.getByName(forwardedFor);

                            // check if my address is on the whitelist and allow login if the requested url also matches
                            if (BelvoLixIDIPHelper.isEqual(forwardedIpAddress, addressOnWhitelist)) {
                                if (requestUrl.equals(urlFromWhitelist)) {
                                    return true;
                                }
                            }
                        } catch (Exception ex) {
                            logger.error(ex.getMessage());
                        }
                    }
                }
            }
        }

        // Reached when no entry matched both address and URL, including when the whitelist is
        // empty.
        logger.warn("Blocked Basic-Auth request on " + requestUrl + " from ip: " + ip);

        return false;
    }
}
