// Stand-in for the host (Atlassian Bamboo): the global permissions.
package com.atlassian.bamboo.security;

public interface BambooPermissionManager {

	boolean isAdmin(String username);

	boolean isSystemAdmin(String username);
}
