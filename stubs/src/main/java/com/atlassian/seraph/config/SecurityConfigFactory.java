// Stand-in for the host (Atlassian Seraph): the holder of the security configuration.
package com.atlassian.seraph.config;

/**
 * The launcher sets the host's configuration with {@link #setSecurityConfig(SecurityConfig)}.
 */
public class SecurityConfigFactory {

	private static volatile SecurityConfig instance;

	/**
	 * Returns null until setSecurityConfig runs, whereas Seraph's factory loads seraph-config.xml
	 * on the first call.
	 */
	public static SecurityConfig getInstance() {
		return instance;
	}

	public static void setSecurityConfig(SecurityConfig securityConfig) {
		instance = securityConfig;
	}
}
