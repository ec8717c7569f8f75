/*
 * Collects the shared string constants: keys under which plugin settings are stored, request
 * parameter names, and servlet and action paths used to build or match URLs. Fields in an
 * interface are implicitly public static final, so any class that implements or references it sees
 * them all.
 */
package com.belvolix.bamboo;

public interface BelvoLixIDConstants {
  // Global data of the Plugin
  final static String BelvoLixIDSettingsKey = "com.belvolix.secsignid:bamboo-settings";
  /**
   * Stored setting keys must stay unchanged, or values saved under the old key are no longer
   * found.
   */
  final static String BelvoLixID2FAOptionsKey = "com.belvolix.bamboo.secsignidlogin";
  final static String DebugRuntimeOptionsKey = "com.belvolix.bamboo.debug";
  final static String ResetOnCrowdKey = "com.belvolix.bitbucket.resetcrowd";
  final static String CrowdUrlKey = "com.belvolix.bitbucket.crowdurl";
  final static String PatternMappingKey = "com.belvolix.bamboo.patternmapping";
  final static String BelvoLixIDDataBaseVersionKey = "com.belvolix.bamboo.database.version";

  /**
   * Default for the setting under ResetOnCrowdKey, kept as the string "false" rather than as a
   * boolean.
   */
  final static String DefaultResetOncrowd = "false";

  // Parameters of the different URLS
  final static String RETURN_URL_PARAM_NAME = "returnUrl";
  final static String BAMBOO_LOGIN_URL_PARAM_NAME = "loginUrl";
  final static String BAMBOO_OS_DESTINATION_PARAM_NAME = "os_destination";
  final static String BAMBOO_USER_ROLE_PARAM_NAME = "user_role";
  final static String BAMBOO_LOGIN_PARAM_NAME = "standard-login";
  final static String BAMBOO_SHOW_LOGIN_PARAM_NAME = "show-standard-login";
  final static String SECSIGNID_LOGIN_PARAM_NAME = "secsignid-login";
  /**
   * The three os_ names are the field names the standard login form posts for user name, password
   * and the persistent-login flag.
   */
  final static String BAMBOO_LOGIN_USER_PARAM_NAME = "os_username";
  final static String BAMBOO_LOGIN_PWD_PARAM_NAME = "os_password";
  final static String BAMBOO_LOGIN_PERSITENCE_PARAM_NAME = "os_cookie";
  final static String BAMBOO_LOGIN_FORM_SUBMIT_PARAM_NAME = "login";

  // Different values of the different URLS
  final static String BAMBOO_LICENSE_URL = "allowLicenseUpdateOrShowExpirationInfo";


  // Paths of the different URLS
  final static String SECSIGNID_SERVLET_PATH = "/plugins/servlet/secsignid";
  final static String SECSIGNID_OPTIONS_SERVLET_PATH = "/plugins/servlet/secsignsetting";
  final static String BAMBOO_LOGIN_JSP_PATH = "userlogin";
  /**
   * Same action as BAMBOO_LOGIN_JSP_PATH, with the "!default.action" suffix appended.
   */
  final static String BAMBOO_LOGIN_JSP_COMPLETE_PATH = "userlogin!default.action";
  final static String BAMBOO_START_PATH = "/start.action";
  final static String BAMBOO_PROJECTS_PATH = "/projects";
  final static String BAMBOO_VIEW_USER_JSP_PATH = "ViewUser.jspa";
  public final static String BAMBOO_VIEW_PROFILE_JSP_PATH = "ViewProfile.jspa";
  public final static String BAMBOO_USER_BROWSER_JSP_PATH = "/secure/admin/user/UserBrowser.jspa";
  final static String BAMBOO_SIGNUP_JSP_PATH = "/secure/Signup";

  // wrong text-captcha result
  public final static String WRONG_CAPTCHA_RESULT = "wrong-captcha";
}
