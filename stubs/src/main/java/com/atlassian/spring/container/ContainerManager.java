// Stand-in for the host (atlassian-spring): the host's component container, looked up by name.
package com.atlassian.spring.container;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The launcher registers the host components the code looks up by name
 * ("administrationConfiguration", "imageCaptchaService").
 */
public class ContainerManager {

	private static final Map<String, Object> COMPONENTS = new ConcurrentHashMap<String, Object>();

	public static void register(String key, Object component) {
		COMPONENTS.put(key, component);
	}

	/**
	 * @return the component, or null if none is registered under the key
	 */
	public static Object getComponent(String key) {
		return COMPONENTS.get(key);
	}
}
