// Stand-in for the host (Atlassian plug-in system): looks up installed plug-ins; standin.HostPluginAccessor implements it.
package com.atlassian.plugin;

public interface PluginAccessor {

	/**
	 * @return the plug-in with this key, or null when none is installed
	 */
	Plugin getPlugin(String key);
}
