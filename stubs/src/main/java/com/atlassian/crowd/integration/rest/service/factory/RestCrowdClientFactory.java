// Stand-in for the host (Atlassian Crowd): the factory of Crowd REST clients; the stand-in host has no Crowd server.
package com.atlassian.crowd.integration.rest.service.factory;

import com.atlassian.crowd.service.client.CrowdClient;

/**
 * The stand-in host has only its internal directory and no remote Crowd server to talk to, so
 * it refuses to create a client.
 */
public class RestCrowdClientFactory {

	public CrowdClient newInstance(String url, String applicationName, String applicationPassword) {
		// Always throws, unlike the real factory, which returns a client.
		throw new UnsupportedOperationException("The stand-in host has no Crowd server (" + url + ")");
	}
}
