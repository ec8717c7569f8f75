// Stand-in for the host (Atlassian Seraph): an interceptor of security events.
package com.atlassian.seraph.interceptor;

public interface Interceptor {
}
