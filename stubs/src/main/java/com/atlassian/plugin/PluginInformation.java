// Stand-in for the host (Atlassian plug-in system): the plug-in-info of a descriptor (its version).
package com.atlassian.plugin;

public class PluginInformation {

	private String version;

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
