// Stand-in for the host (atlassian-user): a user of the application.
package com.atlassian.user;

public interface User {

	String getName();
}
