// Stand-in for the host (Atlassian Crowd): a user of a directory (embedded API).
package com.atlassian.crowd.embedded.api;

import java.security.Principal;

public interface User extends Principal {

	long getDirectoryId();

	String getDisplayName();

	String getEmailAddress();

	String getName();

	boolean isActive();
}
