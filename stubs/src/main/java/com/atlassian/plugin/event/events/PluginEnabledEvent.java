// Stand-in for the host (Atlassian plug-in system): published when a plug-in has been enabled.
package com.atlassian.plugin.event.events;

import com.atlassian.plugin.Plugin;

public class PluginEnabledEvent {

	private final Plugin plugin;

	public PluginEnabledEvent(Plugin plugin) {
		this.plugin = plugin;
	}

	public Plugin getPlugin() {
		return plugin;
	}
}
