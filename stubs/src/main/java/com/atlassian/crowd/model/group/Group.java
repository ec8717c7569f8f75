// Stand-in for the host (Atlassian Crowd): a group of a directory.
package com.atlassian.crowd.model.group;

public interface Group {

	long getDirectoryId();

	String getName();
}
