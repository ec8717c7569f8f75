// Stand-in for the host (Atlassian Crowd): the kinds of user directory.
package com.atlassian.crowd.embedded.api;

/**
 * Fewer constants than the real enum, which also has CONNECTOR and DELEGATING.
 */
public enum DirectoryType {
	INTERNAL, CROWD
}
