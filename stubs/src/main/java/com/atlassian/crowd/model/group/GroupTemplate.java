// Stand-in for the host (Atlassian Crowd): the description of a group to add.
package com.atlassian.crowd.model.group;

public class GroupTemplate implements Group {

	private final String name;
	private long directoryId;

	public GroupTemplate(String name) {
		this.name = name;
	}

	public void setDirectoryId(long directoryId) {
		this.directoryId = directoryId;
	}

	public long getDirectoryId() {
		return directoryId;
	}

	public String getName() {
		return name;
	}
}
