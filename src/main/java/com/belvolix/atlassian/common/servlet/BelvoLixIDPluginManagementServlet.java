/*
 * Serves the plugin's admin pages. GET requests render the setup tutorial, the change-groups page,
 * the options page or the stored IP list through the template renderer. POST requests either run
 * one settings save and re-render the options page, or answer with a small JSON object. Each
 * request first checks that an administrator is logged in without a basic-auth session, then
 * reloads the stored options from BelvoLixIDCommonStaticAccessor into instance fields through
 * getPluginOptions, so the save methods can compare submitted values against those fields and
 * write audit entries and inform-group mails only for real changes. fillContext copies the fields
 * into a fresh map that the templates read, and adds the servlet itself for helper calls. All
 * request state lives in instance fields shared by every request, which is why doGet and doPost
 * are synchronized on the servlet instance.
 */
package com.belvolix.atlassian.common.servlet;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.InvalidAuthenticationException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.runtime.UserNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryPermissionException;
import com.atlassian.plugin.webresource.WebResourceManager;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.belvolix.atlassian.common.accessor.BelvoLixIDCommonStaticAccessor;
import com.belvolix.atlassian.common.data.BelvoLixID2FAActivatedSettings;
import com.belvolix.atlassian.common.data.BelvoLixID2FASettings;
import com.belvolix.atlassian.common.data.BelvoLixIDWhiteListItem;
import com.belvolix.atlassian.common.interfaces.BelvoLixIDDataAccessor;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTException;
import com.belvolix.atlassian.common.rest.BelvoLixIDServerRESTConnector;
import com.belvolix.atlassian.common.util.BelvoLixIDCommonConstants;
import com.belvolix.atlassian.common.util.BelvoLixIDMappingUtils;
import com.belvolix.atlassian.common.util.BelvoLixIDTemplateHelper;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet to show options for BelvoLixID Plugin.
 */
public class BelvoLixIDPluginManagementServlet extends HttpServlet {

    private static final long serialVersionUID = -6458614560444771181L;
    private static final Logger logger = LoggerFactory.getLogger(BelvoLixIDPluginManagementServlet.class);
    /**
     * Template paths for the options page, the IP list, the tutorial and the change-groups page,
     * all rendered through templateRenderer into the response writer.
     */
    private static final String EDIT_OPTIONS_TEMPLATE = "templates/options/secsignid-options-page-container.vm";
    private static final String SHOW_IP_TEMPLATE = "templates/options/secsignid-ip-page.vm";
    private static final String SECSIGNID_TUTORIAL_TEMPLATE = "templates/tutorial/secsignid-tutorial-container.vm";
    private static final String CHANGE_TEMPLATE = "templates/secsignid-changegroups.vm";

    /**
     * Request parameter names that select a page in doGet; only whether each is present is
     * checked, never its value.
     */
    private static final String SHOW_IP_PARA = "show_ip";
    private static final String EDIT_USER_PARA = "edit_users";
    private static final String EDIT_OPTIONS_PARA = "edit_options";
    private static final String SAVE_OPTIONS_PARA = "save_options";
    private static final String SHOW_TUTORIAL_PARA = "show_tutorial";

    private final I18nResolver i18nResolver;
    private BelvoLixIDDataAccessor dataAccessor;
    /**
     * Set by sendError while saveChangesForUser runs, so the remaining steps and the success reply
     * are skipped; reset to false at the start of every doPost.
     */
    private boolean hasError;

    private final TemplateRenderer templateRenderer;
    private WebResourceManager webResourceManager;

    /**
     * Template model; fillContext replaces it with a new map on every call instead of updating it.
     */
    private HashMap<String, Object> context = new HashMap<String, Object>();

    /**
     * Which host application runs the plugin, fixed once in the constructor; fillContext uses
     * these flags to pick the image path and to add the git access options.
     */
    private boolean isJira;
    private boolean isBamboo;
    private boolean isConfluence;
    private boolean isCrowd;
    private boolean isBitbucket;
    private boolean fidoSupported;

    /**
     * The group picked through handleGroupChoosen; fillContext adds these to the model only while
     * _choosenGroup is non-null, and doGet and doPost reset it to null on every request.
     */
    private String _choosenGroup;
    private String _choosenGroupName;
    private long _choosenGroupDirid;
    private BelvoLixID2FASettings _choosenGroupSettings;
    private boolean _isCreatedGroup;
    /**
     * Git access options, which getPluginOptions loads only when isBitbucket is true.
     */
    private boolean _gitAccessSecuredBy2FA;
    private Integer _gitAccessNew2FARequiredAfterHours;
    private boolean _gitAccessIPSafeZoneEnabled;
    private boolean _gitAccessProtectReadAccessBy2FA;
    private boolean _gitAccessBlockUserWithoutBelvoLixId;
    private String _gitAccessEnabledForGroups;
    /**
     * Group-list state for the chosen directory: the names on the current page, all directories,
     * the current page and page count, and the chosen directory id, which is -1 when none is
     * chosen.
     */
    private List<String> _groupNames;
    private Collection<Directory> _directories;
    private int _groupPage;
    private int _pagesGroup;
    private long _chosenDir;
    boolean _byUserGroup;
    boolean _oneOptionByUser;
    Integer _pwdAllowedValueForGroup;
    Integer _passwordlessValueForGroup;
    Integer _twostepValueForGroup;
    Integer _totpValueForGroup;
    Integer _mailotpValueForGroup;
    Integer _fidoValueForGroup;
    BelvoLixID2FASettings _admin2FASettings;
    BelvoLixID2FAActivatedSettings _admin2FAActivatedSettings;

    /**
     * Mirrors of the stored options. Because the servlet instance is shared, these carry values
     * from one request into the next, so doGet and doPost reset or reload them before they are
     * used.
     */
    private String _serviceName;
    private String _idServerUrl;
    private boolean _showSuccess;
    private boolean _showError;
    private boolean _synchronizable;
    private boolean _synchronizableWrite;
    private boolean _resetOnCrowd;
    private String _crowdBaseUrl;
    private String _ldapAttr;
    private boolean _ldapEnable;
    private boolean _localEnable;
    private boolean _writeLDAPEnable;

    /**
     * Messages collected with addError for the page being built; each request starts it as a new
     * empty list.
     */
    private List<String> _errorList = new ArrayList<String>();

    private String _fallbackServerUrl;
    private boolean _ownPinAccount;
    private boolean _pluginPinAccount;
    private String _pinAccount;
    private String _pinAccountPassword;

    private boolean _safeZone;
    private boolean _useForwardedHeader;
    private List<String> _ipRanges;
    private List<BelvoLixIDWhiteListItem> _whiteList;
    private boolean _userChange;

    private boolean _customLogin;
    private String _loginColor;
    private boolean _useNewCrowdLogin;
    private String _customLogoData;

    private boolean _sessionTimeout;
    private int _sessionTimeoutDuration;
    private String _customLoginLink;
    private String _customLoginLinkText;
    private boolean _trustDeviceEnabled;
    private int _trustDeviceDuration;
    private String _loginTitle;
    private String _loginSubtitle;
    private String _iOSUrl;
    private String _androidUrl;
    private String _windowsUrl;
    private String _macOSUrl;

    private String _pluginversion;

    private boolean _informUser;
    private boolean _informAdmin;
    private String _informGroup;
    private String _observeGroup;

    /**
     * Paging state for the IP list, where _pages is the total page count and _page is the page
     * being shown.
     */
    long _pages;
    int _page;
    long _pagesSearch;
    int _pageSearch;
    String _searchKey;
    String _baseUrl;
    /**
     * Holds only the entries of the IP list page currently shown, filled by doShowIPs.
     */
    private TreeMap<String, String> _ipMappings;

    /**
     * The logged-in admin and that admin's IDs and 2FA settings. getAdminValues loads them, and
     * doPost also sets _loggedInUser directly. writeLogAndInformForChangeSettings uses this user's
     * name for its mails.
     */
    User _loggedInUser;
    String[] _adminIDs;
    Integer _adminPwd;
    boolean _skipAdmin;
    boolean _tutorialRepeated;
    String _wishID;
    String _qrCode;
    boolean _add;

    boolean _fillUsername;
    boolean _fillUsernameCompany;
    boolean _fillMail;
    boolean _fillPattern;
    String _fillPatternPattern;
    boolean _allDeactivated;
    boolean _activationAdd;
    boolean _activationCrowd;
    boolean _activationDialog;
    boolean _activationUser;
    boolean _activationReserve;
    boolean _serverAdded;
    boolean _passwordlessAuthEnabled;
    boolean _twoStepAuthEnabled;
    boolean _mailotpAuthEnabled;
    boolean _totpAuthEnabled;
    boolean _fidoAuthEnabled;
    boolean _groupsCreated;

    boolean _disableBasicAuth;
    boolean _disableAccessToken;

    boolean _useFallback;
    boolean _useRestore;

    private String _companyName;
    private String _companyNameClearLower;

    boolean _defaultServer;

    private boolean _allowUserExisting;
    private boolean _allowUserCreate;

    private HashMap<String, BelvoLixID2FASettings> _groupMappings;

    private boolean _serviceDesk;
    private boolean _serviceDesk2FA;
    private String _serviceDeskGroups;

    public BelvoLixIDPluginManagementServlet(I18nResolver i18nResolver,
                                            BelvoLixIDDataAccessor dataAccessor, TemplateRenderer templateRenderer,
                                            WebResourceManager webResourceManager) {
        this.i18nResolver = i18nResolver;
        this.dataAccessor = dataAccessor;
        this.templateRenderer = templateRenderer;
        this.webResourceManager = webResourceManager;

        // The application name is read once here. Each flag compares the same string with a
        // different literal, so at most one of the five can be true.
        this.isJira = dataAccessor.getApplication().equals("Jira");
        this.isBamboo = dataAccessor.getApplication().equals("Bamboo");
        this.isConfluence = dataAccessor.getApplication().equals("Confluence");
        this.isCrowd = dataAccessor.getApplication().equals("Crowd");
        this.isBitbucket = dataAccessor.getApplication().equals("Bitbucket");

        // FIDO support, the base URL and the version are cached for the servlet's lifetime instead
        // of being read again on each request.
        this.fidoSupported = BelvoLixIDCommonStaticAccessor.isFIDOSupported();
        this._baseUrl = dataAccessor.getBaseUrl();
        this._pluginversion = dataAccessor.getVersion();
    }

    public WebResourceManager getWebResourceManager() {
        return webResourceManager;
    }

    /**
     * Renders the change-groups template, which doGet shows while the authentication fix has not
     * started or has not finished. It reloads all options and clears collected errors first, so
     * the page never shows messages left by an earlier request.
     */
    private void showChange(HttpServletRequest httpServletReq,
                            HttpServletResponse httpServletResp) {

        context = new HashMap<String, Object>();

        getPluginOptions();

        _errorList = new ArrayList<String>();
        fillContext(httpServletReq, httpServletResp);

        httpServletResp
                .setContentType("text/html;charset=utf-8");
        try {
            // A rendering failure is only logged, and the response may then be empty or only
            // partly written.
            this.templateRenderer.render(CHANGE_TEMPLATE,
                    context, httpServletResp.getWriter());
        } catch (Exception er) {
            logger.error(er.getMessage(),
                    er);
        }
    }

    /**
     * Entry point for page views. Being synchronized, requests run one at a time per servlet
     * instance, and the shared instance fields depend on that.
     */
    @Override
    protected synchronized void doGet(HttpServletRequest httpServletReq,
                         HttpServletResponse httpServletResp) throws IOException {

        // A session that carries the belvolix.basicAuth attribute is sent to the base URL just
        // like a non-admin, even when the user is an administrator.
        User appUser = dataAccessor.getUserCurrentlyLoggedIn();
        boolean basicAuthUsed = httpServletReq.getSession().getAttribute(
                "belvolix.basicAuth") != null;

        if (appUser == null || basicAuthUsed
                || !dataAccessor.isUserAdmin(appUser)) {
            // if user is not an administrator redirect to root
            httpServletResp.sendRedirect(dataAccessor.getBaseUrl());
            return;
        }
        // delete old infos
        getAdminValues();
        // getAdminValues runs just before this and must stay first, because it sets _loggedInUser,
        // which fillContext dereferences. The resets that follow clear the group selection, paging
        // and messages that the shared fields kept from the previous request.
        _chosenDir = -1;
        _choosenGroup = null;
        _groupNames = null;
        _pagesGroup = 0;
        _groupMappings = null;
        _errorList = new ArrayList<String>();
        _showSuccess = false;
        _showError = false;
        _directories = dataAccessor.getAllDirectories();

        // A dirID parameter selects a directory whose groups are listed page by page. Without it
        // _chosenDir stays -1, and fillContext then leaves chosenDir out of the model.
        if (httpServletReq.getParameter("dirID") != null) {
            // get the groups if one directory is chosen
            _chosenDir = Long
                    .parseLong(httpServletReq.getParameter("dirID"));
            // get the groups which are on the chosen page

            if (httpServletReq.getParameter("groupPage") != null) {
                // Order of precedence for the page: an explicit groupPage wins, then a groupName
                // is looked up to find the page that holds it, and otherwise page 1 is used.
                _groupPage = Integer.parseInt(httpServletReq
                        .getParameter("groupPage"));
            } else if (httpServletReq.getParameter("groupName") != null) {
                String groupName = httpServletReq
                        .getParameter("groupName");
                try {
                    // If this lookup fails, only a log line is written and _groupPage keeps
                    // whatever value the shared field held before.
                    _groupPage = dataAccessor.findPageForGroup(groupName,
                            _chosenDir);
                } catch (DirectoryNotFoundException e) {
                    logger.error("DirectoryNotFoundException on get GroupPage");
                } catch (OperationFailedException e) {
                    logger.error("OperationFailedException on get GroupPage");
                }
            } else {
                _groupPage = 1;
            }

            // Pages are numbered from 1, so a 0 from any of the sources above is raised to the
            // first page.
            if (_groupPage == 0) {
                _groupPage = 1;
            }

            // The group names on the chosen page, the page count and the stored 2FA settings for
            // those names are fetched together. Any failure adds one generic operation-failed
            // message to the page instead of ending the request.
            try {
                // get other informations which groups reflect
                _groupNames = dataAccessor.getGroups(_groupPage,
                        _chosenDir);
                _pagesGroup = dataAccessor.getPagesGroup(_chosenDir);
                _groupMappings = dataAccessor.get2FASettingsForGroups(_groupNames);
            } catch (DirectoryNotFoundException e) {
                logger.error("DirectoryNotFoundException on getGroupMappings: "
                        + e.getMessage(), e);
                addError(i18nResolver
                        .getText("secsignid.messages.error.operation.failed"));
            } catch (Exception e) {
                logger.error(e.getLocalizedMessage()
                        + " on getGroupMappings");
                addError(i18nResolver
                        .getText("secsignid.messages.error.operation.failed"));
            }
        }

        // differ between tutorial/changegroups and options page
        if (BelvoLixIDCommonStaticAccessor.getFirstStart()
                || httpServletReq
                .getParameter(SHOW_TUTORIAL_PARA) != null) {
            // The tutorial wins over every other page while the first-start flag is set. The
            // show_tutorial parameter lets an admin open it again afterwards.
            doShowTutorial(httpServletReq, httpServletResp);
        } else {
            // The change-groups page is shown while the authentication fix has not started, or has
            // started but not finished. The IP list and the options page can only be reached after
            // both checks pass.
            boolean checkStarted = BelvoLixIDCommonStaticAccessor
                    .newAuthenticationFixStarted();
            if (!checkStarted) {
                showChange(httpServletReq, httpServletResp);
            } else if (!BelvoLixIDCommonStaticAccessor
                    .newAuthenticationFixed()) {
                showChange(httpServletReq, httpServletResp);
            } else if (httpServletReq.getParameter(SHOW_IP_PARA) != null) {
                doShowIPs(httpServletReq, httpServletResp);
            } else if (httpServletReq.getParameter(EDIT_OPTIONS_PARA) != null) {
                doEditOptions(httpServletReq, httpServletResp);
            } else if ((httpServletReq.getParameter(EDIT_OPTIONS_PARA) == null)
                    && (httpServletReq.getParameter(EDIT_USER_PARA) == null)) {
                doEditOptions(httpServletReq, httpServletResp);
            }
        }
    }

    /**
     * Loads the stored 2FA settings for one group and re-renders the options page with that group
     * selected. BelvoLixIDMappingUtils splits the mapping key into group name and directory id.
     * The key itself goes into _choosenGroup, which makes fillContext add the choosenGroup
     * entries.
     */
    private void handleGroupChoosen(HttpServletRequest httpServletReq,
                                    HttpServletResponse httpServletResp) {
        String mappingKey = httpServletReq.getParameter("groupToChange");
        String groupname = BelvoLixIDMappingUtils
                .getGroupNameFromGroupMappingKey(mappingKey);
        long dirid = BelvoLixIDMappingUtils
                .getDirIDFromGroupMappingKey(mappingKey);
        _choosenGroup = mappingKey;
        _choosenGroupName = groupname;
        _choosenGroupDirid = dirid;
        // A failure here is only logged. The page still renders, with _choosenGroupSettings and
        // _isCreatedGroup holding whatever they held before.
        try {
            _choosenGroupSettings = dataAccessor.get2FASettingsForGroup(
                    groupname, dirid);
            _isCreatedGroup = isCreatedGroup(groupname);
        } catch (Exception e) {
            logger.error(e.getClass() + "on handleGroupChoosen");
            logger.error(BelvoLixIDCommonStaticAccessor
                    .getStackTraceOfError(e));
        }
        renderOptions(httpServletReq, httpServletResp);
    }

    /**
     * The shared last step of every options-page request: it refreshes the logged-in admin's IDs
     * and 2FA settings, builds the model and renders the options template as UTF-8 HTML. Because
     * the model is built from the fields, a save method only has to update fields and flags such
     * as _showSuccess before this runs.
     */
    private void renderOptions(HttpServletRequest httpServletReq,
                               HttpServletResponse httpServletResp) {
        getAdminValues();
        fillContext(httpServletReq, httpServletResp);

        httpServletResp
                .setContentType("text/html;charset=utf-8");
        try {
            this.templateRenderer.render(EDIT_OPTIONS_TEMPLATE,
                    context, httpServletResp.getWriter());
        } catch (Exception er) {
            logger.error(er.getMessage(),
                    er);
        }
    }

    /**
     * Renders the tutorial without calling getAdminValues, so every caller must already have set
     * _loggedInUser. doGet does this before it dispatches, and doPost sets it directly before
     * resetAllSettings can reach this method.
     */
    private void renderTutorial(HttpServletRequest httpServletReq,
                                HttpServletResponse httpServletResp) {
        fillContext(httpServletReq, httpServletResp);

        httpServletResp
                .setContentType("text/html;charset=utf-8");
        try {
            this.templateRenderer.render(SECSIGNID_TUTORIAL_TEMPLATE,
                    context, httpServletResp.getWriter());
        } catch (Exception er) {
            logger.error(er.getMessage(),
                    er);
        }
    }

    /**
     * Builds the template model from the instance fields. Every call starts from a new map, so the
     * entries that are added only under a condition (chosenDir, the choosenGroup entries,
     * imagepath and the git options) disappear once their condition no longer holds.
     */
    private void fillContext(HttpServletRequest httpServletReq,
                             HttpServletResponse httpServletResp) {

        context = new HashMap<String, Object>();
        context.put("pluginversion", _pluginversion);

        context.put("thisApp", dataAccessor.getApplication());
        context.put("contextPath", httpServletReq.getContextPath());
        context.put("upmLink", dataAccessor.getUPMLink());
        context.put("synchronizable", _synchronizable);
        context.put("synchronizableWrite", _synchronizableWrite);
        context.put("defaultServer", _defaultServer);
        context.put("useFallback", _useFallback);

        context.put("passwordlessAuthEnabled", _passwordlessAuthEnabled);
        context.put("twoStepAuthEnabled", _twoStepAuthEnabled);
        context.put("mailotpAuthEnabled", _mailotpAuthEnabled);
        context.put("totpAuthEnabled", _totpAuthEnabled);
        context.put("fidoAuthEnabled", _fidoAuthEnabled);
        context.put("groupsCreated", _groupsCreated);
        // The raw request, and further down the servlet itself, are put into the model so that
        // templates can read parameters and call public helpers such as getGroupLink,
        // getGroupsForUser or is2FAActivated.
        context.put("req", httpServletReq);

        context.put("serviceName", _serviceName);

        context.put("companyName", _companyName);
        context.put("companyNameClearLower", _companyNameClearLower);

        context.put("pinAccount", _pinAccount);
        context.put("ownPinAccount", _ownPinAccount);
        context.put("pluginPinAccount", _pluginPinAccount);
        context.put("pinAccountPassword", _pinAccountPassword);

        context.put("disableBasicAuth", _disableBasicAuth);
        context.put("disableAccessToken", _disableAccessToken);
        context.put("whiteList", _whiteList);
        context.put("allowUserExisting", _allowUserExisting);
        context.put("allowUserCreate", _allowUserCreate);
        context.put("fillUsername", _fillUsername);
        context.put("fillMail", _fillMail);
        context.put("fillUsernameCompany", _fillUsernameCompany);
        context.put("fillPattern", _fillPattern);
        context.put("fillPatternPattern", _fillPatternPattern);

        context.put("directories", _directories);
        context.put("adminUser", _loggedInUser);
        // Requires _loggedInUser to be non-null. getAdminValues or doPost must have set it earlier
        // in the same request, or this line throws a NullPointerException.
        context.put("adminUserKey", dataAccessor.getUserKeyForUsername(_loggedInUser.getName()));
        // BelvoLixIDMappingUtils.getBelvoLixIdString turns the admin's ID array into a single
        // string for display.
        context.put("adminIDs",
                BelvoLixIDMappingUtils.getBelvoLixIdString(_adminIDs));

        context.put("fidoSupported", fidoSupported);

        context.put("skipAdmin", _skipAdmin);
        context.put("tutorialRepeated", _tutorialRepeated);

        context.put("admin2FASettings", _admin2FASettings);
        context.put("admin2FAActivatedSettings", _admin2FAActivatedSettings);

        context.put("servletObject", this);

        // chosenDir is present only for a positive directory id. doGet and doPost use -1 for none,
        // so templates can test whether the key exists.
        if(_chosenDir>0) {
            context.put("chosenDir", _chosenDir);
        }

        // The int page counters are boxed as Long here, and page is boxed the same way further
        // down, so all page numbers in the model share one type with _pages.
        context.put("pagesGroup", (long) _pagesGroup);
        context.put("groupPage", (long) _groupPage);
        context.put("groupNames", _groupNames);
        context.put("groupMappings", _groupMappings);

        context.put("authIsAllowedValue",
                BelvoLixIDCommonConstants.AuthIsAllowed);

        // The five built-in group names are put into the model in lower case for comparison.
        // isCreatedGroup matches the same five names without regard to case.
        context.put("PASSWORDLESSGROUPNAME",
                "PasswordlessAllowed".toLowerCase());
        context.put("TWOSTEPGROUPNAME",
                "2SASecSignIDAllowed".toLowerCase());
        context.put("MAILOTPGROUPNAME",
                "2SAMailOTPAllowed".toLowerCase());
        context.put("TOTPGROUPNAME",
                "2SATOTPAllowed".toLowerCase());
        context.put("FIDOGROUPNAME",
                "2SAFIDOAllowed".toLowerCase());

        context.put("iosUrl", _iOSUrl);
        context.put("androidUrl", _androidUrl);
        context.put("windowsUrl", _windowsUrl);
        context.put("macUrl", _macOSUrl);

        context.put("sessionTimeout", _sessionTimeout);
        context.put("sessionTimeoutDuration", _sessionTimeoutDuration);
        context.put("trustDeviceEnabled", _trustDeviceEnabled);
        context.put("trustDeviceDuration", _trustDeviceDuration);

        context.put("safeZone", _safeZone);
        context.put("ipRanges", _ipRanges);
        context.put("useForwardedHeader", _useForwardedHeader);

        context.put("userChange", _userChange);

        context.put("useNewCrowdLogin", _useNewCrowdLogin);
        context.put("loginTitle", _loginTitle);
        context.put("loginSubtitle", _loginSubtitle);
        context.put("customLogoData", _customLogoData);
        context.put("customLoginLink", _customLoginLink);
        context.put("customLoginLinkText", _customLoginLinkText);

        context.put("customLogin", _customLogin);
        context.put("loginColor", _loginColor);

        context.put("ldapEnable", _ldapEnable);
        context.put("ldapAttr", _ldapAttr);
        context.put("localEnable", _localEnable);
        context.put("writeLDAPEnable", _writeLDAPEnable);

        context.put("resetOnCrowd", _resetOnCrowd);
        context.put("crowdBaseUrl", _crowdBaseUrl);

        context.put("idServerUrl", _idServerUrl);
        context.put("fallbackServerUrl", _fallbackServerUrl);

        context.put("showSuccess", _showSuccess);
        context.put("showError", _showError);
        // A copy of the error list goes into the model, so later addError calls on the field do
        // not change a model that has already been built.
        context.put("errorList", new ArrayList<String>(_errorList));

        context.put("informUser", _informUser);
        context.put("informAdmin", _informAdmin);
        context.put("informGroup", _informGroup);
        context.put("observeGroup", _observeGroup);

        if (_choosenGroup != null) {
            context.put("choosenGroup", _choosenGroup);
            context.put("choosenGroupName", _choosenGroupName);
            context.put("choosenGroupDirid", _choosenGroupDirid);
            context.put("choosenGroupSettings", _choosenGroupSettings);
            context.put("isCreatedGroup", _isCreatedGroup);
        }

        // The image path points to the resource download location of the plugin build for the
        // current host application. When none of the five flags is set, imagepath is absent from
        // the model.
        if (isJira) {
            context.put("imagepath",
                    "download/resources/com.belvolix.secsignid:secsignid-resources");
        }
        if (isConfluence) {
            context.put(
                    "imagepath",
                    "download/resources/com.belvolix.secsignid-confluence:secsignid-resources");
        }
        if (isCrowd) {
            context.put("imagepath",
                    "download/resources/com.belvolix.belvolix-crowd:secsignid-resources");
        }
        if (isBitbucket) {
            context.put("imagepath",
                    "download/resources/com.belvolix.secsignid-bitbucket:secsignid-resources");
        }
        if (isBamboo) {
            context.put("imagepath",
                    "download/resources/com.belvolix.secsignid-bamboo:secsignid-resources");
        }

        context.put("templateHelper", new BelvoLixIDTemplateHelper());

        context.put("isJira", isJira);
        context.put("isConfluence", isConfluence);
        context.put("isCrowd", isCrowd);
        context.put("isBitbucket", isBitbucket);
        context.put("isBamboo", isBamboo);

        context.put("serviceDesk", _serviceDesk);
        context.put("serviceDesk2FA", _serviceDesk2FA);
        context.put("serviceDeskGroups", _serviceDeskGroups);

        context.put("ipMappings", _ipMappings);
        context.put("pages", _pages);
        context.put("page", (long) _page);

        // Bitbucket-specific git access options
        if(isBitbucket){
            context.put("gitClientAccessBelvoLixId", _gitAccessSecuredBy2FA);
            context.put("gitAccessNew2FARequiredAfterHours", _gitAccessNew2FARequiredAfterHours);
            context.put("gitAccessIPSafeZoneEnabled", _gitAccessIPSafeZoneEnabled);
            context.put("gitAccessProtectReadAccessBy2FA",_gitAccessProtectReadAccessBy2FA);
            context.put("gitAccessBlockUserWithoutBelvoLixId",_gitAccessBlockUserWithoutBelvoLixId);
            // A null group list is passed to the template as an empty string rather than null.
            context.put("gitAccessEnabledForGroups",_gitAccessEnabledForGroups==null ? "" : _gitAccessEnabledForGroups);
        }
    }

    /**
     * Refreshes nearly every option field from the stored configuration, mostly through
     * BelvoLixIDCommonStaticAccessor. doPost calls it before dispatching, so each save method
     * finds the stored values in the fields and can use them as the old side of a change
     * comparison. A save that fails validation overwrites some fields with the submitted values,
     * and those last only until the next call here.
     */
    private void getPluginOptions() {
        _directories = dataAccessor.getAllDirectories();

        _serviceName = BelvoLixIDCommonStaticAccessor.getServiceName();

        _idServerUrl = BelvoLixIDCommonStaticAccessor.getBelvoLixIdServerUrl();

        _defaultServer = BelvoLixIDCommonStaticAccessor.isDefaultServer();

        _fallbackServerUrl = BelvoLixIDCommonStaticAccessor
                .getFallbackBelvoLixIdServerUrl();

        _ownPinAccount = BelvoLixIDCommonStaticAccessor.hasOwnPinAccount();
        _pluginPinAccount = BelvoLixIDCommonStaticAccessor.hasPluginPinAccount();
        // Pin account credentials are exposed only when an own pin account is configured. The
        // accessor's array holds the account at index 0 and the password at index 1. Otherwise
        // both fields are set to empty strings.
        if (_ownPinAccount) {
            String[] array = BelvoLixIDCommonStaticAccessor.getPinAccount();
            _pinAccount = array[0];
            _pinAccountPassword = array[1];
        } else {
            _pinAccount = "";
            _pinAccountPassword = "";
        }

        _passwordlessAuthEnabled = BelvoLixIDCommonStaticAccessor
                .getPasswordlessAuthEnabled();
        _twoStepAuthEnabled = BelvoLixIDCommonStaticAccessor
                .getTwoStepAuthEnabled();
        _mailotpAuthEnabled = BelvoLixIDCommonStaticAccessor
                .getMailotpAuthEnabled();
        _totpAuthEnabled = BelvoLixIDCommonStaticAccessor.getTotpAuthEnabled();
        _fidoAuthEnabled = BelvoLixIDCommonStaticAccessor.getFidoAuthEnabled();
        _groupsCreated = BelvoLixIDCommonStaticAccessor.getGroupsCreated();

        _safeZone = BelvoLixIDCommonStaticAccessor.getSafeZone();
        _useForwardedHeader = BelvoLixIDCommonStaticAccessor
                .getUseForwardedHeader();

        _userChange = BelvoLixIDCommonStaticAccessor.getUserChange();

        _customLogin = BelvoLixIDCommonStaticAccessor.getCustomLogin();
        _loginColor = BelvoLixIDCommonStaticAccessor.getLoginColor();

        _useNewCrowdLogin = BelvoLixIDCommonStaticAccessor.getUseNewCrowdLogin();
        _loginTitle = BelvoLixIDCommonStaticAccessor.getLoginTitle();
        _loginSubtitle = BelvoLixIDCommonStaticAccessor.getLoginSubtitle();
        _customLogoData = BelvoLixIDCommonStaticAccessor.getCustomLogo();
        _customLoginLink = BelvoLixIDCommonStaticAccessor.getCustomLink();
        _customLoginLinkText = BelvoLixIDCommonStaticAccessor.getCustomLinkText();

        _sessionTimeout = BelvoLixIDCommonStaticAccessor
                .getSessionTimeoutEnabled();
        _sessionTimeoutDuration = BelvoLixIDCommonStaticAccessor
                .getSessionTimeoutDuration();
        _trustDeviceEnabled = BelvoLixIDCommonStaticAccessor
                .getTrustDeviceEnabled();
        _trustDeviceDuration = BelvoLixIDCommonStaticAccessor
                .getTrustDeviceDuration();

        _iOSUrl = BelvoLixIDCommonStaticAccessor.getIOSUrl();
        _androidUrl = BelvoLixIDCommonStaticAccessor.getAndroidUrl();
        _windowsUrl = BelvoLixIDCommonStaticAccessor.getWindowsUrl();
        _macOSUrl = BelvoLixIDCommonStaticAccessor.getMacOSUrl();
        _ipRanges = BelvoLixIDCommonStaticAccessor.getIPRanges();

        _useFallback = BelvoLixIDCommonStaticAccessor.getUseFallback();
        _useRestore = BelvoLixIDCommonStaticAccessor.getUseRestore();

        _disableBasicAuth = BelvoLixIDCommonStaticAccessor.isBasicAuthDisabled();
        _disableAccessToken = BelvoLixIDCommonStaticAccessor
                .isAccessTokenDisabled();

        _fillUsername = BelvoLixIDCommonStaticAccessor.getAutoFillUsername();
        _fillUsernameCompany = BelvoLixIDCommonStaticAccessor
                .getAutoFillUsernameCompany();
        _fillMail = BelvoLixIDCommonStaticAccessor.getAutoFillMail();
        _fillPattern = BelvoLixIDCommonStaticAccessor.getAutoFillPattern();
        _fillPatternPattern = BelvoLixIDCommonStaticAccessor
                .getAutoFillPatternPattern();

        _companyName = BelvoLixIDCommonStaticAccessor.getCompanyName();

        _companyNameClearLower = BelvoLixIDCommonStaticAccessor
                .getCleanLowerCaseCompanyName();

        _synchronizable = BelvoLixIDCommonStaticAccessor.isSynchronizable();
        _synchronizableWrite = BelvoLixIDCommonStaticAccessor
                .isSynchronizableWrite();

        _allDeactivated = dataAccessor.getAllDeactivated();

        _serviceDesk = BelvoLixIDCommonStaticAccessor.getServiceDesk();
        _serviceDesk2FA = BelvoLixIDCommonStaticAccessor.getServiceDesk2FA();
        _serviceDeskGroups = BelvoLixIDCommonStaticAccessor.getServiceDeskGroups();

        _crowdBaseUrl = BelvoLixIDCommonStaticAccessor.getCrowdBaseUrl();
        _resetOnCrowd = BelvoLixIDCommonStaticAccessor.getResetOnCrowd();

        _ldapEnable = BelvoLixIDCommonStaticAccessor.getLDAPEnable();
        _ldapAttr = BelvoLixIDCommonStaticAccessor.getLDAPBelvoLixIDAttr();

        _localEnable = BelvoLixIDCommonStaticAccessor.getLocalEnable();
        _writeLDAPEnable = BelvoLixIDCommonStaticAccessor.getWriteLDAPEnable();

        _allowUserCreate = BelvoLixIDCommonStaticAccessor.getAllowUserCreate();
        _allowUserExisting = BelvoLixIDCommonStaticAccessor
                .getAllowUserExisting();

        // Git access options are loaded only on Bitbucket. Elsewhere the fields keep their Java
        // defaults, which are false and null.
        if(isBitbucket){
            _gitAccessSecuredBy2FA = BelvoLixIDCommonStaticAccessor.getGitAccessSecuredBy2FA();
            _gitAccessNew2FARequiredAfterHours = BelvoLixIDCommonStaticAccessor.getGitAccessNew2FARequiredAfterHours();
            _gitAccessIPSafeZoneEnabled = BelvoLixIDCommonStaticAccessor.getGitAccessIPSafeZoneEnabled();
            _gitAccessBlockUserWithoutBelvoLixId = BelvoLixIDCommonStaticAccessor.getGitAccessBlockUserWithoutBelvoLixId();
            _gitAccessEnabledForGroups = BelvoLixIDCommonStaticAccessor.getGitAccessEnabledForGroups();
            _gitAccessProtectReadAccessBy2FA = BelvoLixIDCommonStaticAccessor.getGitAccessProtectReadAccessBy2FA();
        }

        _informUser = BelvoLixIDCommonStaticAccessor.getInformUser();
        _informAdmin = BelvoLixIDCommonStaticAccessor.getInformAdmin();
        _informGroup = BelvoLixIDCommonStaticAccessor.getInformGroup();
        _observeGroup = BelvoLixIDCommonStaticAccessor.getObserveGroup();

        _whiteList = BelvoLixIDCommonStaticAccessor.getWhiteList();

        // _tutorialRepeated is the opposite of the first-start flag: it is true when the tutorial
        // is opened after first start has already ended.
        if (BelvoLixIDCommonStaticAccessor.getFirstStart()) {
            _tutorialRepeated = false;
        } else {
            _tutorialRepeated = true;
        }

    }

    /**
     * Saves the three service desk options. The group list is normalized before it is saved. A
     * comma-separated entry that already names a directory after ';' is kept after an existence
     * check. A bare name is expanded into one name;directoryId entry for each directory that has a
     * group of that name. For example, 'devs,ops;3' with devs in directories 1 and 2 and ops in
     * directory 3 becomes 'devs;1,devs;2,ops;3'.
     */
    private void saveServiceDesk(HttpServletRequest httpServletReq,
                                 HttpServletResponse httpServletResp) {
        // The old values come from getPluginOptions, which doPost ran earlier, and are kept for
        // the change comparison at the end.
        boolean oldServiceDesk = _serviceDesk;
        _serviceDesk = Boolean.valueOf(httpServletReq
                .getParameter("serviceDeskInput"));

        boolean oldServiceDesk2FA = _serviceDesk2FA;
        _serviceDesk2FA = Boolean.valueOf(httpServletReq
                .getParameter("serviceDesk2FAInput"));

        String oldServiceDeskGroups = _serviceDeskGroups;
        _serviceDeskGroups = httpServletReq
                .getParameter("serviceDeskGroupsInput");

        // A null or empty submission clears the group list.
        if (_serviceDeskGroups != null && !_serviceDeskGroups.equals("")) {
            String result = "";
            String[] groupnames = _serviceDeskGroups.split(",");
            List<Directory> dirs = dataAccessor.getAllDirectories();

            for (String group : groupnames) {
                try {

                    // Empty entries, such as the one in 'a,,b' or after a trailing comma, are
                    // skipped.
                    if (!group.equals("")) {
                        if (group.contains(";")) {
                            String groupname = BelvoLixIDMappingUtils
                                    .getGroupNameFromGroupMappingKey(group);
                            long dirid = BelvoLixIDMappingUtils
                                    .getDirIDFromGroupMappingKey(group);
                            if (dataAccessor.checkGroupExists(groupname, dirid)) {
                                if (result.equals("")) {
                                    result += group;
                                } else {
                                    result += "," + group;
                                }
                            } else {
                                // An unknown group cancels the whole save: nothing is stored or
                                // logged. The fields already hold the submitted values, so the
                                // re-rendered page shows them next to the error.
                                addError(i18nResolver
                                        .getText("secsignid.options.group.not.exists"));
                                _showError = true;
                                return;
                            }
                        } else {

                            boolean groupExists = false;
                            for (Directory directory : dirs) {
                                if (dataAccessor.checkGroupExists(group,
                                        directory.getId())) {
                                    if (result.equals("")) {
                                        result += group + ";" + directory.getId();
                                    } else {
                                        result += "," + group + ";"
                                                + directory.getId();
                                    }
                                    groupExists = true;
                                }
                            }
                            // A bare name that exists in no directory cancels the save in the same
                            // way as an unknown qualified entry.
                            if (!groupExists) {
                                addError(i18nResolver
                                        .getText("secsignid.options.group.not.exists"));
                                _showError = true;
                                return;
                            }

                        }
                    }
                } catch (OperationFailedException e) {
                    // If the lookup fails for one entry, that entry is logged and left out of the
                    // result, and the loop goes on with the rest.
                    logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
                    logger.error("OperationFailedException on saving serviceDesk Groups on saveServiceDesk");
                }
            }
            _serviceDeskGroups = result;
        }else{
            _serviceDeskGroups = "";
        }

        // Each option is audit-logged with the new value, the old value and the client address
        // only when it changed. The inform group is mailed only if admin notification is on. The
        // mail here passes the user key, whereas writeLogAndInformForChangeSettings passes the
        // user name.
        if (_serviceDesk != oldServiceDesk) {
            dataAccessor.logChangeSettingToAuditLog("serviceDesk",
                    String.valueOf(_serviceDesk), String.valueOf(oldServiceDesk),
                    httpServletReq.getRemoteAddr());
            if (BelvoLixIDCommonStaticAccessor.getInformAdmin()) {
                dataAccessor.mailChangeSettingToInformGroup("serviceDesk",
                        String.valueOf(_serviceDesk), String.valueOf(oldServiceDesk),
                        dataAccessor.getUserKeyForUsername(dataAccessor.getUserCurrentlyLoggedIn().getName()),
                        dataAccessor.getUserCurrentlyLoggedIn().getDirectoryId());
            }
        }

        if (_serviceDesk2FA != oldServiceDesk2FA) {
            dataAccessor.logChangeSettingToAuditLog("serviceDesk2FA",
                    String.valueOf(_serviceDesk2FA), String.valueOf(oldServiceDesk2FA),
                    httpServletReq.getRemoteAddr());
            if (BelvoLixIDCommonStaticAccessor.getInformAdmin()) {
                dataAccessor.mailChangeSettingToInformGroup("serviceDesk2FA",
                        String.valueOf(_serviceDesk2FA), String.valueOf(oldServiceDesk2FA),
                        dataAccessor.getUserKeyForUsername(dataAccessor.getUserCurrentlyLoggedIn().getName()),
                        dataAccessor.getUserCurrentlyLoggedIn().getDirectoryId());
            }
        }

        // Both branches above assign _serviceDeskGroups, so calling equals on it cannot throw even
        // when the old value was null.
        if (!_serviceDeskGroups.equals(oldServiceDeskGroups)) {
            dataAccessor.logChangeSettingToAuditLog("serviceDeskGroups",
                    String.valueOf(_serviceDeskGroups), String.valueOf(oldServiceDeskGroups),
                    httpServletReq.getRemoteAddr());
            if (BelvoLixIDCommonStaticAccessor.getInformAdmin()) {
                dataAccessor.mailChangeSettingToInformGroup("serviceDeskGroups",
                        String.valueOf(_serviceDeskGroups), String.valueOf(oldServiceDeskGroups),
                        dataAccessor.getUserKeyForUsername(dataAccessor.getUserCurrentlyLoggedIn().getName()),
                        dataAccessor.getUserCurrentlyLoggedIn().getDirectoryId());
            }
        }

        // All three values are saved whether or not they changed.
        BelvoLixIDCommonStaticAccessor.saveServiceDesk(_serviceDesk);
        BelvoLixIDCommonStaticAccessor.saveServiceDesk2FA(_serviceDesk2FA);
        BelvoLixIDCommonStaticAccessor.saveServiceDeskGroups(_serviceDeskGroups);
    }

    /**
     * Saves the Bitbucket git access options. Unlike most save methods, it writes each setting
     * first and then logs and mails only if that setting changed, comparing against the copies
     * taken at the start.
     */
    private void saveGitClientAccess(HttpServletRequest httpServletReq,
                                     HttpServletResponse httpServletResp) {
        // Get old values
        boolean oldgitAccessSecuredBy2FA = _gitAccessSecuredBy2FA;
        Integer oldgitAccessNew2FARequiredAfterHours = _gitAccessNew2FARequiredAfterHours;
        boolean oldgitAccessIPSafeZoneEnabled = _gitAccessIPSafeZoneEnabled;
        boolean oldgitAccessProtectReadAccessBy2FA = _gitAccessProtectReadAccessBy2FA;
        boolean oldgitAccessBlockUserWithoutBelvoLixId = _gitAccessBlockUserWithoutBelvoLixId;
        String oldgitAccessEnabledForGroups = _gitAccessEnabledForGroups;

        // Get new values
        _gitAccessSecuredBy2FA = Boolean.valueOf(httpServletReq.getParameter("gitClientAccessBelvoLixIdInput"));
        try {
            // The hours field must parse as an integer. A missing or non-numeric value adds a
            // generic error and returns before anything is saved, although _gitAccessSecuredBy2FA
            // has already taken the submitted value by then.
            _gitAccessNew2FARequiredAfterHours = Integer.valueOf(httpServletReq.getParameter("gitAccessNew2FARequiredAfterHoursInput"));
        } catch (NumberFormatException e) {
            addError(i18nResolver
                    .getText("secsignid.messages.error.operation.failed"));
            _showError = true;
            return;
        }
        _gitAccessIPSafeZoneEnabled = Boolean.valueOf(httpServletReq.getParameter("gitAccessIPSafeZoneEnabledInput"));
        _gitAccessProtectReadAccessBy2FA = Boolean.valueOf(httpServletReq.getParameter("gitAccessProtectReadAccessBy2FAInput"));
        _gitAccessBlockUserWithoutBelvoLixId = Boolean.valueOf(httpServletReq.getParameter("gitAccessBlockUserWithoutBelvoLixIdInput"));
        // String.valueOf turns a missing parameter into the text 'null', so this field is never
        // null after this line.
        _gitAccessEnabledForGroups = String.valueOf(httpServletReq.getParameter("gitAccessEnabledForGroupsInput"));

        // Save options
        BelvoLixIDCommonStaticAccessor.saveGitAccessSecuredBy2FA(_gitAccessSecuredBy2FA);
        if (!(_gitAccessSecuredBy2FA == oldgitAccessSecuredBy2FA)) {
            dataAccessor.logChangeSettingToAuditLog("gitAccessSecuredBy2FA",
                    String.valueOf(_gitAccessSecuredBy2FA), String.valueOf(oldgitAccessSecuredBy2FA),
                    httpServletReq.getRemoteAddr());
            if (BelvoLixIDCommonStaticAccessor.getInformAdmin()) {
                dataAccessor.mailChangeSettingToInformGroup("gitAccessSecuredBy2FA",
                        String.valueOf(_gitAccessSecuredBy2FA), String.valueOf(oldgitAccessSecuredBy2FA),
                        dataAccessor.getUserKeyForUsername(dataAccessor.getUserCurrentlyLoggedIn().getName()),
                        dataAccessor.getUserCurrentlyLoggedIn().getDirectoryId());
            }
        }

        BelvoLixIDCommonStaticAccessor.saveGitAccessBlockUserWithoutBelvoLixId(_gitAccessBlockUserWithoutBelvoLixId);
        if (!(_gitAccessBlockUserWithoutBelvoLixId == oldgitAccessBlockUserWithoutBelvoLixId)) {
            dataAccessor.logChangeSettingToAuditLog("gitAccessBlockUserWithoutBelvoLixId",
                    String.valueOf(_gitAccessBlockUserWithoutBelvoLixId), String.valueOf(oldgitAccessBlockUserWithoutBelvoLixId),
                    httpServletReq.getRemoteAddr());
            if (BelvoLixIDCommonStaticAccessor.getInformAdmin()) {
                dataAccessor.mailChangeSettingToInformGroup("gitAccessBlockUserWithoutBelvoLixId",
                        String.valueOf(_gitAccessBlockUserWithoutBelvoLixId), String.valueOf(oldgitAccessBlockUserWithoutBelvoLixId),
                        dataAccessor.getUserKeyForUsername(dataAccessor.getUserCurrentlyLoggedIn().getName()),
                        dataAccessor.getUserCurrentlyLoggedIn().getDirectoryId());
            }
        }

        BelvoLixIDCommonStaticAccessor.saveGitAccessIPSafeZoneEnabled(_gitAccessIPSafeZoneEnabled);
        if (!(_gitAccessIPSafeZoneEnabled == oldgitAccessIPSafeZoneEnabled)) {
            dataAccessor.logChangeSettingToAuditLog("gitAccessIPSafeZoneEnabled",
                    String.valueOf(_gitAccessIPSafeZoneEnabled), String.valueOf(oldgitAccessIPSafeZoneEnabled),
                    httpServletReq.getRemoteAddr());
            if (BelvoLixIDCommonStaticAccessor.getInformAdmin()) {
                dataAccessor.mailChangeSettingToInformGroup("gitAccessIPSafeZoneEnabled",
                        String.valueOf(_gitAccessIPSafeZoneEnabled), String.valueOf(oldgitAccessIPSafeZoneEnabled),
                        dataAccessor.getUserKeyForUsername(dataAccessor.getUserCurrentlyLoggedIn().getName()),
                        dataAccessor.getUserCurrentlyLoggedIn().getDirectoryId());
            }
        }

        BelvoLixIDCommonStaticAccessor.saveGitAccessProtectReadAccessBy2FA(_gitAccessProtectReadAccessBy2FA);
        if (!(_gitAccessProtectReadAccessBy2FA == oldgitAccessProtectReadAccessBy2FA)) {
            dataAccessor.logChangeSettingToAuditLog("gitAccessProtectReadAccessBy2FA",
                    String.valueOf(_gitAccessProtectReadAccessBy2FA), String.valueOf(oldgitAccessProtectReadAccessBy2FA),
                    httpServletReq.getRemoteAddr());
            if (BelvoLixIDCommonStaticAccessor.getInformAdmin()) {
                dataAccessor.mailChangeSettingToInformGroup("gitAccessProtectReadAccessBy2FA",
                        String.valueOf(_gitAccessProtectReadAccessBy2FA), String.valueOf(oldgitAccessProtectReadAccessBy2FA),
                        dataAccessor.getUserKeyForUsername(dataAccessor.getUserCurrentlyLoggedIn().getName()),
                        dataAccessor.getUserCurrentlyLoggedIn().getDirectoryId());
            }
        }

        BelvoLixIDCommonStaticAccessor.saveGitAccessNew2FARequiredAfterHours(_gitAccessNew2FARequiredAfterHours);
        // After a successful parse the new hours value is non-null, so equals can be called on it,
        // and a null old value simply compares as different.
        if (!_gitAccessNew2FARequiredAfterHours.equals(oldgitAccessNew2FARequiredAfterHours)) {
            dataAccessor.logChangeSettingToAuditLog("gitAccessNew2FARequiredAfterHours",
                    String.valueOf(_gitAccessNew2FARequiredAfterHours), String.valueOf(oldgitAccessNew2FARequiredAfterHours),
                    httpServletReq.getRemoteAddr());
            if (BelvoLixIDCommonStaticAccessor.getInformAdmin()) {
                dataAccessor.mailChangeSettingToInformGroup("gitAccessNew2FARequiredAfterHours",
                        String.valueOf(_gitAccessNew2FARequiredAfterHours), String.valueOf(oldgitAccessNew2FARequiredAfterHours),
                        dataAccessor.getUserKeyForUsername(dataAccessor.getUserCurrentlyLoggedIn().getName()),
                        dataAccessor.getUserCurrentlyLoggedIn().getDirectoryId());
            }
        }

        BelvoLixIDCommonStaticAccessor.saveGitAccessEnabledForGroups(_gitAccessEnabledForGroups);
        if (!_gitAccessEnabledForGroups.equals(oldgitAccessEnabledForGroups)) {
            dataAccessor.logChangeSettingToAuditLog("gitAccessEnabledForGroups",
                    String.valueOf(_gitAccessEnabledForGroups), String.valueOf(oldgitAccessEnabledForGroups),
                    httpServletReq.getRemoteAddr());
            if (BelvoLixIDCommonStaticAccessor.getInformAdmin()) {
                dataAccessor.mailChangeSettingToInformGroup("gitAccessEnabledForGroups",
                        String.valueOf(_gitAccessEnabledForGroups), String.valueOf(oldgitAccessEnabledForGroups),
                        dataAccessor.getUserKeyForUsername(dataAccessor.getUserCurrentlyLoggedIn().getName()),
                        dataAccessor.getUserCurrentlyLoggedIn().getDirectoryId());
            }
        }

        // This is reached only when the hours field parsed, and it makes the options page show the
        // success banner.
        _showSuccess = true;
    }

    /**
     * Entry point for form submissions and JSON calls, guarded by the same admin and basic-auth
     * check as doGet. After resetting per-request state and reloading options, it dispatches on
     * the first matching parameter in a fixed order. A request that carries several trigger
     * parameters therefore runs only the earliest handler, and a request that matches none gets no
     * response body.
     */
    @Override
    protected synchronized void doPost(HttpServletRequest httpServletReq,
                          HttpServletResponse httpServletResp) throws IOException {

        User appUser = dataAccessor.getUserCurrentlyLoggedIn();
        boolean basicAuthUsed = (httpServletReq.getSession()
                .getAttribute(
                        "belvolix.basicAuth") != null);

        if (appUser == null || basicAuthUsed
                || !dataAccessor.isUserAdmin(appUser)) {
            httpServletResp.sendRedirect(dataAccessor.getBaseUrl());
            return;
        }

        // Unlike doGet, this takes the user straight from the guard above rather than from
        // getAdminValues, so the admin's IDs and 2FA settings are refreshed only when
        // renderOptions runs.
        _loggedInUser = appUser;
        _showSuccess = false;
        _showError = false;
        _chosenDir = -1;
        _choosenGroup = null;
        _groupNames = null;
        _pagesGroup = 0;
        _groupMappings = null;
        // hasError must start as false, because saveChangesForUser skips its later steps once
        // sendError has set it.
        hasError = false;
        _errorList = new ArrayList<String>();
        // Options are reloaded before any handler runs, so the save methods compare the submission
        // against the stored values rather than against what an earlier request left in the
        // fields.
        getPluginOptions();

        if (httpServletReq.getParameter("secsignid-activate-crowd") != null) {
            activateCrowdAccess(httpServletReq, httpServletResp);
        } else if (httpServletReq.getParameter("show_ip") != null) {
            doShowIPs(httpServletReq, httpServletResp);
        } else if (httpServletReq.getParameter("groupToAdd") != null) {
            addGroupToOtherGroup(httpServletReq, httpServletResp);
        } else if (httpServletReq.getParameter("resetFIDOForUser") != null) {
            handleResetFIDO(httpServletReq, httpServletResp);
        } else if (httpServletReq.getParameter("resetTOTPForUser") != null) {
            handleResetTOTP(httpServletReq, httpServletResp);
        } else if (httpServletReq.getParameter("groupToChange") != null) {
            handleGroupChoosen(httpServletReq, httpServletResp);
        } else if (httpServletReq.getParameter("search-for-groups") != null) {
            handleSearchForGroup(httpServletReq, httpServletResp);
        } else if (httpServletReq.getParameter(SAVE_OPTIONS_PARA) != null) {
            doSaveOptions(httpServletReq, httpServletResp);
        } else if (httpServletReq.getParameter("secsignid-save-user") != null) {
            saveChangesForUser(httpServletReq, httpServletResp);
        } else if (httpServletReq.getParameter("add-user-to-twostep") != null
                || httpServletReq.getParameter("add-user-to-fido") != null
                || httpServletReq.getParameter("add-user-to-totp") != null
                || httpServletReq.getParameter("add-user-to-mailotp") != null
                || httpServletReq.getParameter("add-user-to-passwordless") != null) {
            addUserToGroup(httpServletReq, httpServletResp);
        }
    }

    /**
     * Answers with a JSON object whose success is true after the data accessor has enabled the
     * access. On failure it only logs, and the response body stays empty.
     */
    private void activateCrowdAccess(HttpServletRequest httpServletReq,
                                     HttpServletResponse httpServletResp) {
        try {
            dataAccessor.activateCrowdAccess();
            JSONObject answerObject = new JSONObject();

            answerObject.put("success", true);
            httpServletResp.setContentType("application/json");
            httpServletResp.getWriter().write(answerObject.toString());
            return;
        } catch (Exception e) {
            logger.error("Exception on activating crowd access: "
                    + e.getMessage());
            logger.error(BelvoLixIDCommonStaticAccessor
                    .getStackTraceOfError(e));
            return;
        }

    }

    /**
     * Passes the target group (parameter group) and the group to add (parameter groupToAdd) to the
     * data accessor's addGroupMembersToGroup, and reports the outcome as a JSON success flag. An
     * exception while building the JSON itself becomes status 500.
     */
    private void addGroupToOtherGroup(HttpServletRequest httpServletReq,
                                      HttpServletResponse httpServletResp) throws IOException {
        JSONObject answerObject = new JSONObject();

        try {

            String groupName = httpServletReq.getParameter("group");
            String groupToAdd = httpServletReq.getParameter("groupToAdd");

            try {
                dataAccessor.addGroupMembersToGroup(groupName, groupToAdd);

                answerObject.put("success", true);
                httpServletResp.setContentType("application/json");
                httpServletResp.getWriter().write(answerObject.toString());
                return;

            } catch (Exception e) {
                logger.error(e.getClass()
                        + " on addGroupToOtherGroup for " + groupToAdd
                        + " to " + groupName);
                logger.error(BelvoLixIDCommonStaticAccessor
                        .getStackTraceOfError(e));

                answerObject.put("success", false);
                httpServletResp.setContentType("application/json");
                httpServletResp.getWriter().write(answerObject.toString());
                return;
            }
        } catch (JSONException e) {
            httpServletResp.setStatus(500);
            return;
        }
    }

    /**
     * Clears the FIDO-active flag in one user's activated 2FA settings, keeps the other flags, and
     * answers with a JSON success flag. The settings object is read, changed and written back as a
     * whole.
     */
    private void handleResetFIDO(HttpServletRequest httpServletReq,
                                 HttpServletResponse httpServletResp) throws IOException {
        JSONObject answerObject = new JSONObject();

        try {

            String userKey = httpServletReq.getParameter("userkey");
            String dirIDString = httpServletReq.getParameter("dirid");

            // Without a dirid parameter the directory id defaults to 0.
            long dirid = 0;
            if (dirIDString != null) {
                dirid = Long.parseLong(dirIDString);
            }

            BelvoLixID2FAActivatedSettings settings;
            try {

                settings = dataAccessor.get2FAActivatedSettingsFromUserKey(userKey, dirid);
                settings.setFidoActive(false);
                dataAccessor.save2FAActivatedSettingsForUserKey(userKey, dirid, settings);
            } catch (Exception e) {
                // Any failure while loading or saving the settings is reported as success false in
                // the JSON, not as an HTTP error status.
                answerObject.put("success", false);
                httpServletResp.setContentType("application/json");
                httpServletResp.getWriter().write(answerObject.toString());
                return;
            }

            answerObject.put("success", true);
            httpServletResp.setContentType("application/json");
            httpServletResp.getWriter().write(answerObject.toString());
            return;
        } catch (JSONException e) {
            httpServletResp.setStatus(500);
            return;
        }
    }

    /**
     * Same flow as handleResetFIDO, except that it clears the TOTP-active flag.
     */
    private void handleResetTOTP(HttpServletRequest httpServletReq,
                                 HttpServletResponse httpServletResp) throws IOException {
        JSONObject answerObject = new JSONObject();

        try {

            String userKey = httpServletReq.getParameter("userkey");
            String dirIDString = httpServletReq.getParameter("dirid");

            long dirid = 0;
            if (dirIDString != null) {
                dirid = Long.parseLong(dirIDString);
            }

            BelvoLixID2FAActivatedSettings settings;
            try {

                settings = dataAccessor.get2FAActivatedSettingsFromUserKey(userKey, dirid);
                settings.setTotpActive(false);
                dataAccessor.save2FAActivatedSettingsForUserKey(userKey, dirid, settings);
            } catch (Exception e) {
                answerObject.put("success", false);
                httpServletResp.setContentType("application/json");
                httpServletResp.getWriter().write(answerObject.toString());
                return;

            }

            answerObject.put("success", true);
            httpServletResp.setContentType("application/json");
            httpServletResp.getWriter().write(answerObject.toString());
            return;
        } catch (JSONException e) {
            httpServletResp.setStatus(500);
            return;
        }
    }

    /**
     * Adds one user, identified by userkey and dirid, to each built-in method group whose
     * add-user-to-* parameter is present. Several can be requested at once, and they run in the
     * fixed order two-step, FIDO, TOTP, mail OTP, passwordless.
     */
    private void addUserToGroup(HttpServletRequest httpServletReq,
                                HttpServletResponse httpServletResp) throws IOException {
        JSONObject answerObject = new JSONObject();

        try {
            String userKey = httpServletReq.getParameter("userkey");
            String dirIDString = httpServletReq.getParameter("dirid");

            long dirid = 0;
            if (dirIDString != null) {
                dirid = Long.parseLong(dirIDString);
            }

            if (dirid != 0 && userKey != null && userKey.equals("")) {

            }

            // The first call that fails stops the remaining ones. Additions already made in the
            // same request stay in place, while the reply says success false.
            try {
                // add user to other groups
                if (httpServletReq.getParameter("add-user-to-twostep") != null) {
                    dataAccessor.addUserToTwoStep(userKey, dirid);
                }
                if (httpServletReq.getParameter("add-user-to-fido") != null) {
                    dataAccessor.addUserToFIDO(userKey, dirid);
                }
                if (httpServletReq.getParameter("add-user-to-totp") != null) {
                    dataAccessor.addUserToTOTP(userKey, dirid);
                }
                if (httpServletReq.getParameter("add-user-to-mailotp") != null) {
                    dataAccessor.addUserToMailOTP(userKey, dirid);
                }
                if (httpServletReq.getParameter("add-user-to-passwordless") != null) {
                    dataAccessor.addUserToPasswordless(userKey, dirid);
                }
            } catch (Exception e) {

                answerObject.put("success", false);
                httpServletResp.setContentType("application/json");
                httpServletResp.getWriter().write(answerObject.toString());
                return;

            }

            answerObject.put("success", true);
            httpServletResp.setContentType("application/json");
            httpServletResp.getWriter().write(answerObject.toString());
            return;
        } catch (JSONException e) {
            httpServletResp.setStatus(500);
            return;
        }
    }

    /**
     * Looks up groups that match searchTerm and returns them as JSON. With forUsersPage present
     * only the names are sent; otherwise the stored 2FA settings of those groups are added as
     * groupMappings.
     */
    private void handleSearchForGroup(HttpServletRequest httpServletReq,
                                      HttpServletResponse httpServletResp) {
        String searchTerm = httpServletReq
                .getParameter("searchTerm");

        try {
            JSONObject answerObject = new JSONObject();

            List<String> groupNames = dataAccessor
                    .findGroupsForTerm(searchTerm);

            // When more than ten names come back, tooManyGroups is set to true in the reply.
            if (groupNames.size() > 10) {
                // to many groups found as a maximum of 10 must make ist more
                // specific
                groupNames.remove(10);
                answerObject.put("tooManyGroups", true);
                // we return the first 10 but show the info too
            }

            if (httpServletReq.getParameter("forUsersPage") != null) {
                answerObject.put("success", true);
                answerObject.put("groupNames", groupNames);
                httpServletResp.setContentType("application/json");
                httpServletResp.getWriter()
                        .write(answerObject.toString());
                return;
            }

            HashMap<String, BelvoLixID2FASettings> foundSettings = dataAccessor
                    .get2FASettingsForGroups(groupNames);

            answerObject.put("success", true);
            answerObject.put("groupNames", groupNames);
            answerObject.put("groupMappings", foundSettings);

            httpServletResp.setContentType("application/json");
            httpServletResp.getWriter()
                    .write(answerObject.toString());
            return;
        } catch (Exception e) {
            // Failures are only logged, and the client receives an empty body.
            logger.error(e.getClass()
                    + " on handleSearchForGroup");
            logger.error(BelvoLixIDCommonStaticAccessor
                    .getStackTraceOfError(e));
            return;
        }
    }

    /**
     * Shows the setup tutorial.
     */
    public void doShowTutorial(HttpServletRequest httpServletReq,
                               HttpServletResponse httpServletResp) {
        getPluginOptions();

        // _skipAdmin tells the tutorial whether the logged-in admin already has at least one ID,
        // as loaded by getAdminValues. A null array and an empty array both count as having none.
        if (_adminIDs == null || _adminIDs.length == 0) {
            // determine if admin ID exists
            _skipAdmin = false;
        } else {
            _skipAdmin = true;
        }

        renderTutorial(httpServletReq, httpServletResp);
    }

    /**
     * Shows the IPs in the ip database of the plugin.
     */
    public void doShowIPs(HttpServletRequest httpServletReq,
                          HttpServletResponse httpServletResp) {

        // The page defaults to 1, and a page parameter replaces that default.
        _page = 1;

        if (httpServletReq.getParameter("page") != null) {
            _page = Integer.parseInt(httpServletReq
                    .getParameter("page"));
        }

        TreeMap<String, String> allIPMappings = dataAccessor.getIPMappings();

        // Ten entries per page, with the page count rounded up: 25 stored mappings give (25 + 9) /
        // 10 = 3 pages, and no mappings give 0 pages.
        int userPerPage = 10;
        _pages = (allIPMappings.size() + userPerPage - 1) / userPerPage;

        // Entries on the page are ordered by the part of the key before its first ':', compared
        // without regard to case. Every key must contain ':', and two keys with the same prefix
        // compare as equal, so the later one takes the earlier one's place on the page.
        _ipMappings = new TreeMap<String, String>(new Comparator<String>() {
            @Override
            public int compare(String s1, String s2) {
                return s1.substring(0, s1.indexOf(":")).compareToIgnoreCase(
                        s2.substring(0, s2.indexOf(":")));
            }

        });

        int count = 0;

        // The source map is walked in its own order, and only entries whose running index lies
        // from (page - 1) * 10 to page * 10 - 1 are kept; for page 2 these are indexes 10 to 19.
        for (Map.Entry<String, String> entry : allIPMappings.entrySet()) {
            if ((count >= (_page - 1) * userPerPage)
                    && (count < _page * userPerPage)) {
                _ipMappings.put(entry.getKey(), entry.getValue());
            }
            count++;
        }

        fillContext(httpServletReq, httpServletResp);

        httpServletResp
                .setContentType("text/html;charset=utf-8");
        try {
            this.templateRenderer.render(SHOW_IP_TEMPLATE, context,
                    httpServletResp.getWriter());
        } catch (Exception e) {
        }
    }

    /**
     * Dispatches one settings form by the first marker parameter that matches, then renders the
     * options page, so the order of these checks decides which save runs when several markers are
     * sent. Each save method only updates fields, flags and the error list, and renderOptions
     * turns them into the page afterwards. resetAllSettings is the one branch that renders on its
     * own, because it may show the tutorial instead.
     */
    public void doSaveOptions(HttpServletRequest httpServletReq,
                              HttpServletResponse httpServletResp) {

        if (httpServletReq.getParameter("2faMethods") != null) {

            save2FAMethods(httpServletReq, httpServletResp);
            renderOptions(httpServletReq, httpServletResp);
        } else if (httpServletReq.getParameter("autoID") != null) {
            saveAutoID(httpServletReq, httpServletResp);
            renderOptions(httpServletReq, httpServletResp);
        } else if (httpServletReq.getParameter("session") != null) {
            saveSession(httpServletReq, httpServletResp);
            renderOptions(httpServletReq, httpServletResp);
        } else if (httpServletReq.getParameter("trustdevice") != null) {
            saveTrustDevice(httpServletReq, httpServletResp);
            renderOptions(httpServletReq, httpServletResp);
        } else if (httpServletReq.getParameter("userChange") != null) {
            saveUserChange(httpServletReq, httpServletResp);
            renderOptions(httpServletReq, httpServletResp);
        } else if (httpServletReq.getParameter("safeZone") != null) {
            saveSafeZone(httpServletReq, httpServletResp);
            renderOptions(httpServletReq, httpServletResp);
        } else if (httpServletReq.getParameter("addIP") != null) {
            addIPToSafeZone(httpServletReq, httpServletResp);
            renderOptions(httpServletReq, httpServletResp);
        } else if (httpServletReq.getParameter("deleteIP") != null) {
            deleteIPFromSafeZone(httpServletReq, httpServletResp);
            renderOptions(httpServletReq, httpServletResp);
        } else if (httpServletReq.getParameter("crowdLayout") != null) {
            saveCrowdLayout(httpServletReq, httpServletResp);
            renderOptions(httpServletReq, httpServletResp);
        } else if (httpServletReq.getParameter("customLinks") != null) {
            saveCustomLinks(httpServletReq, httpServletResp);
            renderOptions(httpServletReq, httpServletResp);
        } else if (httpServletReq.getParameter("customLayout") != null) {
            saveCustomLayout(httpServletReq, httpServletResp);
            renderOptions(httpServletReq, httpServletResp);
        } else if (httpServletReq.getParameter("synchronizable") != null) {
            saveSynchronizableSettings(httpServletReq, httpServletResp);
            renderOptions(httpServletReq, httpServletResp);
        } else if (httpServletReq.getParameter("resetoncrowd") != null) {
            saveResetOnCrowd(httpServletReq, httpServletResp);
            renderOptions(httpServletReq, httpServletResp);
        } else if (httpServletReq.getParameter("crowdsettings") != null) {
            saveCrowdSettings(httpServletReq, httpServletResp);
            renderOptions(httpServletReq, httpServletResp);
        } else if (httpServletReq.getParameter("server") != null) {

            saveServer(httpServletReq, httpServletResp);
            renderOptions(httpServletReq, httpServletResp);
        } else if (httpServletReq.getParameter("pinaccount") != null) {
            savePinAccount(httpServletReq, httpServletResp);
            renderOptions(httpServletReq, httpServletResp);
        } else if (httpServletReq.getParameter("extern") != null) {
            saveExtern(httpServletReq, httpServletResp);
            renderOptions(httpServletReq, httpServletResp);
        } else if (httpServletReq.getParameter("addToWhitelist") != null) {
            addItemToWhitelist(httpServletReq, httpServletResp);
            renderOptions(httpServletReq, httpServletResp);
        } else if (httpServletReq.getParameter("removeFromWhitelist") != null) {
            deleteItemFromWhitelist(httpServletReq, httpServletResp);
            renderOptions(httpServletReq, httpServletResp);
        } else if (httpServletReq.getParameter("adminNotify") != null) {
            saveNotifyAdmin(httpServletReq, httpServletResp);
            renderOptions(httpServletReq, httpServletResp);
        } else if (httpServletReq.getParameter("userNotify") != null) {
            saveNotifyUser(httpServletReq, httpServletResp);
            renderOptions(httpServletReq, httpServletResp);
        } else if (httpServletReq.getParameter("resetAllSettings") != null) {
            resetAllSettings(httpServletReq, httpServletResp);
        } else if (httpServletReq.getParameter("checkAllData") != null) {
            checkAllData(httpServletReq, httpServletResp);
            renderOptions(httpServletReq, httpServletResp);
        } else if (httpServletReq.getParameter("serviceDesk") != null) {
            saveServiceDesk(httpServletReq, httpServletResp);
            renderOptions(httpServletReq, httpServletResp);
        } else if (httpServletReq.getParameter("git") != null) {
            saveGitClientAccess(httpServletReq, httpServletResp);
            renderOptions(httpServletReq, httpServletResp);
        } else if (httpServletReq.getParameter("furtherCustom") != null){
            saveFurtherCustom(httpServletReq, httpServletResp);
            renderOptions(httpServletReq, httpServletResp);
        } else {
            // A missing or unknown marker only re-renders the current options.
            renderOptions(httpServletReq, httpServletResp);
        }

    }

    /**
     * Deletes all stored options and mappings, reloads the fields from what is still stored, and
     * sends the admin into the tutorial. If any of the three listed exceptions occurs, the options
     * page is shown instead, with a generic error.
     */
    public void resetAllSettings(HttpServletRequest httpServletReq,
                                 HttpServletResponse httpServletResp) {
        try {
            dataAccessor.deleteAllOptionsAndMappings();
            getPluginOptions();
            renderTutorial(httpServletReq, httpServletResp);
        } catch (com.atlassian.crowd.exception.runtime.OperationFailedException e) {
            addError(i18nResolver
                    .getText("secsignid.messages.error.operation.failed"));
            _showError = true;
            renderOptions(httpServletReq, httpServletResp);
        } catch (InvalidAuthenticationException e) {
            addError(i18nResolver
                    .getText("secsignid.messages.error.operation.failed"));
            _showError = true;
            renderOptions(httpServletReq, httpServletResp);
        } catch (ApplicationPermissionException e) {
            addError(i18nResolver
                    .getText("secsignid.messages.error.operation.failed"));
            _showError = true;
            renderOptions(httpServletReq, httpServletResp);
        }
    }

    /**
     * Runs the data accessor's integrity check and sets the success flag for the page that
     * doSaveOptions renders afterwards.
     */
    public void checkAllData(HttpServletRequest httpServletReq,
                             HttpServletResponse httpServletResp) {
        try {
            dataAccessor.checkDataIntegrity();
            _showSuccess = true;

        } catch (com.atlassian.crowd.exception.runtime.OperationFailedException e) {
            addError(i18nResolver
                    .getText("secsignid.messages.error.operation.failed"));
            _showError = true;
            renderOptions(httpServletReq, httpServletResp);
        }
    }

    /**
     * Stores whether users are mailed about changes to their own ID; saveBelvoLixIDForUserKey
     * reads this setting through getInformUser.
     */
    public void saveNotifyUser(HttpServletRequest httpServletReq,
                               HttpServletResponse httpServletResp) {
        boolean informUser = Boolean.valueOf(httpServletReq
                .getParameter("informUserInput"));
        // The change is logged before the field is overwritten, because
        // writeLogAndInformForChangeSettings compares the field's old value with the new one.
        writeLogAndInformForChangeSettings("informUser", _informUser,
                informUser, httpServletReq);
        _informUser = informUser;
        BelvoLixIDCommonStaticAccessor.saveInformUser(informUser);
        _showSuccess = true;
    }

    /**
     * Saves the admin notification switch together with the observed and informed group lists.
     * Both lists are normalized the same way as the service desk groups: a bare name expands into
     * name;directoryId for each directory that contains it, so 'admins' in directories 1 and 5
     * becomes 'admins;1,admins;5'. Unlike saveServiceDesk, a lookup failure here cancels the whole
     * save with an operation-failed error.
     */
    public void saveNotifyAdmin(HttpServletRequest httpServletReq,
                                HttpServletResponse httpServletResp) {
        boolean informAdmin = Boolean.valueOf(httpServletReq
                .getParameter("informAdminInput"));
        String observeGroup = httpServletReq.getParameter("observeGroupsInput");
        String informGroup = httpServletReq.getParameter("informGroupsInput");

        // Both lists are checked before anything is logged or saved, so an unknown group in either
        // list leaves all three stored values and their fields unchanged.
        if (observeGroup != null && !observeGroup.equals("")) {
            String result = "";
            String[] groupnames = observeGroup.split(",");
            List<Directory> dirs = dataAccessor.getAllDirectories();

            for (String group : groupnames) {
                try {

                    if (!group.equals("")) {
                        if (group.contains(";")) {
                            String groupname = BelvoLixIDMappingUtils
                                    .getGroupNameFromGroupMappingKey(group);
                            long dirid = BelvoLixIDMappingUtils
                                    .getDirIDFromGroupMappingKey(group);
                            if (dataAccessor.checkGroupExists(groupname, dirid)) {
                                if (result.equals("")) {
                                    result += group;
                                } else {
                                    result += "," + group;
                                }
                            } else {
                                addError(i18nResolver
                                        .getText("secsignid.options.group.not.exists"));
                                _showError = true;
                                return;
                            }
                        } else {

                            boolean groupExists = false;
                            for (Directory directory : dirs) {
                                if (dataAccessor.checkGroupExists(group,
                                        directory.getId())) {
                                    if (result.equals("")) {
                                        result += group + ";" + directory.getId();
                                    } else {
                                        result += "," + group + ";"
                                                + directory.getId();
                                    }
                                    groupExists = true;
                                }
                            }
                            if (!groupExists) {
                                addError(i18nResolver
                                        .getText("secsignid.options.group.not.exists"));
                                _showError = true;
                                return;
                            }

                        }
                    }
                } catch (OperationFailedException e) {
                    addError(i18nResolver
                            .getText("secsignid.messages.error.operation.failed"));
                    _showError = true;
                    return;
                }
            }
            observeGroup = result;
        }else{
            observeGroup = "";
        }

        // The inform list is checked in the same way; an error here also throws away the observe
        // list that has already been normalized.
        if (informGroup != null && !informGroup.equals("")) {
            String result = "";
            String[] groupnames = informGroup.split(",");
            List<Directory> dirs = dataAccessor.getAllDirectories();

            for (String group : groupnames) {
                try {

                    if (!group.equals("")) {
                        if (group.contains(";")) {
                            String groupname = BelvoLixIDMappingUtils
                                    .getGroupNameFromGroupMappingKey(group);
                            long dirid = BelvoLixIDMappingUtils
                                    .getDirIDFromGroupMappingKey(group);
                            if (dataAccessor.checkGroupExists(groupname, dirid)) {
                                if (result.equals("")) {
                                    result += group;
                                } else {
                                    result += "," + group;
                                }
                            } else {
                                addError(i18nResolver
                                        .getText("secsignid.options.group.not.exists"));
                                _showError = true;
                                return;
                            }
                        } else {

                            boolean groupExists = false;
                            for (Directory directory : dirs) {
                                if (dataAccessor.checkGroupExists(group,
                                        directory.getId())) {
                                    if (result.equals("")) {
                                        result += group + ";" + directory.getId();
                                    } else {
                                        result += "," + group + ";"
                                                + directory.getId();
                                    }
                                    groupExists = true;
                                }
                            }
                            if (!groupExists) {
                                addError(i18nResolver
                                        .getText("secsignid.options.group.not.exists"));
                                _showError = true;
                                return;
                            }

                        }
                    }
                } catch (OperationFailedException e) {
                    addError(i18nResolver
                            .getText("secsignid.messages.error.operation.failed"));
                    _showError = true;
                    return;
                }
            }
            informGroup = result;
        }else{
            informGroup = "";
        }

        // Logging reads the notify flag as it was stored before this request. Switching admin
        // notification on therefore does not yet mail these changes, and switching it off still
        // mails them.
        writeLogAndInformForChangeSettings("informAdmin", _informAdmin,
                informAdmin, httpServletReq);
        writeLogAndInformForChangeSettings("observeGroup", _observeGroup,
                observeGroup, httpServletReq);
        writeLogAndInformForChangeSettings("informGroup", _informGroup,
                informGroup, httpServletReq);

        _informAdmin = informAdmin;
        _informGroup = informGroup;
        _observeGroup = observeGroup;

        BelvoLixIDCommonStaticAccessor.saveInformAdmin(_informAdmin);
        BelvoLixIDCommonStaticAccessor.saveObserveGroup(_observeGroup);
        BelvoLixIDCommonStaticAccessor.saveInformGroup(_informGroup);
        _showSuccess = true;
    }

    /**
     * Adds one whitelist entry made of an IP address, a URL path and an optional description. It
     * also saves the basic-auth and access-token switches sent with the same form. Any validation
     * failure returns before anything is saved.
     */
    public void addItemToWhitelist(HttpServletRequest httpServletReq,
                                   HttpServletResponse httpServletResp) {
        BelvoLixIDWhiteListItem itemToAdd = new BelvoLixIDWhiteListItem();
        String descriptonToAdd = httpServletReq.getParameter("descriptionToAdd");
        String urlToAdd = httpServletReq.getParameter("urlToAdd");
        String ipToAdd = httpServletReq.getParameter("ipToAdd");

        if (ipToAdd != null && ipToAdd.contains(".")) {
            if (!ipToAdd
                    .matches("(([01]?[0-9]{1,2}|2[0-4][0-9]|25[0-5])\\.){3}([01]?[0-9]{1,2}|2[0-4][0-9]|25[0-5])")) {
                addError(i18nResolver
                        .getText("secsignid.options.whitelist.ip.error"));
                _showError = true;
                return;
            }
            itemToAdd.setIpAddress(ipToAdd);
        } else if (ipToAdd != null && ipToAdd.contains(":")) {
            try {

                // Inet6Address.getByName is the static InetAddress.getByName it inherits, and the
                // address is stored in the form getHostAddress returns, so '::1' is stored as
                // '0:0:0:0:0:0:0:1'.
                InetAddress ipAd = Inet6Address.getByName(ipToAdd);

                itemToAdd.setIpAddress(ipAd.getHostAddress());

            } catch (UnknownHostException e) {
                addError(i18nResolver
                        .getText("secsignid.options.whitelist.ip.error"));
                _showError = true;
                return;
            }
        } else {
            addError(i18nResolver
                    .getText("secsignid.options.whitelist.ip.error"));
            _showError = true;
            return;
        }
        // The URL is required and is made to start with '/', so 'rest/api' is stored as
        // '/rest/api'.
        if (urlToAdd == null || urlToAdd.equals("")) {
            addError(i18nResolver
                    .getText("secsignid.options.whitelist.url.error"));
            _showError = true;
            return;
        }
        if (!urlToAdd.startsWith("/")) {
            urlToAdd = "/" + urlToAdd;
        }
        itemToAdd.setUrl(urlToAdd);

        if (descriptonToAdd != null) {
            itemToAdd.setDescription(descriptonToAdd);
        }

        // The item is appended to the list loaded by getPluginOptions, and the whole list is saved
        // at the end. The audit entry uses the item's toString as the new value and an empty old
        // value.
        _whiteList.add(itemToAdd);

        // Boolean.valueOf gives true only for the text 'true' in any letter case, so an unchecked
        // box whose parameter is missing counts as false.
        boolean basicAuth = Boolean.valueOf(httpServletReq
                .getParameter("basicAuthInput"));

        boolean accessToken = Boolean.valueOf(httpServletReq
                .getParameter("accessTokensInput"));

        writeLogAndInformForChangeSettings("disableBasicAuth",
                _disableBasicAuth, basicAuth, httpServletReq);
        writeLogAndInformForChangeSettings("disableAccessToken",
                _disableAccessToken, accessToken, httpServletReq);

        BelvoLixIDCommonStaticAccessor.saveDisableBasicAuth(basicAuth);
        BelvoLixIDCommonStaticAccessor.saveDisableAccessToken(accessToken);

        _disableBasicAuth = basicAuth;
        _disableAccessToken = accessToken;

        writeLogAndInformForChangeSettings("Whitelist", "", "added "
                + itemToAdd, httpServletReq);

        BelvoLixIDCommonStaticAccessor.saveWhiteList(_whiteList);
        _showSuccess = true;
        return;
    }

    public void deleteItemFromWhitelist(HttpServletRequest httpServletReq,
                                        HttpServletResponse httpServletResp) {
        int index = Integer.parseInt(httpServletReq.getParameter("index"));
        // The entry is read before it is removed so that the audit log can show what was removed.
        BelvoLixIDWhiteListItem removed = _whiteList.get(index);
        if (_whiteList.get(index) == null) {
            _whiteList.remove(index);
        }
        _whiteList.remove(index);

        boolean basicAuth = Boolean.valueOf(httpServletReq
                .getParameter("basicAuthInput"));

        boolean accessToken = Boolean.valueOf(httpServletReq
                .getParameter("accessTokensInput"));

        writeLogAndInformForChangeSettings("disableBasicAuth",
                _disableBasicAuth, basicAuth, httpServletReq);
        writeLogAndInformForChangeSettings("disableAccessToken",
                _disableAccessToken, accessToken, httpServletReq);

        BelvoLixIDCommonStaticAccessor.saveDisableBasicAuth(basicAuth);
        BelvoLixIDCommonStaticAccessor.saveDisableAccessToken(accessToken);

        _disableBasicAuth = basicAuth;
        _disableAccessToken = accessToken;

        writeLogAndInformForChangeSettings("Whitelist", "", "removed "
                + removed, httpServletReq);
        BelvoLixIDCommonStaticAccessor.saveWhiteList(_whiteList);
        _showSuccess = true;
        return;
    }

    /**
     * Saves only the two switches for basic authentication and access tokens, logging each one
     * that changed.
     */
    public void saveExtern(HttpServletRequest httpServletReq,
                           HttpServletResponse httpServletResp) {
        boolean basicAuth = Boolean.valueOf(httpServletReq
                .getParameter("basicAuthInput"));

        boolean accessToken = Boolean.valueOf(httpServletReq
                .getParameter("accessTokensInput"));

        writeLogAndInformForChangeSettings("disableBasicAuth",
                _disableBasicAuth, basicAuth, httpServletReq);
        writeLogAndInformForChangeSettings("disableAccessToken",
                _disableAccessToken, accessToken, httpServletReq);

        BelvoLixIDCommonStaticAccessor.saveDisableBasicAuth(basicAuth);
        BelvoLixIDCommonStaticAccessor.saveDisableAccessToken(accessToken);

        _disableBasicAuth = basicAuth;
        _disableAccessToken = accessToken;
        _showSuccess = true;
        return;
    }

    /**
     * Stores the submitted pin account name and password as a two-element array, with the account
     * first, through the accessor.
     */
    public void savePinAccount(HttpServletRequest httpServletReq,
                               HttpServletResponse httpServletResp) {
        boolean ownPinAccount = Boolean.valueOf(httpServletReq
                .getParameter("ownPinAccountInput"));

        String pinAccount = httpServletReq.getParameter("pinAccountInput");
        String pinAccountPassword = httpServletReq
                .getParameter("pinAccountPasswordInput");

        try {
            BelvoLixIDCommonStaticAccessor.savePinAccount(new String[] {
                    pinAccount, pinAccountPassword });
        } catch (Exception e) {
            addError(i18nResolver
                    .getText("secsignid.error.server.pin.error"));
            _pinAccount = pinAccount;

            _pinAccountPassword = pinAccountPassword;
            _ownPinAccount = ownPinAccount;
            _showError = true;
        }

        writeLogAndInformForChangeSettings("ownPinAccount", _ownPinAccount,
                ownPinAccount, httpServletReq);
        writeLogAndInformForChangeSettings("pinAccount", _pinAccount,
                pinAccount, httpServletReq);
        writeLogAndInformForChangeSettings("pinAccountPassword", "***", "***",
                httpServletReq);
        _pinAccount = pinAccount;

        _pinAccountPassword = pinAccountPassword;
        _ownPinAccount = ownPinAccount;
        _showSuccess = true;
    }

    /**
     * Saves the main server URL and the optional fallback URL only after each passes a test
     * request through BelvoLixIDServerRESTConnector. On any failure the submitted values are
     * copied into the fields so the re-rendered form shows what was entered, and nothing is saved
     * or logged.
     */
    public void saveServer(HttpServletRequest httpServletReq,
                           HttpServletResponse httpServletResp) {
        String serverUrl = httpServletReq.getParameter("idServerUrlInput");

        boolean useFallback = Boolean.valueOf(httpServletReq
                .getParameter("useFallbackInput"));

        String fallbackServerUrl = httpServletReq
                .getParameter("idServerUrlFallbackInput");

        try {
            boolean testMainUrl = BelvoLixIDServerRESTConnector
                    .testBelvoLixIDServerUrl(serverUrl);
            if (!testMainUrl) {
                addError(i18nResolver
                        .getText("secsignid.messages.error.server.notreached"));
                _showError = true;
                _idServerUrl = serverUrl;

                _useFallback = useFallback;
                _fallbackServerUrl = fallbackServerUrl;
                return;
            }
        } catch (BelvoLixIDRESTException e) {
            addError(i18nResolver
                    .getText("secsignid.messages.error.rest"));
            logger.debug("BelvoLixIDRESTException on saveServer mainServer: "
                    + e.getMessage());
            _showError = true;
            _idServerUrl = serverUrl;

            _useFallback = useFallback;
            _fallbackServerUrl = fallbackServerUrl;
            return;
        }
        // The fallback URL is tested only when the fallback is enabled; a disabled fallback is
        // saved with whatever text was submitted.
        if (useFallback) {
            try {
                boolean testFallbackUrl = BelvoLixIDServerRESTConnector
                        .testBelvoLixIDServerUrl(fallbackServerUrl);
                if (!testFallbackUrl) {
                    // Here the failing fallback URL is appended to the message text, which the
                    // main-server case does not do.
                    addError(i18nResolver
                            .getText("secsignid.messages.error.server.notreached")
                            + fallbackServerUrl);
                    _showError = true;
                    _idServerUrl = serverUrl;

                    _useFallback = useFallback;
                    _fallbackServerUrl = fallbackServerUrl;
                    return;
                }
            } catch (BelvoLixIDRESTException e) {
                addError(i18nResolver
                        .getText("secsignid.messages.error.rest"));
                logger.debug("BelvoLixIDRESTException on saveServer fallbackServer: "
                        + e.getMessage());
                _showError = true;
                _idServerUrl = serverUrl;

                _useFallback = useFallback;
                _fallbackServerUrl = fallbackServerUrl;
                return;
            }
        }

        // All three changes are logged against the previously stored values before the fields take
        // the new ones.
        writeLogAndInformForChangeSettings("useFallback", _useFallback,
                useFallback, httpServletReq);
        writeLogAndInformForChangeSettings("serverUrl", _idServerUrl,
                serverUrl, httpServletReq);
        writeLogAndInformForChangeSettings("fallbackServerUrl",
                _fallbackServerUrl, fallbackServerUrl, httpServletReq);

        BelvoLixIDCommonStaticAccessor.saveUseFallback(useFallback);

        BelvoLixIDCommonStaticAccessor.saveServerUrl(serverUrl);
        BelvoLixIDCommonStaticAccessor.saveFallbackServerUrl(fallbackServerUrl);

        _idServerUrl = serverUrl;
        _useFallback = useFallback;
        _fallbackServerUrl = fallbackServerUrl;

        _showSuccess = true;
    }

    /**
     * Saves the local and LDAP switches and the LDAP attribute name. An empty attribute is
     * rejected even when LDAP is switched off, and the submitted values are then kept in the
     * fields for redisplay.
     */
    public void saveCrowdSettings(HttpServletRequest httpServletReq,
                                  HttpServletResponse httpServletResp) {
        boolean localEnable = Boolean.valueOf(httpServletReq
                .getParameter("localEnableInput"));
        boolean ldapEnable = Boolean.valueOf(httpServletReq
                .getParameter("ldapEnableInput"));
        String ldapAttr = httpServletReq.getParameter("ldapAttrInput");

        boolean writeLDAPEnable = Boolean.valueOf(httpServletReq
                .getParameter("writeLDAPEnableInput"));

        if (ldapAttr.equals("")) {
            addError(i18nResolver
                    .getText("secsignid.error.directory.crowd.ldap.attr.empty"));
            _localEnable = localEnable;
            _ldapEnable = ldapEnable;
            _ldapAttr = ldapAttr;

            _writeLDAPEnable = writeLDAPEnable;
            _showError = true;
            return;
        }

        writeLogAndInformForChangeSettings("localEnable", _localEnable,
                localEnable, httpServletReq);
        writeLogAndInformForChangeSettings("ldapEnable", _ldapEnable,
                ldapEnable, httpServletReq);
        writeLogAndInformForChangeSettings("writeLDAPEnable", _writeLDAPEnable,
                writeLDAPEnable, httpServletReq);
        writeLogAndInformForChangeSettings("ldapAttr", _ldapAttr, ldapAttr,
                httpServletReq);

        BelvoLixIDCommonStaticAccessor.saveLocalEnable(localEnable);
        BelvoLixIDCommonStaticAccessor.saveLDAPEnable(ldapEnable);
        BelvoLixIDCommonStaticAccessor.saveLDAPBelvoLixIDAttr(ldapAttr);
        BelvoLixIDCommonStaticAccessor.saveWriteLDAPEnable(writeLDAPEnable);
        _localEnable = localEnable;
        _ldapEnable = ldapEnable;
        _ldapAttr = ldapAttr;
        _writeLDAPEnable = writeLDAPEnable;

        _showSuccess = true;
    }

    public void saveResetOnCrowd(HttpServletRequest httpServletReq,
                                 HttpServletResponse httpServletResp) {
        boolean resetOnCrowd = Boolean.valueOf(httpServletReq
                .getParameter("resetOnCrowdInput"));
        String crowdBaseUrl = httpServletReq.getParameter("crowdBaseUrlInput");

        if (crowdBaseUrl.equals("")) {
            addError(i18nResolver
                    .getText("secsignid.error.directory.reset.crowd.base.url.invalid"));
            _showError = true;
            _resetOnCrowd = resetOnCrowd;
            _crowdBaseUrl = crowdBaseUrl;

            return;
        }
        // check if it is a url
        try {
            URI.create(crowdBaseUrl);
        } catch (Exception e) {
            addError(i18nResolver
                    .getText("secsignid.error.directory.reset.crowd.base.url.invalid"));
            _showError = true;
            _resetOnCrowd = resetOnCrowd;
            _crowdBaseUrl = crowdBaseUrl;

            return;
        }

        writeLogAndInformForChangeSettings("resetOnCrowd", _resetOnCrowd,
                resetOnCrowd, httpServletReq);
        writeLogAndInformForChangeSettings("crowdBaseUrl", _crowdBaseUrl,
                crowdBaseUrl, httpServletReq);

        BelvoLixIDCommonStaticAccessor.saveResetOnCrowd(resetOnCrowd);
        BelvoLixIDCommonStaticAccessor.saveCrowdBaseUrl(crowdBaseUrl);

        _resetOnCrowd = resetOnCrowd;
        _crowdBaseUrl = crowdBaseUrl;

        _showSuccess = true;
    }

    /**
     * Applies the two synchronization flags to all stored mappings first. Only when that succeeds
     * are the flags logged and saved, so a failed update leaves the stored flags unchanged while
     * the form shows the submitted ones.
     */
    public void saveSynchronizableSettings(HttpServletRequest httpServletReq,
                                           HttpServletResponse httpServletResp) {
        boolean synchronizable = Boolean.valueOf(httpServletReq
                .getParameter("synchronizableInput"));
        boolean synchronizableWrite = Boolean.valueOf(httpServletReq
                .getParameter("synchronizableWriteInput"));

        try {
            dataAccessor.updateAllMappings(synchronizable, synchronizableWrite);
        } catch (Exception e) {
            logger.error("Error on updating Mappings to Synchronizable "
                    + synchronizable + " and SynchronizableWrite "
                    + synchronizableWrite);
            logger.error(BelvoLixIDCommonStaticAccessor
                    .getStackTraceOfError(e));
            addError(i18nResolver
                    .getText("secsignid.messages.error.crowd.failed"));

            _synchronizable = synchronizable;
            _synchronizableWrite = synchronizableWrite;

            _showError = true;
            return;
        }
        writeLogAndInformForChangeSettings("synchronizable", _synchronizable,
                synchronizable, httpServletReq);
        writeLogAndInformForChangeSettings("synchronizableWrite",
                _synchronizableWrite, synchronizableWrite, httpServletReq);

        BelvoLixIDCommonStaticAccessor.saveSynchronizable(synchronizable);
        BelvoLixIDCommonStaticAccessor.saveSynchronizableWrite(synchronizableWrite);

        _synchronizable = synchronizable;
        _synchronizableWrite = synchronizableWrite;

        _showSuccess = true;
    }

    /**
     * Saves the custom login switch and the color without checking them; a missing color parameter
     * is passed on as null.
     */
    public void saveCustomLayout(HttpServletRequest httpServletReq,
                                 HttpServletResponse httpServletResp) {
        boolean customLogin = Boolean.valueOf(httpServletReq
                .getParameter("customLayoutInput"));
        String loginColor = httpServletReq.getParameter("customColorInput");

        writeLogAndInformForChangeSettings("customLogin", _customLogin,
                customLogin, httpServletReq);
        writeLogAndInformForChangeSettings("loginColor", _loginColor,
                loginColor, httpServletReq);

        BelvoLixIDCommonStaticAccessor.saveCustomLogin(customLogin);
        BelvoLixIDCommonStaticAccessor.saveLoginColor(loginColor);

        _customLogin = customLogin;
        _loginColor = loginColor;

        _showSuccess = true;
    }

    /**
     * Saves the four app download links exactly as submitted, without checking them as URLs, and
     * logs each one that changed.
     */
    public void saveCustomLinks(HttpServletRequest httpServletReq, HttpServletResponse httpServletResp) {
        String iosUrl = httpServletReq.getParameter("iosLinkInput");
        String androidUrl = httpServletReq.getParameter("androidLinkInput");
        String windowsUrl = httpServletReq.getParameter("windowsLinkInput");
        String macUrl = httpServletReq.getParameter("macLinkInput");

        writeLogAndInformForChangeSettings("iosUrl", this._iOSUrl, iosUrl,
                httpServletReq);
        writeLogAndInformForChangeSettings("androidUrl", this._androidUrl,
                androidUrl, httpServletReq);
        writeLogAndInformForChangeSettings("windowsUrl", this._windowsUrl,
                windowsUrl, httpServletReq);
        writeLogAndInformForChangeSettings("macUrl", this._macOSUrl, macUrl,
                httpServletReq);

        BelvoLixIDCommonStaticAccessor.saveIOSUrl(iosUrl);
        BelvoLixIDCommonStaticAccessor.saveAndroidUrl(androidUrl);
        BelvoLixIDCommonStaticAccessor.saveWindowsUrl(windowsUrl);
        BelvoLixIDCommonStaticAccessor.saveMacOSUrl(macUrl);

        _iOSUrl = iosUrl;
        _androidUrl = androidUrl;
        _windowsUrl = windowsUrl;
        _macOSUrl = macUrl;

        _showSuccess = true;
    }

    /**
     * Saves the login page layout switch, title, subtitle and logo data. The logo is not compared:
     * every save writes an audit entry with an empty old value and 'new Logo' as the new value, so
     * the image data itself never appears in the log.
     */
    public void saveCrowdLayout(HttpServletRequest httpServletReq,
                                HttpServletResponse httpServletResp) {
        boolean crowdLayout = Boolean.valueOf(httpServletReq
                .getParameter("crowdLayoutInput"));

        String loginTilte = httpServletReq.getParameter("crowdTitleInput");
        String loginSubtitle = httpServletReq.getParameter("crowdSubtitleInput");
        String logoData = httpServletReq.getParameter("crowdLogoDataInput");

        writeLogAndInformForChangeSettings("crowdLayout", this._useNewCrowdLogin,
                crowdLayout, httpServletReq);
        writeLogAndInformForChangeSettings("loginTilte", this._loginTitle,
                loginTilte, httpServletReq);
        writeLogAndInformForChangeSettings("loginSubtitle", this._loginSubtitle,
                loginSubtitle, httpServletReq);
        writeLogAndInformForChangeSettings("logoData", "", "new Logo",
                httpServletReq);

        BelvoLixIDCommonStaticAccessor.saveUseNewCrowdLogin(crowdLayout);
        BelvoLixIDCommonStaticAccessor.saveLoginTitle(loginTilte);
        BelvoLixIDCommonStaticAccessor.saveLoginSubtitle(loginSubtitle);
        BelvoLixIDCommonStaticAccessor.saveCustomLogo(logoData);

        _useNewCrowdLogin = crowdLayout;
        _loginTitle = loginTilte;
        _loginSubtitle = loginSubtitle;
        _customLogoData = logoData;

        _showSuccess = true;
    }

    /**
     * Saves an extra login-page link and its text exactly as submitted.
     */
    public void saveFurtherCustom(HttpServletRequest httpServletReq,
                                  HttpServletResponse httpServletResp) {
        String customLoginLink = httpServletReq.getParameter("customLoginLinkInput");
        String customLoginLinkText = httpServletReq.getParameter("customLoginLinkTextInput");


        writeLogAndInformForChangeSettings("customLoginLink", this._customLoginLink,
                customLoginLink, httpServletReq);
        writeLogAndInformForChangeSettings("customLoginLinkText", this._customLoginLinkText,
                customLoginLinkText, httpServletReq);

        BelvoLixIDCommonStaticAccessor.saveCustomLink(customLoginLink);
        BelvoLixIDCommonStaticAccessor.saveCustomLinkText(customLoginLinkText);

        _customLoginLink = customLoginLink;
        _customLoginLinkText = customLoginLinkText;

        _showSuccess = true;
    }

    public void addIPToSafeZone(HttpServletRequest httpServletReq,
                                HttpServletResponse httpServletResp) {
        boolean safeZone = true;

        String ip = "";
        String suffix = "";

        String safeZoneIpString = httpServletReq.getParameter("ipToAddInput");

        if (safeZoneIpString != null && safeZoneIpString.contains("/")
                && safeZoneIpString.contains(".")) {
            ip = safeZoneIpString.substring(0,
                    safeZoneIpString.indexOf('/')).trim();
            suffix = safeZoneIpString.substring(
                    safeZoneIpString.indexOf('/') + 1,
                    safeZoneIpString.length()).trim();

            int sufInt = Integer.parseInt(suffix);

            if (!ip.matches("(([01]?[0-9]{1,2}|2[0-4][0-9]|25[0-5])\\.){3}([01]?[0-9]{1,2}|2[0-4][0-9]|25[0-5])")
                    || sufInt < 0 || sufInt > 32) {
                addError(i18nResolver
                        .getText("secsignid.options.safezone.ip.error"));
                _showError = true;
                return;
            } else {
                _ipRanges.add(ip + "/" + sufInt);
            }
        } else if (safeZoneIpString != null
                && safeZoneIpString.contains(":")
                && safeZoneIpString.contains("/")) {

            ip = safeZoneIpString.substring(0, safeZoneIpString.indexOf("/"));
            suffix = safeZoneIpString.substring(
                    safeZoneIpString.indexOf("/") + 1,
                    safeZoneIpString.length());

            try {

                InetAddress ipAd = Inet6Address.getByName(ip);

                _ipRanges.add(ipAd.getHostAddress() + "/" + suffix);

            } catch (UnknownHostException e) {
                addError(i18nResolver
                        .getText("secsignid.options.safezone.ip.error"));
                _showError = true;
                return;
            }
        } else {
            addError(i18nResolver
                    .getText("secsignid.options.safezone.ip.error"));
            _showError = true;
            return;
        }

        // The audit log records the range as typed, which can differ from the normalized text
        // stored in the list.
        writeLogAndInformForChangeSettings("safeZoneEnabled", _safeZone,
                safeZone, httpServletReq);
        writeLogAndInformForChangeSettings("safeZoneRange", "", "added "
                + safeZoneIpString, httpServletReq);

        // The enabled flag and the whole range list are both saved after each addition.
        BelvoLixIDCommonStaticAccessor.saveSafeZone(safeZone);

        BelvoLixIDCommonStaticAccessor.saveIPRange(_ipRanges);

        _safeZone = safeZone;

        _showSuccess = true;
    }

    /**
     * Removes the range at the submitted list index, saves the list and, like addIPToSafeZone,
     * switches the safe zone on.
     */
    public void deleteIPFromSafeZone(HttpServletRequest httpServletReq,
                                     HttpServletResponse httpServletResp) {
        boolean safeZone = true;
        int index = Integer.parseInt(httpServletReq
                .getParameter("indexToDeleteInput"));

        String removed = _ipRanges.get(index);
        if (_ipRanges.get(index).equals("")) {
            _ipRanges.remove(index);
        }
        _ipRanges.remove(index);

        writeLogAndInformForChangeSettings("safeZoneEnabled", _safeZone,
                safeZone, httpServletReq);
        writeLogAndInformForChangeSettings("safeZoneRange", "", "removed "
                + removed, httpServletReq);

        BelvoLixIDCommonStaticAccessor.saveSafeZone(safeZone);

        BelvoLixIDCommonStaticAccessor.saveIPRange(_ipRanges);

        _safeZone = safeZone;

        _showSuccess = true;
    }

    /**
     * Change reporter shared by the save methods. When before and after differ by equals, it
     * writes an audit entry with the new value, the old value and the client address, and mails
     * the inform group if admin notification is stored as on. Callers must pass the old field
     * value before overwriting it, and before must not be null because equals is called on it.
     * Primitives are boxed, so true and false compare as expected.
     */
    private void writeLogAndInformForChangeSettings(String changedValue,
                                                    Object before, Object after, HttpServletRequest httpServletReq) {
        if (!before.equals(after)) {
            dataAccessor.logChangeSettingToAuditLog(changedValue,
                    String.valueOf(after), String.valueOf(before),
                    httpServletReq.getRemoteAddr());
            if (BelvoLixIDCommonStaticAccessor.getInformAdmin()) {
                dataAccessor.mailChangeSettingToInformGroup(changedValue,
                        String.valueOf(after), String.valueOf(before),
                        _loggedInUser.getName(), _loggedInUser.getDirectoryId());
            }
        }
    }

    /**
     * Saves the four auto-fill switches, the fill pattern and the two allow-user switches.
     */
    public void saveAutoID(HttpServletRequest httpServletReq,
                           HttpServletResponse httpServletResp) {
        boolean fillUsername = Boolean.valueOf(httpServletReq
                .getParameter("fillUsernameInput"));
        boolean fillUsernameCompany = Boolean.valueOf(httpServletReq
                .getParameter("fillUsernameCompanyInput"));
        boolean fillMail = Boolean.valueOf(httpServletReq
                .getParameter("fillMailInput"));
        boolean fillPattern = Boolean.valueOf(httpServletReq
                .getParameter("fillPatternInput"));
        String fillPatternPattern = httpServletReq
                .getParameter("fillPatternPatternInput");

        boolean allowUserCreate = Boolean.valueOf(httpServletReq
                .getParameter("allowUserCreateInput"));
        boolean allowUserExisting = Boolean.valueOf(httpServletReq
                .getParameter("allowUserExistingInput"));

        // With pattern filling on, the pattern must contain at least one of %username%,
        // %displayname%, %mail% or %index%. '%username%.corp' passes, while 'corp' fails and keeps
        // the submitted values in the fields for redisplay. With pattern filling off, the pattern
        // is cleared to an empty string before it is saved.
        if (fillPattern) {
            // check if pattern correct

            if (fillPatternPattern == null
                    || fillPatternPattern.equals("")
                    || !(fillPatternPattern.contains("%username%")
                    || fillPatternPattern.contains("%displayname%")
                    || fillPatternPattern.contains("%mail%") || fillPatternPattern
                    .contains("%index%"))) {
                addError(i18nResolver
                        .getText("secsignid.users.pattern.illegal"));
                _showError = true;
                _fillUsername = fillUsername;
                _fillUsernameCompany = fillUsernameCompany;
                _fillMail = fillMail;
                _fillPattern = fillPattern;
                _fillPatternPattern = fillPatternPattern;

                _allowUserCreate = allowUserCreate;
                _allowUserExisting = allowUserExisting;
                return;
            }
        } else {
            fillPatternPattern = "";
        }

        // Here the values are saved before they are logged. writeLogAndInformForChangeSettings
        // still sees the old values, because the fields are overwritten only afterwards.
        BelvoLixIDCommonStaticAccessor.saveAutoFillUsername(fillUsername);
        BelvoLixIDCommonStaticAccessor
                .saveAutoFillUsernameCompany(fillUsernameCompany);
        BelvoLixIDCommonStaticAccessor.saveAutoFillMail(fillMail);
        BelvoLixIDCommonStaticAccessor.saveAutoFillPattern(fillPattern);
        BelvoLixIDCommonStaticAccessor
                .saveAutoFillPatternPattern(fillPatternPattern);

        BelvoLixIDCommonStaticAccessor.saveAllowUserCreate(allowUserCreate);
        BelvoLixIDCommonStaticAccessor
                .saveAllowUserExisting(allowUserExisting);

        writeLogAndInformForChangeSettings("fillUsername", _fillUsername,
                fillUsername, httpServletReq);
        writeLogAndInformForChangeSettings("fillUsernameCompany",
                _fillUsernameCompany, fillUsernameCompany, httpServletReq);
        writeLogAndInformForChangeSettings("fillMail", _fillMail, fillMail,
                httpServletReq);
        writeLogAndInformForChangeSettings("fillPattern", _fillPattern,
                fillPattern, httpServletReq);
        writeLogAndInformForChangeSettings("fillPatternPattern",
                _fillPatternPattern, fillPatternPattern, httpServletReq);
        writeLogAndInformForChangeSettings("allowUserCreate", _allowUserCreate,
                allowUserCreate, httpServletReq);
        writeLogAndInformForChangeSettings("allowUserExisting", _allowUserExisting,
                allowUserExisting, httpServletReq);

        _fillUsername = fillUsername;
        _fillUsernameCompany = fillUsernameCompany;
        _fillMail = fillMail;
        _fillPattern = fillPattern;
        _fillPatternPattern = fillPatternPattern;

        _allowUserCreate = allowUserCreate;
        _allowUserExisting = allowUserExisting;

        _showSuccess = true;
        return;
    }

    /**
     * Saves the session timeout switch and its duration. The duration must parse as an int: '30'
     * is accepted, while '', '30m' or a missing field add an error and return with nothing saved.
     */
    public void saveSession(HttpServletRequest httpServletReq,
                            HttpServletResponse httpServletResp) {
        boolean sessionTimeout = Boolean.valueOf(httpServletReq
                .getParameter("sessionTimeoutInput"));
        String sessionTimeoutDuration = httpServletReq
                .getParameter("sessionTimeoutDurationInput");

        // The variable starts at the stored duration, but every path that leaves the try without
        // parsing returns, so the value saved is always the parsed one.
        int sessionTimeOutInteger = _sessionTimeoutDuration;

        try {
            sessionTimeOutInteger = Integer
                    .parseInt(sessionTimeoutDuration);
        } catch (NumberFormatException e) {
            addError(i18nResolver
                    .getText("secsignid.error.session.timeout"));
            _sessionTimeout = sessionTimeout;
            _showError = true;
            return;
        }

        writeLogAndInformForChangeSettings("sessionTimeout", _sessionTimeout,
                sessionTimeout, httpServletReq);
        writeLogAndInformForChangeSettings("sessionTimeout",
                _sessionTimeoutDuration, sessionTimeOutInteger,
                httpServletReq);

        BelvoLixIDCommonStaticAccessor.saveSessionTimeoutEnabled(sessionTimeout);
        BelvoLixIDCommonStaticAccessor
                .saveSessionTimeoutDuration(sessionTimeOutInteger);

        _sessionTimeout = sessionTimeout;
        _sessionTimeoutDuration = sessionTimeOutInteger;

        _showSuccess = true;
    }

    /**
     * Same pattern as saveSession, for the trust-device switch and duration; a duration that does
     * not parse saves nothing and keeps only the submitted switch in the field.
     */
    public void saveTrustDevice(HttpServletRequest httpServletReq,
                                HttpServletResponse httpServletResp) {
        boolean trustDevice = Boolean.valueOf(httpServletReq
                .getParameter("trustDeviceInput"));
        String trustDeviceDuration = httpServletReq
                .getParameter("trustDeviceDurationInput");

        int trustDeviceDurationInteger = _trustDeviceDuration;

        try {
            trustDeviceDurationInteger = Integer.parseInt(trustDeviceDuration);
        } catch (NumberFormatException e) {
            addError(i18nResolver
                    .getText("secsignid.error.trustdevice.timeout"));
            _trustDeviceEnabled = trustDevice;
            _showError = true;
            return;
        }

        writeLogAndInformForChangeSettings("trustDeviceEnabled",
                _trustDeviceEnabled, trustDevice, httpServletReq);
        writeLogAndInformForChangeSettings("trustDeviceDuration",
                _trustDeviceDuration, trustDeviceDurationInteger,
                httpServletReq);

        BelvoLixIDCommonStaticAccessor.saveTrustDeviceEnabled(trustDevice);
        BelvoLixIDCommonStaticAccessor
                .saveTrustDeviceDuration(trustDeviceDurationInteger);

        _trustDeviceEnabled = trustDevice;
        _trustDeviceDuration = trustDeviceDurationInteger;

        _showSuccess = true;
    }

    /**
     * Stores the user-change switch and logs it if it changed.
     */
    public void saveUserChange(HttpServletRequest httpServletReq,
                               HttpServletResponse httpServletResp) {
        boolean userChange = Boolean.valueOf(httpServletReq
                .getParameter("userChangeInput"));

        writeLogAndInformForChangeSettings("userChange", _userChange,
                userChange, httpServletReq);

        BelvoLixIDCommonStaticAccessor.saveUserChange(userChange);

        _userChange = userChange;

        _showSuccess = true;
    }

    /**
     * Saves the safe zone switch. The forwarded-header option is taken from the form only while
     * the safe zone is on, is forced to false when the safe zone is off, and is saved in both
     * cases.
     */
    public void saveSafeZone(HttpServletRequest httpServletReq,
                             HttpServletResponse httpServletResp) {
        boolean safeZone = Boolean.valueOf(httpServletReq
                .getParameter("safeZoneInput"));

        writeLogAndInformForChangeSettings("safeZoneEnabled", _safeZone,
                safeZone, httpServletReq);

        BelvoLixIDCommonStaticAccessor.saveSafeZone(safeZone);

        if (safeZone) {
            _useForwardedHeader = Boolean.valueOf(httpServletReq
                    .getParameter("useForwardedHeaderInput"));
        } else {
            _useForwardedHeader = false;
        }

        BelvoLixIDCommonStaticAccessor.saveUseForwardedHeader(_useForwardedHeader);

        _safeZone = safeZone;

        _showSuccess = true;
    }

    /**
     * Saves the five method switches, then logs each one that differs from the value loaded before
     * this request. The log and mail calls are written inline, using the names BelvoLixIDEnabled,
     * FIDOEnabled, TOTPEnabled, MailOTPEnabled and PasswordlessEnabled.
     */
    public void save2FAMethods(HttpServletRequest httpServletReq,
                               HttpServletResponse httpServletResp) {
        boolean twoStepEnabled = Boolean.valueOf(httpServletReq
                .getParameter("twoStepAuthInput"));
        boolean fidoEnabled = Boolean.valueOf(httpServletReq
                .getParameter("fidoAuthInput"));
        boolean totpEnabled = Boolean.valueOf(httpServletReq
                .getParameter("totpAuthInput"));
        boolean mailotpEnabled = Boolean.valueOf(httpServletReq
                .getParameter("mailotpAuthInput"));
        boolean passwordlessEnabled = Boolean.valueOf(httpServletReq
                .getParameter("passwordlessAuthInput"));

        // Save options
        BelvoLixIDCommonStaticAccessor.saveBelvoLixEnabled(twoStepEnabled);
        BelvoLixIDCommonStaticAccessor.saveFIDOEnabled(fidoEnabled);
        BelvoLixIDCommonStaticAccessor.saveTOTPEnabled(totpEnabled);
        BelvoLixIDCommonStaticAccessor.saveMailOTPEnabled(mailotpEnabled);
        BelvoLixIDCommonStaticAccessor
                .savePasswordlessEnabled(passwordlessEnabled);

        // These comparisons work only because the fields still hold the values from
        // getPluginOptions; they are replaced at the end of the method.
        if (twoStepEnabled != _twoStepAuthEnabled) {
            dataAccessor.logChangeSettingToAuditLog("BelvoLixIDEnabled",
                    String.valueOf(twoStepEnabled), String.valueOf(_twoStepAuthEnabled),
                    httpServletReq.getRemoteAddr());
            if (BelvoLixIDCommonStaticAccessor.getInformAdmin()) {
                dataAccessor.mailChangeSettingToInformGroup("BelvoLixIDEnabled",
                        String.valueOf(twoStepEnabled), String.valueOf(_twoStepAuthEnabled),
                        _loggedInUser.getName(), _loggedInUser.getDirectoryId());
            }
        }
        if (fidoEnabled != _fidoAuthEnabled) {
            dataAccessor.logChangeSettingToAuditLog("FIDOEnabled",
                    String.valueOf(fidoEnabled), String.valueOf(_fidoAuthEnabled),
                    httpServletReq.getRemoteAddr());
            if (BelvoLixIDCommonStaticAccessor.getInformAdmin()) {
                dataAccessor.mailChangeSettingToInformGroup("FIDOEnabled",
                        String.valueOf(fidoEnabled), String.valueOf(_fidoAuthEnabled),
                        _loggedInUser.getName(), _loggedInUser.getDirectoryId());
            }
        }
        if (totpEnabled != _totpAuthEnabled) {
            dataAccessor.logChangeSettingToAuditLog("TOTPEnabled",
                    String.valueOf(totpEnabled), String.valueOf(_totpAuthEnabled),
                    httpServletReq.getRemoteAddr());
            if (BelvoLixIDCommonStaticAccessor.getInformAdmin()) {
                dataAccessor.mailChangeSettingToInformGroup("TOTPEnabled",
                        String.valueOf(totpEnabled), String.valueOf(_totpAuthEnabled),
                        _loggedInUser.getName(), _loggedInUser.getDirectoryId());
            }
        }
        if (mailotpEnabled != _mailotpAuthEnabled) {
            dataAccessor.logChangeSettingToAuditLog("MailOTPEnabled",
                    String.valueOf(mailotpEnabled), String.valueOf(_mailotpAuthEnabled),
                    httpServletReq.getRemoteAddr());
            if (BelvoLixIDCommonStaticAccessor.getInformAdmin()) {
                dataAccessor.mailChangeSettingToInformGroup("MailOTPEnabled",
                        String.valueOf(mailotpEnabled), String.valueOf(_mailotpAuthEnabled),
                        _loggedInUser.getName(), _loggedInUser.getDirectoryId());
            }
        }
        if (passwordlessEnabled != _passwordlessAuthEnabled) {
            dataAccessor.logChangeSettingToAuditLog("PasswordlessEnabled",
                    String.valueOf(passwordlessEnabled), String.valueOf(_passwordlessAuthEnabled),
                    httpServletReq.getRemoteAddr());
            if (BelvoLixIDCommonStaticAccessor.getInformAdmin()) {
                dataAccessor.mailChangeSettingToInformGroup(
                        "PasswordlessEnabled", String.valueOf(passwordlessEnabled),
                        String.valueOf(_passwordlessAuthEnabled), _loggedInUser.getName(),
                        _loggedInUser.getDirectoryId());
            }
        }
        _twoStepAuthEnabled = twoStepEnabled;
        _fidoAuthEnabled = fidoEnabled;
        _totpAuthEnabled = totpEnabled;
        _mailotpAuthEnabled = mailotpEnabled;
        _passwordlessAuthEnabled = passwordlessEnabled;
        _showSuccess = true;
        return;
    }

    public String getAllOptionsAsString() {
        return dataAccessor.getAllOptionsAsString();
    }

    /**
     * Logs the request parameters at debug level and reloads the stored options before rendering,
     * so the page shows stored values rather than fields changed by an earlier failed save.
     */
    public void doEditOptions(HttpServletRequest httpServletReq,
                              HttpServletResponse httpServletResp) {

        logger.debug("doEditOptions / request parameter map: "
                + BelvoLixIDMappingUtils.toString(httpServletReq
                .getParameterMap()));

        getPluginOptions();

        renderOptions(httpServletReq, httpServletResp);
    }

    /**
     * Loads the logged-in user and, for that user, the ID list, the 2FA settings and the activated
     * 2FA settings, each found by the user key for the user name together with the user's
     * directory id. A failure adds a generic error to the page and leaves the previous values in
     * the fields.
     */
    private void getAdminValues() {

        _loggedInUser = dataAccessor.getUserCurrentlyLoggedIn();
        logger.debug("Logged in user is "
                + _loggedInUser.getName());

        if (_loggedInUser != null) {
            try {
                // getArrayOfBelvoLixIds turns the stored ID string into the array from which
                // _skipAdmin and the adminIDs model entry are built.
                _adminIDs = BelvoLixIDMappingUtils
                        .getArrayOfBelvoLixIds(dataAccessor
                                .getBelvoLixIdStringForApplicationUserKey(
                                        dataAccessor
                                                .getUserKeyForUsername(_loggedInUser
                                                        .getName()), _loggedInUser
                                                .getDirectoryId()));

                _admin2FASettings = dataAccessor.get2FASettingsFromUserKey(
                        dataAccessor.getUserKeyForUsername(_loggedInUser
                                .getName()), _loggedInUser.getDirectoryId());

                _admin2FAActivatedSettings = dataAccessor.get2FAActivatedSettingsFromUserKey(
                        dataAccessor.getUserKeyForUsername(_loggedInUser.getName()),
                        _loggedInUser.getDirectoryId());

            } catch (Exception e) {
                addError(i18nResolver
                        .getText("secsignid.messages.error.operation.failed"));
            }
        }
    }

    /**
     * Errors are only collected here; fillContext copies them into the model.
     */
    private void addError(String errorString) {
        _errorList.add(errorString);
    }

    /**
     * Template helper; a null user gets '#' as its link.
     */
    public String getUserProfileLink(User appUser) {
        if (appUser != null) {
            return dataAccessor.getUserProfileLink(appUser, _baseUrl);
        } else {
            return "#";
        }
    }

    public String getGroupLink(String groupName, Long dirid) {
        return dataAccessor.getGroupLink(groupName, dirid);
    }

    public String getGroupLinkToAdd(String groupName, Long dirid) {
        return dataAccessor.getGroupLinkToAdd(groupName, dirid);
    }

    public boolean isChangeable(User user) {
        dataAccessor.isChangeable(user);
        return true;
    }

    /**
     * Returns the first ID that occurs twice across all arrays in the map, whether inside one
     * array or between arrays, or null when every ID is unique. For example {a:[x,y], b:[y]}
     * returns y. Which duplicate is found first depends on the map's iteration order.
     */
    public String checkForDuplicates(HashMap<String, String[]> mapping) {
        ArrayList<String> duplicateCheck = new ArrayList<String>();
        for (String[] secsignids : mapping.values()) {
            for (String belvolix : secsignids) {
                if (duplicateCheck.contains(belvolix)) {
                    return belvolix;
                } else {
                    duplicateCheck.add(belvolix);
                }
            }
        }
        return null;
    }

    /**
     * Builds a short display string of the user's mapped group names, such as '[ devs ; ops ]'.
     * After each group beyond the first, the length is checked against 100 characters. Once it is
     * longer, ',....' is appended and the remaining groups are dropped, so the result can exceed
     * 100 characters by one name plus the marker.
     */
    public String getGroupsForUser(User user)
            throws DirectoryNotFoundException, OperationFailedException {

        String groupNameString = "[ ";

        String userKey = dataAccessor.getUserKeyForUsername(user.getName());
        List<String> groupNames = dataAccessor
                .getGroupMappingKeysForUserKey(userKey, user.getDirectoryId());
        for (String groupName : groupNames) {
            groupName = BelvoLixIDMappingUtils
                    .getGroupNameFromGroupMappingKey(groupName);
            if (groupNameString.equals("[ ")) {
                groupNameString += groupName;
            } else {
                groupNameString += " ; " + groupName;
                if (groupNameString.length() > 100) {
                    groupNameString += ",....";
                    break;
                }
            }
        }
        groupNameString += " ]";
        return groupNameString;
    }

    /**
     * Returns the stored 2FA settings of every group mapped to the user, in the form
     * get2FASettingsForGroups returns them. Each of the four listed failures is logged and yields
     * null, so callers must handle a null result.
     */
    public HashMap<String, BelvoLixID2FASettings> getGroupMappingsForUser(User user) {
        try {
            String userKey = dataAccessor.getUserKeyForUsername(user
                    .getName());
            List<String> groupNames = dataAccessor
                    .getGroupMappingKeysForUserKey(userKey,
                            user.getDirectoryId());
            return dataAccessor
                    .get2FASettingsForGroups(groupNames);
        } catch (OperationFailedException e) {
            logger.error("DirectoryNotFoundException on get getGroupMappingsForUser");
        } catch (InvalidAuthenticationException e) {
            logger.error("InvalidAuthenticationException on get getGroupMappingsForUser");
        } catch (ApplicationPermissionException e) {
            logger.error("ApplicationPermissionException on get getGroupMappingsForUser");
        } catch (DirectoryNotFoundException e) {
            logger.error("DirectoryNotFoundException on get getGroupMappingsForUser");
        }
        return null;
    }

    /**
     * Same lookup as getGroupMappingsForUser, then drops every group whose password setting equals
     * AuthIsAllowed. What remains are the groups for which is2FAActivated returns true.
     */
    public HashMap<String, BelvoLixID2FASettings> getGroupMappingsForUserNotDeactivated(User user) {
        try {
            String userKey = dataAccessor.getUserKeyForUsername(user
                    .getName());
            List<String> groupNames = dataAccessor
                    .getGroupMappingKeysForUserKey(userKey,
                            user.getDirectoryId());
            HashMap<String, BelvoLixID2FASettings> mappings = dataAccessor
                    .get2FASettingsForGroups(groupNames);
            // A shallow copy is iterated while entries are removed from the original; removing
            // entries from the same map during its own iteration would throw
            // ConcurrentModificationException.
            HashMap<String, BelvoLixID2FASettings> mappingstoIterate = (HashMap<String, BelvoLixID2FASettings>) mappings.clone();

            for(Map.Entry<String, BelvoLixID2FASettings> entry : mappingstoIterate.entrySet()) {
                if (entry.getValue().getPwdAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed)) {
                    mappings.remove(entry.getKey());
                }
            }

            return mappings;
        } catch (OperationFailedException e) {
            logger.error("DirectoryNotFoundException on get getGroupMappingsForUser");
        } catch (InvalidAuthenticationException e) {
            logger.error("InvalidAuthenticationException on get getGroupMappingsForUser");
        } catch (ApplicationPermissionException e) {
            logger.error("ApplicationPermissionException on get getGroupMappingsForUser");
        } catch (DirectoryNotFoundException e) {
            logger.error("DirectoryNotFoundException on get getGroupMappingsForUser");
        }
        return null;
    }

    /**
     * A group counts as 2FA-activated when its password setting is anything other than
     * AuthIsAllowed. setting must not be null, since its toString is logged at debug level first.
     */
    public boolean is2FAActivated(BelvoLixID2FASettings setting) {

        logger.debug(setting.toString());

        return !(setting.getPwdAllowed()
                .equals(BelvoLixIDCommonConstants.AuthIsAllowed));

    }

    public String getShortFormOf2FAMethods(BelvoLixID2FASettings setting) {
        return BelvoLixIDMappingUtils.getShortFormOf2FAMethods(setting);
    }

    public String getUnescapedGroupnameFromMappingKey(String mappingKey) {
        return BelvoLixIDMappingUtils
                .getGroupNameFromGroupMappingKey(mappingKey);
    }

    /**
     * Assigns an ID to one user and answers with JSON. A non-empty ID goes through three steps,
     * each skipped once sendError has set hasError: the character and duplicate checks, an
     * existence check against the server, and then either a plain save when the ID exists or a
     * reservation followed by a save. An empty ID clears the user's mapping. The reply's saved
     * flag is true when the ID already existed or was cleared, and false when it had to be
     * reserved.
     */
    private void saveChangesForUser(HttpServletRequest httpServletReq,
                                    HttpServletResponse httpServletResp) {

        boolean save = false;
        String userKey = httpServletReq
                .getParameter("userToChange");
        String belvoLixID = httpServletReq.getParameter("belvoLixID");

        // Without a dirID parameter the directory id is -1.
        long dirID = -1;
        if (httpServletReq.getParameter("dirID") != null) {
            dirID = Long.parseLong(httpServletReq.getParameter("dirID"));
        }

        if (!belvoLixID.equals("")) {

            if (!hasError) {
                checkMappingsForProblems(userKey, belvoLixID, dirID, httpServletReq, httpServletResp);
            }

            if (!hasError) {
                save = checkIDExists(belvoLixID, httpServletReq, httpServletResp);
            }

            if (!hasError) {
                if (save) { // only save if id exists

                    saveBelvoLixIDForUserKey(userKey, dirID, belvoLixID, httpServletReq, httpServletResp);

                } else {
                    reserveAndSaveBelvoLixID(userKey, dirID, belvoLixID, httpServletReq, httpServletResp);
                }
            }
        } else {
            save = true;
            saveBelvoLixIDForUserKey(userKey, dirID, "", httpServletReq, httpServletResp);
        }

        // Success is written only when no step produced an error reply, so the client never
        // receives two JSON objects in one response.
        if (!hasError) {
            sendSuccess(save, httpServletReq, httpServletResp);
        }
    }

    /**
     * Writes the success reply; saved tells the client whether the ID was stored directly rather
     * than reserved first.
     */
    private void sendSuccess(boolean saved, HttpServletRequest httpServletReq,
                             HttpServletResponse httpServletResp) {
        try {
            JSONObject answerObject = new JSONObject();
            answerObject.put("success", true);
            answerObject.put("saved", saved);

            httpServletResp.setContentType("application/json");
            httpServletResp.getWriter().write(answerObject.toString());
            return;
        } catch (JSONException e) {
            logger.error("JSONException on sendSuccess: " + e.getMessage(), e);
        } catch (IOException e) {
            logger.error("IOException on sendSuccess: " + e.getMessage(), e);
        }
    }

    /**
     * Writes a failure reply with the message and sets hasError, which saveChangesForUser checks
     * to skip its remaining steps and the success reply.
     */
    private void sendError(String errorMessage,
                           HttpServletRequest httpServletReq, HttpServletResponse httpServletResp) {
        try {
            hasError = true;
            JSONObject answerObject = new JSONObject();

            answerObject.put("success", false);
            answerObject.put("errorMsg", errorMessage);
            httpServletResp.setContentType("application/json");
            httpServletResp.getWriter().write(answerObject.toString());
            return;
        } catch (JSONException e) {
            logger.error("JSONException on sendSuccess: " + e.getMessage(), e);
        } catch (IOException e) {
            logger.error("IOException on sendSuccess: " + e.getMessage(), e);
        }
    }

    /**
     * Stores the ID for the user and writes the audit entry. It mails the user if user
     * notification is on, and mails the inform group if admin notification is on and the user is
     * in an observed group. Finally it replaces the user's activated 2FA settings with a fresh
     * default object, so any earlier activated flags are dropped.
     */
    private void saveBelvoLixIDForUserKey(String userKey, long dirID,
                                         String belvoLixID, HttpServletRequest httpServletReq,
                                         HttpServletResponse httpServletResp) {
        try {
            dataAccessor.saveBelvoLixIDForUserKey(userKey, dirID, belvoLixID);
            dataAccessor.logChangeBelvoLixIDToAuditLog(userKey, dirID,
                    belvoLixID, httpServletReq.getRemoteAddr());
            if (BelvoLixIDCommonStaticAccessor.getInformUser()) {
                dataAccessor.mailChangeBelvoLixIDToUser(userKey, dirID,
                        dataAccessor.getUserKeyForUsername(dataAccessor
                                .getUserCurrentlyLoggedIn().getName()), dataAccessor
                                .getUserCurrentlyLoggedIn().getDirectoryId(),
                        belvoLixID);
            }
            if (BelvoLixIDCommonStaticAccessor.getInformAdmin()) {
                if (BelvoLixIDCommonStaticAccessor
                        .isUserObserved(dataAccessor.getGroupMappingKeysForUserKey(userKey, dirID))) {
                    dataAccessor.mailChangeBelvoLixIDToInformGroup(userKey, dirID,
                            dataAccessor.getUserKeyForUsername(dataAccessor
                                    .getUserCurrentlyLoggedIn().getName()), dataAccessor
                                    .getUserCurrentlyLoggedIn().getDirectoryId(),
                            belvoLixID);
                }
            }
            dataAccessor.save2FAActivatedSettingsForUserKey(userKey, dirID, new BelvoLixID2FAActivatedSettings());
        } catch (OperationFailedException e) {
            // Both catch branches send the same failure text; the generic branch also logs the
            // stack trace.
            sendError(i18nResolver
                    .getText("secsignid.messages.error.ldap.failed"), httpServletReq, httpServletResp);
        } catch (Exception e) {
            logger.error(BelvoLixIDCommonStaticAccessor
                    .getStackTraceOfError(e));
            sendError(i18nResolver
                    .getText("secsignid.messages.error.ldap.failed"), httpServletReq, httpServletResp);
        }
    }

    /**
     * Runs when the ID does not exist on the server yet. With restore enabled, the ID is created
     * on the server with the user's mail address and then saved. Otherwise a creation QR code is
     * requested for the ID and the ID is saved. Every listed exception ends in sendError with a
     * server or lookup message.
     */
    private void reserveAndSaveBelvoLixID(String userKey, long dirID,
                                         String belvoLixID, HttpServletRequest httpServletReq,
                                         HttpServletResponse httpServletResp) {
        if (BelvoLixIDCommonStaticAccessor.getUseRestore()) {
            try {

                User user = dataAccessor.getUserForKey(userKey, dirID);

                BelvoLixIDServerRESTConnector.createBelvoLixID(belvoLixID, user.getEmailAddress());

                saveBelvoLixIDForUserKey(userKey, dirID, belvoLixID, httpServletReq, httpServletResp);
                dataAccessor.save2FAActivatedSettingsForUserKey(userKey, dirID, new BelvoLixID2FAActivatedSettings());

            } catch (OperationFailedException e) {
                logger.debug("OperationFailedException on reserving BelvoLixID");
                sendError(i18nResolver
                        .getText("secsignid.error.qrtest"), httpServletReq, httpServletResp);
            } catch (ApplicationPermissionException e) {
                logger.debug("ApplicationPermissionException on reserving BelvoLixID");
                sendError(i18nResolver
                        .getText("secsignid.error.qrtest"), httpServletReq, httpServletResp);
            } catch (InvalidAuthenticationException e) {

                logger.debug("InvalidAuthenticationException on reserving BelvoLixID");
                sendError(i18nResolver
                        .getText("secsignid.error.qrtest"), httpServletReq, httpServletResp);
            } catch (DirectoryPermissionException e) {

                logger.debug("DirectoryPermissionException on reserving BelvoLixID");
                sendError(i18nResolver
                        .getText("secsignid.error.qrtest"), httpServletReq, httpServletResp);
            } catch (BelvoLixIDRESTException e) {
                logger.error("BelvoLixIDRESTException on reserving BelvoLixID: "
                        + e.getMessage());
                sendError(i18nResolver
                        .getText("secsignid.messages.error.rest"), httpServletReq, httpServletResp);
            } catch (com.atlassian.crowd.exception.runtime.OperationFailedException e) {
                logger.debug("runtime.OperationFailedException on reserving BelvoLixID: "
                        + e.getMessage());
                sendError(i18nResolver
                        .getText("secsignid.messages.error.qrtest"), httpServletReq, httpServletResp);
            } catch (UserNotFoundException e) {
                logger.debug("UserNotFoundException on reserving BelvoLixID: "
                        + e.getMessage());
                sendError(i18nResolver
                        .getText("secsignid.messages.error.qrtest"), httpServletReq, httpServletResp);
            } catch (com.atlassian.crowd.exception.UserNotFoundException e) {
                logger.debug("crowd.UserNotFoundException on reserving BelvoLixID: "
                        + e.getMessage());
                sendError(i18nResolver
                        .getText("secsignid.messages.error.qrtest"), httpServletReq, httpServletResp);
            } catch (DirectoryNotFoundException e) {
                logger.debug("ApplicationNotFoundException on reserving BelvoLixID");
                sendError(i18nResolver
                        .getText("secsignid.error.qrtest"), httpServletReq, httpServletResp);
            }
        } else {
            try {
                BelvoLixIDServerRESTConnector
                        .getCreateBelvoLixIDQrCode(belvoLixID);
                dataAccessor.save2FAActivatedSettingsForUserKey(userKey, dirID, new BelvoLixID2FAActivatedSettings());
                saveBelvoLixIDForUserKey(userKey, dirID, belvoLixID, httpServletReq, httpServletResp);
            } catch (OperationFailedException e) {

                logger.debug("OperationFailedException on reserving BelvoLixID");
                sendError(i18nResolver
                        .getText("secsignid.error.qrtest"), httpServletReq, httpServletResp);
            } catch (ApplicationPermissionException e) {

                logger.debug("ApplicationPermissionException on reserving BelvoLixID");
                sendError(i18nResolver
                        .getText("secsignid.error.qrtest"), httpServletReq, httpServletResp);
            } catch (InvalidAuthenticationException e) {

                logger.debug("InvalidAuthenticationException on reserving BelvoLixID");
                sendError(i18nResolver
                        .getText("secsignid.error.qrtest"), httpServletReq, httpServletResp);
            } catch (DirectoryPermissionException e) {

                logger.debug("DirectoryPermissionException on reserving BelvoLixID");
                sendError(i18nResolver
                        .getText("secsignid.error.qrtest"), httpServletReq, httpServletResp);
            } catch (BelvoLixIDRESTException e) {
                logger.error("BelvoLixIDRESTException on reserving BelvoLixID: "
                        + e.getMessage());
                sendError(i18nResolver
                        .getText("secsignid.messages.error.rest"), httpServletReq, httpServletResp);
            } catch (com.atlassian.crowd.exception.runtime.OperationFailedException e) {
                logger.debug("runtime.OperationFailedException on reserving BelvoLixID");
                sendError(i18nResolver
                        .getText("secsignid.error.qrtest"), httpServletReq, httpServletResp);
            } catch (UserNotFoundException e) {
                logger.debug("UserNotFoundException on reserving BelvoLixID");
                sendError(i18nResolver
                        .getText("secsignid.error.qrtest"), httpServletReq, httpServletResp);
            } catch (com.atlassian.crowd.exception.UserNotFoundException e) {
                logger.debug("crowd.exception.UserNotFoundException on reserving BelvoLixID");
                sendError(i18nResolver
                        .getText("secsignid.error.qrtest"), httpServletReq, httpServletResp);
            } catch (DirectoryNotFoundException e) {
                logger.debug("DirectoryNotFoundException on reserving BelvoLixID");
                sendError(i18nResolver
                        .getText("secsignid.error.qrtest"), httpServletReq, httpServletResp);
            }
        }
    }

    /**
     * Asks the server whether the ID exists. A REST failure sends an error reply and returns
     * false, and because hasError is then set, the caller skips the reservation path.
     */
    private boolean checkIDExists(String belvoLixID,
                                  HttpServletRequest httpServletReq,
                                  HttpServletResponse httpServletResp) {
        try {
            if (!BelvoLixIDServerRESTConnector.checkBelvoLixID(belvoLixID)) {
                return false;
            }
            return true;
        } catch (BelvoLixIDRESTException e) {
            logger.error("BelvoLixIDRESTException on checkIDExists: "
                    + e.getMessage());
            sendError(i18nResolver
                    .getText("secsignid.error.qrtest"), httpServletReq, httpServletResp);
            return false;
        }
    }

    /**
     * Rejects the ID with an error reply when it contains illegal characters or when the data
     * accessor reports a duplicate for it in that directory. checkDuplicatesWithUserKey returns an
     * array whose first element is the Boolean result and whose second element is inserted into
     * the message.
     */
    private void checkMappingsForProblems(String userKey, String belvoLixID, long dirID,
                                          HttpServletRequest httpServletReq, HttpServletResponse httpServletResp) {
        // check if there are other users with same BelvoLixID
        // if so, send to frontend
        if (BelvoLixIDCommonStaticAccessor
                .belvoLixIdContainsIllegalCharacters(belvoLixID)) {

            sendError(i18nResolver
                    .getText("secsignid.messages.error.action.illegalcharacters2", belvoLixID)
                    + " " + belvoLixID, httpServletReq, httpServletResp);
            return;
        }
        Object[] duplicateCheck;
        try {
            duplicateCheck = dataAccessor.checkDuplicatesWithUserKey(belvoLixID, dirID, userKey);
        } catch (Exception e) {
            sendError(i18nResolver
                    .getText("secsignid.messages.error.synch"), httpServletReq, httpServletResp);
            return;
        }
        if ((Boolean) duplicateCheck[0]) {
            sendError(i18nResolver
                    .getText("secsignid.messages.error.action.duplicate2",
                            belvoLixID, (String) duplicateCheck[1]) + belvoLixID, httpServletReq, httpServletResp);
            return;
        }
    }

    public String getKeyForUsername(String username) {
        return dataAccessor.getUserKeyForUsername(username);
    }

    public String getUsernameForKey(String userKey) {
        return dataAccessor.getUsernameForUserKey(userKey);
    }

    /**
     * Matches the five built-in method groups without regard to case, so '2safidoallowed' and
     * '2SAFIDOAllowed' both match; fillContext puts the same names into the model in lower case.
     */
    private boolean isCreatedGroup(String groupName) {
        if (groupName.toLowerCase().equals(
                "PasswordlessAllowed".toLowerCase())) {
            return true;
        }
        if (groupName.toLowerCase().equals(
                "2SASecSignIDAllowed".toLowerCase())) {
            return true;
        }
        if (groupName.toLowerCase().equals(
                "2SAFIDOAllowed".toLowerCase())) {
            return true;
        }
        if (groupName.toLowerCase().equals(
                "2SATOTPAllowed".toLowerCase())) {
            return true;
        }
        if (groupName.toLowerCase().equals(
                "2SAMailOTPAllowed".toLowerCase())) {
            return true;
        }

        return false;
    }

}
