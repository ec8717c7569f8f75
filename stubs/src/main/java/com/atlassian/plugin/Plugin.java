// Stand-in for the host (Atlassian plug-in system): an installed plug-in.
package com.atlassian.plugin;

public interface Plugin {

	String getKey();

	PluginInformation getPluginInformation();
}
