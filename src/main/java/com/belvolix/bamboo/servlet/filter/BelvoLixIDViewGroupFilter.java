/*
 * Adds a second-factor settings section to a group's view page. The request first runs through the
 * rest of the chain into a response wrapper, so the normal page is buffered before anything is
 * written. The group name is then read from the request and its directory resolved, and the
 * group's allowed sign-in methods are collected into sorted maps keyed "name;directoryId". Those
 * maps, the global method switches and two flags from the reserved-name checks go into a template,
 * whose output is injected into the buffered page. On any exception the wrapper's content is
 * written out as it stands.
 */
package com.belvolix.bamboo.servlet.filter;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.InvalidAuthenticationException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.belvolix.atlassian.common.accessor.BelvoLixIDCommonStaticAccessor;
import com.belvolix.atlassian.common.data.BelvoLixID2FASettings;
import com.belvolix.atlassian.common.interfaces.BelvoLixIDDataAccessor;
import com.belvolix.atlassian.common.util.BelvoLixIDCharArrayWriter;
import com.belvolix.atlassian.common.util.BelvoLixIDCommonConstants;
import com.belvolix.atlassian.common.util.BelvoLixIDMappingUtils;
import com.belvolix.atlassian.common.util.BelvoLixIDServletResponseWrapper;
import com.belvolix.atlassian.common.util.BelvoLixIDTemplateHelper;
import com.belvolix.bamboo.accessor.BelvoLixIDStaticAccessor;
import com.belvolix.bamboo.util.BelvoLixIDGroupManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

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

public class BelvoLixIDViewGroupFilter implements Filter {
	private static final Logger logger = LoggerFactory.getLogger(BelvoLixIDViewGroupFilter.class);

	private final TemplateRenderer templateRenderer;
    private final ActiveObjects ao;
    private final PluginSettingsFactory pluginSettingsFactory;
    private BelvoLixIDDataAccessor dataAccessor;

    /**
     * Resource path of the template rendered for the group section; it is rendered afresh on each
     * request.
     */
    private String viewGroupTemplate = "/templates/secsignid-viewgroup.vm";

    public BelvoLixIDViewGroupFilter(TemplateRenderer templateRenderer, ActiveObjects ao, PluginSettingsFactory pluginSettingsFactory, BelvoLixIDDataAccessor dataAccessor) {
		this.templateRenderer = templateRenderer;
        this.ao = ao;
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.dataAccessor = dataAccessor;
    }

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		BelvoLixIDServletResponseWrapper responseWrapper = new BelvoLixIDServletResponseWrapper((HttpServletResponse) response);

		HttpServletRequest httpServletReq = (HttpServletRequest) request;

      	// This must run first: it writes the standard group page into the wrapper, which is the
      	// content the rendered section is merged into and whose length is reported later.
      	chain.doFilter(request, responseWrapper);

      	try {
			// The name comes from the name parameter, falling back to groupName; if neither is
			// present the value is null and the decode step throws at the latest, so the outer
			// catch writes the unmodified page.
			String groupName = "";
			if (request.getParameter("name") != null){
				groupName = request.getParameter("name");
			} else {
				groupName = request.getParameter("groupName");
			}
			// The directory id is looked up with the still-encoded parameter value, before
			// decoding.
			long dirid = BelvoLixIDGroupManager.getDiridOfGroupFirst(groupName);
			groupName = URLDecoder.decode(groupName);
			// URL decoding already turns a plus into a space; this also turns any plus left after
			// decoding, such as one from %2B, into a space, so "a%2Bb" ends as "a b".
			groupName = groupName.replace("+", " ");

			//set context
			HashMap<String, Object> context = new HashMap<String, Object>();
			context.put("contextPath", httpServletReq.getContextPath());
			context.put("groupName", groupName);
			
			// TreeMaps keep keys sorted; each map gets at most one entry, keyed "groupName;dirId",
			// e.g. "developers;2" for group developers in directory 2.
			Map<String, Boolean> pwdAllowedMappings = new TreeMap<String, Boolean>();
			Map<String, Boolean> passwordlessMappings = new TreeMap<String, Boolean>();
			Map<String, Boolean> twoStepMappings = new TreeMap<String, Boolean>();
			Map<String, Boolean> totpMappings = new TreeMap<String, Boolean>();
			Map<String, Boolean> mailotpMappings = new TreeMap<String, Boolean>();
			Map<String, Boolean> fidoMappings = new TreeMap<String, Boolean>();
    		Map<String, String> dirMapping = new TreeMap<String, String>();

			Directory directory = dataAccessor.getDirectory(dirid);
			try{
				// The returned group is not used; the call only checks existence, so settings are
				// read only for a group that exists in the resolved directory.
				BelvoLixIDStaticAccessor.getDirectoryManager().findGroupByName(directory.getId(), groupName);

				dirMapping.put(directory.getId().toString(), directory.getName());
				BelvoLixID2FASettings settings = dataAccessor.get2FASettingsForGroup(groupName, directory.getId());
	
				// Each flag is true only when the stored setting equals the allowed constant; any
				// other stored value reads as not allowed.
				boolean pwdAllowed = settings.getPwdAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed);
				boolean passwordlessAllowed = settings.getPasswordlessAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed);
				boolean twoStepAllowed = settings.getTwoStepAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed);
				boolean mailotpAllowed = settings.getMailOtpAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed);
				boolean totpAllowed = settings.getTotpAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed);
				boolean fidoAllowed = settings.getFidoAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed);
				pwdAllowedMappings.put(groupName + ";" + directory.getId(), pwdAllowed);
				passwordlessMappings.put(groupName + ";" + directory.getId(), passwordlessAllowed);
				twoStepMappings.put(groupName + ";" + directory.getId(), twoStepAllowed);
				totpMappings.put(groupName + ";" + directory.getId(), totpAllowed);
				fidoMappings.put(groupName + ";" + directory.getId(), fidoAllowed);
				mailotpMappings.put(groupName + ";" + directory.getId(), mailotpAllowed);

			} catch (GroupNotFoundException e) {
				// ignore, group doesn't exist, the mappings just stay empty
			} catch (DirectoryNotFoundException e) {
				// Each of these failures is logged and swallowed, leaving the maps empty so the
				// section still renders without per-group values.
				logger.error("DirectoryNotFoundException on get Groups for Groupname on viewGroup");
			} catch (OperationFailedException e) {
				logger.error("OperationFailedException on get Groups for Groupname on viewGroup");
			} catch (InvalidAuthenticationException e) {
				logger.error("InvalidAuthenticationException on get Groups for Groupname on viewGroup");
			} catch (ApplicationPermissionException e) {
				logger.error("ApplicationPermissionException on get Groups for Groupname on viewGroup");
			}
			
			context.put("dirMapping", dirMapping);
			context.put("pwdAllowedMappings", pwdAllowedMappings);
			context.put("passwordlessMappings", passwordlessMappings);
			context.put("twoStepMappings", twoStepMappings);
			context.put("mailotpMappings", mailotpMappings);
			context.put("totpMappings", totpMappings);
			context.put("fidoMappings", fidoMappings);
			
			// These are global switches read through the common accessor, not settings of this
			// group.
			context.put("twoStepEnabled", BelvoLixIDCommonStaticAccessor.getTwoStepAuthEnabled());
			context.put("fidoEnabled", BelvoLixIDCommonStaticAccessor.getFidoAuthEnabled());
			context.put("totpEnabled", BelvoLixIDCommonStaticAccessor.getTotpAuthEnabled());
			context.put("mailotpEnabled", BelvoLixIDCommonStaticAccessor.getMailotpAuthEnabled());
			context.put("passwordlessEnabled", BelvoLixIDCommonStaticAccessor.getPasswordlessAuthEnabled());
			// Reserved group names are lowercased, matching the case-insensitive comparisons in
			// the two helper checks below.
			context.put("PASSWORDLESSGROUPNAME", "PasswordlessAllowed".toLowerCase());
			context.put("TWOSTEPGROUPNAME", "2SASecSignIDAllowed".toLowerCase());
			context.put("MAILOTPGROUPNAME", "2SAMailOTPAllowed".toLowerCase());
			context.put("TOTPGROUPNAME", "2SATOTPAllowed".toLowerCase());
			context.put("FIDOGROUPNAME", "2SAFIDOAllowed".toLowerCase());
			context.put("req", request);
			// This entry is overwritten by the later groupLinkToAdd put, because the HashMap keeps
			// only the last value for a key; the later one uses the "name;dirid" form instead of
			// directory id 0.
			context.put("groupLinkToAdd", this.dataAccessor.getGroupLinkToAdd(groupName, 0L));

			context.put("isCreatedGroup", this.isCreatedGroup(groupName));
			context.put("isDeactivatedCreatedGroup", this.isDeactivatedCreatedGroup(groupName));
			
			context.put("groupLinkToAdd", new BelvoLixIDTemplateHelper().getGroupLinkToAdd(groupName + ";" + dirid));


			logger.debug("context map of view user filter: " + BelvoLixIDMappingUtils.toString(context));

			BelvoLixIDCharArrayWriter renderedTemplate = new BelvoLixIDCharArrayWriter();
			this.templateRenderer.render(this.viewGroupTemplate, context, renderedTemplate);

			// The wrapper merges the rendered section into the buffered page; its combined length
			// and text are then written through the real response.
			responseWrapper.inject(renderedTemplate);

			PrintWriter responseOutput = response.getWriter();
			response.setContentLength(responseWrapper.length());
			responseOutput.write(responseWrapper.toString());
			// Closing the writer completes the response, so nothing further can be written to it.
			responseOutput.close();

		} catch (Exception e){
			PrintWriter responseOutput = response.getWriter();
			response.setContentLength(responseWrapper.length());
			responseOutput.write(responseWrapper.toString());
			responseOutput.close();
		}
	}


	@Override
	public void init(FilterConfig filterConfig) throws ServletException {}


	@Override
	public void destroy() {}

	/**
	 * Case-insensitive match against five reserved group names; e.g. "2satotpallowed" and
	 * "2SATOTPALLOWED" both return true, while "developers" returns false.
	 */
	private Boolean isCreatedGroup(String groupName){
		if (groupName.toLowerCase().equals("PasswordlessAllowed".toLowerCase())){
			return true;
		} else if (groupName.toLowerCase().equals("2SASecSignIDAllowed".toLowerCase())){
			return true;
		} else if (groupName.toLowerCase().equals("2SAFIDOAllowed".toLowerCase())){
			return true;
		} else if (groupName.toLowerCase().equals("2SATOTPAllowed".toLowerCase())){
			return true;
		} else if (groupName.toLowerCase().equals("2SAMailOTPAllowed".toLowerCase())){
			return true;
		}
		return false;
	}

	/**
	 * True only for a reserved name whose method is switched off globally; e.g. "2SAFIDOAllowed"
	 * returns true when FIDO is disabled and false when it is enabled, and any other name returns
	 * false.
	 */
	private Boolean isDeactivatedCreatedGroup(String groupName){
		if (groupName.toLowerCase().equals("PasswordlessAllowed".toLowerCase()) && !BelvoLixIDCommonStaticAccessor.getPasswordlessAuthEnabled()){
			return true;
		} else if (groupName.toLowerCase().equals("2SASecSignIDAllowed".toLowerCase()) && !BelvoLixIDCommonStaticAccessor.getTwoStepAuthEnabled()){
			return true;
		} else if (groupName.toLowerCase().equals("2SAFIDOAllowed".toLowerCase()) && !BelvoLixIDCommonStaticAccessor.getFidoAuthEnabled()){
			return true;
		} else if (groupName.toLowerCase().equals("2SATOTPAllowed".toLowerCase()) && !BelvoLixIDCommonStaticAccessor.getTotpAuthEnabled()){
			return true;
		} else if (groupName.toLowerCase().equals("2SAMailOTPAllowed".toLowerCase()) && !BelvoLixIDCommonStaticAccessor.getMailotpAuthEnabled()){
			return true;
		}
		return false;
	}
}
