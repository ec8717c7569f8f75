// Stand-in for the host (Atlassian plug-in system): knows the one installed plug-in, its key and version.
package standin;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginInformation;

public class HostPluginAccessor implements PluginAccessor {

	private final HostPlugin plugin;

	/**
	 * The launcher passes the descriptor's plug-in key and version:
	 * {@code new HostPluginAccessor("com.belvolix.secsignid-bamboo", version)}.
	 */
	public HostPluginAccessor(String key, String version) {
		this.plugin = new HostPlugin(key, version);
	}

	public Plugin getPlugin(String key) {
		return plugin.getKey().equals(key) ? plugin : null;
	}

	/** The installed plug-in. */
	public static final class HostPlugin implements Plugin {

		private final String key;
		private final PluginInformation information = new PluginInformation();

		public HostPlugin(String key, String version) {
			this.key = key;
			information.setVersion(version);
		}

		public String getKey() {
			return key;
		}

		public PluginInformation getPluginInformation() {
			return information;
		}
	}
}
