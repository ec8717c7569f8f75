/*
 * Adapts the plugin's shared data-accessor contract to Bamboo. Users, groups and their attributes
 * are read and written through the Crowd DirectoryManager for internal directories, and through a
 * Crowd REST client built per call for Crowd directories. Bamboo's user, permission, audit-log,
 * mail and Seraph services cover member paging, admin checks, logging, notifications and login
 * sessions. User lookups by name walk the directory list and return the first match; group keys
 * take the form "name;dirid" and user mapping keys "userKey:dirid". Per call,
 * BelvoLixIDCommonStaticAccessor.isSynchronizable decides which store holds 2FA data, and
 * updateAllMappings, changeToOneAttribute and changeToDirID move data between stores or key
 * formats.
 */
package com.belvolix.bamboo.accessor;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.bamboo.configuration.AdministrationConfiguration;
import com.atlassian.bamboo.exception.NotFoundException;
import com.atlassian.bamboo.exception.UnauthorisedException;
import com.atlassian.bamboo.persister.AuditLogService;
import com.atlassian.bamboo.security.BambooPermissionManager;
import com.atlassian.bamboo.spring.ComponentAccessor;
import com.atlassian.bamboo.user.BambooUserManager;
import com.atlassian.bamboo.user.authentication.BambooElevatedSecurityGuard;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.embedded.core.util.ConversionUtils;
import com.atlassian.crowd.exception.ApplicationNotFoundException;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.InvalidAuthenticationException;
import com.atlassian.crowd.exception.InvalidGroupException;
import com.atlassian.crowd.exception.MembershipAlreadyExistsException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.ReadOnlyGroupException;
import com.atlassian.crowd.exception.runtime.UserNotFoundException;
import com.atlassian.crowd.integration.rest.service.factory.RestCrowdClientFactory;
import com.atlassian.crowd.integration.rest.service.factory.RestCrowdHttpAuthenticationFactory;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.manager.directory.DirectoryPermissionException;
import com.atlassian.crowd.model.group.GroupTemplate;
import com.atlassian.crowd.model.group.GroupWithAttributes;
import com.atlassian.crowd.model.user.UserWithAttributes;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.builder.Restriction;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.restriction.MatchMode;
import com.atlassian.crowd.search.query.entity.restriction.PropertyUtils;
import com.atlassian.crowd.search.query.entity.restriction.TermRestriction;
import com.atlassian.crowd.search.query.entity.restriction.constants.GroupTermKeys;
import com.atlassian.crowd.search.query.entity.restriction.constants.UserTermKeys;
import com.atlassian.crowd.search.query.membership.MembershipQuery;
import com.atlassian.crowd.service.client.CrowdClient;
import com.atlassian.mail.Email;
import com.atlassian.mail.MailException;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.seraph.auth.Authenticator;
import com.atlassian.seraph.auth.AuthenticatorException;
import com.atlassian.seraph.config.SecurityConfigFactory;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.user.Group;
import com.atlassian.user.search.page.Pager;
import com.octo.captcha.service.image.ImageCaptchaService;
import com.belvolix.atlassian.common.accessor.BelvoLixIDCommonStaticAccessor;
import com.belvolix.atlassian.common.accessor.BelvoLixIDMappingExtractor;
import com.belvolix.atlassian.common.ao.BelvoLixIDGroup;
import com.belvolix.atlassian.common.ao.BelvoLixIDUsersActiveObject;
import com.belvolix.atlassian.common.data.BelvoLixID2FAActivatedSettings;
import com.belvolix.atlassian.common.data.BelvoLixID2FASettings;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTException;
import com.belvolix.atlassian.common.util.BelvoLixIDCommonConstants;
import com.belvolix.atlassian.common.util.BelvoLixIDMappingUtils;
import com.belvolix.bamboo.ao.BelvoLixIDUsers;
import com.belvolix.bamboo.servlet.filter.BelvoLixIDAuthenticationFilter;
import com.belvolix.bamboo.servlet.filter.BelvoLixIDPasswordLoginFilter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import javax.imageio.ImageIO;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.binary.Base64OutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bamboo implementation of the shared BelvoLixID data accessor. Users, groups and attributes are
 * read through the Crowd directory manager, through a Crowd REST client for Crowd directories, and
 * through Bamboo's user and permission managers.
 */
public class BelvoLixIDDataAccessor extends com.belvolix.atlassian.common.interfaces.BelvoLixIDDataAccessor {
    private static final Logger logger =
            LoggerFactory.getLogger(BelvoLixIDDataAccessor.class);
    /**
     * A Supplier that looks up the component by the bean name "imageCaptchaService" when get() is
     * called; prepareContextForCaptcha treats a null result as captcha being unavailable and
     * returns early.
     */
    private static final Supplier<ImageCaptchaService> IMAGE_CAPTCHA_SERVICE = ComponentAccessor.newLazyComponentReference("imageCaptchaService");

    @Override
    public List<Directory> getAllDirectories() {
        // Only active directories are kept, in the order the directory manager returns them.
        // Several methods walk this list, while getEmbeddedUserForUsername,
        // createGroupsWithSettings, findGroupsForTerm and changeToDirID call findAllDirectories
        // directly and so also see inactive directories.
        List<Directory> activatedDirs = new ArrayList<Directory>();
        List<Directory> allDirs = BelvoLixIDStaticAccessor.getDirectoryManager().findAllDirectories();
        for (Directory directory : allDirs) {
            if (directory.isActive()) {
                activatedDirs.add(directory);
            }
        }
        return activatedDirs;
    }

    @Override
    public Collection<String> findGroupMembersUsernames(long dirid, String groupname) throws DirectoryNotFoundException, OperationFailedException {
        // The search follows nested relationships, so users who reach the group through a subgroup
        // are included. startingAt(0) with returningAtMost(-1) asks for every result rather than
        // one page. The inform-group mail methods and getUsernamesForGroupname collect their
        // recipients through this method.
        MembershipQuery<String> query =
                QueryBuilder.queryFor(String.class, EntityDescriptor.user()).childrenOf(EntityDescriptor.group()).withName(groupname).startingAt(0).returningAtMost(-1);
        return BelvoLixIDStaticAccessor.getDirectoryManager().searchNestedGroupRelationships(dirid, query);
    }

    @Override
    public Collection<String> findAllUsernames(long dirid) throws DirectoryNotFoundException, OperationFailedException {
        // Returns every username of one directory as plain strings, with no restriction and no
        // paging limit.
        EntityQuery<String> query = QueryBuilder.queryFor(String.class, EntityDescriptor.user()).startingAt(0).returningAtMost(-1);
        return BelvoLixIDStaticAccessor.getDirectoryManager().searchUsers(dirid, query);
    }

    @Override
    public void deleteAllOptionsAndMappings() throws com.atlassian.crowd.exception.runtime.OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException {
        // Works in three stages: every plugin setting key is removed from the global settings,
        // then the five method groups are removed from each active directory, and finally the
        // stored per-user and per-group 2FA data is cleared through both
        // BelvoLixIDMappingExtractor and BelvoLixIDUsersActiveObject.
        PluginSettings globalPluginSettings = BelvoLixIDCommonStaticAccessor.getPluginSettingsFactory().createGlobalSettings();
        globalPluginSettings.remove("com.belvolix.allow.user.create");
        globalPluginSettings.remove("com.belvolix.allow.user.existing");
        globalPluginSettings.remove("com.belvolix.androidUrl");
        globalPluginSettings.remove("com.belvolix.cachedbaseurl");
        globalPluginSettings.remove("com.belvolix.crowdurl");
        globalPluginSettings.remove("com.belvolix.companyname");
        globalPluginSettings.remove("com.belvolix.customlogin");
        globalPluginSettings.remove("com.belvolix.customlogo");
        globalPluginSettings.remove("com.belvolix.accesstoken");
        globalPluginSettings.remove("com.belvolix.basicauth");
        globalPluginSettings.remove("com.belvolix.idserverurl.fallback");
        globalPluginSettings.remove("com.belvolix.fido.enabled");
        globalPluginSettings.remove("com.belvolix.autofillusername");
        globalPluginSettings.remove("com.belvolix.autofillmail");
        globalPluginSettings.remove("com.belvolix.autofillusernamecompany");
        globalPluginSettings.remove("com.belvolix.autofillpattern");
        globalPluginSettings.remove("com.belvolix.autofillpatternpattern");
        globalPluginSettings.remove("com.belvolix.firststart");
        globalPluginSettings.remove("com.belvolix.fromotp");
        globalPluginSettings.remove("com.belvolix.gitaccess.2fa.enabled");
        globalPluginSettings.remove("com.belvolix.gitaccess.block.user.without.secsignid");
        globalPluginSettings.remove("com.belvolix.gitaccess.enabled.for.group");
        globalPluginSettings.remove("com.belvolix.gitaccess.ipsafezone.enabled");
        globalPluginSettings.remove("com.belvolix.gitaccess.new2fa.required.after.hours");
        globalPluginSettings.remove("com.belvolix.gitaccess.protect.read.commands");
        globalPluginSettings.remove("com.belvolix.groups.created");
        globalPluginSettings.remove("com.belvolix.hidepasswordlesslink");
        globalPluginSettings.remove("com.belvolix.idserverurl");
        globalPluginSettings.remove("com.belvolix.inform.admin");
        globalPluginSettings.remove("com.belvolix.inform.group");
        globalPluginSettings.remove("com.belvolix.inform.user");
        globalPluginSettings.remove("com.belvolix.iOSUrl");
        globalPluginSettings.remove("com.belvolix.ldapattr");
        globalPluginSettings.remove("com.belvolix.ldapenable");
        globalPluginSettings.remove("com.belvolix.localenable");
        globalPluginSettings.remove("com.belvolix.logincolor");
        globalPluginSettings.remove("com.belvolix.logintitle");
        globalPluginSettings.remove("com.belvolix.loginsubtitle");
        globalPluginSettings.remove("com.belvolix.macOSUrl");
        globalPluginSettings.remove("com.belvolix.mailotp.enabled");
        globalPluginSettings.remove("com.belvolix.noaccesspass");
        globalPluginSettings.remove("com.belvolix.usefallback");
        globalPluginSettings.remove("com.belvolix.observe.group");
        globalPluginSettings.remove("com.belvolix.otpauth");
        globalPluginSettings.remove("com.belvolix.passwordless");
        globalPluginSettings.remove("com.belvolix.passwordless.enabled");
        globalPluginSettings.remove("com.belvolix.pinuser");
        globalPluginSettings.remove("com.belvolix.pinpassword");
        globalPluginSettings.remove("com.belvolix.resetcrowd");
        globalPluginSettings.remove("com.belvolix.safezone");
        globalPluginSettings.remove("com.belvolix.safezonerange");
        globalPluginSettings.remove("com.belvolix.secsignauth");
        globalPluginSettings.remove("com.belvolix.belvolix.enabled");
        globalPluginSettings.remove("com.belvolix.secsignid");
        globalPluginSettings.remove("com.belvolix.servicedesk");
        globalPluginSettings.remove("com.belvolix.servicedesk.2fa");
        globalPluginSettings.remove("com.belvolix.servicedeskgroup");
        globalPluginSettings.remove("com.belvolix.servicename");
        globalPluginSettings.remove("com.belvolix.sessiontimeout");
        globalPluginSettings.remove("com.belvolix.sessiontimeout.duration");
        globalPluginSettings.remove("com.belvolix.synchid");
        globalPluginSettings.remove("com.belvolix.synchwrite");
        globalPluginSettings.remove("com.belvolix.telemetry");
        globalPluginSettings.remove("com.belvolix.totp");
        globalPluginSettings.remove("com.belvolix.totp.enabled");
        globalPluginSettings.remove("com.belvolix.trustdevice");
        globalPluginSettings.remove("com.belvolix.trustdevice.duration");
        globalPluginSettings.remove("com.belvolix.twostep");
        globalPluginSettings.remove("com.belvolix.usefallback");
        globalPluginSettings.remove("com.belvolix.crowdnewlogin");
        globalPluginSettings.remove("com.belvolix.userchange");
        globalPluginSettings.remove("com.belvolix.userestore");
        globalPluginSettings.remove("com.belvolix.whitelist");
        globalPluginSettings.remove("com.belvolix.windowsUrl");
        globalPluginSettings.remove("com.belvolix.writeldap");
        // These two keys sit outside the com.belvolix prefix but belong to the same plugin state,
        // so they are cleared together with the rest.
        globalPluginSettings.remove("fixFor4_5_0_groups_started");
        globalPluginSettings.remove("fixFor4_5_0_groups_done");
        try {
            // Each group removal has its own try block with empty catches. A group that is missing
            // or read-only, or a directory that rejects the change, therefore does not stop
            // removal of the remaining groups or directories.
            List<Directory> dirs = getAllDirectories();
            for (Directory directory : dirs) {
                try {
                    // The group names here must match those created by createGroupsWithSettings
                    // and checked by checkGroupsCreated; a group created under another name would
                    // survive this cleanup.
                    BelvoLixIDStaticAccessor.getDirectoryManager().removeGroup(directory.getId().longValue(), "PasswordlessAllowed");
                } catch (DirectoryPermissionException directoryPermissionException) {
                } catch (OperationFailedException operationFailedException) {
                } catch (GroupNotFoundException groupNotFoundException) {
                } catch (DirectoryNotFoundException directoryNotFoundException) {
                } catch (ReadOnlyGroupException readOnlyGroupException) {
                }
                try {
                    BelvoLixIDStaticAccessor.getDirectoryManager().removeGroup(directory.getId().longValue(), "2SASecSignIDAllowed");
                } catch (DirectoryPermissionException directoryPermissionException) {
                } catch (OperationFailedException operationFailedException) {
                } catch (GroupNotFoundException groupNotFoundException) {
                } catch (DirectoryNotFoundException directoryNotFoundException) {
                } catch (ReadOnlyGroupException readOnlyGroupException) {
                }
                try {
                    BelvoLixIDStaticAccessor.getDirectoryManager().removeGroup(directory.getId().longValue(), "2SAMailOTPAllowed");
                } catch (DirectoryPermissionException directoryPermissionException) {
                } catch (OperationFailedException operationFailedException) {
                } catch (GroupNotFoundException groupNotFoundException) {
                } catch (DirectoryNotFoundException directoryNotFoundException) {
                } catch (ReadOnlyGroupException readOnlyGroupException) {
                }
                try {
                    BelvoLixIDStaticAccessor.getDirectoryManager().removeGroup(directory.getId().longValue(), "2SATOTPAllowed");
                } catch (DirectoryPermissionException directoryPermissionException) {
                } catch (OperationFailedException operationFailedException) {
                } catch (GroupNotFoundException groupNotFoundException) {
                } catch (DirectoryNotFoundException directoryNotFoundException) {
                } catch (ReadOnlyGroupException readOnlyGroupException) {
                }
                try {
                    BelvoLixIDStaticAccessor.getDirectoryManager().removeGroup(directory.getId().longValue(), "2SAFIDOAllowed");
                } catch (DirectoryPermissionException directoryPermissionException) {
                } catch (OperationFailedException operationFailedException) {
                } catch (GroupNotFoundException groupNotFoundException) {
                } catch (DirectoryNotFoundException directoryNotFoundException) {
                } catch (ReadOnlyGroupException readOnlyGroupException) {
                }
            }
            // Stored 2FA data is cleared only after the group loop. An exception from one of these
            // five calls skips the calls after it and is logged below, while the settings and
            // groups already removed stay removed.
            BelvoLixIDMappingExtractor.deleteAllUser2FASettings();
            BelvoLixIDMappingExtractor.deleteLocalMappings();
            BelvoLixIDMappingExtractor.deleteAllOldGroup2FASettings();
            BelvoLixIDUsersActiveObject.deleteLocalMappings();
            BelvoLixIDUsersActiveObject.deleteAllGroup2FASettings();
        } catch (DirectoryPermissionException e) {
            logger.error("DirectoryPermissionException on deleteAllOptionsAndMappings");
            logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
        } catch (OperationFailedException e) {
            logger.error("OperationFailedException on deleteAllOptionsAndMappings");
            logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
        } catch (InvalidAuthenticationException e) {
            logger.error("InvalidAuthenticationException on deleteAllOptionsAndMappings");
            logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
        } catch (ApplicationPermissionException e) {
            logger.error("ApplicationPermissionException on deleteAllOptionsAndMappings");
            logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
        } catch (UserNotFoundException e) {
            logger.error("UserNotFoundException on deleteAllOptionsAndMappings");
            logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
        } catch (DirectoryNotFoundException e) {
            logger.error("DirectoryNotFoundException on deleteAllOptionsAndMappings");
            logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
        } catch (com.atlassian.crowd.exception.UserNotFoundException e) {
            logger.error("UserNotFoundException on deleteAllOptionsAndMappings");
            logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
        }
    }

    @Override
    public String getAllOptionsAsString() {
        // Builds one "key : value" entry per setting, each ended by "%0A", the URL-encoded line
        // feed, so the text splits into separate lines once it is URL-decoded.
        StringBuilder answer = new StringBuilder();
        answer.append("com.belvolix.idserverurl : " + BelvoLixIDCommonStaticAccessor.getBelvoLixIdServerUrl() + "%0A");
        answer.append("com.belvolix.usefallback : " + BelvoLixIDCommonStaticAccessor.getUseFallback() + "%0A");
        answer.append("com.belvolix.idserverurl.fallback : " + BelvoLixIDCommonStaticAccessor.getFallbackBelvoLixIdServerUrl() + "%0A");
        answer.append("com.belvolix.companyname : " + BelvoLixIDCommonStaticAccessor.getCompanyName() + "%0A");
        answer.append("com.belvolix.servicename : " + BelvoLixIDCommonStaticAccessor.getServiceName() + "%0A");
        // This entry shows the live value from getBaseUrl, not a stored setting.
        answer.append("com.belvolix.cachedbaseurl : " + getBaseUrl() + "%0A");
        answer.append("com.belvolix.userestore : " + BelvoLixIDCommonStaticAccessor.getUseRestore() + "%0A");
        answer.append("com.belvolix.noaccesspass : " + BelvoLixIDCommonStaticAccessor.getNoAccessPass() + "%0A");
        answer.append("com.belvolix.hidepasswordlesslink : " + BelvoLixIDCommonStaticAccessor.getHidePasswordlessLink() + "%0A");
        answer.append("com.belvolix.resetcrowd : " + BelvoLixIDCommonStaticAccessor.getResetOnCrowd() + "%0A");
        answer.append("com.belvolix.crowdurl : " + BelvoLixIDCommonStaticAccessor.getCrowdBaseUrl() + "%0A");
        answer.append("com.belvolix.groups.created : " + BelvoLixIDCommonStaticAccessor.getGroupsCreated() + "%0A");
        answer.append("com.belvolix.inform.admin : " + BelvoLixIDCommonStaticAccessor.getInformAdmin() + "%0A");
        answer.append("com.belvolix.inform.group : " + BelvoLixIDCommonStaticAccessor.getInformGroup() + "%0A");
        answer.append("com.belvolix.observe.group : " + BelvoLixIDCommonStaticAccessor.getObserveGroup() + "%0A");
        answer.append("com.belvolix.inform.user : " + BelvoLixIDCommonStaticAccessor.getInformUser() + "%0A");
        answer.append("com.belvolix.autofillusername : " + BelvoLixIDCommonStaticAccessor.getAutoFillUsername() + "%0A");
        answer.append("com.belvolix.autofillusernamecompany : " + BelvoLixIDCommonStaticAccessor.getAutoFillUsernameCompany() + "%0A");
        answer
                .append("com.belvolix.autofillmail : " + BelvoLixIDCommonStaticAccessor.getAutoFillMail() + "%0A");
        answer.append("com.belvolix.autofillpattern : " + BelvoLixIDCommonStaticAccessor.getAutoFillPattern() + "%0A");
        answer.append("com.belvolix.autofillpatternpattern : " + BelvoLixIDCommonStaticAccessor.getAutoFillPatternPattern() + "%0A");
        answer.append("com.belvolix.allow.user.create : " + BelvoLixIDCommonStaticAccessor.getAllowUserCreate() + "%0A");
        answer.append("com.belvolix.allow.user.existing : " + BelvoLixIDCommonStaticAccessor.getAllowUserExisting() + "%0A");
        answer.append("com.belvolix.basicauth : " + BelvoLixIDCommonStaticAccessor.isBasicAuthDisabled() + "%0A");
        answer.append("com.belvolix.accesstoken : " + BelvoLixIDCommonStaticAccessor.isAccessTokenDisabled() + "%0A");
        // Boolean.valueOf turns the whitelist's text into true only when that text is "true" in
        // any letter case; any other content, such as a list of entries, prints false.
        answer.append("com.belvolix.whitelist : " + Boolean.valueOf(BelvoLixIDCommonStaticAccessor.getWhiteList().toString()) + "%0A");
        answer.append("com.belvolix.safezone : " + BelvoLixIDCommonStaticAccessor.getSafeZone() + "%0A");
        answer.append("com.belvolix.safezonerange : " + BelvoLixIDCommonStaticAccessor.getIPRanges() + "%0A");
        answer.append("com.belvolix.userchange : " + BelvoLixIDCommonStaticAccessor.getUserChange() + "%0A");
        answer.append("com.belvolix.customlogin : " + BelvoLixIDCommonStaticAccessor.getCustomLogin() + "%0A");
        answer.append("com.belvolix.logincolor : " + BelvoLixIDCommonStaticAccessor.getLoginColor() + "%0A");
        answer.append("com.belvolix.crowdnewlogin : " + BelvoLixIDCommonStaticAccessor.getUseNewCrowdLogin() + "%0A");
        answer.append("com.belvolix.logintitle : " + BelvoLixIDCommonStaticAccessor.getLoginTitle() + "%0A");
        answer.append("com.belvolix.loginsubtitle : " + BelvoLixIDCommonStaticAccessor.getLoginSubtitle() + "%0A");
        answer.append("com.belvolix.customlogo : " + BelvoLixIDCommonStaticAccessor.getCustomLogo() + "%0A");
        answer.append("com.belvolix.sessiontimeout : " + BelvoLixIDCommonStaticAccessor.getSessionTimeoutEnabled() + "%0A");
        answer.append("com.belvolix.sessiontimeout.duration : " + BelvoLixIDCommonStaticAccessor.getSessionTimeoutDuration() + "%0A");
        answer.append("com.belvolix.trustdevice : " + BelvoLixIDCommonStaticAccessor.getTrustDeviceEnabled() + "%0A");
        answer.append("com.belvolix.trustdevice.duration : " + BelvoLixIDCommonStaticAccessor.getTrustDeviceDuration() + "%0A");
        answer.append("com.belvolix.synchid : " + BelvoLixIDCommonStaticAccessor.getTrustDeviceEnabled() + "%0A");
        answer.append("com.belvolix.synchwrite : " + BelvoLixIDCommonStaticAccessor.getTrustDeviceDuration() + "%0A");
        answer.append("com.belvolix.belvolix.enabled : " + BelvoLixIDCommonStaticAccessor.getTwoStepAuthEnabled() +
                "%0A");
        answer.append("com.belvolix.fido.enabled : " + BelvoLixIDCommonStaticAccessor.getFidoAuthEnabled() + "%0A");
        answer.append("com.belvolix.totp.enabled : " + BelvoLixIDCommonStaticAccessor.getTotpAuthEnabled() + "%0A");
        answer.append("com.belvolix.mailotp.enabled : " + BelvoLixIDCommonStaticAccessor.getMailotpAuthEnabled() +
                "%0A");
        answer.append("com.belvolix.passwordless.enabled : " + BelvoLixIDCommonStaticAccessor.getPasswordlessAuthEnabled() +
                "%0A");
        // Each of the three blocks adds its keys only when getApplication returns that exact
        // product name; the comparison is case-sensitive.
        if (getApplication().equals("Crowd")) {
            answer.append("com.belvolix.localenable : " + BelvoLixIDCommonStaticAccessor.getLocalEnable() + "%0A");
            answer.append("com.belvolix.ldapenable : " + BelvoLixIDCommonStaticAccessor.getLDAPEnable() + "%0A");
            answer.append("com.belvolix.ldapattr : " + BelvoLixIDCommonStaticAccessor.getLDAPBelvoLixIDAttr() + "%0A");
            answer.append("com.belvolix.writeldap : " + BelvoLixIDCommonStaticAccessor.getWriteLDAPEnable() + "%0A");
        }
        if (getApplication().equals("Jira")) {
            answer.append("com.belvolix.servicedesk.2fa : " + BelvoLixIDCommonStaticAccessor.getServiceDesk2FA() + "%0A");
            answer.append("com.belvolix.servicedeskgroup : " + BelvoLixIDCommonStaticAccessor.getServiceDeskGroups() + "%0A");
            answer.append("com.belvolix.servicedesk : " + BelvoLixIDCommonStaticAccessor.getServiceDesk() + "%0A");
        }
        if (getApplication().equals("Bitbucket")) {
            answer.append("com.belvolix.gitaccess.2fa.enabled : " + BelvoLixIDCommonStaticAccessor.getGitAccessSecuredBy2FA() + "%0A");
            answer.append("com.belvolix.gitaccess.enabled.for.group : " +
                    Boolean.valueOf(BelvoLixIDCommonStaticAccessor.getGitAccessEnabledForGroups()) + "%0A");
            answer.append("com.belvolix.gitaccess.ipsafezone.enabled : " +
                    BelvoLixIDCommonStaticAccessor.getGitAccessIPSafeZoneEnabled() + "%0A");
            answer.append("com.belvolix.gitaccess.new2fa.required.after.hours : " +
                    BelvoLixIDCommonStaticAccessor.getGitAccessNew2FARequiredAfterHours() + "%0A");
            answer.append("com.belvolix.gitaccess.protect.read.commands : " +
                    BelvoLixIDCommonStaticAccessor.getGitAccessProtectReadAccessBy2FA() + "%0A");
        }
        // Lists the type of every active directory, each followed by a comma. For example, one
        // internal and one Crowd directory give "Used directories: {INTERNAL,CROWD,}%0A".
        answer.append("Used directories: {");
        List<Directory> dirs = getAllDirectories();
        for (Directory directory : dirs)
            answer.append(directory.getType().name() + ",");
        answer.append("}%0A");
        return answer.toString();
    }

    @Override
    public User getUserForKeyFirst(String userKey) throws OperationFailedException {
        // Returns the user from the first active directory that knows the name; a missing user or
        // directory there moves on to the next one. OperationFailedException goes to the caller,
        // and null means no active directory has the user.
        List<Directory> dirs = getAllDirectories();
        for (Directory directory : dirs) {
            try {
                return BelvoLixIDStaticAccessor.getDirectoryManager().findUserByName(directory.getId().longValue(), userKey);
            } catch (com.atlassian.crowd.exception.UserNotFoundException userNotFoundException) {
            } catch (DirectoryNotFoundException directoryNotFoundException) {
            }
        }
        return null;
    }

    @Override
    public User getUserForKey(String userKey, long dirid) throws DirectoryNotFoundException, OperationFailedException, UserNotFoundException {
        // dirid does not narrow the search: the lookup goes through every directory, active or
        // not, and returns the first match or null, never throwing the declared not-found
        // exceptions.
        return getEmbeddedUserForUsername(userKey);
    }

    private User getEmbeddedUserForUsername(String userKey) {
        // Walks findAllDirectories, so inactive directories are searched too, unlike
        // getUserForKeyFirst. Every lookup failure, including OperationFailedException, is
        // swallowed per directory, and null comes back when no directory yields the user.
        List<Directory> dirs = BelvoLixIDStaticAccessor.getDirectoryManager().findAllDirectories();
        for (Directory directory : dirs) {
            try {
                com.atlassian.crowd.model.user.User user =
                        BelvoLixIDStaticAccessor.getDirectoryManager().findUserByName(directory.getId().longValue(), userKey);
                // A null result is treated like a miss, and the next directory is tried.
                if (user == null)
                    continue;
                return user;
            } catch (UserNotFoundException cause) {
            } catch (com.atlassian.crowd.exception.UserNotFoundException cause) {
            } catch (DirectoryNotFoundException cause) {
            } catch (OperationFailedException cause) {
            }
        }
        return null;
    }

    @Override
    public String getUserKeyForUsername(String username) {
        // User keys are taken to be usernames here, so this method and getUsernameForUserKey both
        // return their argument unchanged. Mapping keys such as "name:dirid" therefore start with
        // the plain username.
        return username;
    }

    @Override
    public String getApplication() {
        // This product name is compared by getAllOptionsAsString when it decides which
        // application-specific keys to print.
        return "Bamboo";
    }

    @Override
    public List<String> getGroups(int page, long dirid) throws DirectoryNotFoundException, OperationFailedException {
        // Pages are 1-based and hold 10 groups. Page 3 starts at offset (3 - 1) * 10 = 20 and
        // returns at most 10 names. page must be at least 1, or the offset becomes negative.
        int groupsPerPage = 10;
        List<String> groups = new ArrayList<String>();
        Set<String> _searchGroupSet = new LinkedHashSet<String>();
        EntityQuery<String> query = QueryBuilder.queryFor(String.class, EntityDescriptor.group()).startingAt((page - 1) * groupsPerPage).returningAtMost(groupsPerPage);
        // The LinkedHashSet drops repeated names while keeping the directory's order, before the
        // list is passed on for directory tagging and escaping.
        _searchGroupSet.addAll(BelvoLixIDStaticAccessor.getDirectoryManager().searchGroups(dirid, query));
        groups.addAll(_searchGroupSet);
        groups = BelvoLixIDMappingUtils.fixGroupListForDirIDAndEscape(groups, dirid);
        return groups;
    }


    @Override
    public int getPagesGroup(long dirid) throws DirectoryNotFoundException, OperationFailedException {
        int groupsPerPage = 10;
        // Counts all groups of the directory and rounds up to whole pages of 10. For example, 25
        // groups give 25 / 10 + 1 = 3 pages, 20 give exactly 2, and an empty directory gives 0.
        EntityQuery<String> query = QueryBuilder.queryFor(String.class, EntityDescriptor.group()).startingAt(0).returningAtMost(-1);
        int fullSize = BelvoLixIDStaticAccessor.getDirectoryManager().searchGroups(dirid, query).size();
        if (fullSize % groupsPerPage == 0) {
            return fullSize / groupsPerPage;
        }
        return fullSize / groupsPerPage + 1;
    }

    @Override
    public String getVersion() {
        // Reads the version of the plugin registered under the key "com.belvolix.secsignid-bamboo"
        // and returns it as text.
        return String.valueOf(BelvoLixIDStaticAccessor.getPluginAccessor().getPlugin("com.belvolix.secsignid-bamboo").getPluginInformation().getVersion());
    }

    @Override
    public void deleteLocalMappings() throws DirectoryPermissionException, OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException {
        // Local mappings are deleted only while synchronised writing is off; with it on, the call
        // changes nothing.
        if (!BelvoLixIDCommonStaticAccessor.isSynchronizableWrite())
            BelvoLixIDMappingExtractor.deleteLocalMappings();
    }

    @Override
    public List<User> getUsersByGroup(long dirid, String groupName, int page) throws DirectoryNotFoundException, OperationFailedException {
        // Membership comes from Bamboo's user manager by group name, so dirid is not consulted.
        // Pages are 1-based with 10 users. With 23 members, page 2 takes indexes 10 to 19 because
        // 23 > 20, and page 3 takes 20 to 22 because 23 is not greater than 30. The page must lie
        // between 1 and getPagesForGroup, since subList rejects a start index beyond the list.
        int userPerPage = 10;
        List<User> result = new ArrayList<User>();
        Group group = BelvoLixIDStaticAccessor.getBambooUserManager().getGroup(groupName);
        List<String> memberStrings = BelvoLixIDStaticAccessor.getBambooUserManager().getMemberNamesAsList(group);
        if (!memberStrings.isEmpty()) {
            List<String> subList;
            if (memberStrings.size() > page * userPerPage) {
                subList = memberStrings.subList((page - 1) * userPerPage, page * userPerPage);
            } else {
                subList = memberStrings.subList((page - 1) * userPerPage, memberStrings.size());
            }
            for (String memberName : subList) {
                // Each name is resolved across all directories; a name that no directory resolves
                // adds a null entry to the result.
                result.add(getEmbeddedUserForUsername(memberName));
            }
        }
        return result;
    }

    @Override
    public List<User> getUsersBySearchKey(String _searchKey) throws DirectoryNotFoundException, OperationFailedException {
        int userPerPage = 10;
        List<User> _searchUsers = new ArrayList<User>();
        // Results are keyed by user key, and the containsKey checks keep the first user found for
        // a name. Earlier directories, and within one directory the username search, therefore win
        // over later hits.
        HashMap<String, User> _searchUsersSet = new HashMap<String, User>();
        Collection<User> foundUsers;
        List<Directory> dirs = getAllDirectories();
        // In synchronised mode the BelvoLixID is searched as the "secsignid" user attribute in the
        // directories. Otherwise it is searched in the ActiveObjects table.
        if (BelvoLixIDCommonStaticAccessor.isSynchronizable()) {
            // Matches usernames that contain the key anywhere, not only as a prefix, and sets no
            // result limit.
            EntityQuery<User> query =
                    QueryBuilder.queryFor(User.class, EntityDescriptor.user()).with(Restriction.on(UserTermKeys.USERNAME).containing(_searchKey))
                            .startingAt(0).returningAtMost(-1);
            EntityQuery<User> query2 =
                    QueryBuilder.queryFor(User.class, EntityDescriptor.user()).with(Restriction.on(PropertyUtils.ofTypeString("secsignid"))
                            .containing(_searchKey)).startingAt(0).returningAtMost(-1);
            for (Directory dir : dirs) {
                foundUsers = BelvoLixIDStaticAccessor.getDirectoryManager().searchUsers(dir.getId().longValue(), query);
                for (User user : foundUsers) {
                    // The key comes from getUserKeyForUsername so both searches share one key
                    // space and a user found by name and by attribute is kept once.
                    if (!_searchUsersSet.containsKey(getUserKeyForUsername(user.getName())))
                        _searchUsersSet.put(getUserKeyForUsername(user.getName()), user);
                }
                foundUsers = BelvoLixIDStaticAccessor.getDirectoryManager().searchUsers(dir.getId().longValue(), query2);
                for (User user : foundUsers) {
                    if (!_searchUsersSet.containsKey(getUserKeyForUsername(user.getName())))
                        _searchUsersSet.put(getUserKeyForUsername(user.getName()), user);
                }
            }
        } else {
            EntityQuery<User> query =
                    QueryBuilder.queryFor(User.class, EntityDescriptor.user()).with(Restriction.on(UserTermKeys.USERNAME).containing(_searchKey))
                            .startingAt(0).returningAtMost(-1);
            for (Directory dir : dirs) {
                // Searches usernames in this directory before the ActiveObjects lookup, so a
                // directory hit takes precedence in the map.
                List<User> foundUsers1 = BelvoLixIDStaticAccessor.getDirectoryManager().searchUsers(dir.getId().longValue(), query);
                for (User user : foundUsers1) {
                    if (!_searchUsersSet.containsKey(getUserKeyForUsername(user.getName())))
                        _searchUsersSet.put(getUserKeyForUsername(user.getName()), user);
                }
                // The ActiveObjects lookup does not depend on the directory, so it runs once per
                // directory with the same key; repeated hits are dropped by the map check.
                foundUsers1 = BelvoLixIDUsersActiveObject.findUsersForKey(_searchKey);
                for (User user : foundUsers1) {
                    if (!_searchUsersSet.containsKey(getUserKeyForUsername(user.getName())))
                        _searchUsersSet.put(getUserKeyForUsername(user.getName()), user);
                }
            }
        }
        _searchUsers = new ArrayList<User>(_searchUsersSet.values());
        // An empty list is returned unsorted. Otherwise users are ordered by lower-cased username,
        // and the comparator places null entries after all users.
        if (_searchUsers.size() != 0)
            Collections.sort(_searchUsers, new Comparator<User>() {
                @Override
                public int compare(User user1, User user2) {
                    if (user1 == null)
                        return 1;
                    if (user2 == null)
                        return -1;
                    return user1.getName().toLowerCase().compareTo(user2.getName().toLowerCase());
                }
            });
        return _searchUsers;
    }

    public String getServiceName() {
        String serviceName = null;
        // Uses the stored service name when it is present and non-empty. Otherwise it falls back
        // to the company name followed by " JIRA", so company "X" gives "X JIRA".
        PluginSettings globalPluginSettings = BelvoLixIDCommonStaticAccessor.getPluginSettingsFactory().createGlobalSettings();
        Object value = globalPluginSettings.get("com.belvolix.servicename");
        if (value != null)
            serviceName = value.toString();
        if (serviceName == null || serviceName.length() < 1)
            serviceName = BelvoLixIDCommonStaticAccessor.getCompanyName() + " JIRA";
        return serviceName;
    }

    @Override
    public long getPagesForGroup(long _chosenDir, String _groupName) throws DirectoryNotFoundException, OperationFailedException {
        // Uses the same rounding as getPagesGroup, but over the group's members from Bamboo's user
        // manager, and _chosenDir is not consulted. For example, 10 members give 1 page, and 11
        // give 11 / 10 + 1 = 2.
        int userPerPage = 10;
        int res = 0;
        Group group = BelvoLixIDStaticAccessor.getBambooUserManager().getGroup(_groupName);
        List<String> memberStrings = BelvoLixIDStaticAccessor.getBambooUserManager().getMemberNamesAsList(group);
        res = memberStrings.size();
        if (res % userPerPage != 0)
            return (res / userPerPage + 1);
        return (res / userPerPage);
    }

    @Override
    public boolean isChangeable(User user) {
        // Every user is reported as changeable.
        return true;
    }

    @Override
    public void updateAllMappings(boolean synchronizable, boolean synchwrite) throws DirectoryPermissionException, OperationFailedException, ApplicationPermissionException, InvalidAuthenticationException, DirectoryNotFoundException, GroupNotFoundException, com.atlassian.crowd.exception.UserNotFoundException {
        // Reads every user's current BelvoLixID mapping before either store is cleared, then
        // rewrites it into one store. Keys have the form "userKey:dirid" and are split at the
        // first colon, so "builder:10000" gives user key "builder" and directory 10000. The text
        // after the colon must be a plain number for Long.parseLong.
        List<User> allUsers = BelvoLixIDMappingExtractor.getAllUsers();
        Map<String, String[]> belvoLixIdMapping = getBelvoLixIDMappingForUsers(allUsers);
        // With both flags set, the ActiveObjects mappings are cleared and every entry is saved
        // through BelvoLixIDMappingExtractor. With synchronizable off, the extractor's local
        // mappings are cleared and every entry is saved through BelvoLixIDUsersActiveObject.
        // Synchronizable with synchwrite off changes nothing.
        if (synchronizable && synchwrite) {
            BelvoLixIDUsersActiveObject.deleteAllMappings();
            for (Map.Entry<String, String[]> entry : belvoLixIdMapping.entrySet()) {
                String fullKey = entry.getKey();
                int dividerIndex = fullKey.indexOf(":");
                String diridString = fullKey.substring(dividerIndex + 1);
                long dirID = Long.parseLong(diridString);
                String userKey = fullKey.substring(0, dividerIndex);
                // BelvoLixIDMappingUtils.getBelvoLixIdString turns the stored array value back
                // into the single string the save call expects.
                BelvoLixIDMappingExtractor.saveBelvoLixIDForUserKey(userKey, dirID, BelvoLixIDMappingUtils.getBelvoLixIdString(entry.getValue()));
            }
        } else if (!synchronizable) {
            BelvoLixIDMappingExtractor.deleteLocalMappings();
            for (Map.Entry<String, String[]> entry : belvoLixIdMapping.entrySet()) {
                String fullKey = entry.getKey();
                int dividerIndex = fullKey.indexOf(":");
                String diridString = fullKey.substring(dividerIndex + 1);
                long dirID = Long.parseLong(diridString);
                String userKey = fullKey.substring(0, dividerIndex);
                BelvoLixIDUsersActiveObject.saveBelvoLixIDForUserKey(userKey, dirID, BelvoLixIDMappingUtils.getBelvoLixIdString(entry.getValue()));
            }
        }
    }

    @Override
    public String getUsernameForUserKey(String userKey) {
        return userKey;
    }

    @Override
    public String getUserProfileLink(User appUser, String baseUrl) {
        // The baseUrl argument is ignored, and the live base URL is used. A null user yields the
        // placeholder "#" instead of a profile link.
        if (appUser != null)
            return getBaseUrl() + "/admin/user/viewUser.action?username=" + appUser.getName();
        return "#";
    }

    @Override
    public String getBaseUrl() {
        // The administration configuration is looked up in the Spring container on each call
        // rather than held in a field.
        AdministrationConfiguration adminConfig = (AdministrationConfiguration) ContainerManager.getComponent("administrationConfiguration");
        return adminConfig.getBaseUrl();
    }

    @Override
    public String getEmailForUserKey(String username, long dirid) throws UserNotFoundException, ApplicationNotFoundException, OperationFailedException, DirectoryNotFoundException {
        // dirid is ignored, and the name is resolved across all directories; the user must exist
        // in some directory for an address to be read.
        User user = getEmbeddedUserForUsername(username);
        return user.getEmailAddress();
    }

    @Override
    public User getUserCurrentlyLoggedIn() {
        // The authentication context's user is resolved again by name through the directories, so
        // callers get a Crowd User. Null means nobody is logged in or the name is found in no
        // directory.
        if (BelvoLixIDStaticAccessor.getBambooAuthenticationContext().getUser() != null) {
            String userKey = BelvoLixIDStaticAccessor.getBambooAuthenticationContext().getUser().getName();
            return getEmbeddedUserForUsername(userKey);
        }
        return null;
    }

    @Override
    public Boolean canWrite() {
        // Write access is always reported as available.
        return Boolean.TRUE;
    }

    @Override
    public HashMap<String, Object> getAuthenticatorContextMap(HttpServletRequest httpServletReq) {
        HashMap<String, Object> context = new HashMap<String, Object>();
        context.put("req", httpServletReq);
        // The return target comes from "returnUrl" and, when that is missing or empty, from
        // "os_destination". The chosen value, possibly null, is stored under all three keys alike.
        String returnUrl = httpServletReq.getParameter("returnUrl");
        if (returnUrl == null || returnUrl.length() < 1)
            returnUrl = httpServletReq.getParameter("os_destination");
        context.put("returnUrl", returnUrl);
        context.put("os_destination", returnUrl);
        context.put("originalurl", returnUrl);
        return context;
    }

    /**
     * Holds the credentials pulled from a login request by extractUserPasswordPair; its fields are
     * final and set once in the constructor.
     */
    private class BelvoLixIDUserPwdPair {
        final String userName;
        final String password;
        final boolean persistent;

        public BelvoLixIDUserPwdPair(String user, String password, boolean persistent) {
            this.userName = user;
            this.password = password;
            this.persistent = persistent;
        }


        @Override
        public String toString() {
            return "(user: " + this.userName + ",pwd: " + this.password + ", pers: " + this.persistent + ")";
        }
    }

    /**
     * The "belvolix_" parameters are used only when both standard parameters are missing. The
     * username is lower-cased, and a username that is missing in both places stays null.
     */
    protected BelvoLixIDUserPwdPair extractUserPasswordPair(HttpServletRequest httpServletReq) {
        String userName = httpServletReq.getParameter("os_username");
        String password = httpServletReq.getParameter("os_password");
        boolean persistent = Boolean.getBoolean(httpServletReq.getParameter("os_cookie"));


        // If only one standard parameter is sent, the other stays null and the prefixed parameters
        // are not read.
        if (userName == null && password == null) {
            userName = httpServletReq.getParameter("belvolix_os_username");
            password = httpServletReq.getParameter("belvolix_os_password");
        }


        if (userName != null) {
            // Lower-casing happens after the fallback, so it applies to names from either
            // parameter source; the password is left as sent.
            userName = userName.toLowerCase();

        }

        return new BelvoLixIDUserPwdPair(userName, password, persistent);
    }

    @Override
    public String loginWithUsernameAndPassword(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) {
        // A new filter is built for each call and is given the servlet context before login runs;
        // its result string is returned unchanged.
        BelvoLixIDPasswordLoginFilter passwordLoginFilter = new BelvoLixIDPasswordLoginFilter();
        passwordLoginFilter.setServletContext(servletContext);
        return passwordLoginFilter.login(request, response);
    }

    /**
     * Prefers "belvolix_os_username" and falls back to "username". Both are trimmed. Returns null
     * if neither is present or the request is null.
     */
    private String getUserNameFromRequest(HttpServletRequest request) {
        if (request == null)
            return null;

        String username = request.getParameter("belvolix_os_username");
        if (username == null) {

            if (request.getParameter("username") != null) {
                username = request.getParameter("username").trim();
                logger.warn(
                        "Got username from parameter 'username' but expected to be parameter 'belvolix_os_username'. Request contains parameter: " +
                                BelvoLixIDMappingUtils.toString(request.getParameterMap()));
            } else {
                logger.error(
                        "Could not get username from parameter 'belvolix_os_username'. Request contains parameter: " +
                                BelvoLixIDMappingUtils.toString(request.getParameterMap()));
            }
        } else {
            username = username.trim();
        }
        return username;
    }

    @Override
    public String checkLoginWithUsernameAndPassword(HttpServletRequest request, HttpServletResponse httpServletResponse, ServletContext servletContext) {
        // The filter's boolean is mapped to "success" or "error". An AuthenticatorException is
        // logged without its stack trace and also yields "error", so callers get one of these two
        // strings unless an unchecked exception escapes.
        BelvoLixIDPasswordLoginFilter passwordLoginFilter = new BelvoLixIDPasswordLoginFilter();
        passwordLoginFilter.setServletContext(servletContext);
        try {
            boolean checkSuccess = passwordLoginFilter.checkLogin(request, httpServletResponse);
            if (!checkSuccess)
                return "error";
            return "success";
        } catch (AuthenticatorException e) {

            logger.error("AuthenticatorException on checkLogin for checkLoginWithUsernameAndPassword");
            return "error";
        }
    }

    @Override
    public boolean checkForElevatedSecurityCheck(HttpServletRequest httpServletReq, HttpServletResponse httpServletResp) {
        // Delegates to Bamboo's elevated security guard, which decides from the request alone; the
        // response is not used.
        return BambooElevatedSecurityGuard.isElevatedSecurityRequired(httpServletReq);
    }

    @Override
    public void prepareContextForCaptcha(HttpServletRequest request, HashMap<String, Object> context) {
        try {
            // The challenge image is requested for the request's "atl_token" value, encoded as PNG
            // and written through a Base64 stream, so the context receives the picture as Base64
            // text under "imageBamboo". Any exception is logged and leaves the context without the
            // image.
            ImageCaptchaService captchaService = IMAGE_CAPTCHA_SERVICE.get();
            if (captchaService == null) {
                logger.error("Bamboo ImageCaptchaService is null. Cannot display Captcha");
                return;
            }
            String atlToken = request.getParameter("atl_token");
            BufferedImage image = captchaService.getImageChallengeForID(atlToken);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            Base64OutputStream base64OutputStream = new Base64OutputStream(baos);
            ImageIO.write(image, "png", base64OutputStream);
            // closing writes the last encoded block and padding
            base64OutputStream.close();
            // The buffer holds only Base64 characters, so decoding it as UTF-8 gives the encoded
            // text unchanged.
            String img = baos.toString("UTF-8");
            context.put("imageBamboo", img);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public String getLoginReason(HttpServletRequest httpServletReq, HttpServletResponse httpServletResp, ServletContext servletContext) {
        // Always reports "error" as the login reason.
        return "error";
    }

    @Override
    public void loginUserWithoutPassword(HttpServletRequest request, HttpServletResponse response, User user) {
        // Logs the user's admin and system-admin flags and, at debug level, every group with its
        // members. The group walk and member lookups run over all Bamboo groups whatever the log
        // level, so the cost grows with the number of groups.
        BambooUserManager bum = BelvoLixIDStaticAccessor.getBambooUserManager();
        BambooPermissionManager bpm = BelvoLixIDStaticAccessor.getBambooPermissionManager();
        logger.info("logged in user '" + user.getName() + "' is admin: " + bpm.isAdmin(user.getName()) + " sys-adim: " +
                bpm.isSystemAdmin(user.getName()));
        Pager<Group> groups = bum.getGroups();
        for (Group g : groups) {
            logger.debug("group: " + g.getName() + " : " + bum.getMemberNamesAsList(g));
        }
        HttpSession session = request.getSession();
        // The user is stored under this plugin's Seraph session key and under Seraph's default
        // authenticator key, and the logged-out marker is cleared. Together these make the session
        // count as logged in without any password check.
        session.setAttribute("seraph_secsignid_authenticator_user", user);
        session.setAttribute("seraph_defaultauthenticator_user", user);
        session.setAttribute("seraph_defaultauthenticator_logged_out_user", null);
        try {
            // When a Crowd HTTP authenticator is available, the user is also signed in there by
            // name. Any Throwable from that step is logged only at trace level, so the session
            // login above stands even if it fails.
            if (RestCrowdHttpAuthenticationFactory.getAuthenticator() != null) {
                RestCrowdHttpAuthenticationFactory.getAuthenticator().authenticateWithoutValidatingPassword(request, response, user.getName());
            }
        } catch (Throwable ex) {
            logger.trace("Error calling RestCrowdHttpAuthenticationFactory.getAuthenticator().authenticate(...);", ex);
        }
    }

    @Override
    public void sendRedirect(HttpServletRequest httpServletReq, HttpServletResponse httpServletResp) throws IOException {
        // Picks the redirect target in this order: returnUrl unless it equals
        // "userlogin!default.action", then os_destination unless it equals "userlogin", and
        // otherwise the Bamboo base URL. The first two go through resolveRedirectTarget, so they
        // can only lead to the base URL's scheme, host and port.
        String returnUrl = httpServletReq.getParameter("returnUrl");
        String osDestination = httpServletReq.getParameter("os_destination");
        if (returnUrl != null && !returnUrl.equals("userlogin!default.action")) {
            httpServletResp.sendRedirect(resolveRedirectTarget(returnUrl));
        } else if (osDestination != null && !osDestination.equals("userlogin")) {
            httpServletResp.sendRedirect(resolveRedirectTarget(osDestination));
        } else {
            httpServletResp.sendRedirect(BelvoLixIDAuthenticationFilter.getBambooBaseUrl());
        }
    }

    private static String resolveRedirectTarget(String target) {
        // A target that does not already start with the base URL is appended to it, so a path such
        // as "/browse/PLAN-1" becomes the base URL followed by that path. Targets that are
        // absolute URLs on another host fail the host comparison below.
        String baseUrl = BelvoLixIDAuthenticationFilter.getBambooBaseUrl();
        String candidate = target.startsWith(baseUrl) ? target : baseUrl + target;
        try {
            URI base = new URI(baseUrl);
            URI uri = new URI(candidate);
            // The candidate is accepted only if it has no user-info part and its scheme and host
            // match the base URL case-insensitively with equal ports, where an absent port is -1
            // on both sides. When the base URL ends at its host, a target starting with "@" would
            // turn that host into user-info, and this check rejects it.
            if (uri.getRawUserInfo() == null
                    && base.getScheme() != null && base.getScheme().equalsIgnoreCase(uri.getScheme())
                    && base.getHost() != null && base.getHost().equalsIgnoreCase(uri.getHost())
                    && base.getPort() == uri.getPort()) {
                return candidate;
            }
        } catch (URISyntaxException e) {
            logger.debug("Invalid redirect target: " + e.getMessage());
        }
        return baseUrl;
    }

    @Override
    public boolean isUserAdmin(User userToTest) {
        // Uses Bamboo's admin permission check by username; userToTest must not be null.
        return (BelvoLixIDStaticAccessor.getBambooPermissionManager().isAdmin(userToTest.getName()));
    }

    @Override
    public void deleteAllSettingsForNewAuthentication() {
        // Removes a smaller set of keys than deleteAllOptionsAndMappings and leaves, among others,
        // every ".enabled" flag, groups.created and the inform settings in place; no directory
        // groups are touched.
        PluginSettings globalPluginSettings = BelvoLixIDStaticAccessor.getPluginSettingsFactory().createGlobalSettings();
        globalPluginSettings.remove("com.belvolix.companyname");
        globalPluginSettings.remove("com.belvolix.customlogin");
        globalPluginSettings.remove("com.belvolix.basicauth");
        globalPluginSettings.remove("com.belvolix.idserverurl.fallback");
        globalPluginSettings.remove("com.belvolix.autofillusername");
        globalPluginSettings.remove("com.belvolix.firststart");
        globalPluginSettings.remove("com.belvolix.idserverurl");
        globalPluginSettings.remove("com.belvolix.pinuser");
        globalPluginSettings.remove("com.belvolix.pinpassword");
        globalPluginSettings.remove("com.belvolix.logincolor");
        globalPluginSettings.remove("com.belvolix.crowdnewlogin");
        globalPluginSettings.remove("com.belvolix.sessiontimeout");
        globalPluginSettings.remove("com.belvolix.sessiontimeout.duration");
        globalPluginSettings.remove("com.belvolix.customlogo");
        globalPluginSettings.remove("com.belvolix.logintitle");
        globalPluginSettings.remove("com.belvolix.loginsubtitle");
        globalPluginSettings.remove("com.belvolix.iOSUrl");
        globalPluginSettings.remove("com.belvolix.androidUrl");
        globalPluginSettings.remove("com.belvolix.windowsUrl");
        globalPluginSettings.remove("com.belvolix.macOSUrl");
        globalPluginSettings.remove("com.belvolix.noaccesspass");
        globalPluginSettings.remove("com.belvolix.safezone");
        globalPluginSettings.remove("com.belvolix.safezonerange");
        globalPluginSettings.remove("com.belvolix.servicedesk");
        globalPluginSettings.remove("com.belvolix.servicename");
        globalPluginSettings.remove("com.belvolix.synchid");
        globalPluginSettings.remove("com.belvolix.synchwrite");
        globalPluginSettings.remove("com.belvolix.userchange");
        globalPluginSettings.remove("com.belvolix.twofa");
        globalPluginSettings.remove("com.belvolix.twostep");
        globalPluginSettings.remove("com.belvolix.twostepmail");
        try {
            // Mapping deletion runs after the settings removal. Permission and operation failures
            // are ignored silently, and the two authentication-related ones only print a stack
            // trace, so none of them reaches the caller.
            BelvoLixIDMappingExtractor.deleteLocalMappings();
        } catch (DirectoryPermissionException directoryPermissionException) {
        } catch (OperationFailedException operationFailedException) {
        } catch (InvalidAuthenticationException e) {
            e.printStackTrace();
        } catch (ApplicationPermissionException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void createGroupsWithSettings() throws InvalidGroupException, DirectoryPermissionException, DirectoryNotFoundException, OperationFailedException, GroupNotFoundException, ApplicationPermissionException, InvalidAuthenticationException {
        // Runs over every directory, active or not. In each, a group is created only when
        // findGroupByName reports it missing, so repeated runs do not duplicate groups. Other
        // lookup or creation failures propagate and stop the remaining directories.
        List<Directory> dirs = BelvoLixIDStaticAccessor.getDirectoryManager().findAllDirectories();
        for (Directory directory : dirs) {
            GroupTemplate passwordlessTemplate = new GroupTemplate("PasswordlessAllowed");
            passwordlessTemplate.setDirectoryId(directory.getId().longValue());
            GroupTemplate twostepTemplate = new GroupTemplate("2SASecSignIDAllowed");
            twostepTemplate.setDirectoryId(directory.getId().longValue());
            GroupTemplate mailotpTemplate = new GroupTemplate("2SAMailOTPAllowed");
            mailotpTemplate.setDirectoryId(directory.getId().longValue());
            GroupTemplate totpTemplate = new GroupTemplate("2SATOTPAllowed");
            totpTemplate.setDirectoryId(directory.getId().longValue());
            GroupTemplate fidoTemplate = new GroupTemplate("2SAFIDOAllowed");
            fidoTemplate.setDirectoryId(directory.getId().longValue());
            try {
                BelvoLixIDStaticAccessor.getDirectoryManager().findGroupByName(directory.getId().longValue(),
                        passwordlessTemplate.getName());
            } catch (GroupNotFoundException e) {
                BelvoLixIDStaticAccessor.getDirectoryManager().addGroup(directory.getId().longValue(), passwordlessTemplate);
            }
            try {
                BelvoLixIDStaticAccessor.getDirectoryManager().findGroupByName(directory.getId().longValue(), twostepTemplate.getName());
            } catch (GroupNotFoundException e) {
                BelvoLixIDStaticAccessor.getDirectoryManager().addGroup(directory.getId().longValue(), twostepTemplate);
            }
            try {
                BelvoLixIDStaticAccessor.getDirectoryManager().findGroupByName(directory.getId().longValue(), mailotpTemplate.getName());
            } catch (GroupNotFoundException e) {
                BelvoLixIDStaticAccessor.getDirectoryManager().addGroup(directory.getId().longValue(), mailotpTemplate);
            }
            try {
                BelvoLixIDStaticAccessor.getDirectoryManager().findGroupByName(directory.getId().longValue(), totpTemplate.getName());
            } catch (GroupNotFoundException e) {
                BelvoLixIDStaticAccessor.getDirectoryManager().addGroup(directory.getId().longValue(), totpTemplate);
            }
            try {
                BelvoLixIDStaticAccessor.getDirectoryManager().findGroupByName(directory.getId().longValue(), fidoTemplate.getName());
            } catch (GroupNotFoundException e) {
                BelvoLixIDStaticAccessor.getDirectoryManager().addGroup(directory.getId().longValue(), fidoTemplate);
            }
            // Each group gets a settings string with exactly one position set. The digit pattern
            // lines up with the boolean flags passed to logGroup2FAChangeToAuditLog for the same
            // group, so "010000" goes with false, true, false, false, false, false.
            HashMap<String, BelvoLixID2FASettings> mapping = new HashMap<String, BelvoLixID2FASettings>();
            BelvoLixID2FASettings forPasswordless = new BelvoLixID2FASettings("010000");
            BelvoLixID2FASettings forTwoStep = new BelvoLixID2FASettings("001000");
            BelvoLixID2FASettings forMailOTP = new BelvoLixID2FASettings("000100");
            BelvoLixID2FASettings forTOTP = new BelvoLixID2FASettings("000010");
            BelvoLixID2FASettings forFIDO = new BelvoLixID2FASettings("000001");
            // Mapping keys are the lower-cased group name, a semicolon and the directory id, such
            // as "2satotpallowed;10000". These five names contain no spaces, so no "___"
            // replacement is needed, unlike in getAllUserGroupsMappingKeys.
            mapping.put("PasswordlessAllowed".toLowerCase() + ";" + directory.getId().longValue(), forPasswordless);
            mapping.put("2SASecSignIDAllowed".toLowerCase() + ";" + directory.getId().longValue(), forTwoStep);
            mapping.put("2SAMailOTPAllowed".toLowerCase() + ";" + directory.getId().longValue(), forMailOTP);
            mapping.put("2SATOTPAllowed".toLowerCase() + ";" + directory.getId().longValue(), forTOTP);
            mapping.put("2SAFIDOAllowed".toLowerCase() + ";" + directory.getId().longValue(), forFIDO);
            // All five settings of one directory are saved together before the audit entries are
            // written for that directory.
            save2FAGroupMappings(mapping);
            // Each new group is written to the audit log. When admin notification is enabled it is
            // also mailed to the inform group; that path calls getUserCurrentlyLoggedIn, so it
            // needs a logged-in user whom the directories can resolve.
            logGroup2FAChangeToAuditLog("PasswordlessAllowed", directory.getId().longValue(), false, true, false, false, false, false,
                    getBaseUrl());
            if (BelvoLixIDCommonStaticAccessor.getInformAdmin())
                mail2FAChangeOfGroupToInformGroup("PasswordlessAllowed", directory.getId().longValue(), false, true, false, false, false,
                        false, getUserCurrentlyLoggedIn().getName(),
                        getUserCurrentlyLoggedIn().getDirectoryId());
            logGroup2FAChangeToAuditLog("2SASecSignIDAllowed", directory.getId().longValue(), false, false, true, false, false, false,
                    getBaseUrl());
            if (BelvoLixIDCommonStaticAccessor.getInformAdmin())
                mail2FAChangeOfGroupToInformGroup("2SASecSignIDAllowed", directory.getId().longValue(), false, false, true, false, false, false,
                        getUserCurrentlyLoggedIn().getName(),
                        getUserCurrentlyLoggedIn().getDirectoryId());
            logGroup2FAChangeToAuditLog("2SAMailOTPAllowed", directory.getId().longValue(), false, false, false, true, false, false,
                    getBaseUrl());
            if (BelvoLixIDCommonStaticAccessor.getInformAdmin())
                mail2FAChangeOfGroupToInformGroup("2SAMailOTPAllowed", directory.getId().longValue(), false, false, false, true, false, false,
                        getUserCurrentlyLoggedIn().getName(),
                        getUserCurrentlyLoggedIn().getDirectoryId());
            logGroup2FAChangeToAuditLog("2SATOTPAllowed", directory.getId().longValue(), false, false, false, false, true, false,
                    getBaseUrl());
            if (BelvoLixIDCommonStaticAccessor.getInformAdmin())
                mail2FAChangeOfGroupToInformGroup("2SATOTPAllowed", directory.getId().longValue(), false, false, false, false, true, false,
                        getUserCurrentlyLoggedIn().getName(),
                        getUserCurrentlyLoggedIn().getDirectoryId());
            logGroup2FAChangeToAuditLog("2SAFIDOAllowed", directory.getId().longValue(), false, false, false, false, false, true,
                    getBaseUrl());
            if (BelvoLixIDCommonStaticAccessor.getInformAdmin())
                mail2FAChangeOfGroupToInformGroup("2SAFIDOAllowed", directory.getId().longValue(), false, false, false, false, false, true,
                        getUserCurrentlyLoggedIn().getName(),
                        getUserCurrentlyLoggedIn().getDirectoryId());
        }
    }

    @Override
    public List<String> findGroupsForTerm(String searchTerm) throws DirectoryNotFoundException, OperationFailedException {
        // Collects up to 11 matching group names per directory, over all directories including
        // inactive ones, so the total can exceed 11 when several directories match. Each
        // directory's names are tagged with that directory's id before they are merged.
        List<String> result = new ArrayList<String>();
        DirectoryManager localDirectoryManager = BelvoLixIDStaticAccessor.getDirectoryManager();
        List<Directory> dirs = localDirectoryManager.findAllDirectories();
        List<String> groups;
        for (Directory directory : dirs) {
            EntityQuery<String> query =
                    QueryBuilder.queryFor(String.class, EntityDescriptor.group()).with(Restriction.on(GroupTermKeys.NAME).containing(searchTerm))
                            .startingAt(0).returningAtMost(11);
            // The name restriction is a substring match, so a search term of "dev" also finds
            // "devops" and "web-dev".
            groups = localDirectoryManager.searchGroups(directory.getId().longValue(), query);
            result.addAll(BelvoLixIDMappingUtils.fixGroupListForDirIDAndEscape(groups, directory.getId().longValue()));
        }
        return result;
    }

    @Override
    public int findPageForGroup(String groupName, long _chosenDir) throws DirectoryNotFoundException, OperationFailedException {
        DirectoryManager localDirectoryManager = BelvoLixIDStaticAccessor.getDirectoryManager();
        localDirectoryManager.findAllDirectories();
        // Scans 10-group pages of _chosenDir from page 1 until one holds the name or comes back
        // short. With 23 groups it reads pages 1, 2 and 3 and stops after the 3-group page.
        // Returns 0 when the group is absent.
        int page = 1;
        List<String> groups;
        do {
            EntityQuery<String> query =
                    QueryBuilder.queryFor(String.class, EntityDescriptor.group()).startingAt((page - 1) * 10).returningAtMost(10);
            groups = localDirectoryManager.searchGroups(_chosenDir, query);
            for (String foundGroup : groups) {
                // Only the directory's group name is lower-cased, so groupName must already be
                // lower case to match: "devs" finds "Devs", but "Devs" finds nothing.
                if (foundGroup.toLowerCase().equals(groupName))
                    return page;
            }
            page++;
        } while (groups.size() == 10);
        return 0;
    }

    public void recreateQRCodes() throws DirectoryNotFoundException, OperationFailedException, ApplicationPermissionException, InvalidAuthenticationException, DirectoryPermissionException, BelvoLixIDRESTException {
    }

    @Override
    public Set<String> getAllUserGroupsMappingKeys() {
        // Builds a mapping key for every group of every active directory: the lower-cased name
        // with each space replaced by "___", a semicolon and the directory id. For example, "Build
        // Admins" in directory 98305 becomes "build___admins;98305". The LinkedHashSet removes
        // repeats and keeps discovery order.
        DirectoryManager localDirectoryManager = BelvoLixIDStaticAccessor.getDirectoryManager();
        List<Directory> dirs = localDirectoryManager.findAllDirectories();
        Set<String> _groupNames = new LinkedHashSet<String>();
        if (dirs != null) {
            for (Directory directory : dirs) {
                if (directory.isActive()) {
                    EntityQuery<String> query =
                            QueryBuilder.queryFor(String.class, EntityDescriptor.group()).returningAtMost(-1);
                    try {
                        List<String> groups = localDirectoryManager.searchGroups(directory.getId().longValue(), query);
                        for (String groupName : groups)
                            _groupNames.add(groupName.toLowerCase().replace(" ", "___") + ";" + directory.getId());
                    } catch (Exception e) {
                        logger.debug("Could not get user groups for directory with ID " + directory
                                .getId() + ". Skip directory and use next one. (" + e
                                .getMessage() + ")");
                    }
                }
            }
        } else {
            logger.warn("Did not get a list of directories.");
        }
        return _groupNames;
    }

    @Override
    public List<String> getGroupMappingKeysForUserKey(String userKey, long dirid) throws OperationFailedException {
        List<String> result = new ArrayList<String>();
        // Parents are searched through nested relationships, so groups the user belongs to through
        // other groups are included.
        MembershipQuery<String> query =
                QueryBuilder.queryFor(String.class, EntityDescriptor.group()).parentsOf(EntityDescriptor.user()).withName(getUsernameForUserKey(userKey)).returningAtMost(-1);
        List<String> groups = new ArrayList<String>();
        try {
            groups = BelvoLixIDStaticAccessor.getDirectoryManager().searchNestedGroupRelationships(dirid, query);
        } catch (DirectoryNotFoundException e) {
            e.printStackTrace();
        }
        result.addAll(BelvoLixIDMappingUtils.fixGroupListForDirIDAndEscape(groups, dirid));
        return result;
    }

    @Override
    public String getGroupLink(String groupName, long dirid) {
        // dirid is not part of the link, so groups with the same name in different directories
        // share one edit link.
        return getBaseUrl() + "/admin/group/editGroup.action?groupName=" + groupName;
    }

    @Override
    public void logAutomaticUserChangeToAuditLog(String userKey, long dirid, String belvoLixID, String ip) {
        // Automatic changes are recorded exactly like manual ones.
        logChangeBelvoLixIDToAuditLog(userKey, dirid, belvoLixID, ip);
    }

    @Override
    public void logChangeBelvoLixIDToAuditLog(String userKey, long dirid, String belvoLixID, String ip) {
        // The audit entry is the translated change text with the BelvoLixID filled in, followed by
        // an HTML link to the user's profile that shows the user key. A user that cannot be found
        // comes back as null, and getUserProfileLink turns that into "#".
        AuditLogService auditService = BelvoLixIDStaticAccessor.getAuditLogService();
        try {
            User changed = getUserForKey(userKey, dirid);
            auditService.log(BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.audit.admin.changed.secsignid", new Serializable[] {belvoLixID}) + " <a target=\"_blank\" href=" +
                    getUserProfileLink(changed, getBaseUrl()) + ">" +
                    userKey + "<a>", "", belvoLixID, null);
        } catch (UserNotFoundException e) {
            logger.error("UserNotFoundException on logChangeBelvoLixIDToAuditLog");
        } catch (DirectoryNotFoundException e) {
            logger.error("DirectoryNotFoundException on logChangeBelvoLixIDToAuditLog");
        } catch (OperationFailedException e) {
            logger.error("OperationFailedException on logChangeBelvoLixIDToAuditLog");
        }
    }

    @Override
    public void logActivateTOTP(String userKey, long dirid, String ip) {
        AuditLogService auditService = BelvoLixIDStaticAccessor.getAuditLogService();
        try {
            // Writes a message-only audit entry; the user key, directory and ip do not appear in
            // it.
            auditService.log(BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.mail.changed.totp.activated"));
        } catch (UserNotFoundException e) {
            logger.error("UserNotFoundException on logActivateTOTP");
        }
    }

    @Override
    public void logActivateFIDO(String userKey, long dirid, String ip) {
        AuditLogService auditService = BelvoLixIDStaticAccessor.getAuditLogService();
        try {
            // Same message-only form as logActivateTOTP, with the FIDO activation text.
            auditService.log(BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.mail.changed.fido.activated"));
        } catch (UserNotFoundException e) {
            logger.error("UserNotFoundException on logActivateFIDO");
        }
    }

    @Override
    public void logActivateBelvoLixID(String userKey, long dirid, String ip) {
        AuditLogService auditService = BelvoLixIDStaticAccessor.getAuditLogService();
        try {
            // Same message-only form as logActivateTOTP, with the BelvoLixID activation text.
            auditService.log(BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.mail.changed.secsignid.activated"));
        } catch (UserNotFoundException e) {
            logger.error("UserNotFoundException on logActivateBelvoLixID");
        }
    }

    @Override
    public void logActivateMailOTP(String userKey, long dirid, String ip) {
        AuditLogService auditService = BelvoLixIDStaticAccessor.getAuditLogService();
        try {
            // Same message-only form as logActivateTOTP, with the mail OTP activation text.
            auditService.log(BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.mail.changed.mailotp.activated"));
        } catch (UserNotFoundException e) {
            logger.error("UserNotFoundException on logActivateMailOTP");
        }
    }

    @Override
    public void logGroup2FAChangeToAuditLog(String groupname, long dirid, boolean newValuePwdAllowed, boolean newValuePasswordless, boolean newValueTwoStep, boolean newValueMailOTP, boolean newValueTOTP, boolean newValueFIDO, String ip) {
        AuditLogService auditService = BelvoLixIDStaticAccessor.getAuditLogService();
        try {
            // Each of the six new flags becomes display text through getAllowedStringForBoolean
            // and fills the translated message in the order password, passwordless, two-step, mail
            // OTP, TOTP, FIDO. A link to the group's edit page follows.
            auditService.log(BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.audit.admin.changed.2fa", new Serializable[]{
                        getAllowedStringForBoolean(newValuePwdAllowed), getAllowedStringForBoolean(newValuePasswordless),
                        getAllowedStringForBoolean(newValueTwoStep), getAllowedStringForBoolean(newValueMailOTP),
                        getAllowedStringForBoolean(newValueTOTP), getAllowedStringForBoolean(newValueFIDO)}) +
                    " <a target=\"_blank\" href=" + getGroupLink(groupname, dirid) + ">" + groupname + "<a>", "", "exampleuser3", null);
        } catch (UserNotFoundException e) {
            logger.error("UserNotFoundException on logActivateMailOTP");
        }
    }

    @Override
    public void logChangeSettingToAuditLog(String settingName, String newValue, String oldValue, String ip) {
        // Both values are cut to their first 30 characters before logging, so long settings such
        // as IP ranges appear shortened. Both must be non-null because length() is called on them.
        if (oldValue.length() > 30)
            oldValue = oldValue.substring(0, 30);
        if (newValue.length() > 30)
            newValue = newValue.substring(0, 30);
        AuditLogService auditService = BelvoLixIDStaticAccessor.getAuditLogService();
        try {
            auditService.log(BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.audit.admin.changed.setting", new Serializable[]{settingName, oldValue, newValue}));
        } catch (UserNotFoundException e) {
            logger.error("UserNotFoundException on logActivateMailOTP");
        }
    }

    @Override
    public void mailChangeBelvoLixIDToInformGroup(String userKey, long diridChanged, String changedByUserKey, long changedByDirid, String belvoLixID) throws OperationFailedException {
        // Both users are looked up first. Then each comma-separated mapping key in the
        // inform-group setting is split into group name and directory id, and every nested member
        // of that group gets one mail. Errors for one group are caught inside the loop, so the
        // remaining groups are still mailed; a missing directory is skipped silently.
        try {
            User user = getUserForKey(userKey, diridChanged);
            User changedBy = getUserForKey(changedByUserKey, changedByDirid);
            String informGroupString = BelvoLixIDCommonStaticAccessor.getInformGroup();
            if (informGroupString != null && !informGroupString.equals("")) {
                String[] mappingKeysToInform = informGroupString.split(",");
                for (String mappingKey : mappingKeysToInform) {
                    String groupname = BelvoLixIDMappingUtils.getGroupNameFromGroupMappingKey(mappingKey);
                    long dirid = BelvoLixIDMappingUtils.getDirIDFromGroupMappingKey(mappingKey);
                    try {
                        Collection<String> usernames = findGroupMembersUsernames(dirid, groupname);
                        for (String username : usernames) {
                            // The group's directory id is passed on, but getUserForKey resolves
                            // the name across all directories, so a same-named user elsewhere
                            // could be found first.
                            User userToInform = getUserForKey(username, dirid);
                            String email = userToInform.getEmailAddress();
                            Email mailObject = new Email(email);
                            mailObject.setSubject(BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.mail.your.details.changed.topic"));
                            mailObject.setBody(getChangeMailForUserToInform(user, changedBy, userToInform, belvoLixID));
                            // One Email object is built and sent per recipient, so a recipient who
                            // is in two inform groups receives two mails.
                            BelvoLixIDStaticAccessor.getMailConfigurationService().getMailServer().send(mailObject);
                        }
                    } catch (DirectoryNotFoundException exception) {
                    } catch (MailException e) {
                        logger.error(
                                "MailException on mailChangeBelvoLixIDToInformGroup: " + e.getLocalizedMessage());
                    } catch (UnauthorisedException e) {
                        logger.error(
                                "UnauthorisedException on mailChangeBelvoLixIDToInformGroup: " + e.getLocalizedMessage());
                    } catch (NotFoundException e) {
                        logger.error(
                                "NotFoundException on mailChangeBelvoLixIDToInformGroup: " + e.getLocalizedMessage());
                    }
                }
            }
        } catch (DirectoryNotFoundException e) {
            logger.error("DirectoryNotFoundException on mailChangeBelvoLixIDToInformGroup");
        } catch (OperationFailedException e) {
            logger.error("OperationFailedException on mailChangeBelvoLixIDToInformGroup");
        } catch (UserNotFoundException e) {
            logger.error("UserNotFoundException on mailChangeBelvoLixIDToInformGroup");
        }
    }

    @Override
    public void mail2FAChangeToGroupMembers(String groupnameChanged, long diridChanged) {
        try {
            // Group and directory are joined into a "name;dirid" key, so getUsernamesForGroupname
            // searches only that directory.
            Set<String> usernamesOfGroup = getUsernamesForGroupname(groupnameChanged + ";" + diridChanged);
            for (String username : usernamesOfGroup) {
                try {
                    User user = getUserForKey(username, diridChanged);
                    // Each member's effective 2FA settings are read, and each method flag is true
                    // only when its value equals AuthIsAllowed. Failures for one member are caught
                    // inside the loop, so the others still get their mail.
                    BelvoLixID2FASettings settings = get2FASettingsFromUserKey(getUserKeyForUsername(username), user.getDirectoryId());
                    boolean pwdAllowed = settings.getPwdAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed);
                    boolean passwordlessAllowed = settings.getPasswordlessAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed);
                    boolean twostepAllowed = settings.getTwoStepAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed);
                    boolean mailotpAllowed = settings.getMailOtpAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed);
                    boolean totpAllowed = settings.getTotpAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed);
                    boolean fidoAllowed = settings.getFidoAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed);
                    String email = user.getEmailAddress();
                    Email mailObject = new Email(email);
                    mailObject.setSubject(BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.mail.your.2fa.changed.topic"));
                    mailObject.setBody(getChange2FAMailForUser(user, pwdAllowed, passwordlessAllowed, twostepAllowed, mailotpAllowed,
                            totpAllowed, fidoAllowed));
                    BelvoLixIDStaticAccessor.getMailConfigurationService().getMailServer().send(mailObject);
                } catch (ApplicationPermissionException e) {
                    logger.error(
                            "ApplicationPermissionException on mail2FAChangeToGroupMembers");
                } catch (InvalidAuthenticationException e) {
                    logger.error(
                            "InvalidAuthenticationException on mail2FAChangeToGroupMembers");
                } catch (MailException e) {
                    logger.error(
                            "MailException on mail2FAChangeToGroupMembers: " + e.getLocalizedMessage());
                } catch (UnauthorisedException e) {
                    logger.error(
                            "UnauthorisedException on mail2FAChangeToGroupMembers: " + e.getLocalizedMessage());
                } catch (NotFoundException e) {
                    logger.error(
                            "NotFoundException on mail2FAChangeToGroupMembers: " + e.getLocalizedMessage());
                }
            }
        } catch (DirectoryNotFoundException e) {
            logger.error("DirectoryNotFoundException on mail2FAChangeToGroupMembers");
        } catch (OperationFailedException e) {
            logger.error("OperationFailedException on mail2FAChangeToGroupMembers");
        }
    }

    @Override
    public void mail2FAChangeOfGroupToInformGroup(String groupnameChanged, long diridChanged, boolean newValuePwdAllowed, boolean newValuePasswordless, boolean newValueTwoStep, boolean newValueMailOTP, boolean newValueTOTP, boolean newValueFIDO, String changedByUserKey, long changedByDirid) {
        try {
            // Unlike mailChangeBelvoLixIDToInformGroup, all work runs in one try block, so the
            // first failing lookup or send ends the notification for every remaining recipient.
            User changedBy = getUserForKey(changedByUserKey, changedByDirid);
            String informGroupString = BelvoLixIDCommonStaticAccessor.getInformGroup();
            if (informGroupString != null && !informGroupString.equals("")) {
                String[] mappingKeysToInform = informGroupString.split(",");
                for (String mappingKey : mappingKeysToInform) {
                    String groupname = BelvoLixIDMappingUtils.getGroupNameFromGroupMappingKey(mappingKey);
                    long dirid = BelvoLixIDMappingUtils.getDirIDFromGroupMappingKey(mappingKey);
                    Collection<String> usernames = findGroupMembersUsernames(dirid, groupname);
                    for (String userNameToInform : usernames) {
                        User user = getUserForKey(userNameToInform, dirid);
                        String email = user.getEmailAddress();
                        Email mailObject = new Email(email);
                        mailObject.setSubject(BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.mail.your.2fa.changed.topic"));
                        mailObject.setBody(getChange2FAMailForGroupToInform(user, changedBy, groupnameChanged, newValuePwdAllowed,
                                newValuePasswordless, newValueTwoStep, newValueMailOTP, newValueTOTP, newValueFIDO));
                        BelvoLixIDStaticAccessor.getMailConfigurationService().getMailServer().send(mailObject);
                    }
                }
            }
        } catch (DirectoryNotFoundException e) {
            logger.error("DirectoryNotFoundException on mail2FAChangeOfGroupToInformGroup");
        } catch (OperationFailedException e) {
            logger.error("OperationFailedException on mail2FAChangeOfGroupToInformGroup");
        } catch (UserNotFoundException e) {
            logger.error("UserNotFoundException on mail2FAChangeOfGroupToInformGroup");
        } catch (MailException e) {
            logger.error(
                    "MailException on mail2FAChangeOfGroupToInformGroup: " + e.getLocalizedMessage());
        } catch (UnauthorisedException e) {
            logger.error(
                    "UnauthorisedException on mail2FAChangeOfGroupToInformGroup: " + e.getLocalizedMessage());
        } catch (NotFoundException e) {
            logger.error(
                    "NotFoundException on mail2FAChangeOfGroupToInformGroup: " + e.getLocalizedMessage());
        }
    }

    @Override
    public void mailChangeBelvoLixIDToUser(String userKey, long dirid, String changedByUserKey, long changedByDirid, String belvoLixID) throws OperationFailedException {
        try {
            // Mails only the changed user. Every listed failure is logged and not rethrown,
            // although the signature declares OperationFailedException.
            User user = getUserForKey(userKey, dirid);
            User changedBy = getUserForKey(changedByUserKey, changedByDirid);
            String email = user.getEmailAddress();
            Email mailObject = new Email(email);
            mailObject.setSubject(BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.mail.your.details.changed.topic"));
            mailObject.setBody(getChangeMailForBelvoLixIDToUser(user, changedBy, belvoLixID));
            BelvoLixIDStaticAccessor.getMailConfigurationService().getMailServer().send(mailObject);
        } catch (DirectoryNotFoundException e) {
            logger.error("DirectoryNotFoundException on mailChangeBelvoLixIDToUser");
        } catch (OperationFailedException e) {
            logger.error("OperationFailedException on mailChangeBelvoLixIDToUser");
        } catch (UserNotFoundException e) {
            logger.error("UserNotFoundException on mailChangeBelvoLixIDToUser");
        } catch (MailException e) {
            logger.error("MailException on mailChangeBelvoLixIDToUser: " + e.getLocalizedMessage());
        } catch (UnauthorisedException e) {
            logger.error("UnauthorisedException on mailChangeBelvoLixIDToUser: " + e.getLocalizedMessage());
        } catch (NotFoundException e) {
            logger.error("NotFoundException on mailChangeBelvoLixIDToUser: " + e.getLocalizedMessage());
        }
    }

    @Override
    public void mailActivateTOTPToUser(String userKey, long dirid) throws OperationFailedException {
        try {
            // Same single-recipient pattern as mailChangeBelvoLixIDToUser, with the TOTP
            // activation body.
            User user = getUserForKey(userKey, dirid);
            String email = user.getEmailAddress();
            Email mailObject = new Email(email);
            mailObject.setSubject(BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.mail.your.details.changed.topic"));
            mailObject.setBody(getChangeMailForTOTPToUser(user));
            BelvoLixIDStaticAccessor.getMailConfigurationService().getMailServer().send(mailObject);
        } catch (DirectoryNotFoundException e) {
            logger.error("DirectoryNotFoundException on mailActivateTOTPToUser");
        } catch (OperationFailedException e) {
            logger.error("OperationFailedException on mailActivateTOTPToUser");
        } catch (UserNotFoundException e) {
            logger.error("UserNotFoundException on mailActivateTOTPToUser");
        } catch (MailException e) {
            logger.error("MailException on mailActivateTOTPToUser: " + e.getLocalizedMessage());
        } catch (UnauthorisedException e) {
            logger.error("UnauthorisedException on mailActivateTOTPToUser: " + e.getLocalizedMessage());
        } catch (NotFoundException e) {
            logger.error("NotFoundException on mailActivateTOTPToUser: " + e.getLocalizedMessage());
        }
    }

    @Override
    public void mailActivateFIDOToUser(String userKey, long dirid) throws OperationFailedException {
        try {
            // Same single-recipient pattern as mailChangeBelvoLixIDToUser, with the FIDO
            // activation body.
            User user = getUserForKey(userKey, dirid);
            String email = user.getEmailAddress();
            Email mailObject = new Email(email);
            mailObject.setSubject(BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.mail.your.details.changed.topic"));
            mailObject.setBody(getChangeMailForFIDOToUser(user));
            BelvoLixIDStaticAccessor.getMailConfigurationService().getMailServer().send(mailObject);
        } catch (DirectoryNotFoundException e) {
            logger.error("DirectoryNotFoundException on mailActivateFIDOToUser");
        } catch (OperationFailedException e) {
            logger.error("OperationFailedException on mailActivateFIDOToUser");
        } catch (UserNotFoundException e) {
            logger.error("UserNotFoundException on mailActivateFIDOToUser");
        } catch (MailException e) {
            logger.error("MailException on mailActivateFIDOToUser: " + e.getLocalizedMessage());
        } catch (UnauthorisedException e) {
            logger.error("UnauthorisedException on mailActivateFIDOToUser: " + e.getLocalizedMessage());
        } catch (NotFoundException e) {
            logger.error("NotFoundException on mailActivateFIDOToUser: " + e.getLocalizedMessage());
        }
    }

    @Override
    public void mailActivateBelvoLixIDToUser(String userKey, long dirid) throws OperationFailedException {
        try {
            // Uses the one-argument body builder, which takes only the activating user, unlike the
            // change mail that also names who made the change.
            User user = getUserForKey(userKey, dirid);
            String email = user.getEmailAddress();
            Email mailObject = new Email(email);
            mailObject.setSubject(BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.mail.your.details.changed.topic"));
            mailObject.setBody(getChangeMailForBelvoLixIDToUser(user));
            BelvoLixIDStaticAccessor.getMailConfigurationService().getMailServer().send(mailObject);
        } catch (DirectoryNotFoundException e) {
            logger.error("DirectoryNotFoundException on mailActivateBelvoLixIDToUser");
        } catch (OperationFailedException e) {
            logger.error("OperationFailedException on mailActivateBelvoLixIDToUser");
        } catch (UserNotFoundException e) {
            logger.error("UserNotFoundException on mailActivateBelvoLixIDToUser");
        } catch (MailException e) {
            logger.error("MailException on mailActivateBelvoLixIDToUser: " + e.getLocalizedMessage());
        } catch (UnauthorisedException e) {
            logger.error("UnauthorisedException on mailActivateBelvoLixIDToUser: " + e.getLocalizedMessage());
        } catch (NotFoundException e) {
            logger.error("NotFoundException on mailActivateBelvoLixIDToUser: " + e.getLocalizedMessage());
        }
    }

    @Override
    public void mailActivateMailOTPToUser(String userKey, long dirid) throws OperationFailedException {
        try {
            // Same single-recipient pattern as mailChangeBelvoLixIDToUser, with the mail OTP
            // activation body.
            User user = getUserForKey(userKey, dirid);
            String email = user.getEmailAddress();
            Email mailObject = new Email(email);
            mailObject.setSubject(BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.mail.your.details.changed.topic"));
            mailObject.setBody(getChangeMailForMailOTPToUser(user));
            BelvoLixIDStaticAccessor.getMailConfigurationService().getMailServer().send(mailObject);
        } catch (DirectoryNotFoundException e) {
            logger.error("DirectoryNotFoundException on mailActivateMailOTPToUser");
        } catch (OperationFailedException e) {
            logger.error("OperationFailedException on mailActivateMailOTPToUser");
        } catch (UserNotFoundException e) {
            logger.error("UserNotFoundException on mailActivateMailOTPToUser");
        } catch (MailException e) {
            logger.error("MailException on mailActivateMailOTPToUser: " + e.getLocalizedMessage());
        } catch (UnauthorisedException e) {
            logger.error("UnauthorisedException on mailActivateMailOTPToUser: " + e.getLocalizedMessage());
        } catch (NotFoundException e) {
            logger.error("NotFoundException on mailActivateMailOTPToUser: " + e.getLocalizedMessage());
        }
    }

    @Override
    public void mailActivateTOTPToInformGroup(String userKey, long dirid) throws OperationFailedException {
        try {
            // Resolves the user who activated TOTP and then mails each nested member of every
            // inform group. As in mail2FAChangeOfGroupToInformGroup, one failure ends the loop for
            // all remaining recipients.
            User changedUser = getUserForKey(userKey, dirid);
            String informGroupString = BelvoLixIDCommonStaticAccessor.getInformGroup();
            if (informGroupString != null && !informGroupString.equals("")) {
                String[] mappingKeysToInform = informGroupString.split(",");
                for (String mappingKey : mappingKeysToInform) {
                    String groupname = BelvoLixIDMappingUtils.getGroupNameFromGroupMappingKey(mappingKey);
                    long diridToInform = BelvoLixIDMappingUtils.getDirIDFromGroupMappingKey(mappingKey);
                    Collection<String> usernames = findGroupMembersUsernames(diridToInform, groupname);
                    for (String userNameToInform : usernames) {
                        User user = getUserForKey(userNameToInform, diridToInform);
                        String email = user.getEmailAddress();
                        Email mailObject = new Email(email);
                        mailObject.setSubject(BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.mail.your.details.changed.topic"));
                        mailObject.setBody(getChangeMailForTOTPToGroup(changedUser, user));
                        BelvoLixIDStaticAccessor.getMailConfigurationService().getMailServer().send(mailObject);
                    }
                }
            }
        } catch (DirectoryNotFoundException e) {
            logger.error("DirectoryNotFoundException on mailActivateTOTPToInformGroup");
        } catch (OperationFailedException e) {
            logger.error("OperationFailedException on mailActivateTOTPToInformGroup");
        } catch (UserNotFoundException e) {
            logger.error("UserNotFoundException on mailActivateTOTPToInformGroup");
        } catch (MailException e) {
            logger.error("MailException on mailActivateTOTPToInformGroup: " + e.getLocalizedMessage());
        } catch (UnauthorisedException e) {
            logger.error("UnauthorisedException on mailActivateTOTPToInformGroup: " + e.getLocalizedMessage());
        } catch (NotFoundException e) {
            logger.error("NotFoundException on mailActivateTOTPToInformGroup: " + e.getLocalizedMessage());
        }
    }

    @Override
    public void mailActivateFIDOToInformGroup(String userKey, long dirid) throws OperationFailedException {
        try {
            // Same inform-group walk as mailActivateTOTPToInformGroup, with the FIDO body built
            // for each recipient.
            User changedUser = getUserForKey(userKey, dirid);
            String informGroupString = BelvoLixIDCommonStaticAccessor.getInformGroup();
            if (informGroupString != null && !informGroupString.equals("")) {
                String[] mappingKeysToInform = informGroupString.split(",");
                for (String mappingKey : mappingKeysToInform) {
                    String groupname = BelvoLixIDMappingUtils.getGroupNameFromGroupMappingKey(mappingKey);
                    long diridToInform = BelvoLixIDMappingUtils.getDirIDFromGroupMappingKey(mappingKey);
                    Collection<String> usernames = findGroupMembersUsernames(diridToInform, groupname);
                    for (String userNameToInform : usernames) {
                        User user = getUserForKey(userNameToInform, diridToInform);
                        String email = user.getEmailAddress();
                        Email mailObject = new Email(email);
                        mailObject.setSubject(BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.mail.your.details.changed.topic"));
                        mailObject.setBody(getChangeMailForFIDOToGroup(changedUser, user));
                        BelvoLixIDStaticAccessor.getMailConfigurationService().getMailServer().send(mailObject);
                    }
                }
            }
        } catch (DirectoryNotFoundException e) {
            logger.error("DirectoryNotFoundException on mailActivateFIDOToInformGroup");
        } catch (OperationFailedException e) {
            logger.error("OperationFailedException on mailActivateFIDOToInformGroup");
        } catch (UserNotFoundException e) {
            logger.error("UserNotFoundException on mailActivateFIDOToInformGroup");
        } catch (MailException e) {
            logger.error("MailException on mailActivateFIDOToInformGroup: " + e.getLocalizedMessage());
        } catch (UnauthorisedException e) {
            logger.error("UnauthorisedException on mailActivateFIDOToInformGroup: " + e.getLocalizedMessage());
        } catch (NotFoundException e) {
            logger.error("NotFoundException on mailActivateFIDOToInformGroup: " + e.getLocalizedMessage());
        }
    }

    @Override
    public void mailActivateBelvoLixIDToInformGroup(String userKey, long dirid) throws OperationFailedException {
        try {
            // Same inform-group walk as mailActivateTOTPToInformGroup, with the BelvoLixID body
            // built for each recipient.
            User changedUser = getUserForKey(userKey, dirid);
            String informGroupString = BelvoLixIDCommonStaticAccessor.getInformGroup();
            if (informGroupString != null && !informGroupString.equals("")) {
                String[] mappingKeysToInform = informGroupString.split(",");
                for (String mappingKey : mappingKeysToInform) {
                    String groupname = BelvoLixIDMappingUtils.getGroupNameFromGroupMappingKey(mappingKey);
                    long diridToInform = BelvoLixIDMappingUtils.getDirIDFromGroupMappingKey(mappingKey);
                    Collection<String> usernames = findGroupMembersUsernames(diridToInform, groupname);
                    for (String userNameToInform : usernames) {
                        User user = getUserForKey(userNameToInform, diridToInform);
                        String email = user.getEmailAddress();
                        Email mailObject = new Email(email);
                        mailObject.setSubject(BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.mail.your.details.changed.topic"));
                        mailObject.setBody(getChangeMailForBelvoLixIDToGroup(changedUser, user));
                        BelvoLixIDStaticAccessor.getMailConfigurationService().getMailServer().send(mailObject);
                    }
                }
            }
        } catch (DirectoryNotFoundException e) {
            logger.error("DirectoryNotFoundException on mailActivateBelvoLixIDToInformGroup");
        } catch (OperationFailedException e) {
            logger.error("OperationFailedException on mailActivateBelvoLixIDToInformGroup");
        } catch (UserNotFoundException e) {
            logger.error("UserNotFoundException on mailActivateBelvoLixIDToInformGroup");
        } catch (MailException e) {
            logger.error("MailException on mailActivateBelvoLixIDToInformGroup: " + e.getLocalizedMessage());
        } catch (UnauthorisedException e) {
            logger.error("UnauthorisedException on mailActivateBelvoLixIDToInformGroup: " + e.getLocalizedMessage());
        } catch (NotFoundException e) {
            logger.error("NotFoundException on mailActivateBelvoLixIDToInformGroup: " + e.getLocalizedMessage());
        }
    }

    @Override
    public void mailActivateMailOTPToInformGroup(String userKey, long dirid) throws OperationFailedException {
        try {
            // Same inform-group walk as mailActivateTOTPToInformGroup, with the mail OTP body
            // built for each recipient.
            User changedUser = getUserForKey(userKey, dirid);
            String informGroupString = BelvoLixIDCommonStaticAccessor.getInformGroup();
            if (informGroupString != null && !informGroupString.equals("")) {
                String[] mappingKeysToInform = informGroupString.split(",");
                for (String mappingKey : mappingKeysToInform) {
                    String groupname = BelvoLixIDMappingUtils.getGroupNameFromGroupMappingKey(mappingKey);
                    long diridToInform = BelvoLixIDMappingUtils.getDirIDFromGroupMappingKey(mappingKey);
                    Collection<String> usernames = findGroupMembersUsernames(diridToInform, groupname);
                    for (String userNameToInform : usernames) {
                        User user = getUserForKey(userNameToInform, diridToInform);
                        String email = user.getEmailAddress();
                        Email mailObject = new Email(email);
                        mailObject.setSubject(BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.mail.your.details.changed.topic"));
                        mailObject.setBody(getChangeMailForMailOTPToGroup(changedUser, user));
                        BelvoLixIDStaticAccessor.getMailConfigurationService().getMailServer().send(mailObject);
                    }
                }
            }
        } catch (DirectoryNotFoundException e) {
            logger.error("DirectoryNotFoundException on mailActivateMailOTPToInformGroup");
        } catch (OperationFailedException e) {
            logger.error("OperationFailedException on mailActivateMailOTPToInformGroup");
        } catch (UserNotFoundException e) {
            logger.error("UserNotFoundException on mailActivateMailOTPToInformGroup");
        } catch (MailException e) {
            logger.error("MailException on mailActivateMailOTPToInformGroup: " + e.getLocalizedMessage());
        } catch (UnauthorisedException e) {
            logger.error("UnauthorisedException on mailActivateMailOTPToInformGroup: " + e.getLocalizedMessage());
        } catch (NotFoundException e) {
            logger.error("NotFoundException on mailActivateMailOTPToInformGroup: " + e.getLocalizedMessage());
        }
    }

    @Override
    public void mailChangeSettingToInformGroup(String settingName, String newValue, String oldValue, String changedByUserKey, long changedByDirid) {
        try {
            // Same inform-group walk as the activation mails, with the setting name and both
            // values passed to the body. The values are not truncated here, unlike in
            // logChangeSettingToAuditLog.
            User changedBy = getUserForKey(changedByUserKey, changedByDirid);
            String informGroupString = BelvoLixIDCommonStaticAccessor.getInformGroup();
            if (informGroupString != null && !informGroupString.equals("")) {
                String[] mappingKeysToInform = informGroupString.split(",");
                for (String mappingKey : mappingKeysToInform) {
                    String groupname = BelvoLixIDMappingUtils.getGroupNameFromGroupMappingKey(mappingKey);
                    long diridToInform = BelvoLixIDMappingUtils.getDirIDFromGroupMappingKey(mappingKey);
                    Collection<String> usernames = findGroupMembersUsernames(diridToInform, groupname);
                    for (String userNameToInform : usernames) {
                        User user = getUserForKey(userNameToInform, diridToInform);
                        String email = user.getEmailAddress();
                        Email mailObject = new Email(email);
                        mailObject.setSubject(BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.mail.settings.changed.topic"));
                        mailObject.setBody(getChangeMailForChangeSettingsToGroup(changedBy, user, settingName, newValue, oldValue));
                        BelvoLixIDStaticAccessor.getMailConfigurationService().getMailServer().send(mailObject);
                    }
                }
            }
        } catch (DirectoryNotFoundException e) {
            logger.error("DirectoryNotFoundException on mailChangeSettingToInformGroup");
        } catch (OperationFailedException e) {
            logger.error("OperationFailedException on mailChangeSettingToInformGroup");
        } catch (UserNotFoundException e) {
            logger.error("UserNotFoundException on mailChangeSettingToInformGroup");
        } catch (MailException e) {
            logger.error("MailException on mailChangeSettingToInformGroup: " + e.getLocalizedMessage());
        } catch (UnauthorisedException e) {
            logger.error("UnauthorisedException on mailChangeSettingToInformGroup: " + e.getLocalizedMessage());
        } catch (NotFoundException e) {
            logger.error("NotFoundException on mailChangeSettingToInformGroup: " + e.getLocalizedMessage());
        }
    }

    @Override
    public void changeToOneAttribute() throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException, DirectoryPermissionException {
        // Converts the older per-method group and user attributes into combined records, and only
        // in synchronised mode; otherwise nothing happens. Each active directory is handled in two
        // phases, groups then users. Crowd directories are read through a REST client built from
        // the directory's settings, internal ones through the directory manager, and other types
        // are skipped.
        if (BelvoLixIDCommonStaticAccessor.isSynchronizable()) {
            List<Directory> dirs = getAllDirectories();
            List<String> fixedGroups;
            for (Directory directory : dirs) {
                try {
                    HashSet<String> allGroupsWithAttributes = new HashSet<String>();
                    if (directory.getType().equals(DirectoryType.CROWD)) {
                        CrowdClient client = getCrowdClientForDir(directory);
                        // continue here leaves the whole directory, so its user phase below is
                        // skipped as well; the same holds for the type check in the else branch.
                        if (client == null) {
                            logger.debug("No CrowdClient created, so cannot get mapping");
                            continue;
                        }
                        // An empty CONTAINS term is used on each of the five older group
                        // attributes. Merging the five result lists into a HashSet keeps a group
                        // found by several searches only once.
                        SearchRestriction restriction1 = new TermRestriction(PropertyUtils.ofTypeString("pwdallowed"), MatchMode.CONTAINS, "");
                        SearchRestriction restriction2 = new TermRestriction(PropertyUtils.ofTypeString("passwordlessallowed"),
                                MatchMode.CONTAINS, "");
                        SearchRestriction restriction3 = new TermRestriction(PropertyUtils.ofTypeString("twostepallowed"),
                                MatchMode.CONTAINS, "");
                        SearchRestriction restriction4 = new TermRestriction(PropertyUtils.ofTypeString("mailotpallowed"),
                                MatchMode.CONTAINS, "");
                        SearchRestriction restriction5 = new TermRestriction(PropertyUtils.ofTypeString("totpallowed"),
                                MatchMode.CONTAINS, "");
                        allGroupsWithAttributes.addAll(client.searchGroupNames(restriction1, 0, -1));
                        allGroupsWithAttributes.addAll(client.searchGroupNames(restriction2, 0, -1));
                        allGroupsWithAttributes.addAll(client.searchGroupNames(restriction3, 0, -1));
                        allGroupsWithAttributes.addAll(client.searchGroupNames(restriction4, 0, -1));
                        allGroupsWithAttributes.addAll(client.searchGroupNames(restriction5, 0, -1));
                        List<String> allGroupsAsList = new ArrayList<String>(allGroupsWithAttributes);
                        fixedGroups = BelvoLixIDMappingUtils.fixGroupListForDirIDAndEscape(allGroupsAsList, directory.getId().longValue());
                        // The loop runs over a copy because entries are removed from fixedGroups
                        // inside it. Groups that already have a "belvolix.twofa" value count as
                        // converted and are skipped.
                        for (String groupMappingKey : new ArrayList<String>(fixedGroups)) {
                            String groupname = BelvoLixIDMappingUtils.getGroupNameFromGroupMappingKey(groupMappingKey);
                            GroupWithAttributes groupWithAttributes = client.getGroupWithAttributes(groupname);
                            String value = groupWithAttributes.getValue("belvolix.twofa");
                            if (value != null && !value.equals(""))
                                fixedGroups.remove(groupMappingKey);
                        }
                    } else {
                        if (!directory.getType().equals(DirectoryType.INTERNAL)) {
                            logger.debug("Dir is not Crowd nor internal, so cannot get mapping");
                            continue;
                        }
                        // Same five attribute searches as in the Crowd branch, run through the
                        // directory manager with no result limit.
                        EntityQuery<String> query1 =
                                QueryBuilder.queryFor(String.class, EntityDescriptor.group()).with(Restriction.on(PropertyUtils.ofTypeString("pwdallowed")).containing(""))
                                        .startingAt(0).returningAtMost(-1);
                        EntityQuery<String> query2 =
                                QueryBuilder.queryFor(String.class, EntityDescriptor.group()).with(Restriction.on(PropertyUtils.ofTypeString("passwordlessallowed")).containing(""))
                                        .startingAt(0).returningAtMost(-1);
                        EntityQuery<String> query3 =
                                QueryBuilder.queryFor(String.class, EntityDescriptor.group()).with(Restriction.on(PropertyUtils.ofTypeString("twostepallowed")).containing(""))
                                        .startingAt(0).returningAtMost(-1);
                        EntityQuery<String> query4 =
                                QueryBuilder.queryFor(String.class, EntityDescriptor.group()).with(Restriction.on(PropertyUtils.ofTypeString("mailotpallowed")).containing(""))
                                        .startingAt(0).returningAtMost(-1);
                        EntityQuery<String> query5 =
                                QueryBuilder.queryFor(String.class, EntityDescriptor.group()).with(Restriction.on(PropertyUtils.ofTypeString("totpallowed")).containing(""))
                                        .startingAt(0).returningAtMost(-1);
                        allGroupsWithAttributes.addAll(
                                BelvoLixIDStaticAccessor.getDirectoryManager().searchGroups(directory.getId().longValue(), query1));
                        allGroupsWithAttributes.addAll(
                                BelvoLixIDStaticAccessor.getDirectoryManager().searchGroups(directory.getId().longValue(), query2));
                        allGroupsWithAttributes.addAll(
                                BelvoLixIDStaticAccessor.getDirectoryManager().searchGroups(directory.getId().longValue(), query3));
                        allGroupsWithAttributes.addAll(
                                BelvoLixIDStaticAccessor.getDirectoryManager().searchGroups(directory.getId().longValue(), query4));
                        allGroupsWithAttributes.addAll(
                                BelvoLixIDStaticAccessor.getDirectoryManager().searchGroups(directory.getId().longValue(), query5));
                        List<String> allGroupsAsList = new ArrayList<String>(allGroupsWithAttributes);
                        fixedGroups = BelvoLixIDMappingUtils.fixGroupListForDirIDAndEscape(allGroupsAsList, directory.getId().longValue());
                        // The group is read again with its attributes, using the name and
                        // directory id taken from its mapping key.
                        for (String groupMappingKey : new ArrayList<String>(fixedGroups)) {
                            String groupname = BelvoLixIDMappingUtils.getGroupNameFromGroupMappingKey(groupMappingKey);
                            long dirid = BelvoLixIDMappingUtils.getDirIDFromGroupMappingKey(groupMappingKey);
                            GroupWithAttributes groupWithAttributes =
                                    BelvoLixIDStaticAccessor.getDirectoryManager().findGroupWithAttributesByName(dirid, groupname);
                            String value = groupWithAttributes.getValue("belvolix.twofa");
                            if (value != null && !value.equals("")) {
                                fixedGroups.remove(groupMappingKey);
                                continue;
                            }
                        }
                    }
                    // The four deprecated readers return maps keyed by group mapping key and fill
                    // them only in synchronised mode, which holds here. Every key left in
                    // fixedGroups needs an entry in all four maps, because get() is called on
                    // each.
                    HashMap<String, String> pwdlessMappings = getPasswordlessGroupMappings(fixedGroups);
                    HashMap<String, String> twostepMappings = getTwoStepGroupMappings(fixedGroups);
                    HashMap<String, String> mailotpMappings = getMailOTPGroupMappings(fixedGroups);
                    HashMap<String, String> totpMappings = getTOTPGroupMappings(fixedGroups);
                    for (String groupMappingKey : fixedGroups) {
                        try {
                            // Only the value "activate" counts as enabled. Each enabled method
                            // sets its field to AuthIsAllowed, and the others keep the defaults of
                            // a new BelvoLixID2FASettings. No FIDO value is read here, so FIDO
                            // keeps its default.
                            boolean pwdless = pwdlessMappings.get(groupMappingKey).equals("activate");
                            boolean twoStep = twostepMappings.get(groupMappingKey).equals("activate");
                            boolean mailOTP = mailotpMappings.get(groupMappingKey).equals("activate");
                            boolean totp = totpMappings.get(groupMappingKey).equals("activate");
                            BelvoLixID2FASettings settings = new BelvoLixID2FASettings();
                            if (pwdless)
                                settings.setPasswordlessAllowed(BelvoLixIDCommonConstants.AuthIsAllowed);
                            if (twoStep)
                                settings.setTwoStepAllowed(BelvoLixIDCommonConstants.AuthIsAllowed);
                            if (mailOTP)
                                settings.setMailOtpAllowed(BelvoLixIDCommonConstants.AuthIsAllowed);
                            if (totp)
                                settings.setTotpAllowed(BelvoLixIDCommonConstants.AuthIsAllowed);
                            // Each group is saved in its own single-entry map, so a
                            // GroupNotFoundException affects only that group and the loop goes on.
                            HashMap<String, BelvoLixID2FASettings> mappingToSave = new HashMap<String, BelvoLixID2FASettings>();
                            mappingToSave.put(groupMappingKey, settings);
                            save2FAGroupMappings(mappingToSave);
                        } catch (GroupNotFoundException e) {
                            logger.error("GroupNotFoundException on save2FAGroupMappings in changeToOneAttribute for group: " + groupMappingKey);
                        }
                    }
                } catch (DirectoryNotFoundException e) {
                    // These catches end the group phase for this directory only; the user phase
                    // below still runs.
                    logger.error("DirectoryNotFoundException on save2FAGroupMappings in changeToOneAttribute for dir: " + directory
                            .getId());
                } catch (GroupNotFoundException e) {
                    logger.error("GroupNotFoundException on save2FAGroupMappings in changeToOneAttribute for dir: " + directory
                            .getId());
                }
                try {
                    HashSet<User> allUserWithActivated = new HashSet<User>();
                    if (directory.getType().equals(DirectoryType.CROWD)) {
                        CrowdClient client = getCrowdClientForDir(directory);
                        if (client == null) {
                            logger.debug("No CrowdClient created, so cannot get mapping");
                            continue;
                        }
                        // Users with either older activation attribute are collected. A HashSet
                        // merges users found by both searches, based on User equality.
                        SearchRestriction restriction1 = new TermRestriction(PropertyUtils.ofTypeString("mailotpactive"),
                                MatchMode.CONTAINS, "");
                        SearchRestriction restriction2 = new TermRestriction(PropertyUtils.ofTypeString("usedtotpbefore"),
                                MatchMode.CONTAINS, "");
                        allUserWithActivated.addAll(client.searchUsers(restriction1, 0, -1));
                        allUserWithActivated.addAll(client.searchUsers(restriction2, 0, -1));
                        // Again the loop runs over a copy so users can be removed. Users that
                        // already have "belvolix.activated" are skipped.
                        for (User user : new HashSet<User>(allUserWithActivated)) {
                            UserWithAttributes userWithAttributes = client.getUserWithAttributes(user.getName());
                            String value = userWithAttributes.getValue("belvolix.activated");
                            if (value != null && !value.equals(""))
                                allUserWithActivated.remove(user);
                        }
                    } else {
                        if (!directory.getType().equals(DirectoryType.INTERNAL)) {
                            logger.debug("Dir is not Crowd nor internal, so cannot get mapping");
                            continue;
                        }
                        EntityQuery<User> queryForUser1 =
                                QueryBuilder.queryFor(User.class, EntityDescriptor.user()).with(Restriction.on(PropertyUtils.ofTypeString("mailotpactive")).containing(""))
                                        .startingAt(0).returningAtMost(-1);
                        EntityQuery<User> queryForUser2 =
                                QueryBuilder.queryFor(User.class, EntityDescriptor.user()).with(Restriction.on(PropertyUtils.ofTypeString("usedtotpbefore")).containing(""))
                                        .startingAt(0).returningAtMost(-1);
                        allUserWithActivated.addAll(
                                BelvoLixIDStaticAccessor.getDirectoryManager().searchUsers(directory.getId().longValue(), queryForUser1));
                        allUserWithActivated.addAll(
                                BelvoLixIDStaticAccessor.getDirectoryManager().searchUsers(directory.getId().longValue(), queryForUser2));
                        // Works on a copy so matched users can be removed from the set. Users that
                        // already carry "belvolix.activated" are left out of the conversion.
                        for (User user : new HashSet<User>(allUserWithActivated)) {
                            UserWithAttributes userWithAttributes = BelvoLixIDStaticAccessor
                                    .getDirectoryManager().findUserWithAttributesByName(directory.getId().longValue(), user.getName());
                            String value = userWithAttributes.getValue("belvolix.activated");
                            if (value != null && !value.equals("")) {
                                allUserWithActivated.remove(user);
                                continue;
                            }
                        }
                    }
                    for (User user : allUserWithActivated) {
                        // The mail OTP and TOTP flags come from the stored per-user values. Each
                        // flag that stays false keeps its default in the new record, which is then
                        // saved for that user and directory.
                        boolean mailOTPActive = BelvoLixIDMappingExtractor.getMailOTPActiveForUserKey(getUserKeyForUsername(user.getName()), directory.getId().longValue());
                        boolean totpActive = BelvoLixIDMappingExtractor.getTOTPActiveForUserKey(getUserKeyForUsername(user.getName()), directory.getId().longValue());
                        String secsignid = getBelvoLixIdStringForApplicationUserKey(user.getName(), user.getDirectoryId());
                        BelvoLixID2FAActivatedSettings activatedsettings = new BelvoLixID2FAActivatedSettings();
                        // Two-step counts as active whenever the user has a non-empty BelvoLixID.
                        if (secsignid != null && !secsignid.equals(""))
                            activatedsettings.setTwoStepActive(true);
                        if (mailOTPActive)
                            activatedsettings.setMailOtpActive(true);
                        if (totpActive)
                            activatedsettings.setTotpActive(true);
                        save2FAActivatedSettingsForUserKey(getUserKeyForUsername(user.getName()), directory.getId().longValue(), activatedsettings);
                    }
                } catch (DirectoryNotFoundException e) {
                    logger.error("DirectoryNotFoundException on updating ActivatedSettings");
                } catch (com.atlassian.crowd.exception.UserNotFoundException e) {
                    logger.error("UserNotFoundException on updating ActivatedSettings");
                }
            }
        }
    }

    @Override
    public DirectoryManager getDirectoryManager() {
        return BelvoLixIDStaticAccessor.getDirectoryManager();
    }

    @Override
    public Directory getDirectory(long dirid) throws OperationFailedException, DirectoryNotFoundException {
        return BelvoLixIDStaticAccessor.getDirectoryManager().findDirectoryById(dirid);
    }

    @Override
    public void storeUserAttributes(long dirid, String userKey, HashMap<String, Set<String>> attrMap) throws DirectoryPermissionException, OperationFailedException, com.atlassian.crowd.exception.UserNotFoundException, DirectoryNotFoundException, InvalidAuthenticationException, ApplicationPermissionException {
        // Routes by directory type: Crowd directories are written through a new REST client,
        // internal ones through the directory manager, and any other type is left unchanged
        // without an error. Crowd directories need all three client settings, since
        // getCrowdClientForDir returns null otherwise.
        Directory directory = getDirectory(dirid);
        if (directory.getType().equals(DirectoryType.CROWD)) {
            CrowdClient client = getCrowdClientForDir(directory);
            client.storeUserAttributes(userKey, attrMap);
        } else if (directory.getType().equals(DirectoryType.INTERNAL)) {
            BelvoLixIDStaticAccessor.getDirectoryManager().storeUserAttributes(dirid, userKey, attrMap);
        }
    }

    @Override
    public void removeUserAttributes(long dirid, String userKey, String attributeKey) throws UserNotFoundException, UserNotFoundException, DirectoryNotFoundException, DirectoryPermissionException, OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException, com.atlassian.crowd.exception.UserNotFoundException {
        // Same routing as storeUserAttributes; only the single attribute key is removed.
        Directory directory = getDirectory(dirid);
        if (directory.getType().equals(DirectoryType.CROWD)) {
            CrowdClient client = getCrowdClientForDir(directory);
            client.removeUserAttributes(userKey, attributeKey);
        } else if (directory.getType().equals(DirectoryType.INTERNAL)) {
            BelvoLixIDStaticAccessor.getDirectoryManager().removeUserAttributes(dirid, userKey, attributeKey);
        }
    }

    @Override
    public List<User> searchUsers(long dirid, EntityQuery<User> query) throws OperationFailedException, DirectoryNotFoundException, InvalidAuthenticationException, ApplicationPermissionException {
        Directory directory = getDirectory(dirid);
        if (directory.getType().equals(DirectoryType.CROWD)) {
            CrowdClient client = getCrowdClientForDir(directory);
            // The Crowd branch passes only the query's restriction and asks for all results from
            // index 0, so the query's start and limit do not apply there. The model users are
            // converted to the embedded User type.
            List<com.atlassian.crowd.model.user.User> modelUsers = client.searchUsers(query.getSearchRestriction(), 0, -1);
            return ConversionUtils.toEmbeddedUsers(modelUsers);
        }
        if (directory.getType().equals(DirectoryType.INTERNAL))
            return BelvoLixIDStaticAccessor.getDirectoryManager().searchUsers(dirid, query);
        return Collections.emptyList();
    }

    @Override
    public List<String> searchUserStrings(long dirid, EntityQuery<String> query) throws OperationFailedException, DirectoryNotFoundException, InvalidAuthenticationException, ApplicationPermissionException {
        Directory directory = getDirectory(dirid);
        if (directory.getType().equals(DirectoryType.CROWD)) {
            CrowdClient client = getCrowdClientForDir(directory);
            // As in searchUsers, only the restriction is sent to Crowd, and all matching names
            // come back regardless of the query's limit.
            return client.searchUserNames(query.getSearchRestriction(), 0, -1);
        }
        if (directory.getType().equals(DirectoryType.INTERNAL))
            return BelvoLixIDStaticAccessor.getDirectoryManager().searchUsers(dirid, query);
        return Collections.emptyList();
    }

    @Override
    public List<String> searchGroups(long dirid, EntityQuery<String> query) throws OperationFailedException, DirectoryNotFoundException, InvalidAuthenticationException, ApplicationPermissionException {
        Directory directory = getDirectory(dirid);
        if (directory.getType().equals(DirectoryType.CROWD)) {
            CrowdClient client = getCrowdClientForDir(directory);
            // Same restriction-only Crowd search as searchUserStrings, for group names.
            return client.searchGroupNames(query.getSearchRestriction(), 0, -1);
        }
        if (directory.getType().equals(DirectoryType.INTERNAL))
            return BelvoLixIDStaticAccessor.getDirectoryManager().searchGroups(dirid, query);
        return Collections.emptyList();
    }

    @Override
    public com.atlassian.crowd.embedded.api.GroupWithAttributes findGroupWithAttributesByName(long dirid, String groupName) throws GroupNotFoundException, DirectoryNotFoundException, OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException {
        Directory directory = getDirectory(dirid);
        if (directory.getType().equals(DirectoryType.CROWD)) {
            CrowdClient client = getCrowdClientForDir(directory);
            // Both branches convert to the embedded GroupWithAttributes type. A directory that is
            // neither Crowd nor internal gives null rather than an exception.
            return ConversionUtils.toEmbeddedGroupWithAttributes(client.getGroupWithAttributes(groupName));
        }
        if (directory.getType().equals(DirectoryType.INTERNAL)) {
            return ConversionUtils.toEmbeddedGroupWithAttributes(BelvoLixIDStaticAccessor.getDirectoryManager().findGroupWithAttributesByName(dirid, groupName));
        }
        return null;
    }

    @Override
    public void storeGroupAttributes(long dirid, String groupName, HashMap<String, Set<String>> attrMap) throws DirectoryPermissionException, OperationFailedException, GroupNotFoundException, DirectoryNotFoundException, InvalidAuthenticationException, ApplicationPermissionException {
        // Same routing as storeUserAttributes, applied to group attributes.
        Directory directory = getDirectory(dirid);
        if (directory.getType().equals(DirectoryType.CROWD)) {
            CrowdClient client = getCrowdClientForDir(directory);
            client.storeGroupAttributes(groupName, attrMap);
        } else if (directory.getType().equals(DirectoryType.INTERNAL)) {
            BelvoLixIDStaticAccessor.getDirectoryManager().storeGroupAttributes(dirid, groupName, attrMap);
        }
    }

    @Override
    public void removeGroupAttributes(long dirid, String groupName, String attributeKey) throws DirectoryPermissionException, OperationFailedException, GroupNotFoundException, DirectoryNotFoundException, InvalidAuthenticationException, ApplicationPermissionException {
        // Same routing as removeUserAttributes, applied to one group attribute key.
        Directory directory = getDirectory(dirid);
        if (directory.getType().equals(DirectoryType.CROWD)) {
            CrowdClient client = getCrowdClientForDir(directory);
            client.removeGroupAttributes(groupName, attributeKey);
        } else if (directory.getType().equals(DirectoryType.INTERNAL)) {
            BelvoLixIDStaticAccessor.getDirectoryManager().removeGroupAttributes(dirid, groupName, attributeKey);
        }
    }

    @Override
    public void resetAllFIDO() throws DirectoryNotFoundException, OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException {
        // The store is chosen by the current mode: BelvoLixIDMappingExtractor when synchronised,
        // BelvoLixIDUsersActiveObject otherwise.
        if (BelvoLixIDCommonStaticAccessor.isSynchronizable()) {
            BelvoLixIDMappingExtractor.resetAllFIDO();
        } else {
            BelvoLixIDUsersActiveObject.resetAllFIDO();
        }
    }

    @Override
    public CrowdClient getCrowdClientForDir(Directory dir) {
        // The client is built from the directory's own "application.name", "application.password"
        // and "crowd.server.url" attributes. A new client is created on every call, and null comes
        // back when any of the three is missing; only the name and URL are logged.
        String applicationName = dir.getValue("application.name");
        String applicationPassword = dir.getValue("application.password");
        String crowdURL = dir.getValue("crowd.server.url");
        logger.debug("Application Name for Crowd is: " + applicationName);
        logger.debug("Crowd Url for Crowd is: " + crowdURL);
        if (applicationName == null || applicationPassword == null || crowdURL == null) {
            logger.error("One mandatory field for CrowdClient is null -> not create Client");
            return null;
        }
        logger.debug("Try to create CrowdClient");
        CrowdClient client = (new RestCrowdClientFactory()).newInstance(crowdURL, applicationName, applicationPassword);
        logger.debug("CrowdClient created");
        return client;
    }

    @Deprecated
    private HashMap<String, String> getTOTPGroupMappings(List<String> groupNames) throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException {
        // Merges the extractor's TOTP mappings for each group mapping key; outside synchronised
        // mode the map stays empty. The other three deprecated readers below follow the same
        // pattern for their own method.
        HashMap<String, String> result = new HashMap<String, String>();
        for (String groupMappingKey : groupNames) {
            String groupname = BelvoLixIDMappingUtils.getGroupNameFromGroupMappingKey(groupMappingKey);
            long dirid = BelvoLixIDMappingUtils.getDirIDFromGroupMappingKey(groupMappingKey);
            if (BelvoLixIDCommonStaticAccessor.isSynchronizable())
                result.putAll(BelvoLixIDMappingExtractor.getTOTPMappingsForGroup(groupname, dirid));
        }
        return result;
    }

    @Deprecated
    private HashMap<String, String> getMailOTPGroupMappings(List<String> groupNames) throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException {
        // Mail OTP variant of getTOTPGroupMappings, with the same synchronised-only rule.
        HashMap<String, String> result = new HashMap<String, String>();
        for (String groupMappingKey : groupNames) {
            String groupname = BelvoLixIDMappingUtils.getGroupNameFromGroupMappingKey(groupMappingKey);
            long dirid = BelvoLixIDMappingUtils.getDirIDFromGroupMappingKey(groupMappingKey);
            if (BelvoLixIDCommonStaticAccessor.isSynchronizable())
                result.putAll(BelvoLixIDMappingExtractor.getMailOTPMappingsForGroup(groupname, dirid));
        }
        return result;
    }

    @Deprecated
    private HashMap<String, String> getTwoStepGroupMappings(List<String> groupNames) throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException {
        // Two-step variant of getTOTPGroupMappings, with the same synchronised-only rule.
        HashMap<String, String> result = new HashMap<String, String>();
        for (String groupMappingKey : groupNames) {
            String groupname = BelvoLixIDMappingUtils.getGroupNameFromGroupMappingKey(groupMappingKey);
            long dirid = BelvoLixIDMappingUtils.getDirIDFromGroupMappingKey(groupMappingKey);
            if (BelvoLixIDCommonStaticAccessor.isSynchronizable())
                result.putAll(BelvoLixIDMappingExtractor.getTwoStepMappingsForGroup(groupname, dirid));
        }
        return result;
    }

    @Deprecated
    private HashMap<String, String> getPasswordlessGroupMappings(List<String> groupNames) throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException {
        // Passwordless variant of getTOTPGroupMappings, with the same synchronised-only rule.
        HashMap<String, String> result = new HashMap<String, String>();
        for (String groupMappingKey : groupNames) {
            String groupname = BelvoLixIDMappingUtils.getGroupNameFromGroupMappingKey(groupMappingKey);
            long dirid = BelvoLixIDMappingUtils.getDirIDFromGroupMappingKey(groupMappingKey);
            if (BelvoLixIDCommonStaticAccessor.isSynchronizable())
                result.putAll(BelvoLixIDMappingExtractor.getPasswordlessMappingsForGroup(groupname, dirid));
        }
        return result;
    }

    private HashMap<String, BelvoLixID2FASettings> get2FAGroupMappings(List<String> groupNames) throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException {
        // Reads each group's 2FA mappings from the extractor in synchronised mode and from
        // BelvoLixIDUsersActiveObject otherwise. The mode is checked for every key, and a later
        // entry with the same map key overwrites an earlier one.
        HashMap<String, BelvoLixID2FASettings> result = new HashMap<String, BelvoLixID2FASettings>();
        for (String groupMappingKey : groupNames) {
            String groupname = BelvoLixIDMappingUtils.getGroupNameFromGroupMappingKey(groupMappingKey);
            long dirid = BelvoLixIDMappingUtils.getDirIDFromGroupMappingKey(groupMappingKey);
            if (BelvoLixIDCommonStaticAccessor.isSynchronizable()) {
                result.putAll(BelvoLixIDMappingExtractor.get2FAGroupMappingsForGroup(groupname, dirid));
                continue;
            }
            result.putAll(BelvoLixIDUsersActiveObject.get2FAGroupMappingsForGroup(groupname, dirid));
        }
        return result;
    }

    @Override
    public void sendRedirectForNotAuthed(HttpServletRequest httpServletReq, HttpServletResponse httpServletResp) throws IOException {
        // The context path is stripped so that the return URL is relative to the application:
        // "/bamboo/browse/PLAN-1" with context "/bamboo" becomes "/browse/PLAN-1". String.replace
        // removes every occurrence, and the request's query string is not carried over.
        String returnURL = httpServletReq.getRequestURI();
        returnURL = returnURL.replace(httpServletReq.getContextPath(), "");
        httpServletResp.sendRedirect((new StringBuilder())
                .append(getBaseUrl())
                .append("/plugins/servlet/secsignid")
                .append("?")
                .append("returnUrl")
                .append("=")
                .append(returnURL)
                .toString());
    }

    @Override
    public void addUserToPasswordless(String userKey, long dirid) throws UserNotFoundException, GroupNotFoundException, DirectoryPermissionException, DirectoryNotFoundException, OperationFailedException, ReadOnlyGroupException, com.atlassian.crowd.exception.UserNotFoundException {
        // The user is resolved across all directories and added in the directory where it was
        // found, which need not be dirid. An existing membership is ignored, so repeated calls
        // have no further effect. The group must already exist, as createGroupsWithSettings
        // ensures.
        User user = getUserForKey(userKey, dirid);
        try {
            BelvoLixIDStaticAccessor.getDirectoryManager().addUserToGroup(user.getDirectoryId(), user.getName(), "PasswordlessAllowed");
        } catch (MembershipAlreadyExistsException membershipAlreadyExistsException) {
        }
    }

    @Override
    public void addUserToTwoStep(String userKey, long dirid) throws UserNotFoundException, GroupNotFoundException, DirectoryPermissionException, DirectoryNotFoundException, OperationFailedException, ReadOnlyGroupException, com.atlassian.crowd.exception.UserNotFoundException {
        // Same as addUserToPasswordless, for the two-step group.
        User user = getUserForKey(userKey, dirid);
        try {
            BelvoLixIDStaticAccessor.getDirectoryManager().addUserToGroup(user.getDirectoryId(), user.getName(), "2SASecSignIDAllowed");
        } catch (MembershipAlreadyExistsException membershipAlreadyExistsException) {
        }
    }

    @Override
    public void addUserToMailOTP(String userKey, long dirid) throws UserNotFoundException, GroupNotFoundException, DirectoryPermissionException, DirectoryNotFoundException, OperationFailedException, ReadOnlyGroupException, com.atlassian.crowd.exception.UserNotFoundException {
        // Same as addUserToPasswordless, for the mail OTP group.
        User user = getUserForKey(userKey, dirid);
        try {
            BelvoLixIDStaticAccessor.getDirectoryManager().addUserToGroup(user.getDirectoryId(), user.getName(), "2SAMailOTPAllowed");
        } catch (MembershipAlreadyExistsException membershipAlreadyExistsException) {
        }
    }

    @Override
    public void addUserToTOTP(String userKey, long dirid) throws UserNotFoundException, GroupNotFoundException, DirectoryPermissionException, DirectoryNotFoundException, OperationFailedException, ReadOnlyGroupException, com.atlassian.crowd.exception.UserNotFoundException {
        // Same as addUserToPasswordless, for the TOTP group.
        User user = getUserForKey(userKey, dirid);
        try {
            BelvoLixIDStaticAccessor.getDirectoryManager().addUserToGroup(user.getDirectoryId(), user.getName(), "2SATOTPAllowed");
        } catch (MembershipAlreadyExistsException membershipAlreadyExistsException) {
        }
    }

    @Override
    public void addUserToFIDO(String userKey, long dirid) throws UserNotFoundException, GroupNotFoundException, DirectoryPermissionException, DirectoryNotFoundException, OperationFailedException, ReadOnlyGroupException, com.atlassian.crowd.exception.UserNotFoundException {
        // Same as addUserToPasswordless, for the FIDO group.
        User user = getUserForKey(userKey, dirid);
        try {
            BelvoLixIDStaticAccessor.getDirectoryManager().addUserToGroup(user.getDirectoryId(), user.getName(), "2SAFIDOAllowed");
        } catch (MembershipAlreadyExistsException membershipAlreadyExistsException) {
        }
    }

    @Override
    public String getGroupLinkToAdd(String groupName, long dirid) {
        // Builds the same link as getGroupLink.
        return getBaseUrl() + "/admin/group/editGroup.action?groupName=" + groupName;
    }

    @Override
    public List<User> searchUsers(EntityQuery<User> query) throws OperationFailedException, DirectoryNotFoundException, InvalidAuthenticationException, ApplicationPermissionException {
        // Collects users matching the query from every active directory. Each directory is fetched
        // again by id before its type is checked, and types other than Crowd or internal add
        // nothing. Results are appended without removing users found in several directories.
        List<User> result = new ArrayList<User>();
        List<Directory> dirs = getAllDirectories();
        for (Directory dir : dirs) {
            Directory directory = getDirectory(dir.getId().longValue());
            if (directory.getType().equals(DirectoryType.CROWD)) {
                CrowdClient client = getCrowdClientForDir(directory);
                List<com.atlassian.crowd.model.user.User> modelUsers = client.searchUsers(query.getSearchRestriction(), 0, -1);
                result.addAll(ConversionUtils.toEmbeddedUsers(modelUsers));
                continue;
            }
            if (directory.getType().equals(DirectoryType.INTERNAL))
                result.addAll(BelvoLixIDStaticAccessor.getDirectoryManager().searchUsers(dir.getId().longValue(), query));
        }
        return result;
    }

    @Override
    public String getUPMLink() {
        // Points at the plugin manager page under the live base URL.
        return getBaseUrl() + "/plugins/servlet/upm";
    }

    @Override
    public boolean checkGroupExists(String groupName, long dirid) throws OperationFailedException {
        // A missing group and a missing directory both count as absent; OperationFailedException
        // still reaches the caller.
        try {
            BelvoLixIDStaticAccessor.getDirectoryManager().findGroupByName(dirid, groupName);
        } catch (GroupNotFoundException e) {
            return false;
        } catch (DirectoryNotFoundException e) {
            return false;
        }
        return true;
    }

    @Override
    public void addUserToGroup(String username, String groupName) throws com.atlassian.crowd.exception.UserNotFoundException, GroupNotFoundException, DirectoryPermissionException, DirectoryNotFoundException, OperationFailedException, ReadOnlyGroupException {
        // Adds the user in the first active directory that contains them. The user must exist
        // there, since a null result has no directory id. An existing membership is ignored.
        String userKey = getUserKeyForUsername(username);
        User user = getUserForKeyFirst(userKey);
        try {
            BelvoLixIDStaticAccessor.getDirectoryManager().addUserToGroup(user.getDirectoryId(), user.getName(), groupName);
        } catch (MembershipAlreadyExistsException membershipAlreadyExistsException) {
        }
    }

    @Override
    protected Set<String> getUsernamesForGroupname(String groupToAdd) throws DirectoryNotFoundException, OperationFailedException {
        // A name containing ";" is read as a mapping key and searched only in its own directory,
        // as with "developers;10000". A plain name is searched in every active directory, and the
        // members are merged without repeats in discovery order.
        HashSet<String> _searchUsersSet = new LinkedHashSet<String>();
        if (groupToAdd.contains(";")) {
            String group = BelvoLixIDMappingUtils.getGroupNameFromGroupMappingKey(groupToAdd);
            long dirid = BelvoLixIDMappingUtils.getDirIDFromGroupMappingKey(groupToAdd);
            _searchUsersSet.addAll(findGroupMembersUsernames(dirid, group));
            return _searchUsersSet;
        }
        List<Directory> directories = getAllDirectories();
        for (Directory dir : directories)
            _searchUsersSet.addAll(findGroupMembersUsernames(dir.getId().longValue(), groupToAdd));
        return _searchUsersSet;
    }

    @Override
    public String getUserNameForProfile(Map<String, Object> context) {
        return (String) context.get("name");
    }

    @Override
    public void changeToDirID() {
        // Moves old ActiveObjects keys to the directory-qualified formats in two transactions,
        // user rows first and group rows second. Nothing happens when ActiveObjects is
        // unavailable.
        final ActiveObjects ao = BelvoLixIDStaticAccessor.getActiveObjects();
        HashMap<String, User> usersFound = new HashMap<String, User>();
        logger.debug("changeToDirID in ActiveObjects called");
        if (ao != null) {
            ao.executeInTransaction(new TransactionCallback<BelvoLixIDUsers>() {
                @Override
                public BelvoLixIDUsers doInTransaction() {
                    for (BelvoLixIDUsers belvoLixIdUserPair : ao.find(BelvoLixIDUsers.class)) {
                        String key = belvoLixIdUserPair.getBambooUserName();
                        logger.debug("Found belvolix mapping with username " + key);
                        // Rows that already contain ":" count as moved. The others are looked up
                        // in the active directories and rewritten as "userKey:dirid", so "builder"
                        // found in directory 10000 becomes "builder:10000". A name found nowhere
                        // has its row deleted, while an OperationFailedException keeps the row
                        // unchanged.
                        if (!key.contains(":")) {
                            logger.debug("Change mapping with username " + key);
                            User user;
                            try {
                                user = getUserForKeyFirst(key);
                            } catch (OperationFailedException e) {

                                continue;
                            }
                            if (user != null) {
                                String mappingKey = getUserKeyForUsername(user.getName()) + ":" + user.getDirectoryId();
                                logger.debug("New mapping key for user is " + mappingKey);
                                belvoLixIdUserPair.setBambooUserName(mappingKey);
                                belvoLixIdUserPair.save();

                                continue;
                            }
                            logger.debug("Mapping deleted for user " + key);
                            ao.delete(belvoLixIdUserPair);
                        }
                    }


                    return null;
                }
            });
            ao.executeInTransaction(new TransactionCallback<BelvoLixIDGroup>() {
                @Override
                public BelvoLixIDGroup doInTransaction() {
                    for (BelvoLixIDGroup belvoLixIDGroup : ao.find(BelvoLixIDGroup.class)) {
                        String key = belvoLixIDGroup.getGroupName();
                        logger.debug("Found group mapping with groupname " + key);
                        // Group rows without ";" get the key of the first directory, active or
                        // not, that holds a group by that name: lower-cased, spaces as "___", then
                        // ";" and the id. For example, "Build Admins" becomes
                        // "build___admins;10000". Groups found in no directory keep their old key.
                        if (!key.contains(";")) {
                            logger.debug("Change mapping with groupname " + key);
                            List<Directory> dirs = BelvoLixIDStaticAccessor.getDirectoryManager().findAllDirectories();
                            for (Directory directory : dirs) {
                                try {
                                    com.atlassian.crowd.model.group.Group group = BelvoLixIDStaticAccessor.getDirectoryManager().findGroupByName(directory.getId().longValue(), key);
                                    logger.debug("New mapping key for group is  " +
                                            group.getName().toLowerCase().replace(" ", "___") + ";" + group.getDirectoryId());
                                    belvoLixIDGroup.setGroupName(group.getName().toLowerCase().replace(" ", "___") + ";" + group.getDirectoryId());
                                    belvoLixIDGroup.save();
                                    // Stopping at the first directory that has the group keeps the
                                    // row from being rewritten with a later directory's id.
                                    break;
                                } catch (GroupNotFoundException groupNotFoundException) {
                                } catch (DirectoryNotFoundException directoryNotFoundException) {
                                } catch (OperationFailedException e) {
                                    logger.error("OperationFailedException on changeToDirID");
                                }
                            }
                        }
                    }


                    return null;
                }
            });
        }
        logger.debug("Change done");
    }

    @Override
    public void checkGroupsCreated() {
        // Records true only when all five method groups exist in every active directory. A missing
        // group or an operation failure stores false and stops at once; an unknown directory is
        // skipped.
        List<Directory> dirs = getAllDirectories();
        for (Directory directory : dirs) {
            try {
                BelvoLixIDStaticAccessor.getDirectoryManager().findGroupByName(directory.getId().longValue(), "PasswordlessAllowed");
                BelvoLixIDStaticAccessor.getDirectoryManager().findGroupByName(directory.getId().longValue(), "2SAFIDOAllowed");
                BelvoLixIDStaticAccessor.getDirectoryManager().findGroupByName(directory.getId().longValue(), "2SAMailOTPAllowed");
                BelvoLixIDStaticAccessor.getDirectoryManager().findGroupByName(directory.getId().longValue(), "2SATOTPAllowed");
                BelvoLixIDStaticAccessor.getDirectoryManager().findGroupByName(directory.getId().longValue(), "2SASecSignIDAllowed");
            } catch (GroupNotFoundException e) {
                BelvoLixIDCommonStaticAccessor.saveGroupsCreated(false);
                return;
            } catch (DirectoryNotFoundException directoryNotFoundException) {
            } catch (OperationFailedException e) {
                logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
                logger.error("OperationFailedException on checkGroupsCreated for dir " + directory.getName() + " (" + directory.getId() + ")");
                BelvoLixIDCommonStaticAccessor.saveGroupsCreated(false);
                return;
            }
        }
        BelvoLixIDCommonStaticAccessor.saveGroupsCreated(true);
    }

    @Override
    public boolean logoutUser(HttpServletRequest httpServletReq, HttpServletResponse httpServletResp) {
        // Delegates to the Seraph authenticator configured for the application; false means it
        // raised an AuthenticatorException.
        Authenticator authenticator = SecurityConfigFactory.getInstance().getAuthenticator();
        try {
            authenticator.logout(httpServletReq, httpServletResp);
            return true;
        } catch (AuthenticatorException e) {
            return false;
        }
    }
}
