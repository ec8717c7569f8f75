// Stand-in for the host (atlassian-user): a group of the application.
package com.atlassian.user;

public interface Group {

	String getName();
}
