// Stand-in for the host (Atlassian Seraph): the security configuration (servlet-context attribute "seraph_config").
package com.atlassian.seraph.config;

import com.atlassian.seraph.auth.Authenticator;
import com.atlassian.seraph.elevatedsecurity.ElevatedSecurityGuard;
import com.atlassian.seraph.interceptor.Interceptor;

import java.util.List;

public interface SecurityConfig {

	Authenticator getAuthenticator();

	ElevatedSecurityGuard getElevatedSecurityGuard();

	<T extends Interceptor> List<T> getInterceptors(Class<T> desiredInterceptorClass);
}
