// Stand-in for the host (Atlassian Bamboo): the general configuration.
package com.atlassian.bamboo.configuration;

public interface AdministrationConfiguration {

	String getBaseUrl();
}
