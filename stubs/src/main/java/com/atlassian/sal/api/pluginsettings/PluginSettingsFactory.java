// Stand-in for the host (Atlassian SAL): gives the plug-in its settings; standin.HostPluginSettings implements it.
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettingsFactory {

	PluginSettings createGlobalSettings();
}
