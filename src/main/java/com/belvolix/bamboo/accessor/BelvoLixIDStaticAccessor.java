/*
 * Holds the host services passed to its single constructor in static fields, so code without
 * injection can reach them through static getters. The constructor is the only writer. Until it
 * runs, every getter returns null. Each later construction replaces all values for every caller
 * and starts a new, empty usersCreated list. The converter, for one, checks the ActiveObjects
 * value for null before using it.
 */
package com.belvolix.bamboo.accessor;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.bamboo.admin.configuration.MailConfigurationService;
import com.atlassian.bamboo.persister.AuditLogService;
import com.atlassian.bamboo.security.BambooPermissionManager;
import com.atlassian.bamboo.user.BambooAuthenticationContext;
import com.atlassian.bamboo.user.BambooUserManager;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserManager;

import java.util.ArrayList;
import java.util.List;

public class BelvoLixIDStaticAccessor {
  private static BambooPermissionManager bambooPermissionManager;
  private static BambooUserManager bambooUserManager;
  private static UserManager userManager;
  private static ApplicationProperties applicationProperties;
  private static BambooAuthenticationContext bambooAuthenticationContext;
  private static PluginSettingsFactory pluginSettingsFactory;
  private static PluginAccessor pluginAccessor;
  private static DirectoryManager directoryManager;
  private static List<String> usersCreated;
  private static ActiveObjects ao;
  private static AuditLogService auditLogService;
  private static MailConfigurationService mailConfigurationService;


  /**
   * Assigning through this writes the static fields, because this.x resolves to the class field.
   * The instance carries no state of its own, so it only needs to be created, not kept.
   */
  public BelvoLixIDStaticAccessor(MailConfigurationService mailConfigurationService, AuditLogService auditLogService,
                                 BambooUserManager bambooUserManager, BambooPermissionManager bambooPermissionManager,
                                 UserManager userManager, ApplicationProperties applicationProperties,
                                 BambooAuthenticationContext bambooAuthenticationContext, PluginSettingsFactory pluginSettingsFactory,
                                 PluginAccessor pluginAccessor, DirectoryManager directoryManager, ActiveObjects ao) {
    this.bambooUserManager = bambooUserManager;
    this.bambooPermissionManager = bambooPermissionManager;
    this.userManager = userManager;
    this.applicationProperties = applicationProperties;
    this.bambooAuthenticationContext = bambooAuthenticationContext;
    this.pluginSettingsFactory = pluginSettingsFactory;
    this.pluginAccessor = pluginAccessor;
    this.directoryManager = directoryManager;
    this.ao = ao;
    this.auditLogService = auditLogService;
    this.mailConfigurationService = mailConfigurationService;
    usersCreated = new ArrayList<String>();
  }

  /**
   * Like every getter here, returns the value from the most recent construction, or null if none
   * has happened.
   */
  public static MailConfigurationService getMailConfigurationService() {
    return mailConfigurationService;
  }

  public static AuditLogService getAuditLogService() {
    return auditLogService;
  }

  public static BambooUserManager getBambooUserManager() {
    return bambooUserManager;
  }

  /**
   * Returns the persistence handle used for the migration copies. It is null before construction,
   * and the converter treats that as nothing to do.
   */
  public static ActiveObjects getActiveObjects() {
    return ao;
  }

  public static BambooPermissionManager getBambooPermissionManager() {
    return bambooPermissionManager;
  }

  public static UserManager getUserManager() {
    return userManager;
  }

  public static ApplicationProperties getApplicationProperties() {
    return applicationProperties;
  }

  public static BambooAuthenticationContext getBambooAuthenticationContext() {
    return bambooAuthenticationContext;
  }

  public static PluginSettingsFactory getPluginSettingsFactory() {
    return pluginSettingsFactory;
  }

  public static PluginAccessor getPluginAccessor() {
    return pluginAccessor;
  }

  public static DirectoryManager getDirectoryManager() {
    return directoryManager;
  }
}
