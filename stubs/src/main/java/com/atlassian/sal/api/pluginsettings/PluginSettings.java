// Stand-in for the host (Atlassian SAL): stored settings; values are String, List of String or Map of String to String.
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettings {

	Object get(String key);

	/**
	 * Stores the value and returns the previous one; a null value removes the key.
	 */
	Object put(String key, Object value);

	Object remove(String key);
}
