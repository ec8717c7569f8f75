// Stand-in for the host (Atlassian SAL): the application's base URL; standin.HostSal.BaseUrlProperties implements it.
package com.atlassian.sal.api;

public interface ApplicationProperties {

	String getBaseUrl();
}
