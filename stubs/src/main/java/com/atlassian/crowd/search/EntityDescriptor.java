// Stand-in for the host (Atlassian Crowd): the kind of entity (user or group) a query is about.
package com.atlassian.crowd.search;

public class EntityDescriptor {

	private static final EntityDescriptor USER = new EntityDescriptor("user");
	private static final EntityDescriptor GROUP = new EntityDescriptor("group");

	private final String name;

	private EntityDescriptor(String name) {
		this.name = name;
	}

	public static EntityDescriptor user() {
		return USER;
	}

	public static EntityDescriptor group() {
		return GROUP;
	}

	public String toString() {
		return name;
	}
}
